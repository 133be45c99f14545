package com.evvofen.android.chinese.pinyindecoder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.evvofen.android.internal.chinese.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This is the stub code to access JNI Pinyin/Chinese decoder native functions.
 * 
 */
public class NativePinYinDecoderWrapper {

  private static final boolean DBG = false;

  private static final String TAG = NativePinYinDecoderWrapper.class.getSimpleName();

  private static final int MAX_PATH_FILE_LENGTH = 100;

  // We only allow 50 candidates.
  private static final int MAX_SUGGESTIONS = 50;

  /**
   * Singleton instance so that the underlying native code is completely initialized just once.
   */
  static NativePinYinDecoderWrapper theWrapper = null;

  /**
   * Whether the native code has been initialized successfully.
   */
  private static boolean inited = false;

  /**
   * User dictionary path and file name.
   */
  private String mUsr_dict_file;

  static {
    try {
      // The static block runs once, when the class loads. A failed load is only logged, so the
      // first later native call throws UnsatisfiedLinkError.
      System.loadLibrary("jni_pinyinime");
    } catch (UnsatisfiedLinkError ule) {
      Log.e("PinyinDecoderService", "WARNING: Could not load jni_pinyinime natives");
    }
  }

  /**
   * Creates the single instance lazily. The constructor does not open the decoder; create(Context)
   * must still be called once on the returned instance.
   */
  public static NativePinYinDecoderWrapper getInstance() {
    // This way, the init process for the decoder is only
    // complete once.
    if (null == theWrapper) {
      theWrapper = new NativePinYinDecoderWrapper();
    }

    return theWrapper;
  }

  /**
   * Get the name of the user dictionary.
   * 
   * @param usrDictBuf Buffer used to get user dictionary file name
   * @return Whether the file name is got successfully
   */
  private boolean getUsrDictFileName(byte[] usrDictBuf) {
    if (null == usrDictBuf) {
      return false;
    }

    for (int i = 0; i < mUsr_dict_file.length(); i++) {
      usrDictBuf[i] = (byte) mUsr_dict_file.charAt(i);
    }
    usrDictBuf[mUsr_dict_file.length()] = 0;
    return true;
  }

  /**
   * This function initializes pinyin engine.
   */
  private void initPinyinEngine(Context context) {
    // MAX_PATH_FILE_LENGTH bytes must hold both the path and its terminator.
    byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];

    // The system dictionary is handed over as a descriptor plus start offset and length, so the
    // native side must read only that slice and not the whole file.
    AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.dict_pinyin);

    // inited stays false when the path cannot be copied or the native open fails.
    if (getUsrDictFileName(usr_dict)) {
      inited = nativeImOpenDecoderFd(afd.getFileDescriptor(), afd.getStartOffset(), afd
          .getLength(), usr_dict);
    }

    // The descriptor is only needed for the open call. A failure to close it is ignored.
    try {
      afd.close();
    } catch (IOException e) {
    }
  }

  String prepareString(String originalString) {
    return originalString;
  }

  /**
   * Reset the search status and search result.
   */
  public void resetSearch() {
    imResetSearch();
  }

  /**
   * Search the possible words for a pinyin string.
   * 
   * @param str Pinyin string to search
   * @return The available choices
   */
  public List<String> getChoiceList(String str) {
    // Each char is cut to its low byte, so the input is expected to be single-byte pinyin letters.
    // The length is passed separately, with no terminator.
    byte pyBuf[] = new byte[str.length()];
    for (int i = 0; i < pyBuf.length; i++) {
      pyBuf[i] = (byte) str.charAt(i);
    }

    int num = imSearch(pyBuf, pyBuf.length);

    // Choice list is too long and we only allow 50 candidates.
    if (num > MAX_SUGGESTIONS) {
      num = MAX_SUGGESTIONS;
    }

    // Get candidates
    return imGetChoiceList(0, num, imGetFixedLen());
  }

  /**
   * This function should be called exactly once just after the constructor.
   * 
   * @param context The caller should have the {@link java.io.FileInputStream} for the context and
   *        pass as a parameter.
   */
  public void create(Context context) {
    // The path must be set before initPinyinEngine, which copies it. Opening a private file makes
    // the app's files directory exist, so usr_dict.dat can be created there. Errors from this are
    // ignored.
    mUsr_dict_file = context.getFileStreamPath("usr_dict.dat").getPath();
    try {
      FileOutputStream dummy = context.openFileOutput("dummy", Context.MODE_PRIVATE);
      dummy.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
    initPinyinEngine(context);
  }

  /**
   * This function closes the native decoder instance.
   */
  public void destroy() {
    // Clears inited so the decoder's state is tracked as closed.
    nativeImCloseDecoder();
    inited = false;
  }

  public void setMaxLens(int maxSpsLen, int maxHzsLen) {
    nativeImSetMaxLens(maxSpsLen, maxHzsLen);
  }

  public int imSearch(byte[] pyBuf, int pyLen) {
    int returnValue = nativeImSearch(pyBuf, pyLen);
    return returnValue;
  }

  public int imDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step) {
    int returnValue = nativeImDelSearch(pos, is_pos_in_splid, clear_fixed_this_step);
    return returnValue;
  }

  public void imResetSearch() {
    nativeImResetSearch();
  }

  public int imAddLetter(byte ch) {
    int returnValue = nativeImAddLetter(ch);
    return returnValue;
  }

  public String imGetPyStr(boolean decoded) {
    String returnValue = nativeImGetPyStr(decoded);
    return returnValue;
  }

  public int imGetPyStrLen(boolean decoded) {
    int returnValue = nativeImGetPyStrLen(decoded);
    return returnValue;
  }

  public int[] imGetSplStart() {
    int returnValue[] = nativeImGetSplStart();
    String debug = "imGetSplStart:";
    for (int i = 0; i < returnValue.length; ++i) {
      debug = debug + "," + returnValue[i];
    }
    return returnValue;
  }

  public String imGetChoice(int choiceId) {
    String returnValue = nativeImGetChoice(choiceId);
    return returnValue;
  }

  /**
   * Joins choices 0..choicesNum-1 with single spaces. Returns null when choicesNum is 0 or
   * negative.
   */
  public String imGetChoices(int choicesNum) {
    String retStr = null;
    for (int i = 0; i < choicesNum; i++) {
      if (null == retStr) {
        retStr = nativeImGetChoice(i);
      } else {
        retStr = retStr + " " + nativeImGetChoice(i);
      }
    }
    return retStr;
  }

  /**
   * Takes ids choicesStart..choicesStart+choicesNum-1. Trimming only happens when the range
   * includes id 0. For example, sentFixedLen 2 turns "ABCD" into "CD". substring throws if
   * sentFixedLen is longer than that choice.
   */
  public List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen) {
    Vector<String> choiceList = new Vector<String>();
    String retStr = null;
    for (int i = choicesStart; i < choicesStart + choicesNum; i++) {
      retStr = nativeImGetChoice(i);
      // 对于第一个（id是0）特殊处理，将已经选择的字键串去掉
      if (0 == i) {
        retStr = retStr.substring(sentFixedLen);
      }
      choiceList.add(retStr);
    }
    return choiceList;
  }

  public int imChoose(int choiceId) {
    int returnValue = nativeImChoose(choiceId);
    return returnValue;
  }

  public int imCancelLastChoice() {
    int returnValue = nativeImCancelLastChoice();
    return returnValue;
  }

  public int imGetFixedLen() {
    int returnValue = nativeImGetFixedLen();
    return returnValue;
  }

  public boolean imCancelInput() {
    boolean returnValue = nativeImCancelInput();
    return returnValue;
  }

  public void imFlushCache() {
    nativeImFlushCache();
  }

  public int imGetPredictsNum(String fixedStr) {
    int returnValue = nativeImGetPredictsNum(fixedStr);
    return returnValue;
  }

  public String imGetPredictItem(int predictNo) {
    String returnValue = nativeImGetPredictItem(predictNo);
    return returnValue;
  }

  /**
   * Takes items predictsStart..predictsStart+predictsNum-1, in order.
   */
  public List<String> imGetPredictList(int predictsStart, int predictsNum) {
    Vector<String> predictList = new Vector<String>();
    for (int i = predictsStart; i < predictsStart + predictsNum; i++) {
      predictList.add(nativeImGetPredictItem(i));
    }
    return predictList;
  }

  public String syncUserDict(String tomerge) {
    byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];
    String returnValue = null;
    // Returns null without calling native code when the path cannot be copied.
    if (getUsrDictFileName(usr_dict)) {
      returnValue = nativeSyncUserDict(usr_dict, tomerge);
    }
    return returnValue;
  }

  public boolean syncBegin() {
    byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];
    boolean returnValue = false;
    // Returns false without calling native code when the path cannot be copied.
    if (getUsrDictFileName(usr_dict)) {
      returnValue = nativeSyncBegin(usr_dict);
    }
    return returnValue;
  }

  public void syncFinish() {
    nativeSyncFinish();
  }

  public int syncPutLemmas(String tomerge) {
    int returnValue = nativeSyncPutLemmas(tomerge);
    return returnValue;
  }

  public String syncGetLemmas() {
    String returnValue = nativeSyncGetLemmas();
    return returnValue;
  }

  public int syncGetLastCount() {
    int returnValue = nativeSyncGetLastCount();
    return returnValue;
  }

  public int syncGetTotalCount() {
    int returnValue = nativeSyncGetTotalCount();
    return returnValue;
  }

  public void syncClearLastGot() {
    nativeSyncClearLastGot();
  }

  public int imSyncGetCapacity() {
    int returnValue = nativeSyncGetCapacity();
    return returnValue;
  }

  static native boolean nativeImOpenDecoderFd(FileDescriptor fd, long startOffset, long length,
      byte[] filename);

  static native boolean nativeImCloseDecoder();

  static native boolean nativeImOpenDecoder(byte[] fn_sys_dict, byte[] filename);

  static native void nativeImSetMaxLens(int maxSpsLen, int maxHzsLen);

  static native int nativeImSearch(byte[] pyBuf, int pyLen);

  static native int nativeImDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step);

  static native void nativeImResetSearch();

  static native int nativeImAddLetter(byte ch);

  static native String nativeImGetPyStr(boolean decoded);

  static native int nativeImGetPyStrLen(boolean decoded);

  static native int[] nativeImGetSplStart();

  static native String nativeImGetChoice(int choiceId);

  static native int nativeImChoose(int choiceId);

  static native int nativeImCancelLastChoice();

  static native int nativeImGetFixedLen();

  static native boolean nativeImCancelInput();

  static native boolean nativeImFlushCache();

  /**
   * Currently we get predict if the focus is end.
   * 
   * @param fixedStr the string hand in by user,we will use it to make sure the predict is consistent
   *        with user's input.
   * @return predict number,0 if the decoder didn't implemented this method
   */
  static native int nativeImGetPredictsNum(String fixedStr);

  static native String nativeImGetPredictItem(int predictNo);

  static native String nativeSyncUserDict(byte[] sync_dict_file, String tomergeTxt);

  static native boolean nativeSyncBegin(byte[] sync_dict_file);

  static native boolean nativeSyncFinish();

  static native int nativeSyncPutLemmas(String newLemmas);

  static native String nativeSyncGetLemmas();

  static native int nativeSyncGetLastCount();

  static native int nativeSyncGetTotalCount();

  static native boolean nativeSyncClearLastGot();

  static native int nativeSyncGetCapacity();
}

/*
 * Client side of a Messenger-based link to a word-prediction service in this app's package: a
 * process-wide singleton binds the service, sends each request as a Message with a Bundle payload,
 * and receives replies on its own HandlerThread. Callers must call init before getInstance; init
 * binds at once, and until onServiceConnected most requests answer with empty results or are
 * dropped. Listeners awaiting a reply are parked in iListeners under their hashCode, which travels
 * with the request as "listener-hashcode" and comes back in the reply so IncomingHandler can
 * remove and call the matching one. iLoadedLang is set only from a MSG_LOAD_WP reply and gates
 * getSuggestions.
 */
package com.evvofen.android.internal.wp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class WPConnector implements WPConnectorInterface {

    private static final boolean DBG = false;
    private static final String TAG = WPConnector.class.getSimpleName();

    /**
     * Limit used by the four-argument getSuggestions.
     */
    public static final int DEFAULT_SUGGESTIONS_MAX_COUNT = 3;

    /**
     * IncomingHandler reads replies under MSG_LOAD_WP, MSG_GET_SUGGESTIONS, MSG_SEARCH_EMOJI and
     * MSG_GET_BI_DATA; the other codes are only sent.
     */
    static final int MSG_REGISTER = 1;
    static final int MSG_LOAD_WP = 2;
    static final int MSG_GET_SUGGESTIONS = 3;
    static final int MSG_SEARCH_EMOJI = 4;
    static final int MSG_SAVE_PERSONAL_VOCABILARY = 5;
    static final int MSG_GET_BI_DATA = 6;
    static final int MSG_SET_CORRECTIONS = 7;
    static final int MSG_UPDATE_AUTO_REPLACE_SETTINGS = 8;
    static final int MSG_CLEAR_PERSONAL_VOCABILARY = 9;
    static final int MSG_USER_CHOSE_SUGGESTION = 10;
    static final int MSG_DISABLE_SUGGESTION = 11;
    /**
     * Set by the first init call and cleared by releaseInstance.
     */
    private static WPConnectorInterface sInstance;
    /**
     * Read only inside init, so a change takes effect only after releaseInstance followed by a new
     * init.
     */
    public static boolean ENABLE_WP = true;

    private Context mCtx;
    /**
     * Language the service last reported as loaded; cleared on disconnect and by clearLoadedLang.
     */
    private String iLoadedLang = "";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    Messenger mServiceMessenger = null;
    /**
     * Set as replyTo on every outgoing message so replies reach handler on handlerThread.
     */
    Messenger mClientMessenger = null;
    /**
     * Hashtable is synchronized; entries are put on the caller's thread and removed on
     * handlerThread. Keyed by hashCode, so one listener has at most one waiting entry.
     */
    private Hashtable<Integer, Object> iListeners = new Hashtable<>();
    private boolean mBound;
    /**
     * True between a bind request and its connection callback, so repeated bindService calls do
     * not bind twice.
     */
    private boolean mConnecting;

    private OnLoadWPListener iOnLoadWPListener;
    private final HandlerThread handlerThread;
    private final IncomingHandler handler;
    /**
     * Taken from the "callDuration" field of each suggestions reply.
     */
    private static long sLastCallDuration;

    /**
     * Starts the reply thread at construction; releaseInstance quits it.
     */
    private WPConnector(Context ctx) {
        this.mCtx = ctx;

        handlerThread = new HandlerThread("IPChandlerThread");
        handlerThread.start();
        handler = new IncomingHandler(handlerThread);
        mClientMessenger = new Messenger(handler);

    }

    /**
     * Only the first call has an effect, so a later Context is ignored until releaseInstance. The
     * bind started here completes asynchronously.
     */
    public static void init(Context aContext) {
        if (sInstance == null) {
            if (ENABLE_WP) {
                sInstance = new WPConnector(aContext);
            } else {
                sInstance = new WPConnectorStub();
            }
            sInstance.bindService();
        }
    }

    public static WPConnectorInterface getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("WPConnector is not initiated. Are you forget to call init() ?");
        }
        return sInstance;
    }

    /**
     * Only a real WPConnector owns a HandlerThread, hence the type check before quit.
     */
    public static void releaseInstance() {
        if (sInstance != null) {
            sInstance.unbindService();
            if (sInstance instanceof WPConnector) {
                ((WPConnector) sInstance).handlerThread.quit();
            }
            sInstance = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.evvofen.android.internal.wp.WPConnectorInterface#
     * loadWPLang(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag) {
        // For a language not on the device the listener gets null at once and no message is sent.
        if (!WPSettings.isLangDownloaded(mCtx, aLang)) {
            if (iOnLoadWPListener != null) {
                iOnLoadWPListener.OnLoadWP(null);
            }
            return;
        }
        // While unbound this only starts the bind; the load is not queued and the listener is not
        // called.
        if (!mBound) {
            bindService();
        } else {
            String currLang = getLoadedLang();

            // A language already loaded is reported at once without a message, even when
            // aReloadFlag is true.
            if (currLang != null && currLang.equals(aLang)) {
                if (iOnLoadWPListener != null) {
                    iOnLoadWPListener.OnLoadWP(currLang);
                }
                return;
            }

            // The reply comes back as MSG_LOAD_WP, where IncomingHandler stores the language and
            // calls the listener.
            Message msg = Message.obtain(null, MSG_LOAD_WP, 0, 0);
            msg.replyTo = mClientMessenger;
            Bundle data = new Bundle();

            data.putString("aLang", aLang);
            data.putString("aLangPath", aLangPath);
            data.putBoolean("aReloadFlag", aReloadFlag);
            msg.setData(data);

            try {
                // A failed send is discarded and the listener is never called.
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    @Override
    public void getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, String aLang, OnGetSuggestionsListener aListener) {
        // Uses PredictionContext.Default and DEFAULT_SUGGESTIONS_MAX_COUNT, so three suggestions
        // at most are asked for.
        getSuggestions(aText, aSwipeInfo, aLang, PredictionContext.Default, DEFAULT_SUGGESTIONS_MAX_COUNT, aListener);
    }

    @Override
    public void getSuggestions(final String aText, final KeyboardSwipeInfo aSwipeInfo, String aLang, final PredictionContext aPredictionContext, int aMaxCount, final OnGetSuggestionsListener aListener) {
        // When a dictionary mapping exists it replaces aLang; otherwise aLang is compared as
        // given.
        if (WPSettings.getDictionaryForLang(aLang) != null) {
            aLang = WPSettings.getDictionaryForLang(aLang);
        }
        Log.i(TAG, "getSuggestions Lang Check: " + aLang + ", " + getLoadedLang());
        // getLoadedLang reports a language only while bound, so this also rejects requests before
        // any load finishes, answering PredictResult.EMPTY on the caller's thread.
        if (aLang == null || !aLang.equals(getLoadedLang())) {
            Log.i(TAG, "lang not downloaded yet");
            if (aListener != null) {
                aListener.onGetSuggestions(PredictResult.EMPTY);
            }
            return;
        }
        if (!mBound) {
            // The bind is started but the caller still gets an empty result for this request.
            bindService();
            if (aListener != null) {
                aListener.onGetSuggestions(PredictResult.EMPTY);
            }
        } else {
            if (aText == null) {
                if (aListener != null) {
                    aListener.onGetSuggestions(PredictResult.EMPTY);
                }
                return;
            }
            Message msg = Message.obtain(null, MSG_GET_SUGGESTIONS, 0, 0);
            msg.replyTo = mClientMessenger;
            Bundle data = new Bundle();

            data.putString("aText", aText);
            // aPredictionContext must not be null here, since its fieldType is read
            // unconditionally.
            data.putSerializable("aPredictionContext.fieldType", aPredictionContext.fieldType());
            data.putInt("aMaxCount", aMaxCount);

            // Swipe fields are sent only with a non-null aSwipeInfo, and "hasSwipeInfo" tells the
            // service to read them.
            if (aSwipeInfo != null) {
                data.putBoolean("hasSwipeInfo", true);
                data.putString("path", aSwipeInfo.path());
                data.putDouble("firstLetterXPercent", aSwipeInfo.firstLetterXPercent());
                data.putDouble("firstLetterYPercent", aSwipeInfo.firstLetterYPercent());
                data.putDouble("lastLetterXPercent", aSwipeInfo.lastLetterXPercent());
                data.putDouble("lastLetterYPercent", aSwipeInfo.lastLetterYPercent());
                data.putDoubleArray("timingPerLetter", aSwipeInfo.timingPerLetter());
            }

            // The listener is stored before the send so a fast reply on handlerThread can already
            // find it.
            if (aListener != null) {
                data.putInt("listener-hashcode", aListener.hashCode());
                iListeners.put(aListener.hashCode(), aListener);
            }
            msg.setData(data);

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // On a failed send the entry is dropped and the listener is not called.
                if (aListener != null) {
                    iListeners.remove(aListener.hashCode());
                }
            }
        }
    }

    @Override
    public void searchEmoji(final WPHelper.SearchEmojiParams aParams) {
        final String aText = aParams.text;
        String aLang = aParams.currLocale;
        final OnSearchEmojiResultListener aListener = aParams.listener;

        // The loaded-language check runs only when a dictionary mapping exists; without one the
        // search goes ahead unchecked.
        String wpLang = WPSettings.getDictionaryForLang(aLang);
        if (wpLang != null) {
            aLang = wpLang;
            Log.i(TAG, "getSuggestions Lang Check: " + aLang + ", " + getLoadedLang());
            if (aLang == null || !aLang.equals(getLoadedLang())) {
                Log.i(TAG, "lang not downloaded yet");
                if (aListener != null) {
                    aListener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
                }
                return;
            }
        }

        // While unbound the bind is started and the caller gets EMPTY_RESULT.
        if (!mBound) {
            bindService();
            if (aListener != null) {
                aListener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
            }
        } else {
            if (aText == null) {
                aListener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
                return;
            }

            Message msg = Message.obtain(null, MSG_SEARCH_EMOJI, 0, 0);
            msg.replyTo = mClientMessenger;
            Bundle data = new Bundle();

            data.putString("aText", aText);
            data.putInt("aMaxCount", aParams.maxResultCount);
            // Sends the original locale, not the mapped dictionary language.
            data.putString("aLang", aParams.currLocale);
            // The reply comes back as MSG_SEARCH_EMOJI and is matched by this hash code.
            if (aListener != null) {
                data.putInt("listener-hashcode", aListener.hashCode());
                iListeners.put(aListener.hashCode(), aListener);
            }
            msg.setData(data);

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                if (aListener != null) {
                    iListeners.remove(aListener.hashCode());
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evvofen.android.internal.wp.WPConnectorInterface#getLoadedLang
     * ()
     */
    @Override
    public String getLoadedLang() {
        // Returns "" while unbound even though iLoadedLang may still hold a value.
        if (mBound) {
            return iLoadedLang;
        } else {
            return "";
        }
    }

    @Override
    public String clearLoadedLang() {
        // After this, a loadWPLang for the same language sends a new load instead of answering at
        // once.
        iLoadedLang = "";
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evvofen.android.internal.wp.WPConnectorInterface#savePersonalVocabilary
     * ()
     */
    @Override
    public void savePersonalVocabilary() {
        // Does nothing while unbound; no reply to this message is handled.
        if (!mBound) {
        } else {
            Message msg = Message.obtain(null, MSG_SAVE_PERSONAL_VOCABILARY, 0, 0);
            msg.replyTo = mClientMessenger;

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    @Override
    public void getBIData(OnGetBIData aListener) {
        // While unbound the listener gets null at once.
        if (!mBound) {
            if (aListener != null) {
                aListener.onGetBIData(null);
            }
            return;
        } else {
            Message msg = Message.obtain(null, MSG_GET_BI_DATA, 0, 0);
            msg.replyTo = mClientMessenger;
            Bundle data = new Bundle();

            if (aListener != null) {
                data.putInt("listener-hashcode", aListener.hashCode());
                iListeners.put(aListener.hashCode(), aListener);
            }

            msg.setData(data);

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // Unlike getSuggestions, a failed send here also tells the listener with null.
                if (aListener != null) {
                    iListeners.remove(aListener.hashCode());
                    aListener.onGetBIData(null);
                }
            }
        }
    }

    @Override
    public void onCorrection(String[] aCorrections) {
        // No bound check; the message goes out whenever mServiceMessenger is non-null, including
        // after unbindService.
        Message msg = Message.obtain(null, MSG_SET_CORRECTIONS, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();

        data.putStringArray("corrections_array", aCorrections);
        msg.setData(data);

        try {
            // A missing messenger becomes a RemoteException so the shared empty catch discards the
            // message.
            if (mServiceMessenger == null)
                throw new RemoteException();
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {

        }
    }

    @Override
    public void setAutoReplaceSettings(boolean aAutoReplace, boolean aQuickFix, boolean aAutoSpacing, boolean aEmojiPrediction) {
        // Nothing is stored here, so settings sent before the connection exists are lost.
        Message msg = Message.obtain(null, MSG_UPDATE_AUTO_REPLACE_SETTINGS, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();

        data.putBoolean("autoReplaceFlag", aAutoReplace);
        data.putBoolean("quickFix", aQuickFix);
        data.putBoolean("autoSpacing", aAutoSpacing);
        data.putBoolean("emojiPrediction", aEmojiPrediction);
        msg.setData(data);

        try {
            if (mServiceMessenger == null)
                throw new RemoteException();
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {

        }

    }

    @Override
    public void clearPersonalVocab() {
        Message msg = Message.obtain(null, MSG_CLEAR_PERSONAL_VOCABILARY, 0, 0);
        msg.replyTo = mClientMessenger;

        try {
            if (mServiceMessenger == null)
                throw new RemoteException();
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {

        }

    }

    @Override
    public void userChoseSuggestion(Suggestion aSuggestion) {
        // aSuggestion must not be null; its isEmoji value is not sent.
        Message msg = Message.obtain(null, MSG_USER_CHOSE_SUGGESTION, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();

        data.putString("text", aSuggestion.text());
        data.putBoolean("fromPersonalVocab", aSuggestion.fromPersonalVocab());
        data.putBoolean("autoReplace", aSuggestion.autoReplace());
        data.putBoolean("userFallback", aSuggestion.isUserTextFallback());
        data.putString("suggestionType", aSuggestion.suggestionTypeForBi());

        msg.setData(data);

        try {
            if (mServiceMessenger == null)
                throw new RemoteException();
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {

        }
    }

    @Override
    public void disableSuggestion(ISuggestion aSuggestion) {
        // Same payload keys as userChoseSuggestion; only the message code tells them apart.
        Message msg = Message.obtain(null, MSG_DISABLE_SUGGESTION, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();

        data.putString("text", aSuggestion.text());
        data.putBoolean("fromPersonalVocab", aSuggestion.fromPersonalVocab());
        data.putBoolean("autoReplace", aSuggestion.autoReplace());
        data.putBoolean("userFallback", aSuggestion.isUserTextFallback());
        data.putString("suggestionType", aSuggestion.suggestionTypeForBi());

        msg.setData(data);

        try {
            if (mServiceMessenger == null)
                throw new RemoteException();
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {

        }
    }

    /**
     * Zero until the first suggestions reply arrives.
     */
    public static long getsLastWPCallDuration() {
        return sLastCallDuration;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service messenger must be set before register, which sends through it;
            // register's result is ignored.
            mServiceMessenger = new Messenger(service);
            mBound = true;
            mConnecting = false;
            register(mClientMessenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing iLoadedLang makes getSuggestions reject requests until a new MSG_LOAD_WP
            // reply arrives; nothing here rebinds.
            mServiceMessenger = null;
            mBound = false;
            mConnecting = false;
            iLoadedLang = "";
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see com.evvofen.android.internal.wp.WPConnectorInterface#
     * setOnLoadWPListener
     * (com.evvofen.android.internal.wp.WPConnector.OnLoadWPListener)
     */
    @Override
    public void setOnLoadWPListener(OnLoadWPListener aOnLoadWPListener) {
        // A single listener; a new one replaces the old. It gets immediate answers from loadWPLang
        // on the caller's thread and load replies on handlerThread.
        iOnLoadWPListener = aOnLoadWPListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evvofen.android.internal.wp.WPConnectorInterface#bindService()
     */
    @Override
    public boolean bindService() {
        // Returns true without acting when already bound or connecting; false only when the
        // platform refuses the bind, which also clears mConnecting so a later call can retry.
        boolean retVal = true;
        if (!mBound && !mConnecting) {
            mConnecting = true;
            Intent i = new Intent("com.evvofen.android.keyboard.wp_service.ACTION_BIND");
            // setPackage makes the intent explicit, aimed at a service in this app's own package.
            i.setPackage(mCtx.getPackageName());
            retVal = mCtx.getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            if (!retVal) {
                mConnecting = false;
            }
        }

        return retVal;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evvofen.android.internal.wp.WPConnectorInterface#unbindService
     * ()
     */
    @Override
    public void unbindService() {
        // Also cancels a bind still in progress. mServiceMessenger is kept, but
        // getLoadedLang returns "" once mBound is false.
        if (mBound || mConnecting) {
            mCtx.getApplicationContext().unbindService(mConnection);
            mBound = false;
            mConnecting = false;
        }
    }

    /**
     * Sends MSG_REGISTER with the client messenger as replyTo, so the service has the reply
     * target.
     */
    private boolean register(Messenger aClientMessenger) {
        Message msg = Message.obtain(null, MSG_REGISTER, 0, 0);
        msg.replyTo = aClientMessenger;
        boolean msgSent = true;

        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            msgSent = false;
        }

        return msgSent;
    }

    /**
     * Runs on handlerThread's looper, so listeners answered by a reply are called on that thread,
     * not the caller's.
     */
    class IncomingHandler extends Handler {

        private IncomingHandler(HandlerThread thr) {
            super(thr.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle retData = msg.getData();

            Integer hashcode = 0;

            switch (msg.what) {

                case MSG_LOAD_WP:
                    // A reply without "lang" stores null, which getSuggestions then rejects.
                    String lang = retData.getString("lang");
                    iLoadedLang = lang;

                    if (iOnLoadWPListener != null) {
                        iOnLoadWPListener.OnLoadWP(lang);
                    }
                    break;

                case MSG_GET_SUGGESTIONS:

                    ArrayList<ISuggestion> result = new ArrayList<>();
                    // A missing count reads as 0, giving an empty suggestion list.
                    int suggestionsCount = retData.getInt("suggestionsCount");

                    if (suggestionsCount > 0) {
                        boolean[] fromPersonalVocab = retData.getBooleanArray("fromPersonalVocab");
                        String[] text = retData.getStringArray("text");
                        boolean[] autoReplace = retData.getBooleanArray("autoReplace");
                        boolean[] userFallback = retData.getBooleanArray("userFallback");
                        String[] suggestionTypeForBi = retData.getStringArray("suggestionTypeForBi");
                        boolean[] isEmoji = retData.getBooleanArray("isEmoji");

                        // The six arrays are parallel and each must hold at least suggestionsCount
                        // elements; for a count of 2, text[0] and text[1] become two Suggestion
                        // objects in that order.
                        for (int i = 0; i < suggestionsCount; i++) {
                            Suggestion s = new Suggestion(text[i], fromPersonalVocab[i], autoReplace[i], userFallback[i], suggestionTypeForBi[i], isEmoji[i]);
                            result.add(s);
                        }
                    }
                    // Recorded even when no listener waits for this reply.
                    sLastCallDuration = retData.getLong("callDuration");
                    String aLastToken = null;
                    PredictionMode predictionMode = PredictionMode.Completion;
                    boolean shouldAddSpaceAfterText = false;
                    boolean shouldRemoveSpaceBeforeLastToken = false;
                    boolean fromSwipe = retData.getBoolean("fromSwipe");
                    // Swipe replies keep the defaults: null token, Completion mode and both
                    // spacing flags false.
                    if (!fromSwipe) {
                        aLastToken = retData.getString("lastToken");
                        predictionMode = (PredictionMode) retData.getSerializable("predictionMode");
                        shouldAddSpaceAfterText = retData.getBoolean("shouldAddSpaceAfterText");
                        shouldRemoveSpaceBeforeLastToken = retData.getBoolean("shouldRemoveSpaceBeforeLastToken");
                    }
                    // A reply carrying 0 or no hash code has no listener; remove ensures each
                    // stored listener is called at most once.
                    hashcode = retData.getInt("listener-hashcode", 0);
                    if (hashcode != 0) {
                        OnGetSuggestionsListener listener = (OnGetSuggestionsListener) iListeners.remove(hashcode);
                        if (listener != null) {
                            PredictResult aPredictResult = new PredictResult(result, aLastToken, predictionMode, shouldAddSpaceAfterText, shouldRemoveSpaceBeforeLastToken);
                            listener.onGetSuggestions(aPredictResult);
                        }
                    }

                    break;

                case MSG_SEARCH_EMOJI:

                    String[] emojiResults = retData.getStringArray("emojiResults");
                    // The text comes from the reply, not from the request.
                    String text = retData.getString("text");

                    hashcode = retData.getInt("listener-hashcode", 0);
                    if (hashcode != 0) {
                        OnSearchEmojiResultListener listener = (OnSearchEmojiResultListener) iListeners.remove(hashcode);
                        if (listener != null) {
                            listener.onSearchEmojiResult(new EmojiSearchResult(emojiResults, text));
                        }
                    }

                    break;

                case MSG_GET_BI_DATA:

                    // Passed on as is; null when the reply has no "personalVocabularyInfo".
                    @SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) retData.getSerializable("personalVocabularyInfo");

                    hashcode = retData.getInt("listener-hashcode", 0);

                    if (hashcode != 0) {
                        OnGetBIData listener = (OnGetBIData) iListeners.remove(hashcode);
                        if (listener != null) {
                            listener.onGetBIData(map);
                        }
                    }

                    break;

                // Codes this handler does not read go to the base Handler.
                default:
                    super.handleMessage(msg);
            }

        }
    }

    public interface OnLoadWPListener {
        /**
         * Receives null when the requested language is not downloaded.
         */
        void OnLoadWP(String aLang);
    }

    public interface OnGetSuggestionsListener {
        void onGetSuggestions(PredictResult aResult);
    }

    public interface OnSearchEmojiResultListener {
        void onSearchEmojiResult(EmojiSearchResult aResult);
    }

    public interface OnGetBIData {
        void onGetBIData(Map<String, String> aVocabularyInfo);
    }

}

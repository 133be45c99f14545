package org.dorsabex.android.inputmethod.japanese.session;

import android.content.Context;
import android.util.Log;

import com.evvofen.android.internal.utils.DiskUtils;
import com.evvofen.combinedime.DictionaryFileDescriptor;

import java.io.FileDescriptor;

import org.dorsabex.android.inputmethod.japanese.MozcLog;

/**
 * Java component of the JNI bridge.
 *
 */
public class MozcJNI {

    private static volatile boolean isLoading = false;
    private static volatile boolean isLoaded = false;
    private static volatile boolean isErrorOnLoading = false;

    // Member functions.
    /**
     * Check if we have already loaded the JNI library.
     *
     * @return true if loaded. Otherwise false.
     */
    public static boolean isMozcNativeLoaded() {
        return isLoaded;
    }

    /**
     * Check the loader is currently loading the JNI library.
     *
     * @return true if the JNI library is being loaded. Otherwise false.
     */
    public static boolean isMozcNativeLoading() {
        return isLoading;
    }

    /**
     * Check an error happened on loading the JNI component.
     *
     * @return true if we have already faced at least one error on loading. Otherwise false.
     */
    public static boolean isMozcNativeErrorOnLoading() {
        return isErrorOnLoading;
    }

    /**
     * -1 means no resource, so the files directory path is used.
     */
    static int getDictionaryResourceId() {
        return -1;
    }

    static int getConnectionResourceId() {
        return -1;
    }

    /**
     * Loads the native library and hands the dictionary and connection files to Mozc.
     */
    public static void load(final Context context, final String userProfileDirectoryPath) {
        // The flags are volatile so this check can run without the lock; it returns early once
        // loading has finished or while another call is still loading.
        if (isLoaded || isLoading) {
            // Do nothing.
            return;
        }
        synchronized (MozcJNI.class) {
            if (isLoaded) {
                return;
            }
            try {
                isLoading = true;
                try {
                    System.loadLibrary("mozc");
                } catch (Throwable e) {
                    Log.e("Mozc", "Could not load mozc", e);
                    isLoading = false;
                    isErrorOnLoading = true;
                    return;
                }
                // A successful library load clears the error left by an earlier failed attempt.
                isErrorOnLoading = false;

                getVersion();

                DictionaryFileDescriptor connectionDfd = getConnectionFileDescriptor(context);
                DictionaryFileDescriptor dictionaryDfd = null;
                try {
                    dictionaryDfd = getDictionaryFileDescriptor(context);

                    // Mozc is handed the files only if both have a descriptor and a non-zero length;
                    // otherwise isLoaded stays false and commands get the fixed reply.
                    if (checkFd(connectionDfd) && checkFd(dictionaryDfd)) {
                        onPostLoad(userProfileDirectoryPath,
                                dictionaryDfd.fd, dictionaryDfd.offset, dictionaryDfd.length,
                                connectionDfd.fd, connectionDfd.offset, connectionDfd.length);
                        isLoaded = true;
                        isLoading = false;
                    }
                } finally {
                    // Both descriptors are closed on every path, after onPostLoad has returned or thrown.
                    if (dictionaryDfd != null) {
                        dictionaryDfd.close();
                    }
                    connectionDfd.close();
                }

                Log.i("CombinedInputMethodService", "MozcJNI.load 6");
                MozcLog.d("end MozcJNI#load " + System.nanoTime());

            } catch (Throwable ex) {
                Log.e("Mozc", "Could not load mozc", ex);
            } finally {
              // This runs on every path, including the early return and thrown errors, so a failed
              // load leaves isLoaded false and a later call can try again.
              isLoading = false;
            }
        }
    }

    /**
     * Here we check if we have a valid FD to pass it to Mozc
     */
    private static boolean checkFd(DictionaryFileDescriptor fd) {
        // Only a zero length is rejected; a negative length passes this check.
        if(fd != null && fd.fd != null && fd.length != 0) return true;

        return false;
    }

    /**
     * Opens the system dictionary, either from the files directory or from a raw resource.
     */
    private static DictionaryFileDescriptor getDictionaryFileDescriptor(Context context) {
        DictionaryFileDescriptor dfd = new DictionaryFileDescriptor();
        // there was no asset to search for
        if(getDictionaryResourceId() == -1) {
          String dictPath= DiskUtils.getFilesDir(context, false) + "/dictionaries/ja/system_dictionary.dat";
          dfd.getDictionaryFromPath(dictPath);
        }
        else {
          dfd.getDictionaryFromResource(context, getConnectionResourceId());
        }
        return dfd;
    }

    private static DictionaryFileDescriptor getConnectionFileDescriptor(Context context) {
        DictionaryFileDescriptor dfd = new DictionaryFileDescriptor();

        // there was no asset to search for
        if(getConnectionResourceId() == -1) {
          String dictPath= DiskUtils.getFilesDir(context, false) + "/dictionaries/ja/connection.dat";
          dfd.getDictionaryFromPath(dictPath);
        }
        else {
          dfd.getDictionaryFromResource(context, getConnectionResourceId());
        }

        return dfd;
    }


    /**
     * @param command Serialized command to evaluate in byte array.
     * @return Evaluated result of given command as serialized bytes.
     */
    static byte[] evalCommandWrapper(byte[] command) {
        // Until a successful load, this returns a fixed byte array and never reaches the native
        // call.
        if (!isLoaded) {
            byte[] ret = {0, 1, 0, 1, 0, 1, 0};
            return ret;
        }
        return evalCommand(command);
    }

    /**
     * Static synchronized locks MozcJNI.class, the same monitor as load, so commands wait while a
     * load is in progress.
     */
    static synchronized native byte[] evalCommand(byte[] command);
    /**
     * The library onLoad method.
     */
    private static synchronized native void onPostLoad(
            String userProfileDirectoryPath,
            FileDescriptor dictionaryFd, long dictionaryOffset, long dictionaryLength,
            FileDescriptor connectionFd, long connectionOffset, long connectionLength);

    private static native String getVersion();

}

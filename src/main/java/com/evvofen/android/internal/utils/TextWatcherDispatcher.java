/*
 * Produces TextWatcher callbacks from two snapshots of a text when only the before and after
 * strings are known. watchTextChange compares the snapshots. Length changes go to watchAddition
 * and same-length changes go to watchDiff. Each of those works out a start offset and span
 * lengths, then calls beforeTextChanged followed by onTextChanged. One static timestamp, set
 * through pauseNotificationsUntil, suppresses dispatch for every caller until it has passed.
 */
package com.evvofen.android.internal.utils;

import android.text.TextWatcher;
import android.util.Log;

/**
 * dispatch textWatcher events
 */
public class TextWatcherDispatcher {
    private static final String TAG = TextWatcherDispatcher.class.getSimpleName();
    /**
     * Epoch milliseconds before which callbacks are skipped, with 0 meaning no pause. It is reset
     * to 0 by the first dispatch after it expires.
     */
    private static long iPauseUntil = 0L;

    /**
     * @return true if there was a text change, false when aBefore and aAfter are the same
     */
    public static boolean watchTextChange(String aBefore, String aAfter, TextWatcher aWatcher) {
        // Null inputs count as empty. The return value only reports whether the text differs, and
        // it is true even when a pause suppresses the callbacks.
        boolean retVal = true;
        aBefore = aBefore == null ? "" : aBefore;
        aAfter = aAfter == null ? "" : aAfter;

        if (aBefore.equals(aAfter)) {
            retVal = false;
        }
        else if (iPauseUntil == 0L || iPauseUntil < System.currentTimeMillis()) {
            iPauseUntil = 0L;
            if (aBefore.length() != aAfter.length()) {
                watchAddition(aBefore, aAfter, aWatcher);
            }
            else if (aBefore.length() == aAfter.length()) {
                watchDiff(aBefore, aAfter, aWatcher);
            }
        }
        return retVal;
    }

    /**
     * With equal lengths, the span runs from the first to the last differing index, and both
     * counts equal its width. "cat" to "cut" gives start 1 and width 1. "abcd" to "xbcy" gives
     * start 0 and width 4, so the unchanged middle is included.
     */
    private static void watchDiff(String aBefore, String aAfter, TextWatcher aWatcher) {
        char[] before = aBefore.toCharArray();
        char[] after = aAfter.toCharArray();

        boolean beforeEnded = false;
        boolean afterEnded = false;

        int diffStartsAt = -1;
        int diffEndsAt = -1;

        int i;
        for (i = 0; i < before.length || i < after.length; i++) {

            beforeEnded |= i == before.length;
            afterEnded |= i == after.length;
            if (beforeEnded || afterEnded) {
                if (diffStartsAt == -1) {
                    diffStartsAt = i;
                }
                diffEndsAt = i + 1;
            }
            else if (before[i] != after[i]) {
                if (diffStartsAt == -1) diffStartsAt = i;
                diffEndsAt = i + 1;
            }
        }
        int beforeLen = diffEndsAt - diffStartsAt;
        int afterLen = beforeLen;
        aWatcher.beforeTextChanged(aBefore, diffStartsAt, beforeLen, afterLen);
        aWatcher.onTextChanged(aAfter, diffStartsAt, beforeLen, afterLen);
    }

    private static void watchAddition(String aBefore, String aAfter, TextWatcher aWatcher) {
        try {
            // A deletion is handled as an insertion with the strings swapped. The counts are
            // swapped back in the watcher calls, so removed text is reported as count with after
            // set to 0.
            boolean deletion = aBefore.length() > aAfter.length();
            if (deletion) {
                String temp = aBefore;
                aBefore = aAfter;
                aAfter = temp;
            }
            char[] before = aBefore.toCharArray();
            char[] after = aAfter.toCharArray();

            boolean beforeEnded = false;
            boolean afterEnded = false;

            int diffStartsAt = -1;
            int diffEndsAt = -1;

            int i;
            for (i = 0; i < before.length || i < after.length; i++) {

                beforeEnded |= i == before.length;
                afterEnded |= i == after.length;
                // Once the shorter string ends, the rest of the longer one is new, so the span
                // extends to the last index. For example, "ab" to "abcd" starts at 2 and ends at
                // 4, which reports 2 characters inserted at offset 2.
                if (beforeEnded || afterEnded) {
                    if (diffStartsAt == -1) {
                        diffStartsAt = i;
                    }
                    diffEndsAt = i + 1;
                }
                else if (before[i] != after[i]) {
                    if (diffStartsAt == -1) diffStartsAt = i;

                    // At a mismatch, if the longer string ends with the rest of the shorter one,
                    // the inserted block lies between the start and that suffix. For example, "ad"
                    // to "abcd" mismatches at 1 with suffix "d", so the end is 4 minus 1, which is
                    // 3, giving 2 characters inserted at 1.
                    String suffix = aBefore.substring(i);
                    if (aAfter.endsWith(suffix)) {
                        diffEndsAt = after.length - suffix.length();
                        break;
                    }
                }
            }
            int beforeLen = 0;
            int afterLen = diffEndsAt - diffStartsAt;
            if (deletion) {
                aWatcher.beforeTextChanged(aAfter, diffStartsAt, afterLen, beforeLen);
                aWatcher.onTextChanged(aBefore, diffStartsAt, afterLen, beforeLen);
            }
            else {
                aWatcher.beforeTextChanged(aBefore, diffStartsAt, beforeLen, afterLen);
                aWatcher.onTextChanged(aAfter, diffStartsAt, beforeLen, afterLen);
            }
        } catch (Throwable ex) {
            // Errors from the scan or from the watcher itself are logged, not thrown, so a failure
            // loses only this one notification.
            Log.e(TAG, "Exception during TextWatcherDispatcher.watchAddition()", ex);
        }
    }

    /**
     * Takes an absolute epoch time, such as System.currentTimeMillis() + 500 to mute the next half
     * second. Passing 0 lifts the pause.
     */
    public static void pauseNotificationsUntil(long pauseUntil) {
        iPauseUntil = pauseUntil;
    }
}

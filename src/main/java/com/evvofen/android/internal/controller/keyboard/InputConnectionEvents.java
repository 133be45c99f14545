/*
 * Holds at most one listener per event; setting a listener replaces the previous one, and null
 * removes it.
 */
package com.evvofen.android.internal.controller.keyboard;

/**
 * Tells the keyboard about edits made through the current input connection.
 */
public class InputConnectionEvents {

    public interface OnFinishComposingTextListener {
        void onFinishComposingText();
    }

    public interface OnStartWritingListener {
        void onStartWriting();
    }

    private OnFinishComposingTextListener iOnFinishComposingTextListener;
    private OnStartWritingListener iOnStartWritingListener;

    public void setOnFinishComposingTextListener(OnFinishComposingTextListener aListener) {
        iOnFinishComposingTextListener = aListener;
    }

    public void setOnStartWritingListener(OnStartWritingListener aListener) {
        iOnStartWritingListener = aListener;
    }

    /**
     * Without a listener a send does nothing, so callers may send before anyone has subscribed.
     */
    public void sendOnFinishComposingText() {
        if (iOnFinishComposingTextListener != null) {
            iOnFinishComposingTextListener.onFinishComposingText();
        }
    }

    /**
     * The listener runs synchronously on the caller's thread.
     */
    public void sendOnStartWriting() {
        if (iOnStartWritingListener != null) {
            iOnStartWritingListener.onStartWriting();
        }
    }
}

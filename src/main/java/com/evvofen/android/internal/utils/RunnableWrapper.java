/*
 * A Runnable whose target can be replaced at any time; run does nothing until setRunnable has
 * supplied a non-null target.
 */
package com.evvofen.android.internal.utils;

public class RunnableWrapper implements Runnable {
    private Runnable iRunnable;

    public void setRunnable(Runnable aRunnable) { iRunnable = aRunnable; }

    @Override
    public void run() {
        if (iRunnable != null) {
            iRunnable.run();
        }
    }
}

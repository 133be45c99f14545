package com.evvofen.android.internal.utils;

/**
 * Names the current worker thread after the task it runs, and gives it its old name back when the
 * task is done.
 */
public class ThreadNamer {

	private final String iTaskName;
	private Thread iThread;
	private String iOriginalName;

	public ThreadNamer(Object aTask) {
		iTaskName = aTask.getClass().getSimpleName();
	}

	public ThreadNamer start() {
		iThread = Thread.currentThread();
		iOriginalName = iThread.getName();
		iThread.setName(iTaskName);
		return this;
	}

	public void finish() {
		if (iThread != null) {
			iThread.setName(iOriginalName);
			iThread = null;
		}
	}
}

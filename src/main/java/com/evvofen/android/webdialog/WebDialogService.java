/*
 * Bound service that shows one WebDialog for clients through IWebDialogService. Binder calls
 * arrive on binder threads and move to the main thread through iHandler. openDialog posts its work
 * and returns at once, while closeDialog waits for the main thread to dismiss the dialog and
 * reports whether one was showing. Unbinding closes the dialog and ends the whole process with
 * System.exit.
 */
package com.evvofen.android.webdialog;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class WebDialogService extends Service {
	private static final String TAG = WebDialogService.class.getSimpleName();
	private static final boolean DBG = false;
	private WebDialog iWebBrowserDialog;
	private Handler iHandler;
	private Runnable iOnDialogDetachedFromWindowListener = new Runnable() {
		
		@Override
		public void run() {
			stopService("Dialog detached from window.");
		}
	};
	/**
	 * These calls arrive on binder threads; openDialog and closeDialog are posted to iHandler, created in onCreate
	 * on the main thread.
	 */
	private final IWebDialogService.Stub mBinder = new IWebDialogService.Stub() {
		@Override
		public int getPid() {
			return android.os.Process.myPid();
		}

		@Override
		public void openDialog(String aUrl, String aTitle, IBinder aWindowToken) throws RemoteException {
			openWebBrowserDialog(aUrl, aTitle, aWindowToken);
		}

		@Override
		public boolean closeDialog() throws RemoteException {
			// A call already on the handler's thread runs directly, because posting and then
			// waiting on that same thread would block it forever.
			if (Looper.myLooper() == iHandler.getLooper()) {
				return closeWebBrowserDialog();
			}
			FutureTask<Boolean> close = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return closeWebBrowserDialog();
				}
			});
			iHandler.post(close);
			try {
				// get blocks this binder thread until the main thread has run the task. An
				// interrupt restores the flag and returns false; an exception thrown while closing
				// is rethrown unchecked with its cause.
				return close.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// new Handler() binds to the looper of the calling thread, the service's main thread, so
		// dialogs are created and closed there.
		iHandler=new Handler();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The dialog is closed before the process is ended.
		closeWebBrowserDialog();
		killServiceProcess();
		return false;
	}

	private void stopService(String aStopResone) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeWebBrowserDialog();
	}
	
	private void openWebBrowserDialog(final String aUrl, final String aTitle, final IBinder aWindowToken) {
		iHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A new dialog is made only when none is showing; an open request while one is
				// visible is dropped, and the current page stays.
				if (iWebBrowserDialog == null || !iWebBrowserDialog.isShowing()) {
					iWebBrowserDialog = new WebDialog(WebDialogService.this);
					iWebBrowserDialog.show(aUrl, aTitle, aWindowToken,iOnDialogDetachedFromWindowListener);
				}
			}
		});
	}
	
	private boolean closeWebBrowserDialog() {
		boolean didClose=false;
		// Returns true only when a showing dialog was dismissed; either way the reference is
		// cleared, so the next open creates a fresh dialog.
		if (iWebBrowserDialog != null && iWebBrowserDialog.isShowing()) {
			iWebBrowserDialog.dismiss();
			iWebBrowserDialog = null;
			didClose=true;
		} else {
			iWebBrowserDialog = null;
			didClose=false;
		}
		return didClose;
	}
	
	private void killServiceProcess() {
		System.exit(0);
	}
}

package com.evvofen.android.webdialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * Client side: binds WebDialogService and forwards open and close requests over IPC.
 */
public class WebDialogServiceConnector {
	protected static final String TAG = WebDialogServiceConnector.class.getSimpleName();	
	protected static final boolean DBG=false;
	private Context iContext;
	private boolean iIsBound;
	private IWebDialogService iWebDialogServiceBinder;
	private Runnable iOpenDialogRunnable;
	private Handler iHandler=new Handler();
	private ServiceConnection mConnection = new ServiceConnection() {
		/**
		 * This is called when the connection with the service has been established, giving us
		 * the service object we can use to interact with the service.
		 * Implementation saves an instance of the requested service and notifies that it is ready.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			iWebDialogServiceBinder = IWebDialogService.Stub.asInterface(service);
			if (iWebDialogServiceBinder!=null){
				onServiceReady();
			}
		}

		/**
		 * This is called when the connection with the service has been unexpectedly disconnected -- that is,
		 * its process crashed.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			iWebDialogServiceBinder = null;
			onServiceLost();
		}
	};

	/**
	 * C'tor
	 * @param aContext must not be null!
	 */
	public WebDialogServiceConnector(Context aContext) {
		iContext = aContext;
	}
	
	/**
	 * Binds a service object to the context. 
	 * @return true if binding was successful or the service already bound, false otherwise
	 */
	private synchronized boolean bindService(){
		// Already bound counts as success.
		boolean success=true;
		if (!iIsBound) {
			Intent serviveIntent = new Intent(getContext(), WebDialogService.class);
			// Holds bindService's result; when false, no connection callbacks are expected.
			iIsBound = getContext().bindService(serviveIntent, mConnection, Context.BIND_AUTO_CREATE);
			success=iIsBound;
		}
		return success;
	}

	
	private synchronized void unbindService(){
		if (iIsBound) {
			try {
				// Detach our existing connection.
				getContext().unbindService(mConnection);
			}
			catch (Throwable ex){
			}
			// State is reset even if unbindService threw.
			iIsBound = false;
			iWebDialogServiceBinder = null;
		}
	}
	
	
	private Context getContext(){
		return iContext;
	}
	
	
	protected void onServiceReady() {
		// Runs a pending open as soon as the connection arrives and cancels its timeout post, so
		// it runs once.
		if (iOpenDialogRunnable!=null) {
			iHandler.removeCallbacks(iOpenDialogRunnable);
			iOpenDialogRunnable.run();
		}
	}
	
	protected void onServiceLost() {
		
	}

	/**
	 * Init WebDialog service.
	 */
	public void prepareService() {
		bindService();
	}

	/**
	 * Opens WebDialog service and open dialog with URL aUrl, and the title aTitle.<br>
	 * The caller MUST provide IBinder to the window on top of which the dialog will be showed (parameter aWindowToken).
	 * Method will return immediately without blocking.
	 * 
	 * @param aUrl URL to open. Can't be null.
	 * @param aTitle title to show. Can be null.
	 * @param aWindowToken IBinder of window's token (<activity's instance>.getApplicationWindowToken()). Can't be null.
	 * @param aConnectTimeout maximum time in milliseconds to wait for service connection.
	 * @param aListener listener to be notified about operation's result. Can be null.
	 * @throws NullPointerException in case one of aUrl/aWindowToken arguments is null.
	 */
	public void openDialog(final String aUrl,final String aTitle, final IBinder aWindowToken, final long aConnectTimeout, final RemoteServiceResultListener aListener) {
		if (aUrl==null) {
			throw new NullPointerException("aUrl is null!");
		}
		
		if (aWindowToken==null) {
			throw new NullPointerException("aWindowToken is null!");
		}
		
		bindService();
		
		if (!isBound()) {
			if (aListener!=null){
				aListener.onFailure("Unable to bind service");
			}
		} else {
			final boolean connected=isConnected();
			
			// Not yet connected: the open is retried either on connection or after aConnectTimeout
			// ms, whichever comes first. If still unconnected at timeout, the service is unbound
			// and failure reported.
			if (!connected) {
				// Retry once the service connects, or fail when the timeout expires
				if (iOpenDialogRunnable!=null) {
					iHandler.removeCallbacks(iOpenDialogRunnable);
				}
				iOpenDialogRunnable =new Runnable() {
					@Override
					public void run() {
						// Cleared first so the re-entered openDialog can store a new runnable.
						iOpenDialogRunnable=null;
						if (isConnected()) {
							openDialog(aUrl, aTitle,aWindowToken, aConnectTimeout, aListener);
						} else {
							unbindService();
							if (aListener!=null) {
								aListener.onFailure("Unable to connect to service. Timeout is: "+aConnectTimeout+"ms");
							}
						}
					}
				};
				
				iHandler.postDelayed(iOpenDialogRunnable, aConnectTimeout);
			} else {
				try {
					iWebDialogServiceBinder.openDialog(aUrl, aTitle,aWindowToken);
					if (aListener!=null) {
						// Success means the IPC returned. The service shows the dialog later on
						// its own main thread, where showing can still fail.
						aListener.onSuccess(null);
					}
				} catch (Throwable ex) {
					// Any IPC failure drops the binding, so the next open binds afresh.
					unbindService();
					if (aListener!=null) {
						aListener.onFailure("Unable to execute openDialog IPC call!\nError: "+ex.toString());
					}
				}
			}
		}
	}
	
	private boolean isConnected() {
		return iWebDialogServiceBinder!=null;
	}
	
	private boolean isBound() {
		return iIsBound;
	}
	
	/**
	 * Closes WebDialog if it's currently showing. Can call to close dialog on your process exit.<br>
	 * This method will block caller thread on IPC call.
	 * 
	 * @param aShouldUnbindService true if service should be unbinedd after dismissing the dailog, false otherwise.<br>
	 * In case you have more then 1 method call to the service, you should pass false until last method call.
	 * 
	 * @return true if dialog was showing and now dismissed, false otherwise. Will also return false if there was IPC error.
	 */
	public boolean closeDialog(boolean aShouldUnbindService) {
		boolean closed=false;
		// When not bound or not connected, the service is never called: it unbinds and returns
		// false.
		if (isBound() && isConnected()) {
			try {
				closed = iWebDialogServiceBinder.closeDialog();
			} catch (Throwable ex) {
				// Do nothing...
			} 

			// Pass false to keep the binding for further calls.
			if (aShouldUnbindService){
				unbindService();
			}
		} else {
			unbindService();
		}
		
		return closed;
	}
	
	public interface RemoteServiceResultListener {
		
		public void onFailure(String aErrorMessage);
		public void onSuccess(Object aResult);
		
	}
}

package com.evvofen.android.eventdispatcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.Iterator;
import java.util.Set;

/**
 * Enabled as a component only while at least one dispatcher id is stored in PREF_TAGS. When the
 * device comes online, it asks each stored dispatcher to send its events.
 */
public class EventDispatcherNetworkChangeReceiver extends BroadcastReceiver {
	private static boolean isInitiated = false;
	private static final String TAG = EventDispatcherNetworkChangeReceiver.class.getSimpleName();
	private static final boolean DBG = false;
	private static boolean isEnabled;
	private static final String PREF_TAGS = "EventDispatcherNetworkChangeReceiver_pref_tags";
	private static final String PREF_DATA = "EventDispatcherNetworkChangeReceiver_pref_data";
	
	/**
	 * Runs once per process. It caches the component state and, after an app version change, drops
	 * every registration.
	 */
	public static void init(Context aContext) {
		if (!isInitiated ) {
			isInitiated = true;
			isEnabled = isEnabled(aContext);
			
			Integer currAppVersion = Utils.getApplicationVersionCode(aContext);
			if (currAppVersion != null) {
				int activeInVersion = getSharedPref(aContext, PREF_DATA).getInt("activeInVersion", -1);	
				// -1 means no version has been recorded yet, so store the current one and keep the
				// registrations.
				if (activeInVersion == -1) {
					getSharedPref(aContext, PREF_DATA).edit().putInt("activeInVersion", currAppVersion).commit();
				}
				else if (activeInVersion != currAppVersion) {
					// The app version changed, so the stored dispatcher ids are cleared and the
					// receiver is disabled. Dispatchers must register again.
					SharedPreferences.Editor editor = getSharedPref(aContext, PREF_TAGS).edit();
					editor.clear();
					editor.commit();
					getSharedPref(aContext, PREF_DATA).edit().putInt("activeInVersion", currAppVersion).commit();
					if (isEnabled) {
						enableConnectivityChangeReceiver(aContext, false);
					}
				}
			}
		}
	}
	
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		// Broadcasts are ignored until init has run in this process.
		if (!isInitiated ) {
			return;
		}
		boolean isOnline = NetworkUtils.isOnline(aContext);
		if (isOnline) {
			Set<String> dispatchers = getSharedPref(aContext, PREF_TAGS).getAll().keySet();
			// No dispatcher is registered any more, so the receiver turns itself off.
			if (dispatchers.isEmpty()){
				enableConnectivityChangeReceiver(aContext, false);
			}
			else {
				Iterator<String> iter = dispatchers.iterator();
				while(iter.hasNext()) {
					String dispatcher = iter.next();
					// Each key was written from an int via String.valueOf, so parseInt gives the
					// id back.
					EventDispatcher.dispatchEventsForId(Integer.parseInt(dispatcher), "onBecomeOnline");
				}
			}
		}
	}

	/**
	 * See the comments on enableConnectivityChangeReceiver(boolean).<br>
	 * The receiver stays enabled as long as at least one dispatcher has requested it.
	 * @param aContext
	 * @param aEnable
	 * @param aDispatcherId is the id of the dispatcher associated with the request.
	 * @return whether the receiver is in the requested state after the call.
	 */
	public synchronized static boolean enableConnectivityChangeReceiver(Context aContext, boolean aEnable, int aDispatcherId) {
		boolean result = true;
		String dispatcherId = String.valueOf(aDispatcherId);
		if (aEnable) {
			// The id is stored only when the component is, or has just become, enabled. If
			// enabling throws, nothing is recorded and false is returned.
			if (isEnabled || enableConnectivityChangeReceiver(aContext, true)) {
				// Always put 'ON' as the map's value, as we only care about the keys.
				getSharedPref(aContext, PREF_TAGS).edit().putString(dispatcherId, "ON").commit();
			}
			result = isEnabled;
		}
		else {
			getSharedPref(aContext, PREF_TAGS).edit().remove(dispatcherId).commit();
			// Disable only when the last registered id has been removed.
			if (isEnabled && getSharedPref(aContext, PREF_TAGS).getAll().isEmpty())  {
				enableConnectivityChangeReceiver(aContext, false);
			}
			// After a removal, the result is true only if the receiver ended up disabled. It is
			// false while other ids keep it enabled.
			if (isEnabled) {
				result=false;
			}
		}
		
		return result;
	}
	
	/**
	 * Use this method to enable or disable the receiver managed by this 
	 * class.
	 * @param aContext can be anything.
	 * @param aEnable true for enabling the receiver, false for disabling it.
	 * @return true if the new state was applied without error.
	 */
	private static boolean enableConnectivityChangeReceiver(Context aContext, boolean aEnable) {
		boolean result = true;
		try {
			ComponentName receiver = new ComponentName(aContext, EventDispatcherNetworkChangeReceiver.class);
		    PackageManager pm = aContext.getPackageManager();
		    pm.setComponentEnabledSetting(receiver,
		        aEnable 
		        		? PackageManager.COMPONENT_ENABLED_STATE_ENABLED 
		        				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		                    		PackageManager.DONT_KILL_APP);
	        // The cached flag changes only after setComponentEnabledSetting returns. On any
	        // Throwable it keeps its old value.
	        isEnabled = aEnable;
		}
		catch (Throwable e) {		
			result=false;
		}
		
	    return result ;
}
	
	/**
	 * @param aContext can be anything.
	 * @return wheter the receiver managed by this class is enabled or disabled.
	 */
	private static boolean isEnabled(Context aContext) {
		boolean result = true;
		try {
			ComponentName receiver = new ComponentName(aContext, EventDispatcherNetworkChangeReceiver.class);
		    PackageManager pm = aContext.getPackageManager();
		    int state = pm.getComponentEnabledSetting(receiver);
		    // COMPONENT_ENABLED_STATE_DEFAULT counts as disabled here, as does any failure to read
		    // the state.
		    result = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		catch (Throwable e) {		
			result = false;
		}
	    
	    return result;
	}
	
	private static SharedPreferences getSharedPref(Context aContext, String aPrefType) {
		// Mode 0 is MODE_PRIVATE. Each aPrefType names a separate preferences file.
		return aContext.getSharedPreferences(aPrefType, 0);
	}
}

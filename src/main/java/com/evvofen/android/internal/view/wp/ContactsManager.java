/*
 * Loads the device's contacts in the background and keeps the newest list as GingerContact objects
 * holding the display name and organization. It reports each finished load to one listener, and
 * getInstance hands out a single shared instance. A ContentObserver reacts to contact changes by
 * queuing a refresh on the main handler after 5 s, and each refresh starts a CursorLoader whose
 * result comes back through onLoadComplete. That result is queued again for 5 s on a private
 * HandlerThread, where only the newest cursor is read and older cursors and loaders are released.
 * After unregisterFromContacts quits that thread, queued results can no longer be processed.
 */
package com.evvofen.android.internal.view.wp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;

import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactsManager implements Loader.OnLoadCompleteListener<Cursor> {
	
	
	static final boolean DBG = false;
	private static final String TAG = ContactsManager.class.getSimpleName();
	
	public interface ContactsManagerListener {
		public void onLoadFinished(ArrayList<GingerContact> aList);
		public void onContactsUpdated(ArrayList<GingerContact> aList);
	}


	private Context mContext;
	private ContactsManagerListener mContactsManagerListener;
	/**
	 * Set when a load starts; mLoadingTime is the elapsed milliseconds until the cursor is
	 * processed, so it includes the 5000 ms delay in onLoadComplete, e.g. a 300 ms query reports
	 * about 5300.
	 */
	private long mLoadingStartTime;
	private long mLoadingTime;
	
	/**
	 * The shared instance; getInstance replaces it whenever the context or listener differs.
	 */
	private static ContactsManager mInstance;
	/**
	 * Guarded by this instance's monitor; it is only ever replaced as a whole, never edited in
	 * place, and it keeps the previous list when a load fails.
	 */
	private ArrayList<GingerContact> mContactsList;
	private ContactObserver mContactObserver;
	private Handler mMainHandler;
	private static final int CONTACTS_POST_DELAY_ONCHANGE = 5000;
	
	
	/**
	 * Does nothing without READ_CONTACTS; loader id 0 and a null projection (all columns), with
	 * the cursor delivered to onLoadComplete.
	 */
	private void refreshContactList() {
		if (Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
	        if (DBG) Log.d(TAG, TAG + " onChange start");
	        mLoadingStartTime = System.currentTimeMillis();
			CursorLoader c = new CursorLoader(mContext, ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			c.registerListener(0, ContactsManager.this);
			if (DBG) Log.d(TAG, TAG + " startLoading");
			c.startLoading();
		}

	}
	
	
	/**
	 * After the looper quits, later posts to mOnLoadCompleteHandler are dropped, so this instance
	 * cannot process any further loads.
	 */
	public void unregisterFromContacts() {
		if (mContactObserver != null)
			mContext.getContentResolver().unregisterContentObserver(mContactObserver);
		mOnLoadCompleteHandler.getLooper().quit();
	}
	
	
	/**
	 * Built with no Handler, so onChange is not posted through any looper before it runs.
	 */
	private class ContactObserver extends ContentObserver {

		public ContactObserver() {
			super(null);
		}
		
	     /**
	      * Example: three edits 1 s apart each cancel the pending refresh, so only one refresh
	      * runs, 5 s after the last edit; without READ_CONTACTS the pending refresh is cancelled
	      * and none is queued.
	      */
	     @Override public void onChange(boolean selfChange) {
	         super.onChange(selfChange);
	         // Remove any previous calls and post delay so that we load on queue 
	         // only once in case multiple contacts are updated consecutive 
	         mMainHandler.removeCallbacksAndMessages(null);
	         if (Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
	             mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshContactList();
					}
				}, CONTACTS_POST_DELAY_ONCHANGE);
	         }
	         
	     }
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
	 * has one; each instance starts its own HandlerThread.
	 */
	private ContactsManager(Context aContext, ContactsManagerListener aContactsManagerListener) {
		mContext = aContext;
		mContactsManagerListener = aContactsManagerListener;
        mMainHandler = new Handler();
        HandlerThread t = new HandlerThread("ContactsManagerThread");
        t.start();
        mOnLoadCompleteHandler  = new Handler(t.getLooper());
        		
		if (mContactObserver != null)
			mContext.getContentResolver().unregisterContentObserver(mContactObserver);
		mContactObserver = new ContactObserver();
		// The true flag also reports changes to URIs below CONTENT_URI; the first load starts
		// right away.
		mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
		refreshContactList();
	}
	
	/**
	 * Context and listener are compared by reference; a replaced instance keeps its observer and
	 * thread unless the caller has called unregisterFromContacts on it.
	 */
	public static ContactsManager getInstance(Context aContext, ContactsManagerListener aContactsManagerListener) {
		if (mInstance == null || aContext != mInstance.mContext || mInstance.mContactsManagerListener != aContactsManagerListener) {
			if (DBG) Log.d(TAG, "creating a new ContactsManager");
			mInstance = new ContactsManager(aContext, aContactsManagerListener);
		}
		return mInstance;
	}
	
	/**
	 * Returns null rather than an empty list when nothing is loaded; each element is a new
	 * GingerContact that shares its list fields with the stored one.
	 */
	public ArrayList<GingerContact> getContactsListCopy(){
		synchronized (this) {
			//Clone the list so that if it is changed before its used->we won't get an exception
			ArrayList<GingerContact> retValue = null;
			if (mContactsList != null && mContactsList.size()!=0) {
				retValue = new ArrayList<GingerContact>();
				try {
					for (GingerContact contact : mContactsList) {
						retValue.add(contact.clone());
					}
				}catch (Exception e) {
					// Keep whatever was copied so far
				}
			}
			return retValue;
		}
	}
	
	public long getLoadingTime() {
		return mLoadingTime;
	}
	
	private Handler mOnLoadCompleteHandler;
	private Loader<Cursor> mPendingLoader;
	private Cursor mPendingCursor;
	private static final int CONTACTS_POST_DELAY_ONLOAD = 5000;

	/**
	 * Called when the contacts loader has finished; the cursor is processed
	 * on the background handler after a delay.
	 *
	 * @param loader The Loader that has finished.
	 * @param data2 The data generated by the Loader.
	 */
	@Override
	public void onLoadComplete(final Loader<Cursor> loader,final Cursor data2) {
		if (DBG) Log.d(TAG, TAG + " onLoadComplete2");
		// The listener is removed so this loader reports only once.
		if (loader!=null)
			loader.unregisterListener(this);
		
		Runnable loadThread = new Runnable() {
			
			@Override
			public void run() {
				synchronized (ContactsManager.this) {
					// A newer cursor arrived during the delay, so this one was already closed by a
					// later call and is skipped.
					if (mPendingCursor != data2)
						return;
					mPendingCursor = null;
					mPendingLoader = null;
				}
				 onLoadCompleteImpl(loader, data2);
			}
		};
		
		Loader<Cursor> oldLoader;
		Cursor oldCursor;
		// Swapping under the lock pairs with the check in the runnable, so only the newest cursor
		// is marked pending.
		synchronized (this) {
			oldLoader = mPendingLoader;
			oldCursor = mPendingCursor;
			mPendingLoader = loader;
			mPendingCursor = data2;
		}
		// Example: results 2 s apart make the first runnable be removed; the second runs 5 s after
		// its own arrival, and the first cursor and loader are released below.
		mOnLoadCompleteHandler.removeCallbacksAndMessages(null);
	    mOnLoadCompleteHandler.postDelayed(loadThread, CONTACTS_POST_DELAY_ONLOAD);
		// The identity check keeps the cursor that is about to be processed from being closed.
		if (oldCursor != null && oldCursor != data2 && !oldCursor.isClosed())
			oldCursor.close();
		if (oldLoader != null && oldLoader != loader)
			oldLoader.reset();
	}
	
	/**
	 * Runs on the background HandlerThread.
	 */
	private void onLoadCompleteImpl(Loader<Cursor> loader, Cursor data2) {
		final Cursor data = data2;
		if (DBG) Log.d(TAG, TAG + " onLoadCompleteImpl");
		// Skip cursors that are missing or already closed
		if (data == null || data.isClosed())
			return;
		
        mLoadingTime = System.currentTimeMillis()-mLoadingStartTime;
        if (DBG) Log.d(TAG, TAG + " onLoadFinished after "+(mLoadingTime/1000)+" sec");
        
        synchronized (data) {
        	//we synch the creation and sending of the list
        	ArrayList<GingerContact> list = null;
        
	        try {
				list = new ArrayList<GingerContact>(data.getCount());
				
				while (data.moveToNext()) {
					String contactId = data.getString(data.getColumnIndex(ContactsContract.Contacts._ID));
                	String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                	String orgName = "";
                	
                	// One extra query per contact row on the Data table, matching the contact id
                	// and the organization MIME type through bound parameters; the first row's
                	// Organization.DATA becomes the organization.
                	String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                	String[] orgWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                	Cursor orgCur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
                	              	null, orgWhere, orgWhereParams, null);
					if (orgCur.moveToFirst()) {
						orgName = orgCur
								.getString(orgCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
						orgCur
								.getString(orgCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
					}
					orgCur.close();
                	
                	// Email and phone lists are left null for loaded contacts.
                	list.add(new GingerContact(name, null /*emails*/, null, orgName));
				} 
			} catch (Exception e) {
				// Any failure drops the whole list, so mContactsList keeps its previous value.
				list = null;
				if (DBG) Log.e(TAG, TAG + " netResult", e);
			}
	        
	        try {
				// The cursor is closed even when reading failed.
				data.close();
				if (DBG) Log.d(TAG, TAG + " contacts closed");
			}
	        catch (Exception e) {
	        	if (DBG) Log.e(TAG, TAG + " could not close data!", e);
	        }
	        
	        if (list != null) {
	        	synchronized (this) {
	        		mContactsList = list;
	        	}
	        }
	        // Called on the background thread, also after a failure, in which case the listener
	        // gets a copy of the previous list or null.
	        if (mContactsManagerListener!=null) {
	            mContactsManagerListener.onLoadFinished(getContactsListCopy());
	        }
        }
	}
	
	public GingerContact getUserContact() {
		// Only the email field is set, filled from the device accounts.
		GingerContact userContact = new GingerContact(null, getDeviceEmailAccounts(mContext), null, null);
		return userContact;
	}


	/**
	 * Returns array list containing all the device emails.
	 *
	 */
	public static ArrayList<String> getDeviceEmailAccounts(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Accounts of every type; a name is kept only if it matches Patterns.EMAIL_ADDRESS and
		// also passes both Utils checks, giving an empty list when none qualify.
		final Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String email = account.name;
				if (Utils.hasContent(email) && Utils.checkEmailFormat(email)) {
					retVal.add(email);
				}
			}
		}

		return retVal;
	}
    
	/**
	 * Get accounts with the email the user use to login to (Google)
	 * 
	 */
	public static ArrayList<String> getDeviceEmailGoogleAccounts(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Same filtering as getDeviceEmailAccounts, but only for accounts of type "com.google".
		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String email = account.name;
				if (Utils.hasContent(email) && Utils.checkEmailFormat(email)) {
					retVal.add(email);
				}
			}
		}
		
		return retVal;
	}
	
	
	
}

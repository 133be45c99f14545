/*
 * Keeps the keyboard's per-language dictionary files present on local storage by queueing a
 * download for each selected language whose dictionary is missing and working through that queue
 * on a background AsyncTask. Requests move between three static queues: active, long-term (waiting
 * a day or for free space) and given-up. A connectivity broadcast receiver and keyboard-usage
 * callbacks put work back into the active queue. Each download goes over HTTP into a temp file,
 * which is then renamed into place or unzipped into a versioned folder. Progress and status go out
 * as broadcasts, and results go to the listener and to analytics.
 */
package org.draterio.pckeyboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.settings.GingerLocale;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.utils.Decompress;
import com.evvofen.android.internal.utils.DiskUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.combinedime.DictionaryFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.dorsabex.android.inputmethod.japanese.session.MozcJNI;
import org.draterio.pckeyboard.ginger.CombinedInputMethodService;

public class DictionaryDownloadManager implements CombinedInputMethodService.OnKeyboardUsageListener
{
	/**
	 * The server's Content-Type must equal one of these strings exactly, so a value carrying
	 * parameters such as a charset suffix is rejected.
	 */
	static final Set<String> VALID_DICTS_CONTENT_TYPES = new HashSet<String>(Arrays.asList("image/jpeg", "application/octet-stream"));
	
	/**
	 * 100*1024 = 102,400 bytes. A declared length of 50,000 is rejected, while an unknown length
	 * (-1) is let through.
	 */
	private static final int MIN_DICT_VALID_FILESIZE = 100*1024;//a valid dictionary should be more than 100kb
	/**
	 * These hold the details of the most recent failed download. The catch block fills them in,
	 * and they are reported only when a request is moved to the given-up queue.
	 */
	private String iLastUrl = "";
	private String iLastLanguageCode = "";
	private String iLastError = "";
	
	
	public static final String JAPANESE_CONNECTION_URL = "https://downloads.dictionary-host.example/mobile/keyboard_dics/ja/jap_connection_data.dat";
	/**
	 * checkJapaneseFiles requires these exact byte counts, so a truncated or partly written
	 * Japanese file counts as missing and is downloaded again.
	 */
	private static final long JAPANESE_CONNECTION_FILE_LENGTH = 1836388L;
	public static final String JAPANESE_SYSTEM_DICTIONARY_URL = "https://downloads.dictionary-host.example/mobile/keyboard_dics/ja/jap_system_dictionary.dat";
	private static final long JAPANESE_DICTIONARY_FILE_LENGTH = 14057464L;
	public static final String DICTIONARIES_FOLDER_URL = "https://downloads.dictionary-host.example/mobile/keyboard_dics";
	/**
	 * Broadcast actions. The first carries "language" and "percent" (0-100, or -1 when
	 * connectivity is lost). The second carries "language" and "status" (start, stop or done).
	 */
	public static final String LANGUAGE_DICTIONARY_DOWNLOADED = "org.draterio.pckeyboard.dictionary_downloaded";
	public static final String LANGUAGE_DICTIONARY_STATUS = "org.draterio.pckeyboard.dictionary_status";
	
	public static final String LOCAL_FOLDER_PATH = "/dictionaries/";
	private static final boolean COPY_ENGLISH_DICT = false;
	private static final boolean DBG = false;
	public static final String TAG = "DictionaryDownloadManager";
	/**
	 * Used for both the connect and the read timeout: 12 s on Wi-Fi and 18 s on any other
	 * connection.
	 */
	private static final int NETWORK_WIFI_TIMEOUT = 12*1000;
	private static final int NETWORK_3G_TIMEOUT = 18*1000;
	/**
	 * The short-term count is the number of tries a request gets within one task run, with
	 * ST_DELAY_INTERVAL ms of sleep between them. LT_REQUEST_INTERVAL is how long a long-term
	 * request waits before onKeyboardUsage re-queues it.
	 */
	public static final int ST_REQUEST_TRY_COUNT = 3;
	public static final long ST_DELAY_INTERVAL = 1000;
	public static final int LT_REQUEST_MAX_AMOUNT = 5;
	public static final long LT_REQUEST_INTERVAL = 86400000;//1 day
	
	/**
	 * The active queue is read front-to-back by the background task. These fields are static but
	 * are reassigned in the constructor, so building a new manager drops any requests queued by an
	 * earlier one.
	 */
	static Vector<DictionaryDownloadRequest> mRequests;
	static Vector<DictionaryDownloadRequest> mRequestsInLongTerm;
	/**
	 * Requests end up here when their long-term count reaches zero. Only addDownloadRequest takes
	 * them back out.
	 */
	static Vector<DictionaryDownloadRequest> mRequestsWeGaveUp;
	/**
	 * Non-null while a task has been started and its onPostExecute has not yet run.
	 * startDownloaderTaskIfNeeded uses this to keep to one task at a time.
	 */
	DictionaryDownloaderTask mDownloaderTask;
	private Context mContext;
	private BroadcastReceiver mConnactivityChangeReceiver;
	private LatinIME mLatinIME;
	/**
	 * Set only when both Japanese files were fetched in performDownload. After the download
	 * succeeds, it makes the task wait for the files and load the native library.
	 */
	private boolean iJustDownloadedJap = false;
	public static final String DOWNLOAD_START_NOTIFICATION = "start";
	public static final String DOWNLOAD_STOP_NOTIFICATION = "stop";
	public static final String DOWNLOAD_DONE_NOTIFICATION = "done";
	
	/**
	 * Holds a dialog message that could not be shown because no window was available. It is shown
	 * on the first keyboard usage event after that.
	 */
	private String iPandingUserMessage = null;
	private boolean iKeyboardUsageOccurred = false;
	
	public interface DictionaryDownloadManagerListener {
		void onDictionaryLoaded(String aLang, String mainDict);
	}
	
	/**
	 * True while the current attempt is the last short-term try. It gates failure analytics, so
	 * only the final failed try of a request is reported in detail.
	 */
	private boolean iLastRetry = false;
	
	DictionaryDownloadManagerListener mDictionaryDownloaderListener; 
	

	/**
	 * Setup order: create the queues, scan the selected languages (which may start a task), then
	 * listen for connectivity changes and keyboard usage. The receiver must be released through
	 * onDestroy.
	 */
	DictionaryDownloadManager(Context aContext, LatinIME aLatinIME, DictionaryDownloadManagerListener listener)
	{
		getFilesDir(aContext);
		mContext = aContext;
		mLatinIME = aLatinIME;
		mRequests = new Vector<DictionaryDownloadRequest>();
		mRequestsInLongTerm = new Vector<DictionaryDownloadRequest>();
		mRequestsWeGaveUp = new Vector<DictionaryDownloadRequest>();
		mDictionaryDownloaderListener = listener;
		
		// Passing true marks the first task as user-driven, so a storage shortage found on startup
		// produces a dialog.
		fillPendingRequests(true);
		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		
		// On every connectivity change with an active or connecting network, this rescans for
		// missing dictionaries and restarts the task if the active queue is non-empty. It does not
		// touch the long-term queue.
		mConnactivityChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) 
			{
				try
				{
					boolean agentOK = connectivityAvailable(aContext);
					
					if (agentOK)
					{
						fillPendingRequests(false);
					}
				}
				catch (Throwable t)
				{
					Log.e("DictionaryDownloadManager", "unable to checkInternetConnectivity() on onReceive() ServicesChanges event", t);
				}	
			}
		};
		
		mContext.registerReceiver(mConnactivityChangeReceiver, intentFilter);
		
		// If no input method service instance exists yet, the listener is not registered, and
		// long-term requests are then only revived through addDownloadRequest.
		CombinedInputMethodService inputMethod = CombinedInputMethodService.getInstance();
		if(inputMethod!=null){
			inputMethod.addOnKeyboardUsageListener(this);
		}
	}
	
	/**
	 * Checks if a dictionary for a specific language is available
	 * 
	 * @param aLang
	 *            the language to check
	 * @return true if a dictionary exists for the given language
	 */
	public static boolean doesLanguageHaveDictionary(String aLang)
	{
		// WPSettings is checked first, then the fixed list in GingerLocale. In the fallback, aLang
		// must be non-null because equals is called on it.
		if (!WPSettings.doesLanguageHaveDictionary(aLang))
		{
			for (int i = 0; i < GingerLocale.mCodesWithDictionaries.length; i++)
			{
				if (aLang.equals(GingerLocale.mCodesWithDictionaries[i]))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Marks a language as downloaded when its versioned folder already exists and holds at least
	 * one entry. Any error is swallowed, so this check is best-effort and never throws.
	 */
	public void checkIfDictionaryAlreadyRegistered(String lang)
	{
		if (!WPSettings.isLangDownloaded(mContext, lang))
		{
			try
			{
				String path = DiskUtils.getFilesDir(mContext, true) + "/dictionaries/" + lang + "/" + WPSettings.getVersionForLang(lang);
				File enDictFolder = new File(path);
				if (enDictFolder.exists() && enDictFolder.isDirectory())
				{
					File[] files = enDictFolder.listFiles();
					if (files != null && files.length > 0)
					{
						WPSettings.saveLangOnDownloadComplete(mContext, lang);
					}
				}
			}
			catch (Throwable e)
			{}
		}
	}
	
	/**
	 * Always asks DiskUtils for internal storage, so every dictionary path built here sits under
	 * the app's internal files directory.
	 */
	private static File getFilesDir(Context aContext)
	{
		boolean aPreferedInternal = true; //internal storage is always used
		File filesDir = DiskUtils.getFilesDir(aContext, aPreferedInternal);
		return filesDir;
	}

	/**
	 * Check for dictionaries that are needed for the current selected languages.
	 * When needed, add them there to the queue to be handled in the background (1 by 1)
	 */
	public void fillPendingRequests(boolean aShowErrorIfOccur)
	{
		// Set only when a new request was added in this scan. Only then is the task flagged as
		// user-driven.
		boolean needToStart = false;
		
		String[] language5Codes = getLanguageCodesFromSharedPrefs();
		if (language5Codes == null)
		{
			language5Codes = new String[0];
		}

		for (int i = 0; i < language5Codes.length; i++)
		{
			// Downloads are queued only for languages that have a dictionary and whose file is not
			// on disk. Languages already in any of the three queues are skipped, so given-up
			// languages are not retried here.
			if (doesLanguageHaveDictionary(language5Codes[i]) && dictionaryExists(mContext, language5Codes[i]) == false)
			{ // dictionary needed for lang
				// code
				if (isExistingRequest(language5Codes[i]) == false)
				{
					DictionaryDownloadRequest request = DictionaryDownloadRequest.fromLanguage5Code(language5Codes[i]);
					mRequests.add(request);
					needToStart = true;
				}
			}
		}

		// Starts a task only when the active queue is non-empty and none is running, so requests
		// added while a task runs wait for its onPostExecute.
		startDownloaderTaskIfNeeded();

		if (needToStart)
		{
			if (aShowErrorIfOccur)
			{
				// needToStart implies the active queue is non-empty, so mDownloaderTask is
				// non-null here: either the task just started or the one already running.
				// onPostExecute reads this flag to decide whether to show the storage dialog.
				mDownloaderTask.mExecutedViaUserAction = true;
			}
		}
	}

	/**
	 * Check if the language dictionary is beeing downloaded
	 */
	public boolean isDictionaryBeingDownloaded(String aLang)
	{
		// Maps the language to its dictionary name when WPSettings knows it. It checks all three
		// queues, so a request that was given up still counts as being downloaded.
		String language5Code = WPSettings.doesLanguageHaveDictionary(aLang) ? WPSettings.getDictionaryForLang(aLang) : aLang;
		
		return isExistingRequest(language5Code);
	}
	private boolean isExistingRequest(String aLanguage5Code) 
	{
		return isRequestExistsInList(aLanguage5Code, mRequests) || isRequestExistsInList(aLanguage5Code, mRequestsInLongTerm) || isRequestExistsInList(aLanguage5Code, mRequestsWeGaveUp);
	}
	private boolean isRequestExistsInList(String aLanguage5Code, Vector<DictionaryDownloadRequest> aRequests) 
	{
		return getRequestFromList(aLanguage5Code, aRequests) != null;
	}
	private DictionaryDownloadRequest removeRequestFromList(String aLanguage5Code, Vector<DictionaryDownloadRequest> aRequests) 
	{
		DictionaryDownloadRequest retVal = getRequestFromList(aLanguage5Code, aRequests);
		if (retVal != null)
		{
			aRequests.remove(retVal);
		}
		return retVal;
	}
	/**
	 * Returns the first request whose code matches, or null for a null list or code. Iterating
	 * under the Vector's own lock keeps other threads' Vector calls from changing the list
	 * mid-scan.
	 */
	private static DictionaryDownloadRequest getRequestFromList(String aLanguage5Code, Vector<DictionaryDownloadRequest> aRequests) 
	{
		if (aRequests == null || aLanguage5Code == null)
		{
			return null;
		}
		synchronized(aRequests)
		{
			for (int i = 0; i < aRequests.size(); i++) 
			{
				if (aRequests.get(i).mLanguage5Code.equals(aLanguage5Code)) 
				{
					return aRequests.get(i);
				}
			}
		}
		return null;
	}

	private boolean isDownloaderTaskRunning() {
		return mDownloaderTask != null;
	}
	/**
	 * Each call creates a fresh task, because an AsyncTask instance can be executed only once.
	 */
	private void startDownloaderTask()
	{
		mDownloaderTask = new DictionaryDownloaderTask();
		mDownloaderTask.execute(null,null,null);
	}

	/**
	 * Works on the active queue off the UI thread. A run ends after one success, a cancellation,
	 * lost connectivity, retries running out, or a disk-space shortage. onPostExecute then decides
	 * whether to chain another run.
	 */
	class DictionaryDownloaderTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set to the first queued language when disk space runs out. onPostExecute uses it to pick
		 * the dialog text.
		 */
		String mNotEnoughtDiskSpaceForLanguage = null;
		boolean mExecutedViaUserAction = false;
		
		/**
		 * Runs on the UI thread. It clears mDownloaderTask first, so isDownloaderTaskRunning is
		 * false unless a follow-up task is started just below.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			mDownloaderTask = null;
			if (mNotEnoughtDiskSpaceForLanguage != null)
			{
				if (mExecutedViaUserAction)
				{
					showNotEnoughStorageDialog(mNotEnoughtDiskSpaceForLanguage);
				}
			}
			else
			{
				boolean rebuild = true;
				// Chains a new run only when there is connectivity and work remains. After a
				// storage shortage nothing is chained, because the queue was emptied into the
				// long-term list.
				if (rebuild && connectivityAvailable() && mRequests.size() > 0)
				{
					mDownloaderTask = new DictionaryDownloaderTask();
					mDownloaderTask.execute(null,null,null);
				}
			}
			super.onPostExecute(result);
		}

		private boolean connectivityAvailable()
		{
			return DictionaryDownloadManager.connectivityAvailable(mContext);
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			ThreadNamer threadName = new ThreadNamer(this).start();
			// On a storage shortage, every active request is moved to the long-term queue and
			// stamped with the current time. They come back a day later via onKeyboardUsage, or
			// sooner via addDownloadRequest.
			if (mRequests.size() > 0 && DiskUtils.haveEnoughDiskSpace(mContext) == false)
			{
				mNotEnoughtDiskSpaceForLanguage = mRequests.get(0).mLanguage5Code;
				moveRequests(mRequests, mRequestsInLongTerm, true);
				threadName.finish();
				return null;
			}
			// Reset for each run. The success alert reports it as the attempt count.
			iNumberOfAttempts = 1;
			int i = 0;
			while (i < mRequests.size())
			{
				DictionaryDownloadRequest reqTry = mRequests.get(i);
				// This timestamp is what onKeyboardUsage compares against the one-day interval.
				reqTry.mTriedAt = System.currentTimeMillis();
				notifyKeyboardOnDownloadStatus(reqTry.mLanguage5Code, DOWNLOAD_START_NOTIFICATION);
				// Example: with mTryCount starting at 3, the tries see 3, 2 and 1, and only the
				// third one (1 <= 1) sends failure analytics.
				iLastRetry = reqTry.mTryCount <= 1;
				boolean retVal = performDownload(reqTry);
				// stopDownload is set by stopDownloadByLang, which has already removed the request
				// from the queue, so the run just stops.
				if (retVal == false && reqTry.stopDownload)
				{// download was cancelled by the user
					break;
				}
				if (retVal)
				{
					WPSettings.saveLangOnDownloadComplete(mContext, reqTry.mLanguage5Code);
					notifyKeyboardOnDownloadStatus(reqTry.mLanguage5Code, DOWNLOAD_DONE_NOTIFICATION);
					// The native library is loaded only after a fresh Japanese download. When
					// performDownload found the files already present, this flag was not set by
					// that call.
					if (iJustDownloadedJap && reqTry.mLanguage5Code.equals("ja")) 
					{
						handleJapaneseDownload();
					}
					
					// Progress is reported under the second language when the request carries one,
					// matching the progress updates sent during the transfer.
					if (reqTry.mSecondLang != null)
					{
						sendUpdateOnDownload(reqTry.mSecondLang, 100);
					}
					else
					{
						sendUpdateOnDownload(reqTry.mLanguage5Code, 100);
					}
					
					if (reqTry.mLanguage5Code.equals("ja"))
					{
						Intent intentSelection = new Intent ("org.draterio.pckeyboard.update_languages");
						mContext.sendBroadcast(intentSelection);
					}
					
					// The listener gets the path from getLocalFile, which for WPSettings languages
					// is the versioned folder rather than a single file.
					mDictionaryDownloaderListener.onDictionaryLoaded(reqTry.mLanguage5Code, getLocalFile(mContext, reqTry.mLanguage5Code));
					// Clears older versions and stray files only after the new dictionary has been
					// reported.
					deleteOldDictionary(reqTry.mLanguage5Code);
					
					synchronized(mRequests)
					{
						removeRequestFromList(reqTry.mLanguage5Code, mRequests);	
					}
					// one request per run; onPostExecute() starts the next one
					break;
				}
				else
				{
					if (connectivityAvailable())
					{
						// Only failures with connectivity use up a try. Example: a count of 3
						// allows three attempts one second apart, then the request leaves the
						// active queue.
						reqTry.mTryCount--;
						if (reqTry.mTryCount > 0)
						{
							iNumberOfAttempts++;
							try
							{
								Thread.sleep(ST_DELAY_INTERVAL);	
							}
							catch(InterruptedException ex){}
							
							// i is unchanged, so the same request is tried again.
							continue;//retry the same request
						}
						else
						{
							notifyKeyboardOnDownloadStatus(reqTry.mLanguage5Code, DOWNLOAD_STOP_NOTIFICATION);
							synchronized(mRequests)
							{
								removeRequestFromList(reqTry.mLanguage5Code, mRequests);
								// i is adjusted after the removal, but the return just below ends
								// the run either way.
								i--;							
							}
							// Each run that uses up the short-term tries costs one long-term try.
							// When none remain, the request moves to the given-up queue and the
							// last failure is reported.
							reqTry.mTryCountLongTerm--;
							if (reqTry.mTryCountLongTerm <= 0)
							{
								mRequestsWeGaveUp.add(reqTry);
								sendBI_KeyboardDictionaryDownloadFailure(iLastUrl, iLastLanguageCode, iLastError);
								threadName.finish();
								return null;
							}
							else
							{
								// The short-term count is restored so the next revival gets a full
								// set of tries.
								reqTry.mTryCount = ST_REQUEST_TRY_COUNT;
								mRequestsInLongTerm.add(reqTry);
								threadName.finish();
								return null;
							}
						}
					}
					else
					{
						// Without connectivity, the request stays at the front of the active queue
						// with its count unchanged. A later connectivity broadcast restarts the
						// task, and percent -1 tells listeners the download stopped.
						notifyKeyboardOnDownloadStatus(reqTry.mLanguage5Code, DOWNLOAD_STOP_NOTIFICATION);
						sendUpdateOnDownload(reqTry.mLanguage5Code, -1);
						threadName.finish();
						return null;
					}
				}
			}
			threadName.finish();
			return null;
		}
	}

	public static String getLocalDictionariesDirectory(Context context) 
	{
		// LOCAL_FOLDER_PATH already has leading and trailing slashes, so the result ends with a
		// separator, which callers concatenate with a name directly.
		return getFilesDir(context) + "/" + LOCAL_FOLDER_PATH;
	}
	
	/**
	 * There are two layouts: a single file at dictionaries/<lang>/main.dict, or, for languages
	 * WPSettings knows, the folder dictionaries/<dictionary name>/<version>.
	 */
	public static String getLocalFile(Context context, String aLang)
	{
		String retVal = "";
		if (!WPSettings.doesLanguageHaveDictionary(aLang))		
		{
			retVal = getFilesDir(context) + "/" + LOCAL_FOLDER_PATH + aLang + "/" + "main" + ".dict";
		}
		else
		{
			retVal = getFilesDir(context) + "/" + LOCAL_FOLDER_PATH +  WPSettings.getDictionaryForLang(aLang) + "/" + WPSettings.getVersionForLang(aLang);
		}
		return retVal;
	}
	
	public static boolean dictionaryExists(Context context, String aLocale)
	{
		boolean retValue = false;
		if (aLocale.equals("ja"))
		{
			// For Japanese, presence means the native library is loaded or failed while loading,
			// so a load error does not cause repeated downloads.
			return (MozcJNI.isMozcNativeLoaded() || MozcJNI.isMozcNativeErrorOnLoading());
		}
		// Two-part dictionaries need both main0.dict and main1.dict. If main0 is absent, the check
		// falls through to the normal single-file path.
		if (isOldHebrew(aLocale) || aLocale.equals("ka"))
		{
			String localFile = getFilesDir(context) + "/" + LOCAL_FOLDER_PATH + aLocale + "/" + "main0" + ".dict";
			File to = new File(localFile);			
			if (to.exists())
			{
				String localFile1 = getFilesDir(context) + "/" + LOCAL_FOLDER_PATH + aLocale + "/" + "main1" + ".dict";
				File to1 = new File(localFile1);			
				return to1.exists();
			}
		}
		File to = new File(getLocalFile(context, aLocale));			
		retValue = to.exists();
		
		return retValue;
	}
	/**
	 * Returns the selected language codes, or null when none are selected
	 */
	private String[] getLanguageCodesFromSharedPrefs()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String needsDictionary = getSelectedLanguages(sp, true);
		String[] retVal = null;
		if(needsDictionary != null && needsDictionary.length() >= 1)
		{
			// The converted string has a trailing comma on every entry. split drops trailing empty
			// strings, so "en,fr," becomes ["en","fr"].
			retVal = needsDictionary.split(",");
		}
		
		return retVal;
	}
	/**
	 * With aConverted false, the stored string is returned as is. With true, each entry gets a
	 * trailing comma: "en,fr" becomes "en,fr,".
	 */
	public static String getSelectedLanguages(SharedPreferences sp,boolean aConverted) {
		String languages  =  sp.getString("selected_languages", ""); 
		if (languages.length() == 0)
			return "";
		else if (aConverted == false)
			return languages;
		
		String retVal = "";
		String[] arr = languages.split(",");
		for (int i = 0; i < arr.length; i++) {
			String wpLang = arr[i];
			retVal+= wpLang + ",";
		}
		return retVal;
	}
	static boolean checkFd(DictionaryFileDescriptor fd)
	{
		// A descriptor is usable only when it exists, holds an open descriptor and reports a
		// non-zero length.
		return fd != null && fd.fd != null && fd.length != 0;
	}
	
	/**
	 * Opens each Japanese file through DictionaryFileDescriptor and closes it again. The same
	 * descriptor object is reused for the second file after close.
	 */
	private static boolean checkJapaneseDescriptors(Context context)
	{				
		DictionaryFileDescriptor dfd = new DictionaryFileDescriptor();
		
		String path = getFilesDir(context) + "/dictionaries/ja/" + "system_dictionary.dat";	
		dfd.getDictionaryFromPath(path );
		boolean result = DictionaryDownloadManager.checkFd(dfd); 
		dfd.close();
		
		if(result == false)
			return false;
		
		path = getFilesDir(context) + "/dictionaries/ja/connection" + ".dat";
		dfd.getDictionaryFromPath(path);
		result = DictionaryDownloadManager.checkFd(dfd);
		dfd.close();
		return result;
	}
	
	public static boolean areJapaneseFilesReady(Context context)
	{
		// File sizes are checked before the descriptors are opened, so a file of the wrong size is
		// never opened.
		if (checkJapaneseFiles(context))
		{
			return checkJapaneseDescriptors(context);
		}
		return false;
	}

	private static boolean checkJapaneseFiles(Context context) 
	{
		File connectionFile = new File(getFilesDir(context) + "/dictionaries/ja/connection" + ".dat");
		File dictionaryFile = new File(getFilesDir(context) + "/dictionaries/ja/system_dictionary.dat");
		
		boolean filesOk = connectionFile.exists() && dictionaryFile.exists() && dictionaryFile.length() == JAPANESE_DICTIONARY_FILE_LENGTH &&
							connectionFile.length() == JAPANESE_CONNECTION_FILE_LENGTH;
		return filesOk;
	}
		
	private boolean removeTaskByLang(String language5code)
	{
		boolean retValue = false;
		
		for (int i = 0; i < mRequests.size(); i++)
		{
			if (mRequests.get(i).mLanguage5Code.equals(language5code))
			{
				mRequests.remove(i);
			}
		}
		return retValue;
	}
	
	/**
	 * Must call it from non-UI thread!
	 * 
	 */
	public void handleJapaneseDownload()
	{
		// Polls up to 100 times at 100 ms, about 10 seconds, for the files to become ready. The
		// outer loop body runs once, ending in either the break or the return.
		for (Object obj = new Object();;)
		{
			int count = 0;
			while (areJapaneseFilesReady(mContext) == false && count < 100)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				count++;
			}
			
			if (areJapaneseFilesReady(mContext))
			{
				break;
			}
			else
			{
				// If the files are still not ready after the wait, the failure is reported once
				// per process and the native library is not loaded.
				sendBI_CouldNotAccessJapaneseFiles();
				return;
			}
		}
		
		// native mozc load
		final ApplicationInfo info = mContext.getApplicationInfo();
		// The native engine gets a profile directory named .mozc under the app's data directory.
		final File userProfileDirectory = new File(info.dataDir, ".mozc");
		MozcJNI.load(mContext, userProfileDirectory.getAbsolutePath());
	}
	
	private void sendBI_KeyboardDictionaryDownloadFailure(String aURL, String aLanguage, String aError)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", aURL);
		params.put("error", aError);
		params.put("languageCode", aLanguage);
		BI.getInstance(mContext).sendEvent("KeyboardDictionaryDownloadFailure", "1.0", params);
	}
	
	/**
	 * Static, so the failure event is sent at most once per process no matter how many managers
	 * exist.
	 */
	static boolean isAlreadyNotifiedJapFailure = false;
	private void sendBI_CouldNotAccessJapaneseFiles()
	{
		if (!isAlreadyNotifiedJapFailure)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("KeyboardInitializationError", "Japanese Keyboard");
			BI.getInstance(mContext).sendEvent("CouldNotAccessJapaneseFiles", "1.0", params);
			isAlreadyNotifiedJapFailure = true;
		}
	}
	
	protected void sendUpdateOnDownload(String aLangauge, int aPercent) 
	{
		// Broadcasts progress as the "language" and "percent" extras. doInBackground sends 100 on
		// success and -1 on lost connectivity.
		Intent intentToDownloadDict = new Intent(LANGUAGE_DICTIONARY_DOWNLOADED);
		intentToDownloadDict.putExtra("language", aLangauge);
		intentToDownloadDict.putExtra("percent", aPercent);
		mContext.sendBroadcast(intentToDownloadDict);
	}
	
	protected static boolean connectivityAvailable(Context aContext) 
	{
        ConnectivityManager mConnMgr = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMgr.getActiveNetworkInfo();
    	// A network that is still connecting counts as available, so a retry can start before the
    	// link is fully up.
    	return (info != null && info.isConnectedOrConnecting());
	}

	/**
	 * Chooses the target folder and file per language type and delegates to
	 * downloadFromUrlAddress. Japanese and two-part dictionaries need two successful downloads,
	 * and the second is attempted only after the first succeeds.
	 */
	public boolean performDownload(DictionaryDownloadRequest dictionaryDownloadRequest)
			{
		Log.d("DictionaryDownloadManager", "performDownload:" + dictionaryDownloadRequest.mLanguage5Code );
		String localDirectory;
		// Single-file languages use a per-language folder. WPSettings languages use a per-version
		// subfolder, into which the zip is unpacked.
		if (!WPSettings.doesLanguageHaveDictionary(dictionaryDownloadRequest.mLanguage5Code))
		{
			localDirectory = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code; 
		}
		else
		{
			localDirectory = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH +  dictionaryDownloadRequest.mLanguage5Code + "/" + WPSettings.getVersionForLang(dictionaryDownloadRequest.mLanguage5Code);
		}
		
		String localFile = "";
	
		// main0 and main1 are fetched from the request's base URL. A failure in the second deletes
		// the whole folder, including the freshly saved main0.
		if (isOldHebrew(dictionaryDownloadRequest.mLanguage5Code) || dictionaryDownloadRequest.mLanguage5Code.equals("ka"))
		{
			localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + "main0" + ".dict";
			if (downloadFromUrlAddress(dictionaryDownloadRequest.mLanguage5Code, dictionaryDownloadRequest.mSecondLang, dictionaryDownloadRequest.mUrlAddress + "main0.dict", localDirectory, localFile))
			{
				localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + "main1" + ".dict";
				return downloadFromUrlAddress(dictionaryDownloadRequest.mLanguage5Code, dictionaryDownloadRequest.mSecondLang, dictionaryDownloadRequest.mUrlAddress + "main1.dict", localDirectory, localFile);
			}
			return false;
		}
		if (dictionaryDownloadRequest.mLanguage5Code.equals("ja"))
		{
			// Both files already exist with their exact expected sizes, so nothing is fetched and
			// the caller treats it as a success.
			if (checkJapaneseFiles(mContext))
			{//they do exist !
				return true;
			}
			else
			{
				localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + "connection" + ".dat";
				if (downloadFromUrlAddress("ja", null, JAPANESE_CONNECTION_URL, localDirectory, localFile))
				{
					localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + "system_dictionary" + ".dat";
					iJustDownloadedJap = downloadFromUrlAddress("ja", null, JAPANESE_SYSTEM_DICTIONARY_URL, localDirectory, localFile);
					return iJustDownloadedJap;
				}
				return false;
			}
		}
		else if (WPSettings.doesLanguageHaveDictionary(dictionaryDownloadRequest.mLanguage5Code))
		{
			// For WPSettings languages, localFile is the versioned folder (with a trailing slash)
			// used as the unzip destination.
			localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + WPSettings.getVersionForLang(dictionaryDownloadRequest.mLanguage5Code) + "/";
			return downloadFromUrlAddress(dictionaryDownloadRequest.mLanguage5Code, dictionaryDownloadRequest.mSecondLang, dictionaryDownloadRequest.mUrlAddress, localDirectory, localFile);
		}
		else
		{
			localFile = getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + dictionaryDownloadRequest.mLanguage5Code + "/" + "main.dict";
			return downloadFromUrlAddress(dictionaryDownloadRequest.mLanguage5Code, dictionaryDownloadRequest.mSecondLang, dictionaryDownloadRequest.mUrlAddress, localDirectory, localFile);
		}
	}
	
	/**
	 * Only ensures that the parent folder of the English dictionary path exists. It returns an
	 * error message when the folder cannot be created, and null otherwise.
	 */
	private String copyEnglishDictionary()
	{
		String retVal = null;
		String dst = getLocalFile(mContext, "en");
		File file = new File(dst);
		boolean dirReady = true;
		if (file.getParentFile().exists() == false)
		{
			dirReady = file.getParentFile().mkdirs() == true;
		}
		if (dirReady == false)
		{
			retVal = "Unable to create dir for dictionaries !";
			Log.e(TAG, retVal);
		}
		return retVal;
	}

	/**
	 * Counts tries in the current task run. It is reset by doInBackground and incremented before
	 * each short-term retry.
	 */
	private int iNumberOfAttempts = 0;
	
	/**
	 * Downloads one URL into aLocalDirName and produces localFileName. Throwable retVal records a
	 * failure, and the method returns true only if it stays null. Any exception deletes the whole
	 * target folder and updates the iLast fields, while a user cancellation returns false with no
	 * cleanup or analytics.
	 */
	boolean downloadFromUrlAddress(String aLocale, String aSecondLang/*Used only for onDownloadUpdate() notification*/, String aFullUrlAddress, String aLocalDirName, String localFileName) 
    {
		Throwable retVal = null;
		long startTime = System.currentTimeMillis();
				
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		// -1 marks a timestamp that was never reached. The failure report then uses 0 for the
		// matching elapsed time.
		long timeAfterConnect = -1;
		long connectDuration = -1;
		long timeAfterDownload = -1;
		long lastUpdateTime = -1;
		long totalFileLength = 0;
		long totalDownloadedSize = 0;
		long totalSavedSize = 0;
		int timeOut = 0;
		boolean wifi = NetworkUtils.isConnectedToWiFi(mContext);
		if (wifi)
		{
			timeOut = NETWORK_WIFI_TIMEOUT;
		}
		else
		{
			timeOut = NETWORK_3G_TIMEOUT;
		}
		
		File targetDir = new File(aLocalDirName);
		try {
			// A missing folder is created first. If mkdirs fails, the catch path handles it like
			// any other download error.
			if (targetDir.exists() == false)
			{
				boolean mkdirsResult = targetDir.mkdirs();
				if (mkdirsResult == false)
				{
					String message = "mkdirs() return false! Unable to create dir for dictionaries at: " + aLocalDirName; 
					throw new IOException(message);
				}
			}
            URL url = new URL(aFullUrlAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            
            timeAfterConnect = System.currentTimeMillis();
            connection.connect();
    		
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new ServerHttpException(aFullUrlAddress, 
                									connection.getResponseCode(), 
                									"Respone is not HTTP OK ! - " + connection.getResponseCode(),
                									"");
            }

			String contentType = connection.getContentType();
			// Guards against captive portals or error pages served with status 200: an HTML
			// response fails this check before anything is written.
			if (contentType == null || !VALID_DICTS_CONTENT_TYPES.contains(contentType))
			{
				throw new IOException("Returned content-type '" + contentType
						+ "' is not valid for a dictionary file. The valid content types are: " + VALID_DICTS_CONTENT_TYPES.toString());
			}
			
			// getContentLength returns -1 when the server sends no length, which skips the
			// minimum-size check and switches progress to estimated mode.
			totalFileLength = connection.getContentLength();
			if (totalFileLength > -1 && totalFileLength < MIN_DICT_VALID_FILESIZE)
			{
				throw new IOException("Returned content-length " + totalFileLength + " kb is to small to be a real dictionary.");
			}
			
			connectDuration = System.currentTimeMillis() - timeAfterConnect;
			GingerAnalytics.getInstance().sendTiming(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY, connectDuration, "Connect time", aLocale + " for url: " + aFullUrlAddress);
			// download the file
            input = connection.getInputStream();
            // Single-file dictionaries stream to tmp.dict and are renamed later. WPSettings
            // languages stream to tmp.zip and are unpacked, so the final path never holds a
            // partial file.
            if (!WPSettings.doesLanguageHaveDictionary(aLocale))
            {
                output = new FileOutputStream(aLocalDirName + "/" + "tmp.dict");
            }
            else
            {
            	output = new FileOutputStream(aLocalDirName + "/" + "tmp.zip");
            }

            byte data[] = new byte[8*1024];
            long total = 0;
            int count;
            
            // Looks up the live request so a stopDownload flag set on another thread is seen
            // between chunks. For languages not in the active queue, request is null and
            // cancellation is not possible.
            DictionaryDownloadRequest request = getRequestFromList(aLocale, mRequests);
            
            long startDiff = System.currentTimeMillis();
            lastUpdateTime = startDiff;
            while ((count = input.read(data)) != -1) {
                
            	lastUpdateTime = System.currentTimeMillis();
            	if (request != null && request.stopDownload)
            	{
            		// Returning here skips the catch, so the temp file and folder stay on disk.
            		// The finally block still closes the streams and the connection.
            		return false;
            	}
                total += count;
                totalDownloadedSize = total;
                int percent;
                // Without a length, progress uses a fixed per-language divisor and is capped at
                // 95. Example: 1,000,000 bytes of a non-Japanese file gives
                // 100*1,000,000/2,000,000 = 50.
                if (totalFileLength == -1)
                {	
                	if (aLocale.equals("ja"))
                	{
                		percent = (int) (100 * total / 130000000L);
                	}
                	else
                	{
                		percent = (int) (100 * total / 2000000L);
                	}
                	if (percent > 95)
                	{
                		percent = 95;
                	}
                }
                else
                {
                	// Example: 512,000 bytes of a declared 1,024,000 gives 100*512,000/1,024,000 =
                	// 50. The multiplication is done in long, so it does not overflow for large
                	// files.
                	percent = (int) (100 * total / totalFileLength);
                }
                
                output.write(data, 0, count);
            	totalSavedSize += count;
                
                if (aSecondLang != null)
                {
                	sendUpdateOnDownload(aSecondLang, percent);
                }
                else
                {
                	sendUpdateOnDownload(aLocale, percent);
                }
            }
            
            // close output stream as soon as possible
            closeStream(output);
            // Nulling the stream stops the finally block from closing it a second time.
            output = null;
            
            timeAfterDownload = System.currentTimeMillis() - startDiff;
        	GingerAnalytics.getInstance().sendTiming(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY, timeAfterDownload, "Download time", aLocale + " for url: " + aFullUrlAddress);
            
            if (!WPSettings.doesLanguageHaveDictionary(aLocale))
            {
            	//renameTo result is not checked
                File from = new File(aLocalDirName + "/" + "tmp.dict");
                File to = new File(localFileName);
                // The temp file is renamed over the final path. A failed rename still lets the
                // method report success.
                from.renameTo(to);
            }
            else
            {
            	long startTimeZip = System.currentTimeMillis();
            	// unpackZip returns null on success, or the Throwable it hit, which then becomes
            	// this method's failure value.
            	retVal = Decompress.unpackZip(aLocalDirName + "/" + "tmp.zip", localFileName);
            	
            	if (retVal == null)
            	{
            		File filesDirectory = new File(aLocalDirName);
            		// tmp.zip is still in the folder at this point, so fewer than two entries
            		// means the archive produced nothing.
            		boolean extractedNonEmptyFilesInZip = filesDirectory.list() != null && filesDirectory.list().length > 1;//the directory contains the tmp.zip file - so we must check for more then 1 file in it
            		if (!extractedNonEmptyFilesInZip)
            		{
            			retVal = new IOException("unpackZip file for language " + aLocale + " extracted 0 files! It can happen if we got a non zip file from the network or wifi gateway"); 
            		}
            	}
            	
            	// On unzip failure, the zip size is computed but not added to the message. The
            	// folder is deleted here, and the catch block deletes it again.
            	if (retVal != null)
            	{
            		File fileZip = new File(aLocalDirName + "/" + "tmp.zip");
            		String dictionarySize = "";
            		if (fileZip.exists())
            		{
                		dictionarySize = "Zip file size is=" + fileZip.length() + ". ";
            		}
            		
            		File DirToDelete = new File(aLocalDirName);
            		if (DirToDelete.exists())
            		{
                		deleteDir(DirToDelete);
            		}
            		
                	throw new IOException("unpackZip file for language " + aLocale + " been failed. Exception error inside.", retVal);
            	}
            	long timeElapsed = System.currentTimeMillis() - startTimeZip;
				GingerAnalytics.getInstance().sendTiming(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY, timeElapsed, "Unzip data time", aLocale + "for url: " + aFullUrlAddress);
                 
            	// The zip is removed only after a successful unpack, leaving just the extracted
            	// files in the versioned folder.
            	new File(aLocalDirName + "/" + "tmp.zip").delete();
            }
            // The success alert reports timing, byte counts and the attempt count from the current
            // task run.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("language", aLocale);
            params.put("urlAddress", aFullUrlAddress);
            params.put("ConnectionType", NetworkUtils.getConnectionTypeAsString(mContext));
            params.put("ConnectAndReadTimeoutAre", String.valueOf(timeOut));
            params.put("TotalConnectDuration", String.valueOf(connectDuration));
            params.put("TotalDownloadDuration", String.valueOf(timeAfterDownload));
            
            params.put("TotalFileSizeToDownload", String.valueOf(totalFileLength));
            params.put("TotalBytesReadFromServer", String.valueOf(totalDownloadedSize));
            params.put("TotalBytesWriteToFS", String.valueOf(totalSavedSize));
            params.put("NumberOfAttempts", String.valueOf(this.iNumberOfAttempts));
            SplunkAlert.getInstance().sendAlert("dictionaryDownloadSuccess", params);
        } catch (Throwable t) {
        	Log.e("DictionaryDownloadManager", "downloading failure ! " + t.toString(), t);
        	// Detailed failure analytics go out only on a request's last short-term try. Earlier
        	// tries are just logged.
        	if (iLastRetry)
        	{
	        	GingerAnalytics.getInstance().sendEvent(
	        			GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY,
						"Donwload Failed - (" + aLocale + ") from " + aFullUrlAddress + ". ConnectionType: " + NetworkUtils.getConnectionTypeAsString(mContext) + ". IsOnline: " + NetworkUtils.isOnline(mContext) + ". HaveEnoughDiskSpace: " +  DiskUtils.haveEnoughDiskSpace(mContext) + ". ",
						"Error:" + t.toString(),
						0L);
	        	
	        	long currTime = System.currentTimeMillis();
	        	long lastUpdateElapsed;
	        	if (lastUpdateTime != -1)
	        	{
	        		lastUpdateElapsed = currTime - lastUpdateTime;
	        	}
	        	else 
	        	{
	        		lastUpdateElapsed = 0;				
				}
	        	
	        	long timeAfterConnectElapsed;
	        	if (timeAfterConnect != -1)
	        	{
	        		timeAfterConnectElapsed = currTime - timeAfterConnect;
	        	}
	        	else 
	        	{
	        		timeAfterConnectElapsed = 0;				
				}
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	params.put("language", aLocale);
	            params.put("urlAddress", aFullUrlAddress);
	        	params.put("ConnectionType", NetworkUtils.getConnectionTypeAsString(mContext));
	        	params.put("IsOnline", String.valueOf(NetworkUtils.isOnline(mContext)));
	        	params.put("HaveEnoughDiskSpace", String.valueOf(DiskUtils.haveEnoughDiskSpace(mContext)));
	        	params.put("Error", t.toString());
	        	params.put("StackTrace", Utils.getExceptionStackTraceInsideJson(t, "stackTraceData").toString());
	            params.put("ConnectAndReadTimeoutAre", String.valueOf(timeOut));
	            params.put("TotalConnectDuration", String.valueOf(connectDuration));
	            params.put("TotalDownloadDuration", String.valueOf(timeAfterDownload));
	            params.put("ConnectStartWas", String.valueOf(timeAfterConnectElapsed));
	            // A timeout is inferred when the elapsed time since the connect start, or since
	            // the last chunk, reaches the configured timeout.
	            params.put("TimeoutDuringConnect", String.valueOf(timeAfterConnectElapsed >= timeOut));
	            params.put("LastChunckReadWas", String.valueOf(lastUpdateElapsed));
	            params.put("TimeoutDuringRead", String.valueOf(lastUpdateElapsed >= timeOut));
	            params.put("TotalFileSizeToDownload", String.valueOf(totalFileLength));
	            params.put("TotalBytesReadFromServer", String.valueOf(totalDownloadedSize));
	            params.put("TotalBytesWriteToFS", String.valueOf(totalSavedSize));
	        	
	        	SplunkAlert.getInstance().sendAlert("dictionaryDownloadFailure", params);
        	}
        	iLastError = "Unable to download dictionary file!\n" + t.toString();
        	iLastUrl = aFullUrlAddress;
        	iLastLanguageCode = aLocale;
        	// Removes the whole target folder, including files saved by an earlier successful step
        	// of the same request.
        	deleteDir(targetDir);
        	retVal = t;
        } finally {
        	// Closing happens on every path, including the cancellation return. The close helpers
        	// swallow their own errors, so they cannot replace the result.
        	closeStream(output);
        	closeStream(input);
        	closeConnection(connection);
        } 
        
        if (retVal == null)
        {
        	long timeElapsed = System.currentTimeMillis() - startTime;
	        GingerAnalytics.getInstance().sendEvent(
	        		GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY,
					"Donwload Success - (" + aLocale + ") from " + aFullUrlAddress + ". ConnectionType: " + NetworkUtils.getConnectionTypeAsString(mContext) + ". ",
					"Total download & save time:" + timeElapsed,
					0L);
	        GingerAnalytics.getInstance().sendTiming(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY, timeElapsed, "Total download & save time", aLocale + " for url: " + aFullUrlAddress);
        }
        
        return retVal == null;
    }
	
	/**
	 * Creates the language folder if needed and returns the path of its tmp.dict.
	 */
	private File getLocalTempFile(String mLanguage5Code)
	{
		File f = new File(getFilesDir(mContext) + "/dictionaries/" + mLanguage5Code);
		if(f.exists() == false)
		{
			f.mkdirs();
		}
		
		return new File(getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + mLanguage5Code +"/tmp.dict");
	}
	
	/**
	 * Uses the same folder rules as getLocalFile, without the main.dict file name for single-file
	 * languages.
	 */
	public static String getLocalDictionariesDirectoryForLanguage(Context context,String lang) {
		return WPSettings.doesLanguageHaveDictionary(lang) ? 
		  (getLocalDictionariesDirectory(context) + WPSettings.getDictionaryForLang(lang) +"/"+ WPSettings.getVersionForLang(lang))
		:getLocalDictionariesDirectory(context) + lang;
	}
	
	/**
	 * Queues a dictionary download for the given language when its dictionary is missing
	 * @param aLanguage5Code
	 */
	public void addDownloadRequest(String aLanguage5Code)
	{
		// Runs first so a dictionary file left by an unfinished download is deleted, and the
		// existence check below then triggers a fresh download.
		checkForErrorInDownload(mContext, aLanguage5Code);
		boolean needToStart = false;
		if (doesLanguageHaveDictionary(aLanguage5Code) && (dictionaryExists(mContext, aLanguage5Code) == false))
		{
			if (isExistingRequest(aLanguage5Code) == false)
			{
				mRequests.add(DictionaryDownloadRequest.fromLanguage5Code(aLanguage5Code));
				needToStart = true;//automatically start if no other task is running
				notifyKeyboardOnDownloadStatus(aLanguage5Code, DOWNLOAD_START_NOTIFICATION);
			}
			else
			{
				// The language is already in some queue. If space is short, only the dialog is
				// shown. Otherwise a long-term or given-up request is moved back to the active
				// queue. A request already active is left alone.
				if (DiskUtils.haveEnoughDiskSpace(mContext) == false)
				{
					showNotEnoughStorageDialog(aLanguage5Code);
				}
				else
				{
					DictionaryDownloadRequest requestToBeCanceled = null;
					requestToBeCanceled = removeRequestFromList(aLanguage5Code, mRequestsInLongTerm);
					if (requestToBeCanceled == null)
					{
						requestToBeCanceled = removeRequestFromList(aLanguage5Code, mRequestsWeGaveUp);
						if (requestToBeCanceled != null)
						{
							mRequests.add(requestToBeCanceled);
							needToStart = true;
						}
					}
					else
					{
						mRequests.add(requestToBeCanceled);
						needToStart = true;
					}
				}
			}
		}
		startDownloaderTaskIfNeeded();
		
		if (needToStart)
		{
			// Only reached when needToStart is true, which means the queue is non-empty and a task
			// is running, so mDownloaderTask is non-null.
			mDownloaderTask.mExecutedViaUserAction = true;
		}
	}

	/**
	 * Always returns false.
	 */
	public static boolean isOldHebrew(String aLocalCode) 
	{
		return false;
	}

	@Override
	public void onKeyboardUsage(long aCurrTime) 
	{
		// Requests whose last try is more than LT_REQUEST_INTERVAL old move back to the active
		// queue. Example: tried at T, a usage event at T+86,400,001 ms moves it.
		if (mRequestsInLongTerm.size() == 0)
		{
			return;
		}
		int count = 0;
		for (int i = 0; i < mRequestsInLongTerm.size(); i++) 
		{
			DictionaryDownloadRequest task = mRequestsInLongTerm.get(i);
			if (task.mTriedAt + LT_REQUEST_INTERVAL < aCurrTime)
			{
				mRequests.add(task);
				mRequestsInLongTerm.remove(i);
				// Stepping i back after a removal keeps the next element from being skipped.
				i--;
				count++;
			}
		}
		if (count > 0) 
		{
			startDownloaderTaskIfNeeded();
		}
		// The deferred dialog is tried only on the first usage event handled by this manager.
		// showDialog may defer it again if there is still no window.
		if (iKeyboardUsageOccurred == false)
		{
			iKeyboardUsageOccurred = true;
			if (iPandingUserMessage != null)
			{
				showDialog(iPandingUserMessage);	
			}
		}
	}
	void onDestroy()
	{
		mContext.unregisterReceiver(mConnactivityChangeReceiver);
	}
	private void startDownloaderTaskIfNeeded() {
		if (mRequests.size() > 0 && !isDownloaderTaskRunning())
		{
			startDownloaderTask();
		}
	}

	/**
	 * Appends each request not already present in aTo, optionally stamping mTriedAt with one
	 * shared time, then empties aFrom. Duplicates in aTo are dropped, not merged.
	 */
	public void moveRequests(Vector<DictionaryDownloadRequest> aFrom, Vector<DictionaryDownloadRequest> aTo, boolean aSetCurrTime) 
	{
		long currTime = aSetCurrTime ? System.currentTimeMillis() : 0;
		for (int i = 0; i < aFrom.size(); i++) 
		{
			DictionaryDownloadRequest task = aFrom.get(i);
			if (aSetCurrTime) 
			{
				task.mTriedAt = currTime;
			}
			if (isRequestExistsInList(task.mLanguage5Code, aTo) == false)
			{
				aTo.add(task);
			}				
		}
		
		aFrom.clear();
	}

	private void showNotEnoughStorageDialog(String aLanguage) 
	{
		String content = "";
		// Japanese has its own message. For other languages, the "{Language name}" placeholder is
		// replaced with the locale's display name.
		if (aLanguage != null && aLanguage.equals("ja"))
		{
			content = mContext.getString(R.string.dictionary_download_error_not_enough_storage_space_for_jap);
		}
		else
		{
			content = mContext.getString(R.string.dictionary_download_error_not_enough_storage_space);
			Locale l = new Locale(aLanguage);
			String languageName = InputLanguageSelection.getLocaleName(new GingerLocale(l));
			content = content.replace("{Language name}", languageName);
		}
		
		showDialog(content);
	}

	private void showDialog(String content) 
	{
		iPandingUserMessage = null;
		// With neither the language selection activity nor an attached input view, the message is
		// stored for onKeyboardUsage. Clearing the field first means only the latest message is
		// kept.
		if (InputLanguageSelection.getInstance() == null &&
			(mLatinIME.getInputView() == null || mLatinIME.getInputView().getWindowToken() == null))
		{
			iPandingUserMessage = content;
			return;
		}
		
		try
		{
			Context activityContext = InputLanguageSelection.getInstance();
			AlertDialog.Builder b = new AlertDialog.Builder(activityContext != null ? activityContext : mLatinIME.getInputView().getContext());
			b.setMessage(content);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setPositiveButton("Close", null);

			AlertDialog dlg = b.create();
			// From the input method there is no activity, so the dialog is attached to the input
			// view's window token as an attached dialog, which lets it appear over the keyboard.
			if (activityContext == null) 
			{
				Window window = dlg.getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				params.token = mLatinIME.getInputView().getWindowToken();
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(params);
			}
			dlg.show();
		}
		catch (Throwable t)
		{
			// Failures to show are only logged, and the message is not kept for a later try.
			Log.w(TAG, "Unable to show no enough space alert to the user !", t);
		}
	}
	
	public boolean isCurrentlyDownloadingJapaneseFiles()
	{
		// Only the active queue counts, so a Japanese request waiting in the long-term or given-up
		// queue returns false.
		return isRequestExistsInList("ja", mRequests);
	}
    
    /**
     * Disconnect errors are logged and dropped so the finally block always finishes.
     */
    private void closeConnection(HttpURLConnection connection)
    {
    	try
    	{
        	if (connection != null)
        	{
        		connection.disconnect();
        	}			
		}
		catch(Throwable t)
		{
			Log.w(TAG, "Unable to disconnect conection!", t);
		}
    }
    private void closeStream(InputStream stream)
    {
    	try
    	{
        	if (stream != null)
        	{
        		stream.close();
        	}			
		}
		catch(Throwable t)
		{
			Log.w(TAG, "Unable to close input stream!", t);
		}
    }
    private void closeStream(OutputStream stream)
    {
    	try
    	{
        	if (stream != null)
        	{
        		stream.close();
        	}			
		}
		catch(Throwable t)
		{
			Log.w(TAG, "Unable to close output stream!", t);
		}
    }
    
    /**
     * Within the dictionary's folder, deletes every plain file and every subfolder other than the
     * current version. It returns true when anything qualified, and false when the folder is
     * missing or empty.
     */
    private boolean deleteOldDictionary(String lang)
    {
    	boolean retVal = false;
    	
    	if(WPSettings.doesLanguageHaveDictionary(lang))
    	{
    		String dic = WPSettings.getDictionaryForLang(lang);
    		String dicPath = (getFilesDir(mContext) + "/" + LOCAL_FOLDER_PATH + WPSettings.getDictionaryForLang(dic));
    		File dirInner = new File(dicPath);
    		
    		File[] list = dirInner.listFiles();
    		
    		if ((list == null) || (list.length == 0)) {
    			return retVal;
    		}
    		
    		for (File tmpFile: list) {
    			if (tmpFile.isDirectory() && tmpFile.getName().equals(WPSettings.getVersionForLang(dic)) == false) {
    				retVal = true;
    			}
    			else if (tmpFile.isDirectory() == false){
    				retVal = true;
    			}
    			else {
    				continue;
				}
    			
    			if (tmpFile.isDirectory() == false)
    			{
    		        tmpFile.delete();
    			}
    			else
    			{
    				deleteDir(tmpFile);
    			}
    		}
    		
    		// For Hebrew, the folder under the other language code "iw" is also removed.
    		if (dic.equals("he"))
    		{
    			deleteDirByLang("iw");//delete any deprecated dictionaries
    		}
    	}
    	
    	
    	return retVal;	
    }
    
    private void deleteDir(File aDir)
    {
    	DiskUtils.recursiveDelete(aDir);
    }
    private void deleteDirByLang(String aLang)
    {
    	File dir = new File(DictionaryDownloadManager.getLocalDictionariesDirectoryForLanguage(mContext, aLang));
        if (dir != null && dir.exists())
        {
        	deleteDir(dir);
        }
    }

	public boolean isDownloadLangaugeStarted(String aLang) 
	{
		// Falls back to the given code when WPSettings has no dictionary name for it. Only the
		// active queue is checked.
		String wpLang = WPSettings.getDictionaryForLang(aLang);
		return isRequestExistsInList(wpLang != null ? wpLang : aLang, mRequests);
	}
	
	private void notifyKeyboardOnDownloadStatus(String aLanguage, String aStatus)
	{
		// Carries the "language" and "status" extras, with status one of the
		// DOWNLOAD_*_NOTIFICATION values.
		Intent intentToDownloadDict = new Intent(LANGUAGE_DICTIONARY_STATUS);
		intentToDownloadDict.putExtra("language", aLanguage);
		intentToDownloadDict.putExtra("status", aStatus);
		mContext.sendBroadcast(intentToDownloadDict);
	}
	
	/**
	 * Maps the language to its dictionary name when one exists. An active request is flagged so
	 * the transfer loop stops at the next chunk, and removed from the queue.
	 */
	public void stopDownloadByLang(String aLanguage) 
	{
		String wpLang = WPSettings.getDictionaryForLang(aLanguage);
		if (wpLang != null)
		{
			aLanguage = wpLang;
		}
		// A request found only in the long-term or given-up queue returns early, and its folder is
		// kept. With no request at all, the folder is deleted.
		if (isExistingRequest(aLanguage))
		{			
			DictionaryDownloadRequest request = getRequestFromList(aLanguage, mRequests);
			if (request != null)
			{
				request.stopDownload = true;
				removeTaskByLang(aLanguage);
			}
			else
			{
				return;
			}
		}
		
		deleteDirByLang(aLanguage);
	}
	
	/**
	 * Applies only to WPSettings languages: a dictionary on disk that was never marked downloaded
	 * is treated as corrupt and deleted. Returns true when something was removed.
	 */
	public static boolean checkForErrorInDownload(Context context, String aLang)
	{
		boolean wasDownloadErrorAndDeleted = false;
		if (dictionaryExists(context, aLang) && WPSettings.doesLanguageHaveDictionary(aLang)) //has to be a new dictionary logic
		{
			if (!WPSettings.isLangDownloaded(context, aLang))
			{//file exist - but we did not got success callback from handling dictionary method - this means we got corrupted data
				File f = new File(DictionaryDownloadManager.getLocalFile(context, aLang));
				if (f.exists())
				{
					DiskUtils.recursiveDelete(f);
					wasDownloadErrorAndDeleted = true;
				}
			}
		}
        return wasDownloadErrorAndDeleted;
	}
	
	/**
	 * A one-time copy of dictionaries from external app storage into internal storage. The finally
	 * block sets the done flag on every path, so even a failed attempt is not repeated.
	 */
	public static void checkForExternalDiskDictionaries(Context context) {
		try {
			Pref pref = Pref.getPref();
			if (pref.hasWPExternalDictionariesCopied(context)) {
				//already handled
				return;
			}
			
			long start = System.currentTimeMillis();
			//check permissions
			if (!Utils.checkForPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				pref.setWPExternalDictionariesCopied(context, true);
				reportDictionaryCopyToSplunk(false, "No Permission", 0);
				return;
			}
			
			//check if sdcard available
			File externalPath = context.getExternalFilesDir(null);
			if (externalPath == null) {
				pref.setWPExternalDictionariesCopied(context, true);
				reportDictionaryCopyToSplunk(false, "External Storage Not Mounted (null)", 0);
				return;
			}
			
			// Both paths use File.separator plus LOCAL_FOLDER_PATH, and the resulting double
			// separators are harmless to File.
			String externalDictionariesPath = externalPath.getPath() + File.separator + LOCAL_FOLDER_PATH;
			String internalDictionariesPath = context.getFilesDir() + File.separator + LOCAL_FOLDER_PATH;
			
			boolean shouldCopy = true;
			
			File srcFolder = new File(externalDictionariesPath);
			if (!srcFolder.exists()) {
				//there is no folder there
				reportDictionaryCopyToSplunk(true, "No Src Folder", 0);

				shouldCopy = false;
			}
			
			File targetFolder = new File(internalDictionariesPath);
			// An existing internal folder stops the copy, so dictionaries already downloaded
			// internally are never overwritten.
			if (targetFolder.exists()) {
				//the dictionaries were already copied
				reportDictionaryCopyToSplunk(true, "Target Folder Already Exists", 0);

				shouldCopy = false;
			}
			
			
			if (shouldCopy) {
				DiskUtils.copyDir(externalDictionariesPath, internalDictionariesPath, true);
				
				long elapsed = System.currentTimeMillis() - start;
				reportDictionaryCopyToSplunk(true, "", elapsed);
			}
			
		} catch (Throwable t) {
			reportDictionaryCopyToSplunk(false, (t != null) ? Utils.getCleanedJsonString(t.getMessage()) : "none", 0);
			t.printStackTrace();
		} finally {
			Pref.getPref().setWPExternalDictionariesCopied(context, true);
		}
	}

	
	/**
	 * Sends a success or failure alert with the reason and the elapsed milliseconds. Callers pass
	 * 0 when nothing was timed.
	 */
	private static void reportDictionaryCopyToSplunk(boolean pass, String reason, long elapsed) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("reason", reason);
		params.put("timeElapsed", String.valueOf(elapsed));
		SplunkAlert.getInstance().sendAlert((pass) ? "copyDicFromExternalStorageSuccess" : "copyDicFromExternalStorageFailure", params);
	}
}

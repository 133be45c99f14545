package com.evvofen.android.internal.theme.tme;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.theme.TMeUtils;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.Decompress;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * a service which purpose is to download T-ME theme and install it for user.
 */
public class TMEInstallService extends IntentService {
	
	/**
	 * Unused in the code shown.
	 */
	private static final String TAG = TMEInstallService.class.getSimpleName();
	private static final boolean DBG = false;
	
	private static final int RETRY_COUNT = 3;
	private static final long RETRY_INTERVAL = 3000; // ms
	private static final int DOWLOAD_TIMEOUT = 12000; // ms
	
	/**
	 * This is an exact string match, so a Content-Type that carries parameters, such as a charset
	 * suffix, is not in the set and is rejected.
	 */
	static final Set<String> VALID_TME_THEME_CONTENT_TYPES = new HashSet<String>(Arrays.asList(new String[] { "application/zip" }));
	private static final String TME_THEME_FILENAME = "tme_theme.zip"; // only one theme is downloaded at a time, so a single filename is used
	
	
	public static final String INTENT_EXTRA_THEME_ID = "theme-id";
	/**
	 * 5120 bytes. It is checked only against the length the server declares, never against the
	 * bytes actually written.
	 */
	final long MIN_TME_THEME_VALID_FILESIZE = 5120; // 5 kb
	
	private Long iFileSize = null;
	private String iUrl = null;
	private String iThemeID;
	private long iTimeMeasure;
	private BroadcastReceiver iGingerUserCreationReciver;
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver
		// pending intents.
		return Service.START_NOT_STICKY;
	}
	
	public TMEInstallService() {
		super("TMEInstallService Thread");
		
		// The receiver unregisters itself before acting, so one install reacts to at most one
		// user-created broadcast.
		iGingerUserCreationReciver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				BroadcastUtils.unregisterLocal(aContext, iGingerUserCreationReciver);
				TMEInstallService.this.onGingerUserCreated();
			}
		};
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		// Any throwable ends with a BI failure event, a Splunk report and a failure reply. A zip
		// that was already written stays in place.
		try {
			handleIntent(aIntent);
			
		} catch (Throwable e) {
			BIEvents.sendSetThemeFailure("T-ME", iThemeID, getContext());
			TMeUtils.sendSplunkReport(false, "failed to download theme.", iThemeID, e, iFileSize, iUrl);
			sendReply(getContext(), iThemeID, false, "failed to download theme.");
			
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The zip is reused as-is if a file already exists at the fixed path; in that case its length
	 * becomes iFileSize. Unzipping happens now, or later once a Ginger user ID exists.
	 */
	private void handleIntent(Intent aIntent) throws Throwable {
		String themeId = aIntent.getStringExtra(INTENT_EXTRA_THEME_ID);
		if(Utils.isEmpty(themeId)){
			throw new IllegalArgumentException("themeId is empty! Did you start the service without the extra => \"" + INTENT_EXTRA_THEME_ID + "\"");
		}
		// The id is stored before any network work so failure reports carry it; the same holds for
		// iUrl.
		iThemeID = themeId;
		
		String url = getDownloadUrl(themeId);
		iUrl = url;
		
		String filePath = getFilePathToDownload();
		File file = new File(filePath);
		if(!file.exists()){
			startTimeMeasure();
			iFileSize = downloadFileWithRetry(url, file);
			stopTimeMeasure("T-ME theme file download " + iFileSize + " bytes");
			
		} else {
			iFileSize = file.length();
		}
		
		
		// check if have GingerUser - if not, wait for it to be created
		if(Utils.isEmpty(Pref.getPref().getGingerUserID())){
			registerToGingerUserCreation();
		} else {
			unzipFileToUserThemesFolder(file, "onHandleIntent()");
		}
	}
	
	
	
	/**
	 * An empty theme name means unpacking failed. The last unzip exception is then reported
	 * instead of applying the theme.
	 */
	private void unzipFileToUserThemesFolder(File aFile, String aFrom) {
		final String themeName = ThemeProvider.extractFromZipFileAndGetThemeName(aFile.toString(), this);
		
		if(!Utils.isEmpty(themeName)){
			//mark as downloaded in store
			GingerStoreManager.getInstance(getContext()).addProductToDownloadedList(themeName);
			
			final String themeId = iThemeID;
			final Long fileSize = iFileSize;
			final String url = iUrl;
			// run on the UI thread.
			Utils.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					// The theme is selected on the main thread, and the success reply goes out
					// only after it, so listeners see the theme already applied.
					ThemeProvider.setSelectedKeyboardThemeProps(themeName, getContext(), true);
					
					BIEvents.launchSetTheme(themeName, themeId, "T-ME");
					TMeUtils.sendSplunkReport(true, null, themeId, null, fileSize, url);
					sendReply(getContext(), themeId, true, "");
				}
			});
		} else {
			BIEvents.sendSetThemeFailure("T-ME", iThemeID, getContext());
			TMeUtils.sendSplunkReport(false, "failed to unpack theme. Called from: " + aFrom, iThemeID, Decompress.getLastUnzipException(), iFileSize, iUrl);
			sendReply(getContext(), iThemeID, false, "failed to unpack theme.");
		}
	}
	
	
	

	private Context getContext() {
		return this;
	}

	private String getDownloadUrl(String themeId) {
		return "https://themecdn.example/get_ginger_theme?id=" + themeId;
	}
	
	
	private String getFilePathToDownload() {
		return getFilesDir() + File.separator + TME_THEME_FILENAME;
	}

	

	/**
	 * If download fails, throw exception. Will try to download several times with pause between each.
	 * @param aUrl
	 * @param aTargetFile
	 * @return The size of downloaded file
	 * @throws	IOException, ServerHttpException, 
	 * 			Throwable - in case all retries have failed
	 */
	private long downloadFileWithRetry(String aUrl, File aTargetFile) throws Throwable{
		long bytes = 0;
		
		int retryCount = RETRY_COUNT;
		// RETRY_COUNT is 3, so there are up to 3 attempts with a 3000 ms sleep between them but
		// not after the last: 6000 ms of sleeping plus each attempt's timeouts.
		while (retryCount-- > 0) {
			try {
				bytes = downloadFile(aUrl, aTargetFile);
				break;
			} catch (Throwable e) {
				// Only the final failure is thrown. If the device is offline at that moment, it is
				// replaced by an IOException whatever the real cause was.
				if (retryCount == 0) {
					// if got exception because no NW connectivity, throw IOException to sign that no point to retry until NW is ready
					if(!NetworkUtils.isOnline(this)) {
						throw new IOException("Device is offline");
					} else {
						throw e;
					}
				} else {
					Utils.sleep(RETRY_INTERVAL);
				}
			}
		}
		
		return bytes;
	}
	
	
	
	
	/**
	 * Status, content type and declared length are all checked before the target file is opened,
	 * so a rejected response never creates it.
	 */
	private long downloadFile(String aUrl, File aTargetFile) throws Throwable {
		HttpURLConnection conn = null;
		FileOutputStream packOS = null;
		InputStream packIS = null;
		long bytesCopied = 0;
		File partFile = new File(aTargetFile.getPath() + ".part");

		try {
			URL url = new URL(aUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// The 12000 ms applies separately to connecting and to each wait for data.
			conn.setConnectTimeout(DOWLOAD_TIMEOUT);
			conn.setReadTimeout(DOWLOAD_TIMEOUT);
			conn.connect();

			conn.getResponseCode();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ServerHttpException(aUrl, conn.getResponseCode(),
												"Respone is not HTTP OK ! - " + conn.getResponseCode(), "");
			}
			
			// checking that we receive a content-type that seems to be valid for a zip file
			String contentType = conn.getContentType();
			if(contentType == null || !VALID_TME_THEME_CONTENT_TYPES.contains(contentType)) {
				throw new IOException("Returned content-type '" + contentType + "' is not valid for a T-ME theme file. The valid content type are: " + VALID_TME_THEME_CONTENT_TYPES.toString());
			}
			
			// checking that the content-length (if known) is big enough to be a theme zip file
			long contentLength = conn.getContentLength();
			// -1 means the length is unknown, and the size check is then skipped.
			if(contentLength > -1 && contentLength < MIN_TME_THEME_VALID_FILESIZE) {
				throw new IOException("Returned content-length " + contentLength + " is to small to be a real T-ME theme.");
			}

			packIS = conn.getInputStream();
			packOS = new FileOutputStream(partFile);
			bytesCopied = Utils.copyStream(packIS, packOS);
			packOS.flush();
			Utils.closeStream(packOS);
			packOS = null;
			if (!partFile.renameTo(aTargetFile)) {
				throw new IOException("Failed to move downloaded T-ME theme file into place.");
			}

		} catch (Throwable e) {
			// A file exists only once packOS was opened. The partial file is closed and deleted; it
			// never sits at the final path checked by exists(). Nulling packOS stops
			// finally from closing it twice.
			if (packOS != null) {
				packOS.flush();
				Utils.closeStream(packOS);
				packOS = null;
				partFile.delete();
			}
			
			throw e;
			
		} finally {
			if (packOS != null) {
				packOS.flush();
				Utils.closeStream(packOS);
			}

			if (packIS != null)
				Utils.closeStream(packIS);

			if (conn != null)
				conn.disconnect();

		}

		return bytesCopied;
	}
	
	

	// ---------------------------------------------------------
	// Ginger user creation listener
	// ---------------------------------------------------------
	
	private void registerToGingerUserCreation() {
		BroadcastUtils.registerToGingerUserCreation(this, iGingerUserCreationReciver);
	}

	
	private void onGingerUserCreated(){
		// The unzip runs on its own thread rather than inside the receiver callback. Any throwable
		// there becomes a failure reply.
		Thread newThread = new Thread (new Runnable() {
				
			@Override
			public void run() {
				Utils.setThreadName(this);
				try {
					String filePath = getFilePathToDownload();
					
					unzipFileToUserThemesFolder(new File(filePath), "onGingerUserCreated()");
					
				} catch (Throwable e) {
					sendReply(getContext(), iThemeID, false, "failed to unpack theme.");
				}
				
			}
		});
		
		newThread.start();
	}
	
	

	public static void sendReply(Context context, String id, boolean succeed, String errorIfFailed) {
		// notify listeners whether the T-ME theme was applied
		Intent i = new Intent("com.evvofen.android.keyboard.TME_THEME_APPLIED");
		// id should be a decimal integer string; otherwise the id extra is omitted.
		try {
			i.putExtra("TmeThemeId", Integer.parseInt(id));
		} catch (NumberFormatException e) {
			// broadcast the reply without the id
		}
		
		i.putExtra("TmeThemeApplied", succeed);
		i.putExtra("TmeThemeAppliedError", errorIfFailed);
		
		context.sendBroadcast(i);
	}
	
	
	
	
	private void startTimeMeasure() {
	}
	
	private void stopTimeMeasure(String aJobName) {
	}
	
}

/*
 * Loads a word-prediction engine at runtime from a dex archive shipped in the app's assets, and
 * manages the per-language suggestion facades it creates. The constructor starts a thread that
 * copies the archive to private storage, instantiates the factory through a DexClassLoader,
 * initialises it with the client settings and contacts, and then loads the queued language.
 * loadWPLang runs each load on one loader thread, retries after out-of-memory and
 * personal-vocabulary failures, and then moves on to any other language requested in the meantime.
 * Up to three facades are cached by language, and the least-used one is released when another is
 * added. Suggestion, emoji, vocabulary and settings calls go to the facade of the current
 * language, which notifyFinishLoadingWP sets and clearFacades resets to "".
 */
package com.evvofen.android.internal.wp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.util.ArrayMap;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.utils.DiskUtils;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.wp.ContactsManager;
import com.evvofen.android.internal.view.wp.GingerContact;
import com.evvofen.android.internal.view.wp.Suggestion;
import com.evvofen.android.internal.view.wp.WPPersonalVocabilary;

import dalvik.system.DexClassLoader;

import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.IBufferAllocator;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.IWordPredictionApplication;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.NativeBufferAllocator;
import ginger.wordPrediction.interfaces.PersonalVocabularySerializationException;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;
import ginger.wordPrediction.interfaces.WPContact;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WPSerivceLogicV2 {

	protected static final boolean DBG = false;
	protected static final String TAG = WPSerivceLogicV2.class.getSimpleName();
	/**
	 * Asset folder that holds the dex archive copied by copyDexLib.
	 */
	private static final String WP_ASSETS_DEX_PATH = "NLP";
	/**
	 * These path fields are static but assigned by each instance, first in initFilePaths and then
	 * again in the constructor, so the most recently constructed instance decides their values.
	 */
	private static String DEFAULT_LANG_FS_FOLDER;
	
	private static String DEFAULT_LANG_FS_FOLDER_BASE;
	private static String OLD_LANG_FS_FOLDER;
	private static String OLD_TEMP_LANG_FS_FOLDER;
	private static final String WP_DEX_FILENAME = "wp.apk";
	private static final String WP_INTERNAL_STORAGE_PATH = "dex";
	private static final String WP_OPTIMIZED_DEX_OUTPUT_PATH = "outdex";
	
	/**
	 * Maximum number of cached facades. The loader thread also uses it as the number of GC retries
	 * after an out-of-memory error, so it must not exceed the length of gcDelay.
	 */
	private static final int WP_FACADE_LIMIT = 3;
	/**
	 * Minimum gap, 10 seconds, between load attempts while lastWPLoadTime is nonzero.
	 */
	private static final int WP_LOAD_RETRY_INTERVAL = 10 * 1000;
	
	public static final String DEFAULT_LANG_DICTIONARY = "en-US";
	public static final String DEFAULT_LANG = "en";
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Asset file names of the default dictionary, listed on the first call to copyDefaultLangFiles
	 * and reused after that.
	 */
	private String[] sAssetsDefaultLangList;
	/**
	 * Set after the first load of "en" in this instance, so later loads skip the check-and-copy of
	 * the default files.
	 */
	private boolean iCopyDefaultLangFilesDone;
	
    /**
     * Shared empty list returned whenever no facade can answer, so every caller receives the same
     * instance.
     */
    static final ArrayList<ISuggestion> EMPTY_RESULT = new ArrayList<ISuggestion>();
	
    /**
     * These fields hold the last predict() result for the getters below; swipe calls leave them
     * unchanged.
     */
    private String iLastToken;
    private boolean ishouldAddSpaceAfterText;
    private boolean iShouldRemoveSpaceBeforeLastToken;
	private PredictionMode iPredictionMode;
	
	/**
	 * Result with no suggestions, Prediction mode, an empty last token and every flag false.
	 */
	IPredictionResult EMPTY_RESPONSE = new IPredictionResult() {
		
		@Override
		public ArrayList suggestions() {
			return EMPTY_RESULT;
		}
		
		@Override
		public PredictionMode predictionMode() {
			return PredictionMode.Prediction;
		}
		
		@Override
		public String lastToken() {
			return "";
		}
		
		@Override
		public boolean shouldAddSpaceAfterText() {
			return false;
		}
		
		@Override
		public boolean shouldRemoveSpaceBeforeLastToken() {
			return false;
		}
		
		@Override
		public boolean isEndOfSentence() {
			return false;
		}
	};
	
    
    /**
     * The same object is passed to the factory at initialisation and pushed to the current facade
     * by setAutoReplaceSettings; all four flags start false.
     */
    ClientSettings mClientSettings = new ClientSettings(false, false, false, false); 

	private IWordPredictionApplication iFactory = null;
	private WPService iService;
	private String iCurrentLang = "";
	ContactsManager iContactsManager;
	/**
	 * Facade cache keyed by language, holding at most WP_FACADE_LIMIT entries. The usage counter
	 * below has the same keys and counts getSuggestions calls, which addFacade uses to choose what
	 * to evict.
	 */
	private Map<String,ISuggestionGeneratorFacade> iFacadeList = new ArrayMap<String,ISuggestionGeneratorFacade>();
	Map<String, Long> iFacadeListUsageCounter = new ArrayMap<String, Long>(); 
	/**
	 * Built only when neither a cached "en" nor "en_GB" facade supports emoji search; released and
	 * reset by clearFacades.
	 */
	private ISuggestionGeneratorFacade iDefaultFacadeForEmojiSearch;

	/**
	 * Language waiting to load. loadWPLang sets it while the factory is not ready or a load is
	 * running, and loadWPLangImpl and finishLoadThread clear it.
	 */
	private WPLang iPendingLoad;
	/**
	 * Non-null while a loader thread runs; isLoading reports exactly this.
	 */
	private Thread iLoadThread;
	/**
	 * Start time of the last load attempt; zero disables the retry throttle, and
	 * notifyFinishLoadingWP resets it to zero.
	 */
	private long lastWPLoadTime = 0;
	/**
	 * Lets the loader send at most one failure alert until a load succeeds again.
	 */
	private boolean wpFailureReportSent = false;
	private WPPersonalVocabilary iWpPersonalVocabilary;
	
	public WPSerivceLogicV2(WPService aService) {
		iService = aService;
		GingerAnalytics.init(aService);
	    initFilePaths();
		
		//add listener
		iContactsManager = ContactsManager.getInstance(iService, iContactsManagerListener);
		// Versioned dictionary location under the files directory.
		String default_lang_path = DiskUtils.getFilesDir(iService, true) + "/dictionaries/en";
		// A non-empty path selects the dictionaries/en/<version> layout; otherwise the older
		// folders set by initFilePaths are used.
		if (Utils.hasContent(default_lang_path)) {
			DEFAULT_LANG_FS_FOLDER_BASE = default_lang_path;	
			DEFAULT_LANG_FS_FOLDER = DEFAULT_LANG_FS_FOLDER_BASE + "/" +WPSettings.getVersionForLang("en");
		} else {
			DEFAULT_LANG_FS_FOLDER_BASE = DEFAULT_LANG_FS_FOLDER + "/" +WPSettings.getVersionForLang("en");
			DEFAULT_LANG_FS_FOLDER = OLD_LANG_FS_FOLDER;
		}
		
		// Queues the default language so the init thread loads it once the factory exists; a
		// loadWPLang call made before then replaces it.
		iPendingLoad = new WPLang(DEFAULT_LANG, DEFAULT_LANG_FS_FOLDER);
		Thread initThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utils.setThreadName(this);
				long startLoadTime = System.currentTimeMillis();
				// If the factory cannot be created, the thread ends without loading anything, and
				// later loadWPLang calls only replace iPendingLoad.
				try {
					createFactory();
				} catch (Throwable e) {
					return;
				}
				// Reads iPendingLoad at this point, so the latest request made while the factory
				// was being built is the one loaded.
				if(iPendingLoad != null) {
					loadWPLang(iPendingLoad.lang, iPendingLoad.path, false);
				}
			}
		});
		initThread.setName("initFacadeFactoryThread");
		initThread.start();
	}
	
	private void initFilePaths() {
		// These defaults are overwritten in the constructor right after this call.
		DEFAULT_LANG_FS_FOLDER = iService.getFilesDir() + "/" +DEFAULT_LANG;
		DEFAULT_LANG_FS_FOLDER_BASE = DEFAULT_LANG_FS_FOLDER;
		// Older dictionary locations; copyDefaultLangFiles deletes them once they are found to
		// hold a language model file.
		OLD_LANG_FS_FOLDER = iService.getFilesDir() + "/" + "en";
		OLD_TEMP_LANG_FS_FOLDER = iService.getFilesDir() + "/" +DEFAULT_LANG_DICTIONARY;
		
	}

	private boolean isLoading() {
		return iLoadThread != null;
	}

	/**
	 * Runs under the same lock as loadWPLang, so clearing the loader state and taking the pending
	 * request happen as one step. Returns the pending request only if it names a different
	 * language: after loading "fr", a pending "fr" gives null and a pending "de" is returned.
	 */
	private synchronized WPLang finishLoadThread(String aLoadedLang) {
		WPLang pending = iPendingLoad;
		iLoadThread = null;
		iPendingLoad = null;
		if (pending != null && !pending.lang.equals(aLoadedLang)) {
			return pending;
		}
		return null;
	}
	
	class WPLang {
		private String lang;
		private String path;
		public WPLang(String aLang, String aLangPath) {
			lang = aLang;
			path = aLangPath;
		}
	}
	
    /**
     * Pushes the contact list to the factory after the first load and after every update.
     */
    ContactsManager.ContactsManagerListener iContactsManagerListener = new ContactsManager.ContactsManagerListener() {

		
		@Override
		public void onLoadFinished(ArrayList<GingerContact> contactsList) {
			updateWPContacts();			
		}
		
		@Override
		public void onContactsUpdated(ArrayList<GingerContact> contactsList) {
			updateWPContacts();
		}
	};
	
	/**
	 * Maps the request to its dictionary name and answers at once if that is already current. If
	 * the factory is initialised, no load is running and the throttle allows it, a loader thread
	 * starts. If the factory is not ready, the request replaces any queued one. If the factory is
	 * ready and idle but the 10-second gap has not passed, the request is neither loaded nor
	 * queued.
	 */
	public synchronized void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag) {
		final String tLang = WPSettings.getDictionaryForLang(aLang);

		// For example, asking for "en" while "en" is current only re-notifies the service, so the
		// caller still gets its callback.
		if(tLang.equals(WPSettings.getDictionaryForLang(getCurrentLanguage()))) {
			notifyFinishLoadingWP(tLang);
			return;
		}
		if(isFactoryCreated() && !isLoading()){
			if (!isLoading() && (lastWPLoadTime == 0 || Utils.hasTimePassedInterval(lastWPLoadTime, WP_LOAD_RETRY_INTERVAL))) {
				iLoadThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Utils.setThreadName(this);
						String lang = tLang;
						String langPath = aLangPath;
						boolean loadAgain = false;
						int retryGC = 0;
						// Sleep times in milliseconds for the three GC retries, indexed by
						// retryGC.
						int[] gcDelay = new int[] {250, 750, 1500};
						// Each pass tries to load lang. After a success it loops again only if a
						// different language was queued while this one loaded.
						do {
							loadAgain = false;
							try {
								// Set before every attempt, so the throttle counts from the most
								// recent try.
								lastWPLoadTime = System.currentTimeMillis();
								long startLoadTime = System.currentTimeMillis();
								// Returns the same path it was given; that path goes into the
								// timing report below.
								langPath = loadWPLangImpl(lang, langPath, aReloadFlag);
								wpFailureReportSent = false;
								long loadingTime = System.currentTimeMillis() - startLoadTime;
								GingerAnalytics.getInstance().sendTiming(GingerAnalytics.WP_CATEGORY, loadingTime, "Loading time for WP lang facade", "lang: " + lang + ", at path: " + langPath);
							  
							} catch (Throwable ex) {
								// Out of memory with facades cached: release them all and retry
								// the same language. With none cached: run up to three GC passes
								// with growing delays, then report and fall through to the common
								// failure handling below.
								if(ex instanceof OutOfMemoryError) {
									if(iFacadeList.size() > 0) {
										if (!wpFailureReportSent) {
											reportOutOfMemoryErrorWithCurrentFacades(lang, langPath, ex);
											wpFailureReportSent = true;
										}
										// Also resets the current language to "" and requests a GC
										// with a 100 ms pause.
										clearFacades(true);
										loadAgain=true;
										continue;
									}else{
										 if (retryGC < WP_FACADE_LIMIT) {
												runGC(gcDelay[retryGC]);
												retryGC++;
												loadAgain=true;
												continue;
										 }else{
												if (!wpFailureReportSent) {
													reportOutOfMemoryError(lang, langPath, ex);
													wpFailureReportSent = true;
												}
										 }
									}
								} else if(ex instanceof PersonalVocabularySerializationException) {
									// A missing data file cannot be removed, so the load stops. An
									// existing one is deleted and the load is retried without it.
									if(!WPPersonalVocabilary.isDataFileExists(lang, iService)) {
										if (!wpFailureReportSent) {
											reportWPPersonalVocabilaryError(lang, langPath, ex, false);
											wpFailureReportSent = true;
										}
										// loadAgain is still false here, so this `continue` leaves
										// the loop without a retry. No facade was added, so the
										// current language becomes "".
										lang = "";
										continue;
									} else {
										WPPersonalVocabilary.deleteDataFile(lang, iService);
										if (!wpFailureReportSent) {
											reportWPPersonalVocabilaryError(lang, langPath, ex, true);
											wpFailureReportSent = true;
										}
										loadAgain=true;
										continue;
									}
								}
								// The missing-file report lists the folder contents and sets the
								// flag, so the general report below is skipped for this failure.
								if(ex instanceof FileNotFoundException) {
									if (!wpFailureReportSent) {
										reportFileNotFoundError(lang, langPath, ex);
										wpFailureReportSent = true;
									}
								}
								if (!wpFailureReportSent) {
									reportGeneralWPError(lang, langPath, ex);
									wpFailureReportSent = true;
								}
								// A failed load makes the current language "" once the loop exits
								// and notifyFinishLoadingWP runs.
								lang = "";
								if(loadAgain) {
									continue;
								} else {
									break;
								}
								
							}
							// Picks up a request queued while this load ran; loadWPLangImpl
							// cleared iPendingLoad when it started, so any value here arrived
							// during the load.
							loadAgain = iPendingLoad != null && !iPendingLoad.lang.equals(lang);
							if (loadAgain) {
								lang = iPendingLoad.lang;
								langPath = iPendingLoad.path;
							}
						} while (loadAgain);
						// Clears the loader state, announces the result ("" on failure), and then
						// starts any different language queued after the last check.
						// notifyFinishLoadingWP zeroes lastWPLoadTime first, so the throttle does
						// not block that follow-up call.
						WPLang next = finishLoadThread(lang);
						notifyFinishLoadingWP(lang);
						if (next != null) {
							loadWPLang(next.lang, next.path, aReloadFlag);
						}
					}
				});
				iLoadThread.setName("WP Loader Thread");
				iLoadThread.start();
			}
		} else {
			iPendingLoad = new WPLang(tLang, aLangPath);
		}
	}

	/**
	 * Builds a comma-separated list of the cached languages, such as "en, fr, ", with a trailing
	 * separator.
	 */
	protected void reportOutOfMemoryErrorWithCurrentFacades(String lang, String path, Throwable ex) {
		String langsString = "";
		Set<String> langs = iFacadeList.keySet();
		for (String l : langs) {
			langsString +=l + ", ";
		}
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("reason", "OutOfMemoryErrorWithCurrentFacades");
		payload.put("facadeSize:", String.valueOf(iFacadeList.size()));
		payload.put("languages", langsString);
		payload.put("currentLanguage", lang);
		payload.put("langPath", path);
		payload.put("exceptionIs:", ex!=null?ex.getClass().getSimpleName():"none");
		payload.put("exceptionMessage:", ex!=null?Utils.getCleanedJsonString(ex.getMessage()):"none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", payload);
	}
	
	/**
	 * Each report builds a flat string payload and sends it as a "wpLoadFailure" alert; the
	 * exception fields read "none" when ex is null.
	 */
	protected void reportOutOfMemoryError(String lang, String path, Throwable ex) {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("reason", "OutOfMemory");
		payload.put("currentLanguage", lang);
		payload.put("langPath", path);
		payload.put("exceptionIs:", ex!=null?ex.getClass().getSimpleName():"none");
		payload.put("exceptionMessage:", ex!=null?Utils.getCleanedJsonString(ex.getMessage()):"none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", payload);
	}
	
	protected void reportWPPersonalVocabilaryError (String lang, String path, Throwable ex, boolean aRetry) {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("reason", "WPPersonalVocabilaryError");
		payload.put("currentLanguage", lang);
		payload.put("langPath", path);
		payload.put("exceptionIs:", ex!=null?ex.getClass().getSimpleName():"none");
		payload.put("exceptionMessage:", ex!=null?Utils.getCleanedJsonString(ex.getMessage()):"none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", payload);
	}
	
	protected void reportGeneralWPError (String lang, String path, Throwable ex) {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("reason", "Uknown");
		payload.put("currentLanguage", lang);
		payload.put("langPath", path);
		payload.put("exceptionIs:", ex!=null?ex.getClass().getSimpleName():"none");
		payload.put("exceptionMessage:", ex!=null?Utils.getCleanedJsonString(ex.getMessage()):"none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", payload);
	}
	
	/**
	 * Lists the files in path, such as "a.bin, b.bin", or a marker when the folder does not exist.
	 * The separator is added only once the string already has content.
	 */
	protected void reportFileNotFoundError (String lang, String path, Throwable ex) {
		String folderFiles = "";
		File folder = new File(path);
		if(!folder.exists()) {
			folderFiles = "folder not exists!";
		} else {
			String[] files = folder.list();
			for(String fileName : files) {
				if(Utils.hasContent(folderFiles)) {
					folderFiles+=", ";
				} 
				folderFiles+= fileName;
			}
		}
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("reason", "FileNotFoundError");
		payload.put("FilesInFolder", folderFiles);
		payload.put("currentLanguage", lang);
		payload.put("langPath", path);
		payload.put("exceptionIs:", ex!=null?ex.getClass().getSimpleName():"none");
		payload.put("exceptionMessage:", ex!=null?Utils.getCleanedJsonString(ex.getMessage()):"none");
		SplunkAlert.getInstance().sendAlert("wpLoadFailure", payload);
	}
	
	/**
	 * Copies the facades before clearing the map, so the cache is already empty while they are
	 * released. Also detaches the vocabulary and releases the emoji-only facade.
	 */
	protected void clearFacades(boolean aTriggerGC) {
		Collection<ISuggestionGeneratorFacade> list = new ArrayList<ISuggestionGeneratorFacade>(iFacadeList.values());
		iFacadeList.clear();
		iCurrentLang = "";
		for (ISuggestionGeneratorFacade facade : list) {
			facade.release();
		}
		iFacadeListUsageCounter.clear();
		if (iWpPersonalVocabilary != null) {
			iWpPersonalVocabilary.mSuggestionsGenerator = null;
			iWpPersonalVocabilary = null;
		}
		if (iDefaultFacadeForEmojiSearch != null) {
			iDefaultFacadeForEmojiSearch.release();
			iDefaultFacadeForEmojiSearch = null;
		}
		if (aTriggerGC) {
			runGC(100);
		}
	}
	
	/**
	 * Requests a collection and then sleeps to give it time; any throwable, including an
	 * interrupt, is ignored.
	 */
	private void runGC(int gcDelay) {
		try {
			System.gc();
			Thread.sleep(gcDelay);
		} catch (Throwable e) {}
	}

	/**
	 * Clears the queued request and builds the vocabulary for aLang. It reuses a cached facade, or
	 * creates one from the files at aLangPath with the vocabulary data, all emoji and a native
	 * buffer allocator, then caches it, which may evict another. Exceptions reach the loader
	 * thread's handlers, and the current language is left for notifyFinishLoadingWP to set.
	 */
	public String loadWPLangImpl(String aLang, String aLangPath, boolean aReloadFlag) throws Exception {
		iPendingLoad = null;
		WPPersonalVocabilary voc = new WPPersonalVocabilary(aLang,iService,null);
	    ISuggestionGeneratorFacade suggestionsGenerator = iFacadeList.get(aLang);
	    if(suggestionsGenerator == null) {
			// The default dictionary is copied from assets into aLangPath before its first facade
			// in this instance is created.
			if (DEFAULT_LANG.equals(aLang) && !iCopyDefaultLangFilesDone) {
				copyDefaultLangFiles(aLangPath);
				iCopyDefaultLangFilesDone = true;
			}
			boolean wpAndEmoji=true;
			suggestionsGenerator = iFactory.createSuggestionGenerator(aLangPath, voc.getWPPData(), EmojisUtils.getAllEmojiAsStringType(iService), getBufferAllocator(), aLang, wpAndEmoji);
			addFacade(aLang, suggestionsGenerator);
	    }
	    iWpPersonalVocabilary = voc;
	    iWpPersonalVocabilary.mSuggestionsGenerator = suggestionsGenerator;
	    
		return aLangPath;
	}
	byte[] iBytesTemp;
	
	/**
	 * A new allocator is created for each facade.
	 */
	private IBufferAllocator getBufferAllocator() {
		return new NativeBufferAllocator();
	}

	public String getCurrentLanguage() {
		return iCurrentLang;
		
	}

	/**
	 * Returns EMPTY_RESULT while a load runs or when the current language has no facade. Otherwise
	 * it bumps that language's usage count for eviction, and uses swipe or text prediction
	 * depending on aSwipeInfo. outInfo.callDuration is set only when a facade answered.
	 */
	public ArrayList<ISuggestion> getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo,
			PredictionContext aPredictionContext, int aMaxCount, GetSuggestionsCallInfo outInfo) {
		ArrayList<ISuggestion> retVal = EMPTY_RESULT;
		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if(facade != null && !isLoading()){
			Long currentValue = iFacadeListUsageCounter.get(getCurrentLanguage());
			iFacadeListUsageCounter.put(getCurrentLanguage(), currentValue + 1);
	    	PredictionMode mode = PredictionMode.Completion;
		     	 long time = System.currentTimeMillis();
		     	if (aSwipeInfo != null) {
		     		retVal = facade.getSwipeSuggestions(aText, aSwipeInfo, aMaxCount, aPredictionContext);
		     	} else {
		     		IPredictionResult predictResult = facade.predict(aText, aMaxCount, aPredictionContext);
		     		retVal = predictResult.suggestions();
		     		iLastToken = predictResult.lastToken();
		     		iPredictionMode = predictResult.predictionMode();
		     		ishouldAddSpaceAfterText = predictResult.shouldAddSpaceAfterText();
		     		iShouldRemoveSpaceBeforeLastToken = predictResult.shouldRemoveSpaceBeforeLastToken();
		     	}
		     	long predictTime = System.currentTimeMillis() - time;
		     	
		     	outInfo.callDuration= predictTime;
		     	
		}
		
		return retVal;
	}
	
	/**
	 * Lets getSuggestions report how long the facade call took, in milliseconds.
	 */
	public static class GetSuggestionsCallInfo {
		public long callDuration;
	}
	
	/**
	 * Returns an empty result while loading or for null text. A missing facade, or one without
	 * emoji search, falls back to the default emoji facade.
	 */
	public IEmojiSearchResult searchEmoji(String aText, int aMaxCount, String aLang) {
		IEmojiSearchResult retVal = EmojiSearchResult.EMPTY_RESULT;
		if(isLoading() || aText == null) {
			return retVal;
		}
		
		ISuggestionGeneratorFacade facade = getFacade(aLang);
		
		if (facade == null || !facade.supportsEmojiSearch()) {
			facade = getDefaultFacadeForEmojiSearch();
			
			if (facade == null) {
				return retVal;
			}
		}
		
		retVal = facade.searchEmojis(aText, aMaxCount);
		return retVal;
	}

	/**
	 * Tries the stored emoji facade, then cached "en", then "en_GB", and then builds one. Only a
	 * built facade is stored, so a null result leads to a new build attempt on the next call.
	 */
	private ISuggestionGeneratorFacade getDefaultFacadeForEmojiSearch() {
		ISuggestionGeneratorFacade facade;
		
		if (iDefaultFacadeForEmojiSearch != null) {
			facade = iDefaultFacadeForEmojiSearch;
		} else {
			facade = iFacadeList.get("en");
			
			if (facade == null || !facade.supportsEmojiSearch()) {
				
				facade = iFacadeList.get("en_GB");
				
				if (facade == null || !facade.supportsEmojiSearch()) {
			
					iDefaultFacadeForEmojiSearch = generateDefaultFacadeForEmojiSearch();
					facade = iDefaultFacadeForEmojiSearch;
				}
			}
		}
		return facade;
	}

	/**
	 * Builds an "en" facade with empty vocabulary data and wpAndEmoji false, only if the factory
	 * exists and the language is downloaded; otherwise it returns null.
	 */
	private ISuggestionGeneratorFacade generateDefaultFacadeForEmojiSearch() {
		ISuggestionGeneratorFacade facade = null;

		if (iFactory != null) {
			String lang = DEFAULT_LANG;
			String langPath = DEFAULT_LANG_FS_FOLDER;
			boolean wpAndEmoji = false;
			if (WPSettings.isLangDownloaded(iService, lang)) {
				facade = iFactory.createSuggestionGenerator(langPath,"", EmojisUtils.getAllEmojiAsStringType(iService), getBufferAllocator(), lang, wpAndEmoji);
			}
		}
		
		return facade;
	}

	public String getLastToken() {
		return iLastToken;
	}

	public boolean shouldAddSpaceAfterText() {
		return ishouldAddSpaceAfterText;
	}
	
	public boolean shouldRemoveSpaceBeforeLastToken() {
		return iShouldRemoveSpaceBeforeLastToken;
	}

	/**
	 * Saves the vocabulary of the last language loaded, if there is one.
	 */
	public void savePersonalVocabilary() {
		if (iWpPersonalVocabilary != null) {
			iWpPersonalVocabilary.saveToDisk();
		}
	}
	
	/**
	 * Maps each cached language to "entries,effective,expired,underThreshold", for example
	 * "120,100,15,5".
	 */
	public HashMap<String, String> getPersonalVocabularyInfo() {
		HashMap<String, String> retVal = new HashMap<String, String>();
		
		Set<String> langKeys = iFacadeList.keySet();
		
		for (String langKey : langKeys) {
			
			ISuggestionGeneratorFacade facade = iFacadeList.get(langKey);
			
			int entries = facade.getPersonalVocabInfo().amountOfEntries(); 
			int effEntries = facade.getPersonalVocabInfo().amountOfEffectiveEntries();
			int expiredEntries = facade.getPersonalVocabInfo().amountOfExpiredEntries();
			int underThreshEntries = facade.getPersonalVocabInfo().amountOfEntriesWithFrequencyUnderThreshold();
			
			String entriesValue = entries + "," + effEntries + "," + expiredEntries + "," + underThreshEntries;
			
			retVal.put(langKey, entriesValue);
		}
		
		return retVal;
	}

	/**
	 * Releases the facades without the GC pause and unregisters from contact updates.
	 */
	public void release() {
		clearFacades(false);
		if (iContactsManager != null) {
			iContactsManager.unregisterFromContacts();
		}
	}
	
	/**
	 * The order is required: the archive must be copied before the class loader opens it, and
	 * isFactoryCreated stays false until initialize succeeds.
	 */
	protected void createFactory() throws Throwable {
        copyDexLib();
        initsuggestionsGeneratorFactory();
        // Email addresses of the user's own contact, or null without a contacts manager.
        List userMailList=iContactsManager!=null?iContactsManager.getUserContact().email:null;
        if(iFactory!=null)iFactory.initialize(mClientSettings,getWPContacts(),userMailList);
	}
	
	private boolean isFactoryCreated() {
		return (iFactory != null && iFactory.wasInitialized());
	}

	private ISuggestionGeneratorFacade getCurrentFacade() {
		String lang = getCurrentLanguage();
		return getFacade(lang);
	}

	private ISuggestionGeneratorFacade getFacade(String aLang) {
		return iFacadeList.get(aLang);
	}
	
	/**
	 * Below the limit, the facade is stored with a usage count of zero. At the limit, the
	 * least-used facade is released and replaced. Because the comparison is <=, ties go to the
	 * entry iterated last: with en=5, fr=2 and de=2, whichever of fr or de comes later is evicted.
	 */
	private void addFacade(String aLang, ISuggestionGeneratorFacade aSuggestionGeneratorFacade) {
		if(iFacadeList.size()< WP_FACADE_LIMIT) {
			iFacadeList.put(aLang, aSuggestionGeneratorFacade);
			iFacadeListUsageCounter.put(aLang, (long) 0);
		} else {
			
			String minLang="";
			Long minUsage=Long.MAX_VALUE;
			for (Iterator<Map.Entry<String, Long>> it = iFacadeListUsageCounter.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Long> nextEntry = it.next();
				Long facadeUsage = nextEntry.getValue();
				String lang = nextEntry.getKey();
				if (facadeUsage <= minUsage) {
					minUsage = facadeUsage;
					minLang = lang;
				}
			}
			iFacadeList.get(minLang).release();
			iFacadeList.remove(minLang);
			iFacadeListUsageCounter.remove(minLang);
			iFacadeList.put(aLang, aSuggestionGeneratorFacade);
			iFacadeListUsageCounter.put(aLang, (long) 0);
		}
	}

	/**
	 * Copies NLP/wp.apk from assets into the private "dex" folder on every call, overwriting the
	 * earlier copy. Both streams are closed in finally, and errors while closing are ignored.
	 */
	private void copyDexLib() throws IOException {
		File dexInternalStoragePath = new File(
				iService.getDir(WP_INTERNAL_STORAGE_PATH, Context.MODE_PRIVATE), WP_DEX_FILENAME);
		
		//copy to internal memory
		BufferedInputStream bis = null;
		OutputStream dexWriter = null;
		try {
			bis = new BufferedInputStream(iService.getAssets().open(
					WP_ASSETS_DEX_PATH + "/" + WP_DEX_FILENAME));
			dexWriter = new BufferedOutputStream(new FileOutputStream(
					dexInternalStoragePath));
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = bis.read(buf, 0, BUFFER_SIZE)) > 0) {
				dexWriter.write(buf, 0, len);
			}

		} finally {
			if (dexWriter != null) {
				try {
					dexWriter.close();
				} catch (Throwable e) {}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Throwable e) {}
				
			}
		}
	}

	/**
	 * Opens the copied archive with the "outdex" folder for optimised output. The parent is this
	 * class's loader, so the shared interfaces resolve to the same classes and the cast to
	 * IWordPredictionApplication works.
	 */
	@SuppressLint("NewApi")
	private void initsuggestionsGeneratorFactory() throws ClassNotFoundException,
	InstantiationException, IllegalAccessException, NoSuchMethodException,
	IllegalArgumentException, InvocationTargetException {
		
		File dexInternalStoragePath = new File(
				iService.getDir(WP_INTERNAL_STORAGE_PATH, Context.MODE_PRIVATE), WP_DEX_FILENAME);

		File optimizedDexOutputPath = iService.getDir(WP_OPTIMIZED_DEX_OUTPUT_PATH, Context.MODE_PRIVATE);

		DexClassLoader cl = new DexClassLoader(
				dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(),
				null /* librarySearchPath */, getClass().getClassLoader());

		Class<?> libProviderClazz = cl.loadClass("ginger.wordPrediction.WordPredictionApplication");
		// Requires an accessible no-argument constructor on the loaded class.
		Object obj = libProviderClazz.newInstance();
		iFactory = (IWordPredictionApplication) obj;
		if(iFactory==null){
			throw new NullPointerException("iFactory returned as null");
			
		}

	}
	

	
	
	/**
	 * The files count as already copied only when a version is known, the target folder exists and
	 * every asset file name is present in it. Otherwise the base folder is wiped, the target is
	 * recreated and filled from assets, and the older folders are removed if they hold
	 * language_model.bin.
	 */
	private void copyDefaultLangFiles(String aTargetFolder) throws IOException {
	
		AssetManager am = iService.getAssets();
		if(sAssetsDefaultLangList == null) {
			sAssetsDefaultLangList = am.list(DEFAULT_LANG_DICTIONARY);
		}
		String ver = WPSettings.getVersionForLang(DEFAULT_LANG);
		boolean alreadyCopied = false;
		if(Utils.hasContent(ver)) {
			File dir = new File(aTargetFolder);
			alreadyCopied = dir.exists();
			if(alreadyCopied) {
				for(String fileName: sAssetsDefaultLangList) {
					File f = new File(aTargetFolder + "/" + fileName);
					if(!f.exists()) {
						alreadyCopied = false;
						break;
					}
				}
			}
		}
		if (!alreadyCopied) {
			//delete all current files
			File directory = new File(DEFAULT_LANG_FS_FOLDER_BASE);
			DiskUtils.recursiveDelete(directory);
			directory.mkdir();
			File enPath = new File(aTargetFolder);
			if (!enPath.exists()) {
				enPath.mkdirs();
			}
			String[] langFiles = sAssetsDefaultLangList;
			for(int i=0;i<langFiles.length;i++) {
				InputStream in = am.open(DEFAULT_LANG_DICTIONARY + "/"+ langFiles[i]);
				try {
					FileOutputStream out = new FileOutputStream(aTargetFolder + "/" + langFiles[i]);
					try {
						copyAssetFiles(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
			// The old folders are deleted only when DiskUtils.findFile locates a language model in
			// them.
			File oldDirectory = new File(OLD_LANG_FS_FOLDER);
			File langModelFile = DiskUtils.findFile(oldDirectory, "en", "language_model.bin");
			if(langModelFile!=null) {
				DiskUtils.recursiveDelete(oldDirectory);	
			} 
			File oldTempDirectory = new File(OLD_TEMP_LANG_FS_FOLDER);
			langModelFile = DiskUtils.findFile(oldTempDirectory, DEFAULT_LANG_DICTIONARY, "language_model.bin");
			if(langModelFile!=null) {
				DiskUtils.recursiveDelete(oldTempDirectory);	
			} 
		}
		
	
	}
	
	/**
	 * Closes both streams itself before returning.
	 */
	private void copyAssetFiles(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
		in.close();

		out.flush();
		out.close();
	}
	
	
	/**
	 * Zeroes the throttle so the next request can load at once, records the language ("" after a
	 * failure) and tells the service.
	 */
	private void notifyFinishLoadingWP(String aLang) {
		lastWPLoadTime = 0;
		iCurrentLang = aLang;
		iService.onFinishLoadingWP(aLang);
	}

	public PredictionMode getPredictionMode() {
		return iPredictionMode;
	}
	/**
	 * Ignored when aCorrections is null or the current language has no facade.
	 */
	public void notifyWPOnCorrection(String[] aCorrections) {
		if (aCorrections != null) {
			ISuggestionGeneratorFacade facade = getCurrentFacade();
			if (facade != null) {
				facade.userAcceptedGingerCorrections(aCorrections);
			}
		}		
	}
	/**
	 * The flags are always saved in the shared settings object but pushed only to the current
	 * facade; other cached facades are not updated here.
	 */
	public void setAutoReplaceSettings(boolean aAutoReplace,
			boolean aQuickFix, boolean aAutoSpacing, boolean aEmojiPrediction){
		mClientSettings.setAutoReplace(aAutoReplace);
		mClientSettings.setQuickFix(aQuickFix);
		mClientSettings.setAutoSpacing(aAutoSpacing);
		mClientSettings.setEmojiPrediction(aEmojiPrediction);
		ISuggestionGeneratorFacade facade = getCurrentFacade();
		if(facade!=null) {
			facade.setClientSettings(mClientSettings);
		}
	}
	
	/**
	 * Clears the vocabulary in every cached facade and deletes the stored data. It then rebuilds
	 * the vocabulary object only when there is a current language with a facade.
	 */
	public synchronized void clearPersonalVocab() {
		ISuggestionGeneratorFacade facade;
		Iterator<Map.Entry<String, ISuggestionGeneratorFacade>> it = iFacadeList.entrySet().iterator();
		while (it.hasNext()) {
			facade = it.next().getValue();
			if (facade != null) {
				facade.clearPersonalVocab();
			}
		}
		WPPersonalVocabilary.removeEntireDataFolder(iService);
		iWpPersonalVocabilary = null;
		String lang = getCurrentLanguage();
		facade = getCurrentFacade();
		if (facade != null && Utils.hasContent(lang)) {
			iWpPersonalVocabilary = new WPPersonalVocabilary(lang,iService, facade);
		}
	}
	
	/**
	 * Skipped until the factory is initialised; exceptions from changeContacts are ignored.
	 */
	private  void updateWPContacts() {
		List<WPContact> contacts = getWPContacts();
		if(contacts!=null && isFactoryCreated()) {
			try {
				iFactory.changeContacts(contacts);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Returns null without a contacts manager; otherwise a list, possibly empty, of name and
	 * organization pairs.
	 */
	private List<WPContact> getWPContacts () {
		List<WPContact> returnList;
		if (iContactsManager == null) {
			returnList = null;
		} else {
			returnList = new ArrayList<WPContact>();
			ArrayList<GingerContact> gingerContacts = iContactsManager.getContactsListCopy();
			if (gingerContacts != null && gingerContacts.size() > 0) {
				for (GingerContact gingerContact : gingerContacts) {
					returnList.add(new WPContact(gingerContact.name, gingerContact.organization));
				}
			}
		}
		
		return returnList;
	}

	/**
	 * Does nothing when the current language has no facade.
	 */
	public void addUserSuggestion(Suggestion aSuggestion) {
		ISuggestionGeneratorFacade currentFacade = getCurrentFacade();
		if(currentFacade != null){
			currentFacade.userChoseSuggestion(aSuggestion);
		}
	}
	
	/**
	 * Does nothing when the current language has no facade.
	 */
	public void disableSuggestion(Suggestion aSuggestion) {
		ISuggestionGeneratorFacade currentFacade = getCurrentFacade();
		if(currentFacade != null){
			currentFacade.disableSuggestion(aSuggestion);
		}
	}
}

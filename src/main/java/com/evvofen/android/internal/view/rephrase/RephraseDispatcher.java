/*
 * Fetches rephrase suggestions for a text and reports them to a RephraseEvents listener, with a
 * static LRU cache keyed by text and language that every dispatcher shares. performRephrase
 * returns nothing for empty text, returns an empty result for texts under two words, and answers
 * from the cache when it can. Otherwise it starts a RephraseAsyncTask, unless one for the same
 * text and offset is already tracked. Each task sends a synonyms request on its own thread, runs
 * the rephrase request in the background, waits for the synonyms, merges them into the result and
 * caches it. iCurrentTasks tracks running tasks so start and end are reported only once.
 */
package com.evvofen.android.internal.view.rephrase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class RephraseDispatcher {
	private final boolean DBG = false;
	private final String TAG = RephraseDispatcher.class.getSimpleName();
	private GingerSettings  iSettings;
	private GeneralTrackerListener iTrackerListener;
	private GingerWS iGingerWS;
	private Hashtable<Integer, RephraseAsyncTask> iCurrentTasks;

	/**
	 * The budget of 10240 is counted in the units returned by GingerTheTextResult.sizeOf, not in
	 * entries.
	 */
	private static final int CacheSize = 1024 * 10;

	private final int REPHRASE_MIN_WORDS_COUNT = 2;
	private final boolean EnableCaching = true;

	/**
	 * Created by the first constructor and set to null by onDestory, so reads need a dispatcher
	 * constructed after the last onDestory call.
	 */
	private static LruCache<Integer, GingerTheTextResult> sCache;


	public RephraseDispatcher(Context aContext, GingerSettings aSettings, GeneralTrackerListener aTrackerListener) {
		iTrackerListener = aTrackerListener;
		iSettings = aSettings;
		iGingerWS = new GingerWS(aContext, aSettings);
		iCurrentTasks = new Hashtable<Integer, RephraseDispatcher.RephraseAsyncTask>();
		if (sCache == null) {
			sCache = new LruCache<Integer, GingerTheTextResult>(CacheSize)
			{
				@Override
				protected int sizeOf(Integer key, GingerTheTextResult value) {
					return value.sizeOf();
				}
			};
		}
	}
	public GingerWS getGingerWS() {
		return iGingerWS;
	}

	/**
	 * Must be called on the UI thread, because starting an AsyncTask runs onPreExecute right away
	 * on the calling thread.
	 */
	public synchronized void performRephrase(String aText, int aOffsetInEditor, RephraseEvents aListener, Object aUserData) {

		if (aText == null || aText.length() == 0) {
			return;
		}

		String[] words = GingerTextUtils.getWordsFromSentence(aText);

		// For example, "Hello" gives one word, so the listener gets an empty result at once,
		// flagged as coming from the cache.
		if (words == null || words.length < REPHRASE_MIN_WORDS_COUNT) {
			if (aListener != null) {
				GingerTheTextResult result = new GingerTheTextResult();
				aListener.onRephraseDone(result, aOffsetInEditor, aText, aUserData, true);
			}
			return;
		}

		if (EnableCaching) {
			// For text "good day" and language "en", the key is the hash of "good day-en", so the
			// same text in another language has its own entry.
			Integer hashcode = hashcodeForResult(aText, getGingerLang());
			GingerTheTextResult result = sCache.get(hashcode);
			if (result != null) { // results are in the cache!
				if (aListener != null) {
					aListener.onRephraseDone(result, aOffsetInEditor, aText, aUserData, true);
				}
				return;
			}
		}

		// No results in cache - start a rephrase request
		RephraseAsyncTask task = new RephraseAsyncTask(aListener, aText, aOffsetInEditor, aUserData);

		// The task adds itself in onPreExecute, which runs inside executeTask, so a second call
		// with the same text and offset is skipped until the first task finishes.
		if (!iCurrentTasks.containsKey(task.getId())) {
			try {
				executeTask(task);
			} catch (RejectedExecutionException e) {
				// A rejected request is dropped; the listener is only told that it ended.
				Log.e(TAG, "Too many concarent tasks! Ignoring current tasks execution\n" + e.toString());
				// onPreExecute already ran before the executor rejected the task, so the task is
				// in the table and its synonyms thread has started; this removes the task and may
				// report the end.
				task.handleTaskState(false, null);
			}
		}
	}

	private Integer hashcodeForResult(String aText, String aLang) {
		String stringKey = String.format("%s-%s", aText, aLang);
		return stringKey.hashCode();
	}

	/**
	 * Written by the synonyms thread and polled by the background thread. The volatile fields make
	 * the writes visible across threads. taskFinished is set even when the call fails, and result
	 * then stays null.
	 */
	private class SynonymsCall {
		public volatile GingerTheTextResult result = null;
		public volatile boolean taskFinished = false;
	}

	/**
	 * Builds a full rephrase of the given text for each synonym suggestion (with the other mistakes
	 * replaced by their top suggestion) and appends these rephrases to the first rephrase correction.
	 */
	public void addSynonymsToRephraseResult(String aText, GingerTheTextResult aSynonyms, GingerTheTextResult aRephraseResults) {
		// If any argument or either corrections array is null, neither result is changed.
		if (aRephraseResults == null || aSynonyms == null || aRephraseResults.corrections == null ||
				aSynonyms.corrections == null) return;

		// figure out which errors are synonyms
		Vector<Correction> synonymsCorrections= new Vector<Correction>();
		for (Correction c : aSynonyms.corrections) {
			// Only corrections of type 4 that have suggestions are treated as synonyms.
			if (c.hasSuggestions() && c.type == 4){
				synonymsCorrections.add(c);
			}
		}

		Vector<String> rephrasesFromSynonms = new Vector<String>(); // each syonym suggestions will become a rephrase
		for (Correction currSynonym : synonymsCorrections) {
			for (SuggestionInfo s : currSynonym.suggestions) {
				StringBuilder builder = new StringBuilder(aText);
				for (int i = aSynonyms.corrections.length-1 ; i >= 0 ; i--) {
					Correction c = aSynonyms.corrections[i];
					if (c.type != 4 && c.hasSuggestions() && c.shouldReplace){
						builder.replace(c.mistakeTextFromIndex,
								c.mistakeTextToIndex + 1,
								c.suggestions[0].text); // replace the mistake with the highest ranked suggestion
					} else if (c == currSynonym) {
						builder.replace(c.mistakeTextFromIndex,
								c.mistakeTextToIndex + 1, s.text); // replace the mistake with the current synonym (will have multiple iterations)
					}
				}
				rephrasesFromSynonms.add(builder.toString());
			}
		}


		// Add those rephrases from synonyms into the original corrections
		if (rephrasesFromSynonms.size() > 0 && aRephraseResults.corrections.length > 0) {
			Correction c = aRephraseResults.corrections[0];
			int length = c.suggestions != null ? c.suggestions.length : 0;
			SuggestionInfo[] newSuggestions = new SuggestionInfo[length + rephrasesFromSynonms.size()];
			int i = 0;
			for (; i < length; i++) {
				newSuggestions[i] = c.suggestions[i];
			}
			c.suggestions = newSuggestions;
			for (String synonymText : rephrasesFromSynonms) {
				newSuggestions[i] = new SuggestionInfo();
				newSuggestions[i].text = synonymText;
				newSuggestions[i++].hasSynonym = true;
			}
		}

		aRephraseResults.hasSynonym = rephrasesFromSynonms.size() > 0; // if we have at least one rephrase from synonyms return true
		// numOfCorrections is replaced by the number of synonym rephrases.
		aRephraseResults.numOfCorrections = rephrasesFromSynonms.size();
	}

	private class RephraseAsyncTask extends AsyncTask<Void, Void, GingerTheTextResult> {

		private String iText;
		private RephraseEvents iListener;
		private int iOffsetInEditor;
		private long iRequestStartTime;
		private Object iUserData;
		private Throwable iError;
		private SynonymsCall iSynonymsCall;

		public RephraseAsyncTask(RephraseEvents aListener, String aTextToRephrase, int aOffsetInEditor, Object aUserData) {
			iListener = aListener;
			iText = aTextToRephrase;
			iOffsetInEditor = aOffsetInEditor;
			iUserData = aUserData;
		}

		/**
		 * The id covers text and offset, but the cache key covers text and language, so equal
		 * texts at different offsets run as separate tasks and share one cache entry.
		 */
		public int getId() {
			return (iText + "|" + iOffsetInEditor).hashCode();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handleTaskState(true, null);
			// Started on the UI thread before doInBackground, so the synonyms and rephrase
			// requests run in parallel.
			iSynonymsCall = callToSynonyms();
			Thread.yield();
		}

		private SynonymsCall callToSynonyms() {
			final SynonymsCall retVal = new SynonymsCall();

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Utils.setThreadName(this);
					try {
						// Any failure is swallowed, leaving result null, and
						// addSynonymsToRephraseResult then leaves the rephrase unchanged.
						retVal.result = iGingerWS.gingerTheText(iText, false, false, true,
								"android_" + Pref.getPref().getAppVersion(),
								Pref.getPref().getGingerUserID(),
								Pref.getPref().getCurrentApp(), getGingerLang(),
								false);
					} catch (Throwable e) {
					} finally {
						retVal.taskFinished = true;
					}
				}
			});
			thread.start();

			return retVal;
		}

		@Override
		protected GingerTheTextResult doInBackground(Void... params) {
			Utils.setThreadName(this);
			GingerTheTextResult retVal = null;
			try {
				if (!isCancelled()) {
					iRequestStartTime = System.currentTimeMillis();

					retVal = iGingerWS.rephrase(iText, "android_" + Pref.getPref().getAppVersion());
					// Spins with yield until the synonyms thread finishes, so this worker stays
					// busy for as long as the slower of the two requests takes.
					while (!iSynonymsCall.taskFinished) {
						Thread.yield();
					}

					// handle synonyms
					addSynonymsToRephraseResult(iText, iSynonymsCall.result, retVal);

					if (EnableCaching) {
						Integer hashcode = hashcodeForResult(iText, getGingerLang());
						sCache.put(hashcode, (retVal));
					}

					long reqSpeed = System.currentTimeMillis() - iRequestStartTime;

					iError = null;
				}

			} catch (InterruptedException e) {
				// An interruption leaves iError null, so the listener gets no error callback.
				Log.e(TAG, "Rephrase the text API canceled during IO\n" + e.toString());
			} catch (Throwable e) {
				Log.e(TAG, "Rephrase the text API failure\n" + e.toString());
				iError = e;
			}

			// Null when the task was cancelled before starting or the rephrase request failed.
			return retVal;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			handleTaskState(false, null);
		}

		@Override
		protected void onPostExecute(GingerTheTextResult aResult) {
			super.onPostExecute(aResult);
			// Clears the task state first, so onRephraseError and onRephraseEnded can arrive
			// before onRephraseDone.
			handleTaskState(false, iError);
			if (aResult != null && iListener != null) {
				iListener.onRephraseDone(aResult, iOffsetInEditor, iText, iUserData, false);
			}
		}

		/**
		 * Reports start only when this task makes the table size one, and reports the end only
		 * when the table is empty. Each task reports to its own listener, and exceptions thrown by
		 * that listener are printed and swallowed.
		 */
		private synchronized void handleTaskState(boolean aStarted, Throwable aThrowable) {
			if (aStarted) {
				iCurrentTasks.put(getId(), this);
			} else {
				iCurrentTasks.remove(getId());
			}

			if (iListener != null) {
				try {
					if (aStarted) {
						if (iCurrentTasks.size() == 1) {
							iListener.onRephraseStarted();
						}
					} else {
						if (aThrowable != null) {
							iListener.onRephraseError(aThrowable);
						}
						if (iCurrentTasks.size() == 0) {
							iListener.onRephraseEnded();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads only the cache for the current language and never starts a request.
	 */
	public boolean hasRephraseSuggestions(String text) {
		if (text == null) { return false; }

		Integer hashcode = hashcodeForResult(text, getGingerLang());
		GingerTheTextResult result = sCache.get(hashcode);
		if (result != null && Utils.length(result.corrections) > 0 && Utils.length(result.corrections[0].suggestions) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so it empties the cache for every dispatcher; the next constructor creates a new
	 * one.
	 */
	public static void onDestory () {
		if (sCache != null) {
			sCache.evictAll();
			sCache = null;
		}
	}

	@TargetApi(
			Build.VERSION_CODES.HONEYCOMB
			)
	private void executeTask(RephraseAsyncTask aTask) {

		// From Honeycomb on, execute() runs tasks one after another, so the thread pool is used to
		// run tasks in parallel. A full pool throws the RejectedExecutionException handled in
		// performRephrase.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			aTask.execute();
		}
	}

	private String getGingerLang() {
		// A preferred language overrides the settings language; changing it changes the cache key,
		// so earlier results are no longer found.
		return Pref.getPref().getPreferedGingerLaguage() != null ? Pref.getPref().getPreferedGingerLaguage() : iSettings.getLanguageStringCode();
	}
}

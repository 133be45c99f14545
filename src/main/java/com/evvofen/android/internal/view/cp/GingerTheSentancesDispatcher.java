/*
 * Finds the sentences of edited text that overlap the changed range and sends each one for
 * checking. For each sentence it either replays a cached result or starts a background web-service
 * request, and it reports outcomes through the listener given to performGingerTheText. Before new
 * requests go out, pending requests that overlap the new edit are cancelled. All instances share
 * one static, size-bounded LRU cache, keyed by a hash of the sentence, the on-the-fly flag, the
 * language and the capitalization flag. A counter of in-flight requests drives the start and end
 * notifications, and rephrase requests can optionally run alongside the checks.
 */
package com.evvofen.android.internal.view.cp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.GingerTextUtils.SentenceInfo;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.view.rephrase.RephraseDispatcher;
import com.evvofen.android.internal.view.rephrase.RephraseEvents;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class GingerTheSentancesDispatcher {

    /**
     * Cache budget of 10240, measured in the units returned by each result's sizeOf rather than in
     * entries.
     */
    private static final int CacheSize = 1024 * 10;
    private final boolean DBG = false;
	private final String TAG = GingerTheSentancesDispatcher.class.getSimpleName();
	private boolean iPauseGinger = false;
    private final boolean EnableCaching = true;
    private boolean iEnableRephrase = false;
    private boolean iShouldGoPremium = false;
    private boolean iAvoidCapitalization = false;

    private int iTransactionsCount;
	private Context iContext;
	private GingerSettings iSettings;
    private GingerWS iGingerWS;
    private Vector<GingerAsyncTask> iCurrentTasks;
    private GingerTheSentancesEvents iListener;
    private String iText;
    private RephraseEvents iRephraseEvents;
    private RephraseDispatcher iRephraseDispatcher;
	private GeneralTrackerListener iTrackerListener;
    /**
     * Zero means no timed pause; otherwise it holds the epoch millisecond until which
     * performGingerTheText does nothing.
     */
    private long iPauseUntil; //System.currentTimeMillis()

    /**
     * Static and created by the first constructor, so every instance reads and writes the same
     * entries.
     */
    private static LruCache<Integer, GingerTheTextResult> sCache;

	public GingerTheSentancesDispatcher(Context aContext, GingerSettings aSettings, GeneralTrackerListener aTrackerListener) {
		iContext = aContext;
		iSettings = aSettings;
		iTrackerListener = aTrackerListener;
		iGingerWS = new GingerWS(getContext(), iSettings);
		iCurrentTasks = new Vector<GingerAsyncTask>(10);
        iShouldGoPremium = AppController.getInstance().shouldGoPremium();
        // Later instances reuse the existing cache and its entries instead of starting empty.
        if(sCache == null) {
            sCache = new LruCache<Integer,GingerTheTextResult>(CacheSize) {
                @Override
                protected int sizeOf(Integer key, GingerTheTextResult value) {
                    return value.sizeOf();
                }
            };
        }
	}

    public void setRephrase(RephraseDispatcher aRephraseDispatcher, RephraseEvents aRephraseEvents) {
        iRephraseDispatcher = aRephraseDispatcher;
        iRephraseEvents = aRephraseEvents;
    }

    public static void clearCache() {
        if(sCache != null) {
            sCache.evictAll();
        }
    }

    /**
     * Builds the same key as fetchRequest from the current language and capitalization setting, so
     * a hit needs all four parts to match. Returns null before any instance has been constructed.
     */
    public GingerTheTextResult getCachedResult(String aText, boolean aIsOnTheFly) {
        if(sCache == null) {
            return null;
        }

        Integer hashcode = hashcodeForResult(aText, aIsOnTheFly, getGingerLang(), iAvoidCapitalization);
        GingerTheTextResult retVal = sCache.get(hashcode);
        return retVal;
    }

    /**
     * The snapshot is a copy of the map, but its values are the cached result objects themselves,
     * so rewriting corrections here changes the cached entries in place.
     */
    public void removeIncorrectWordFromCache(String aWord) {
        synchronized (sCache) {
            Map<Integer, GingerTheTextResult> map = sCache.snapshot();
            Set<Map.Entry<Integer,GingerTheTextResult>> entries = map.entrySet();
            for(Iterator<Map.Entry<Integer,GingerTheTextResult>> i = entries.iterator(); i.hasNext(); ) {
                Map.Entry<Integer,GingerTheTextResult> entry = i.next();
                GingerTheTextResult result = entry.getValue();
                // Works in two passes: it nulls out the matches while counting them, then
                // compacts. Example: corrections [a, b, a] with word a gives a count of 2 and a
                // new array [b].
                int countToRemove = 0;
                for(int x = 0; x < result.corrections.length; x++) {
                    if(result.corrections[x].mistakeText.equals(aWord)) {
                        result.corrections[x] = null;
                        countToRemove++;
                    }
                }

                if(countToRemove > 0) {
                    // The new length is the old length minus the removed count, so the non-null
                    // survivors fill it exactly.
                    Correction[] newArray = new Correction[result.corrections.length - countToRemove];
                    int NewArrayIterator = 0;
                    for(int y = 0; y < result.corrections.length; y++) {
                        if(result.corrections[y] != null) {
                            newArray[NewArrayIterator++] = result.corrections[y];
                        }
                    }
                    result.corrections = newArray;
                }
            }

        }

    }

    public GingerWS getGingerWS() {
        return iGingerWS;
    }

	/**
	 * Returns the number of network requests started; cache hits are delivered but not counted. It
	 * returns 0 when paused, when the text is null, when the user is not provisioned, or when
	 * premium is required, a flag read once in the constructor. The listener is stored for all
	 * later callbacks.
	 */
	public int performGingerTheText(String aText, boolean aLastAlsoCompleted, final GingerTheSentancesEvents aListener, final Object aUserData, 
			int aUpdateStart, int aUpdateEnd, boolean aFromTyping) {
        boolean request_tmp_user = !AppController.getInstance().isUserProvisioned();
        int retVal = 0;
		
		if(iPauseGinger || aText == null || request_tmp_user || iShouldGoPremium) {
			return retVal;
		}

        // Timed pause set by pauseMomently. Once it has expired it is reset to 0, so this check is
        // skipped on later calls.
        if(iPauseUntil != 0) {
            if(iPauseUntil >= System.currentTimeMillis()) {
               return retVal;
            } else {
                iPauseUntil = 0;
            }
        }

		// Negative bounds are clamped to 0 so the overlap tests below still work.
		if(aUpdateStart < 0) {
			aUpdateStart = 0;
		}
		
		if(aUpdateEnd < 0) {
			aUpdateEnd = 0;
		}
		
		iText = aText;
		iListener = aListener;
		// The trimmed sentence is what gets sent and cached; the original sentence's offset and
		// length are used for range matching.
		String[] sentences = GingerTextUtils.splitToSentences(iText);
		Vector<SentenceInfo> trimmedSentences = GingerTextUtils.getTrimmedSentences(sentences);	
		retVal = gingerTheSentences(aText, trimmedSentences, aLastAlsoCompleted, aUserData, aUpdateStart, aUpdateEnd, aFromTyping);
		
		return retVal;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private synchronized int gingerTheSentences(String aText, Vector<SentenceInfo> aSentences, boolean aLastAlsoCompleted, Object aUserData, int aUpdatedStart, int aUpdatedEnd, boolean aFromTyping) {
		int MaxCounter = 20;
		int retCount = 0;
		if(aSentences == null || aSentences.size() == 0) {
			return retCount;
		}

		// Pending requests for sentences touched by the edit are dropped before new ones are
		// issued for them.
		cancelCurrentTasks(aUpdatedStart, aUpdatedEnd);

        // Over 1000 characters, only the rephrasing of unchanged sentences is skipped; changed
        // sentences are still rephrased.
        boolean SkipRephrase = aText.length() > 1000;
        boolean shouldPerformRephrase = iEnableRephrase && iRephraseDispatcher != null && Pref.getPref().getRephraseWeeklyApprovalsLeft() != 0;

        Vector<SentenceInfo> changeSnetences = new  Vector<SentenceInfo>();
        // A sentence is picked if it lies inside the range, contains the range, or has its start
        // or end inside it, with inclusive ends. Example: a caret at 10 (range 10..10) and a
        // sentence at offset 0 of length 10 (end 10) pass the second test. Inserting at index 0
        // reverses the order, so the last matching sentence is handled first.
        for(SentenceInfo curr : aSentences) {
            int sentenceSize = curr.origSentence.length();
            int sentenceStart = curr.offsetInText;
            int sentenceEnd = sentenceStart + sentenceSize;
            if(sentenceStart >= aUpdatedStart && sentenceEnd <= aUpdatedEnd) {
                changeSnetences.add(0, curr);
            } else if (aUpdatedStart >= sentenceStart && aUpdatedEnd <= sentenceEnd) {
                changeSnetences.add(0, curr);
            } else if (sentenceStart >= aUpdatedStart && sentenceStart <= aUpdatedEnd) {
                changeSnetences.add(0, curr);
            } else if (sentenceEnd >= aUpdatedStart && sentenceEnd <= aUpdatedEnd) {
                changeSnetences.add(0, curr);
            }
        }

		// True only when exactly one sentence changed, the caller did not mark the last one
		// completed, and that sentence is not complete. This value is also the on-the-fly flag in
		// the request and the cache key, and it suppresses rephrasing of changed sentences.
		boolean SpellOnly = changeSnetences.size() == 1 && !aLastAlsoCompleted ? !GingerTextUtils.isCompleteSentence(changeSnetences.firstElement().origSentence) : false;
        for(SentenceInfo curr : changeSnetences) {
            // A null task means a cache hit that has already been delivered synchronously, so
            // nothing is started or counted.
            GingerAsyncTask task = fetchRequest(curr.origSentence, curr.trimmedSentence, curr.offsetInText, curr.offsetInSentence , SpellOnly, aUserData);
            if(task != null) {
                try {
                    // From Honeycomb on, plain execute runs tasks one after another, so the
                    // thread-pool executor lets sentences be checked in parallel.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                    iCurrentTasks.add(task);
                    retCount++;
                } catch (RejectedExecutionException e) {
                    Log.e(TAG, "Too many concarent tasks! Ignoring current tasks execution\n" + e.toString());
                    notifyTransactionState(false, null);
                }

            }

            if(shouldPerformRephrase && !SpellOnly) {
                iRephraseDispatcher.performRephrase(curr.trimmedSentence, curr.sentenceIndex, iRephraseEvents, curr);
            }

            // At most 20 requests are started per call. Any changed sentences left over are
            // neither fetched nor rephrased, and cache hits do not count toward the limit.
            if(retCount >= MaxCounter) {
                break;
            }
        }

        if(!SkipRephrase) {
            for(SentenceInfo curr : aSentences) {
                if(!changeSnetences.contains(curr)) {
                    if(shouldPerformRephrase) {
                        iRephraseDispatcher.performRephrase(curr.trimmedSentence, curr.sentenceIndex, iRephraseEvents, curr);
                    }
                }
            }
        }

		return retCount;
	}

	/**
	 * Loops over the live vector and removes from a copy, so the loop never changes the list it
	 * walks. Overlap means the range starts or ends inside the sentence, or covers it; the
	 * sentence end is inclusive here.
	 */
	private synchronized void cancelCurrentTasks(int aUpdatedStart, int aUpdatedEnd) {
		if(!iCurrentTasks.isEmpty()) {
			Vector<GingerAsyncTask> copy = new Vector<GingerAsyncTask>(iCurrentTasks);
			for(GingerAsyncTask curr : iCurrentTasks) {
				if(curr.getStatus() == AsyncTask.Status.FINISHED) {
					continue;
				}
		
				int sentenceStart = curr.iOffsetInText;
				int sentenceEnd = curr.iOffsetInText + curr.iOrignText.length();
				if(aUpdatedStart >= sentenceStart && aUpdatedStart <= sentenceEnd ||
					aUpdatedEnd	>= sentenceStart && aUpdatedEnd <= sentenceEnd ||
					aUpdatedStart <= sentenceStart && aUpdatedEnd >= sentenceEnd) {
					// cancel(true) interrupts a running request; the listener then hears about it
					// through onCancelled with a null error.
					curr.cancel(true);
					copy.remove(curr);
				}	
			}
			
			iCurrentTasks = copy;
		}
	}
	
	/**
	 * The counter tracks in-flight requests. "Started" fires only on the move from 0 to 1, and
	 * "ended" fires only on return to 0. Example: two tasks start, giving one "started"; the first
	 * finishes, with no "ended"; the second finishes, and "ended" fires. Listener exceptions are
	 * caught so the count stays consistent.
	 */
	private synchronized void notifyTransactionState(boolean aIsStart, Throwable aError) {
		if(aIsStart) {
			iTransactionsCount += 1;
		} else {
			iTransactionsCount -= 1;
		}
		
		if(iListener != null) {
			try {
				if(aIsStart) {
					if(iTransactionsCount == 1) {
						iListener.onSpellCheckingStarted();	
					}
				} else {
					if(aError != null) {
						iListener.onSpellCheckingError(aError);
					}

					if(iTransactionsCount == 0) {
						iListener.onSpellCheckingEnded();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * On a hit the result is delivered immediately with fromCache true and null is returned;
     * otherwise it returns a new task that has not been started.
     */
    private GingerAsyncTask fetchRequest(String aOrigText, String aTextToGinger, int aOffsetInEditor, int aOffsetInSentence, boolean aIsOnTheFly, Object aUserData) {
        GingerAsyncTask retVal;
        Integer hashcode = hashcodeForResult(aTextToGinger, aIsOnTheFly, getGingerLang(), iAvoidCapitalization);
        GingerTheTextResult result = sCache.get(hashcode);
        if(result != null){
            if(iListener != null) {
                iListener.onGingerTheSentanceDone(result, aOffsetInEditor, aOffsetInSentence, aOrigText, aUserData, true);
            }
            retVal = null;
        } else {
            retVal = new GingerAsyncTask(aOrigText, aTextToGinger, aOffsetInEditor, aOffsetInSentence, aIsOnTheFly, aUserData);
        }

        return retVal;
    }

    private Integer hashcodeForResult(String aTextToGinger, boolean aIsOnTheFly, String aLang, boolean aAvoidCapitalization) {
        // The key string joins text, flag, language and capitalization flag with dashes, and its
        // String hashCode is what the cache stores.
        String stringKey = String.format("%s-%s-%s-%s", aTextToGinger, aIsOnTheFly, aLang, aAvoidCapitalization);
        Integer hashcode = stringKey.hashCode();
        return hashcode;
    }

    /**
     * One task per sentence. It keeps the sentence's offsets and original text so the listener can
     * place the result back in the editor.
     */
    private class GingerAsyncTask extends AsyncTask<Void, Void, GingerTheTextResult>{
        private String iOrignText;
		private String iTextToGinger;
		private int iOffsetInText;
		private int iOffsetInSentence;
		private boolean iIsOnTheFly;
		private Object iUserData;
		private Throwable iError;
		private long iRequestStartTime;
		
		public GingerAsyncTask(String aOrignText, String aTextToGinger, int aOffsetInText, int aOffsetInSentence, boolean aIsOnTheFly, Object aUserData) {
			iOrignText = aOrignText;
			iTextToGinger = aTextToGinger;
			iOffsetInText = aOffsetInText;
			iOffsetInSentence = aOffsetInSentence;
			iIsOnTheFly = aIsOnTheFly;
			iUserData = aUserData;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, raising the in-flight count.
			notifyTransactionState(true, null);
		}

        @Override
		protected GingerTheTextResult doInBackground(Void... params) {
            ThreadNamer threadNamer = (new ThreadNamer(this)).start();
			GingerTheTextResult retVal = null;
			try {
				// A task cancelled before it got a thread sends no request.
				if(!this.isCancelled()) {
					iRequestStartTime = System.currentTimeMillis();
					retVal = iGingerWS.gingerTheTextWithTracker(iTrackerListener, 
							iTextToGinger, false, iIsOnTheFly, 
							"android_" + Pref.getPref().getAppVersion(), 
							Pref.getPref().getGingerUserID(),
                            Pref.getPref().getCurrentApp(),
							getGingerLang(), iAvoidCapitalization);

                    // The key is recomputed with the language and capitalization flag current at
                    // completion time.
                    Integer resultHashcode = hashcodeForResult(iTextToGinger, iIsOnTheFly, getGingerLang(), iAvoidCapitalization);
                    sCache.put(resultHashcode, retVal);

					long ReqTotalTime = System.currentTimeMillis() - iRequestStartTime;
					
					iError = null;
				}
            } catch (InterruptedException e) {
                Log.e(TAG, "Ginger the text API canceled during IO\n" + e.toString());
            }catch (Throwable e) {
				Log.e(TAG, "Ginger the text API failure\n" + e.toString());
				iError = e;
			}
            threadNamer.finish();
			return retVal;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			iCurrentTasks.remove(this);
			notifyTransactionState(false, null);
			iListener.onGingerTheSentanceCanceled(null, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
		}

		@Override
		protected void onPostExecute(GingerTheTextResult aResult) {
			super.onPostExecute(aResult);
			iCurrentTasks.remove(this);
			boolean isCanceled = this.isCancelled();
			// The error goes to the listener only for tasks that were not cancelled.
			notifyTransactionState(false, isCanceled ? null : iError);			
			if(isCanceled) {
				iListener.onGingerTheSentanceCanceled(null, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
			} else if (aResult != null){
				iListener.onGingerTheSentanceDone(aResult, iOffsetInText, iOffsetInSentence, iOrignText, iUserData, false);
			} else {
				iListener.onGingerTheSentanceFailure(iError, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
			}
		}
	}
	
	private Context getContext() {
		return iContext;
	}

	public void setPause(boolean aIntent) {
		iPauseGinger = aIntent;
	}

    public boolean isPaused() {
        return iPauseGinger;
    }

    public void setEnableRephrase(boolean aEnableRephrase) {
        iEnableRephrase = aEnableRephrase;
    }

    /**
     * Empties the shared cache; if eviction throws, it installs a fresh empty cache with the same
     * size budget.
     */
    public static void onDestory() {
        if(sCache != null) {
            try {
                sCache.evictAll();
            } catch (Exception e) {
                sCache = new LruCache<Integer,GingerTheTextResult>(CacheSize) {
                    @Override
                    protected int sizeOf(Integer key, GingerTheTextResult value) {
                        return value.sizeOf();
                    }
                };
                e.printStackTrace();
            }
        }
    }

    public void pauseMomently() {
        // Opens a 250 ms window during which performGingerTheText returns 0 without sending
        // anything.
        iPauseUntil = System.currentTimeMillis() + 250; //time for pause only
    }

    public boolean isPauseMomently() {
        return iPauseUntil != 0 && iPauseUntil >= System.currentTimeMillis();
    }

    private String getGingerLang() {
        // A preferred language from preferences overrides the settings language. The language is
        // part of the cache key, so changing it misses earlier entries.
        String retVal = Pref.getPref().getPreferedGingerLaguage() != null ? Pref.getPref().getPreferedGingerLaguage() : iSettings.getLanguageStringCode();
        return retVal;
    }

    /**
     * Part of the cache key, so toggling it misses results cached under the other value.
     */
    public void setAvoidCapitalization(boolean aAvoidCapitalization) {
        iAvoidCapitalization = aAvoidCapitalization;
    }
}

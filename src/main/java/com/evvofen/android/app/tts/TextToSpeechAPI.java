/*
 * Wraps the Android text-to-speech engine to read text aloud in English, one sentence per
 * utterance, and reports progress to a listener. init creates the engine asynchronously; onInit
 * checks that English is available and attaches an utterance listener, and only after
 * onTTSInit(true) does beenInit let speakOut run. speakOut splits the text into trimmed sentences,
 * stores them and queues each one under the id index_N. The engine's progress callbacks parse that
 * id back into a stored sentence, so the listener hears the start and end of the whole text and of
 * each sentence. shutdown releases the engine, and an onInit that arrives afterwards is tolerated.
 */
package com.evvofen.android.app.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.GingerTextUtils.SentenceInfo;
import com.evvofen.android.internal.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class TextToSpeechAPI implements OnInitListener {

	private static final boolean DBG = false;
	private static final String TAG = TextToSpeechAPI.class.getSimpleName();

	private final static Locale TTS_LANGUAGE = Locale.ENGLISH;

	private TextToSpeech iTTS;
	private final Context iContext;
	private final OnAppTTSEvents iListener;
	/**
	 * True while an engine is being created, so repeated init calls do not create a second one;
	 * cleared by onTTSInit or by a late onInit after shutdown.
	 */
	private boolean iInitiating;
	/**
	 * Set only in onTTSInit; shutdown leaves it as it is, which is why beenInit also requires a
	 * live iTTS.
	 */
	private boolean iBeenInit;
	/**
	 * Sentences from the most recent speakOut call; utterance ids are indexes into this vector, so
	 * a new call changes what later callbacks resolve to.
	 */
	private Vector<SentenceInfo> iTrimmedSentencesForTTS;

	public interface OnAppTTSEvents {

		void onTTSStartText(TextToSpeechAPI aQtoSpeechApi);

		void onTTSEndText(TextToSpeechAPI aQtoSpeechApi);

		void onTTSStartSentense(TextToSpeechAPI aQtoSpeechApi, SentenceInfo aSentenceInfo);

		void onTTSEndSentense(TextToSpeechAPI aQtoSpeechApi, SentenceInfo aSentenceInfo);

		void onTTSErrorSentense(TextToSpeechAPI aQtoSpeechApi, SentenceInfo aSentenceInfo);

		void onTTSInit(TextToSpeechAPI aQtoSpeechApi, boolean aInitSuccess, String aError);
	}

	public TextToSpeechAPI(Context aContext, OnAppTTSEvents aListener) {

		if (aContext == null) {
			throw new NullPointerException("aContext can not be null !");
		}

		if (aListener == null) {
			throw new NullPointerException("aListener can not be null !");
		}

		this.iContext = aContext;
		this.iListener = aListener;

	}

	public boolean beenInit() {
		return (iTTS != null && iBeenInit);
	}

	/**
	 * If the engine is already ready, success is reported straight away; otherwise engine creation
	 * starts and its result arrives later through onInit.
	 */
	public void init() {

		if (beenInit()) {
			iListener.onTTSInit(this, true, null);
			return;
		}

		// A creation is already pending, and its onInit will report to the listener.
		if (iInitiating)
			return;

		iInitiating = true;
		iTTS = new TextToSpeech(iContext, this);
		// 0.8 is below the normal rate of 1.0.
		iTTS.setSpeechRate(0.8f); // slower
	}

	public void speakOut(String aText) {
		speakOut(aText, 0);
	}

	/**
	 * aOffsetInText is added to every sentence's offset so offsets can point into a larger text;
	 * for example, an offset of 10 and a sentence at 4 gives 14.
	 */
	public void speakOut(String aText, int aOffsetInText) {

		// Before init completes the call is dropped with no listener callback at all.
		if (!beenInit())
			return;

		// Blank or null text ends at once with onTTSEndText and no matching onTTSStartText.
		if (aText == null || Utils.isEmpty(aText.trim())) {
			iListener.onTTSEndText(this);
		} else {
			// splite text
			String[] sentenceListForTTS = GingerTextUtils.splitToSentences(aText);
			iTrimmedSentencesForTTS = GingerTextUtils.getTrimmedSentences(sentenceListForTTS);

			if (iTrimmedSentencesForTTS.size() == 0) {
				iListener.onTTSEndText(this);
			} else {

				// The language is set at most once per call, and only when the engine's current
				// language is not exactly Locale.ENGLISH.
				boolean onOurLang = false;
				Locale localeLang = iTTS.getLanguage();
				if (localeLang != null) {
					onOurLang = localeLang.equals(TTS_LANGUAGE);
				}
				int i = 0;
				for (SentenceInfo s : iTrimmedSentencesForTTS) {

					s.offsetInText += aOffsetInText;

					HashMap<String, String> myCallBack = new HashMap<String, String>();
					// The id carries the sentence's index, which getSentenceInfoFromUtteranceId
					// parses back when the engine reports progress.
					myCallBack.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "index_" + i);

					if (!onOurLang) {
						iTTS.setLanguage(TTS_LANGUAGE);
						onOurLang = true;
					}

					// The first sentence flushes anything still queued, including an earlier text,
					// and the rest are appended in order.
					int res = iTTS.speak(s.trimmedSentence, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
							myCallBack);
					i++;
					if (DBG) {
						if (res == TextToSpeech.ERROR) {
							Log.e(TAG, "speakOut failed", new Exception("-"));
						}
					}
				}
			}
		}
	}

	public boolean isSpeaking() {
		// Returns false before init instead of touching the engine.
		return !beenInit() ? false : iTTS.isSpeaking();
	}

	public void stop() {
		if (iTTS != null) {
			iTTS.stop();
		}
	}

	/**
	 * Detaches the progress listener before stopping and shutting down the engine; any error is
	 * swallowed, and iTTS is cleared either way, which beenInit and a late onInit both rely on.
	 */
	@SuppressLint("NewApi")
	public void shutdown() {
		if (iTTS != null) {
			try {
				// Clean up the TTS engine.

				if (Build.VERSION.SDK_INT >= 15)
					iTTS.setOnUtteranceProgressListener(null);
				else
					iTTS.setOnUtteranceCompletedListener(null);

				stop();
				iTTS.shutdown();
			} catch (Throwable t) {
				// silently handle exception because you don't need to care anymore
			}
			iTTS = null;
		}
	}

	@Override
	public void onInit(int status) {

		if (iTTS == null) {

			// OnInit can be called after iTTS == null
			// meanning we called to shutdown before OnInit was called

			if (status == TextToSpeech.ERROR)
				onTTSInit(false, "Failed to initiate text to speech service");
			iInitiating = false;
			return;
		}

		if (status == TextToSpeech.SUCCESS) {

			// LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as failure; any other result counts
			// as available.
			int result = iTTS.isLanguageAvailable(TTS_LANGUAGE);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
				onTTSInit(false, "This Language is not supported");
			else {

				// setTtsListener reports its own failure, so only success is reported here.
				if (setTtsListener())
					onTTSInit(true, null);
			}
		} else {
			Log.e(TAG, "TTS - Init Failed!");
			onTTSInit(false, "Failed to initiate text to speech service");
		}
	}

	/**
	 * Chooses the progress API by platform level. Level 15 and up gets start, error and done
	 * callbacks; older levels get only completion, so onStart and onError are never reached there.
	 */
	@SuppressLint("NewApi")
	private boolean setTtsListener() {

		final TextToSpeechAPI api = this;

		if (Build.VERSION.SDK_INT >= 15) {
			int listenerResult = iTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onStart(String utteranceId) {
					api.onStart(utteranceId);
				}

				@Override
				public void onError(String utteranceId) {
					api.onError(utteranceId);
				}

				@Override
				public void onDone(String utteranceId) {
					api.onDone(utteranceId);
				}
			});

			if (listenerResult != TextToSpeech.SUCCESS) {
				onTTSInit(false, "failed to add utterance progress listener");
				return false;
			}
		} else {
			int listenerResult = iTTS.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {

				@Override
				public void onUtteranceCompleted(String utteranceId) {
					api.onDone(utteranceId);
				}
			});

			if (listenerResult != TextToSpeech.SUCCESS) {
				onTTSInit(false, "failed to add utterance completed listener");
				return false;
			}
		}

		return true;
	}

	/**
	 * onTTSStartText fires when the first stored sentence starts, before that sentence's own start
	 * event.
	 */
	protected void onStart(String utteranceId) {
		SentenceInfo s = getSentenceInfoFromUtteranceId(utteranceId);
		if (s != null) {
			if (iTrimmedSentencesForTTS.firstElement() == s)
				iListener.onTTSStartText(this);
			iListener.onTTSStartSentense(this, s);
		}
	}

	/**
	 * Forwards even when the id does not resolve, so the listener can receive a null sentence.
	 */
	protected void onError(String utteranceId) {
		SentenceInfo s = getSentenceInfoFromUtteranceId(utteranceId);
		iListener.onTTSErrorSentense(this, s);
	}

	protected void onDone(String utteranceId) {
		SentenceInfo s = getSentenceInfoFromUtteranceId(utteranceId);
		if (s != null) {
			iListener.onTTSEndSentense(this, s);
			// The whole text ends when the last stored sentence is done, after that sentence's own
			// end event.
			if (iTrimmedSentencesForTTS.lastElement() == s)
				iListener.onTTSEndText(this);
		}
	}

	/**
	 * Maps an id such as index_2 to the third stored sentence. Returns null before any speakOut,
	 * for other prefixes, for a number that cannot be parsed, or for an index past the end.
	 */
	private SentenceInfo getSentenceInfoFromUtteranceId(String aUtteranceId) {

		SentenceInfo s = null;
		if (iTrimmedSentencesForTTS != null && aUtteranceId != null && aUtteranceId.startsWith("index_")) {

			int indexOfSentence = -1;
			try {
				indexOfSentence = Integer.parseInt(aUtteranceId.substring("index_".length()));
			} catch (Throwable t) {
				return s;
			}

			if (indexOfSentence < iTrimmedSentencesForTTS.size())
				s = iTrimmedSentencesForTTS.get(indexOfSentence);
		}
		return s;
	}

	/**
	 * Finishes an init attempt in one place: it clears the pending flag, records whether the
	 * engine is ready and notifies the listener.
	 */
	private void onTTSInit(boolean aSuccess, String aError) {
		iInitiating = false;
		iBeenInit = aSuccess;

		if (iListener != null)
			iListener.onTTSInit(this, aSuccess, aError);
	}

}

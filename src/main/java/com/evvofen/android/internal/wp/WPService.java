/*
 * Android bound service that runs word prediction behind a Messenger and dispatches each incoming
 * Message by its what code. Code 1 is a handshake that records the client's reply messenger and
 * creates the prediction logic object. The other codes unpack a Bundle and call that logic, and
 * for suggestions, emoji search and BI data a reply goes back with the same code, echoing the
 * listener-hashcode the client sent. The logic object is a static field released in onDestroy, and
 * each use of it first checks for null and falls back to an empty result or no action. Language
 * loading gets no direct reply; onFinishLoadingWP sends code 2 to the last recorded client
 * messenger.
 */
package com.evvofen.android.internal.wp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.HashMap;

public class WPService extends Service {
	private static final boolean DBG = false;
	private static final String TAG = WPService.class.getSimpleName();

	/**
	 * Reference to actual word prediction logic container.
	 */
	private static WPSerivceLogicV2 iLogic;

	/**
	 * Clients reach the service only through this Messenger's binder; its handler is created with
	 * the service instance and uses the Looper of the thread that constructed it.
	 */
	@Override public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/* service initialization */
	@Override public void onCreate() {
		super.onCreate();
		GingerAnalytics.init(this);
	}

	/**
	 * service termination
	 */
	@Override public void onDestroy() {
		super.onDestroy();

		// Clearing the static field after release means a later handshake builds a fresh logic
		// object; until then each request falls back to empty or no-op results.
		if (iLogic != null) {
			iLogic.release();
			iLogic = null;
		}
	}

	public static final String WP_COUNTER_SP = "wpCounterFromSP";
	/**
	 * Reply target for loading notices; every request except suggestions and emoji search
	 * overwrites it with the sender's replyTo, so only the most recent such client is notified.
	 */
	private Messenger iClientMessenger;
	final Messenger mServiceMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies reuse the request's code, so client and service must agree on these numbers.
			switch (msg.what) {
				// The logic object is built only once; a handshake from another client just swaps
				// the reply messenger.
				case 1: // handshake
					iClientMessenger = msg.replyTo;
					if (iLogic == null) {
						iLogic = new WPSerivceLogicV2(WPService.this);
					}

					break;

				case 2: { // load word prediction language
					Bundle data = msg.getData();

					String aLang = data.getString("aLang");
					String aLangPath = data.getString("aLangPath");
					boolean aReloadFlag = data.getBoolean("aReloadFlag");
					Integer listenerHashcode = data.getInt("listener-hashcode", 0);

					iClientMessenger = msg.replyTo;

					// Nothing is sent back from this case; completion is reported separately with
					// code 2 by onFinishLoadingWP.
					loadWPLang(aLang, aLangPath, aReloadFlag);
				}
					break;

				case 3: { // get suggestions
					Bundle data = msg.getData();
					Integer listenerHashcode = data.getInt("listener-hashcode", 0);
					String aText = data.getString("aText");
					// Only the field type crosses the process boundary, and a PredictionContext is
					// rebuilt from it below.
					FieldType aFieldType = (FieldType) data.getSerializable("aPredictionContext.fieldType");
					int aMaxCount = data.getInt("aMaxCount");
					KeyboardSwipeInfo aInfo = null;

					// Swipe fields are read only when hasSwipeInfo is true; otherwise aInfo stays
					// null.
					boolean hasSwipe = data.getBoolean("hasSwipeInfo");
					if (hasSwipe) {
						String path = data.getString("path");
						double firstLetterXPercent = data.getDouble("firstLetterXPercent");
						double firstLetterYPercent = data.getDouble("firstLetterYPercent");
						double lastLetterXPercent = data.getDouble("lastLetterXPercent");
						double lastLetterYPercent = data.getDouble("lastLetterYPercent");
						double[] timingPerLetter = data.getDoubleArray("timingPerLetter");

						aInfo = new KeyboardSwipeInfo(path, timingPerLetter,
								firstLetterXPercent, firstLetterYPercent,
								lastLetterXPercent, lastLetterYPercent);
					}

					// The call-info object is one instance field reused by every request, so its
					// duration is reset to zero before each call and read back into the reply
					// afterwards.
					iGetSuggestionsCallInfo.callDuration = 0;
					ArrayList<ISuggestion> retVal = WPService.this.getSuggestions(aText, aInfo, new PredictionContext(
							aFieldType), aMaxCount, iGetSuggestionsCallInfo);

					// Prepare the result
					Message reply = Message.obtain(null, 3, 0, 0);
					// The listener-hashcode is echoed back, 0 if the request had none, so the
					// client can match the reply to its request.
					Bundle r = new Bundle();
					r.putInt("listener-hashcode", listenerHashcode);

					// Last token, prediction mode and the two spacing hints are added only for
					// non-swipe requests and only when the logic exists, so clients must treat
					// these keys as optional.
					if (!hasSwipe && iLogic != null) {
						String lastToken = iLogic.getLastToken();
						r.putString("lastToken", lastToken);

						PredictionMode mode = iLogic.getPredictionMode();
						r.putSerializable("predictionMode", mode);

						boolean shouldAddSpaceAfterText = iLogic.shouldAddSpaceAfterText();
						r.putBoolean("shouldAddSpaceAfterText", shouldAddSpaceAfterText);

						boolean shouldRemoveSpaceBeforeLastToken = iLogic.shouldRemoveSpaceBeforeLastToken();
						r.putBoolean("shouldRemoveSpaceBeforeLastToken", shouldRemoveSpaceBeforeLastToken);
					}
					r.putString("fromText", aText);
					r.putBoolean("fromSwipe", hasSwipe);

					// A null result counts as zero suggestions, in which case none of the
					// per-suggestion arrays is added.
					int suggestionsCount = retVal != null ? retVal.size() : 0;
					r.putInt("suggestionsCount", suggestionsCount);
					r.putLong("callDuration", iGetSuggestionsCallInfo.callDuration);

					if (suggestionsCount > 0) {
						// Suggestions are flattened into six parallel arrays indexed by position;
						// with 3 suggestions each array has length 3 and index 1 holds the fields
						// of the second one.
						boolean[] fromPersonalVocab = new boolean[suggestionsCount];
						String[] text = new String[suggestionsCount];
						boolean[] autoReplace = new boolean[suggestionsCount];
						boolean[] userFallback = new boolean[suggestionsCount];
						String[] suggestionTypeForBi = new String[suggestionsCount];
						boolean[] isEmoji = new boolean[suggestionsCount];
						for (int i = 0; i < suggestionsCount; i++) {
							ISuggestion s = retVal.get(i);
							fromPersonalVocab[i] = s.fromPersonalVocab();
							text[i] = s.text();
							autoReplace[i] = s.autoReplace();
							userFallback[i] = s.isUserTextFallback();
							suggestionTypeForBi[i] = s.suggestionTypeForBi();
							isEmoji[i] = s.isEmoji();
						}
						r.putBooleanArray("fromPersonalVocab", fromPersonalVocab);
						r.putStringArray("text", text);
						r.putBooleanArray("autoReplace", autoReplace);
						r.putBooleanArray("userFallback", userFallback);
						r.putStringArray("suggestionTypeForBi", suggestionTypeForBi);
						r.putBooleanArray("isEmoji", isEmoji);
					}

					reply.setData(r);
					try {
						// The reply goes to this message's replyTo rather than iClientMessenger; a
						// failed send is only logged and the request is dropped.
						msg.replyTo.send(reply);
					} catch (RemoteException e) {
						Log.e(TAG, "Unable to return back data from MSG_GET_SUGGESTIONS call", e);
					}
				}
					break;

				case 4: { // search emoji
					Bundle data = msg.getData();

					Integer listenerHashcode = data.getInt("listener-hashcode", 0);
					String aText = data.getString("aText");
					int aMaxCount = data.getInt("aMaxCount");
					String aLang = data.getString("aLang");

					IEmojiSearchResult retVal = WPService.this.searchEmoji(aText, aMaxCount, aLang);

					// Prepare the result
					Message reply = Message.obtain(null, 4, 0, 0);
					Bundle r = new Bundle();
					r.putInt("listener-hashcode", listenerHashcode);

					// Each emoji is sent as its toString form; an empty search result yields an
					// empty array, and the query text is echoed back under text.
					String[] res = new String[retVal.emojis().size()];
					for (int i = 0; i < res.length; ++i) {
						res[i] = retVal.emojis().get(i).toString();
					}
					r.putStringArray("emojiResults", res);
					r.putString("text", aText);

					reply.setData(r);
					try {
						msg.replyTo.send(reply);
					} catch (RemoteException e) {
						Log.e(TAG, "Unable to return back data from MSG_SEARCH_EMOJI call", e);
					}
				}
					break;

				// No reply is sent; saving is skipped when no logic exists.
				case 5: // save personal vocabulary
					iClientMessenger = msg.replyTo;
					savePersonalVocabilary();
					break;

				case 6: { // get BI data
					iClientMessenger = msg.replyTo;
					Bundle data = msg.getData();
					Integer listenerHashcode = data.getInt("listener-hashcode", 0);

					// When no logic exists this is a new empty map, so the client gets an empty
					// map rather than nothing.
					HashMap<String, String> retVal = getPersonalVocabularyInfo();

					// Prepare the result
					Message reply = Message.obtain(null, 6, 0, 0);
					Bundle r = new Bundle();
					r.putInt("listener-hashcode", listenerHashcode);
					r.putSerializable("personalVocabularyInfo", retVal);
					reply.setData(r);
					try {
						msg.replyTo.send(reply);
					} catch (RemoteException e) {
						Log.e(TAG, "Unable to return back data from MSG_GET_BI_DATA call", e);
					}
				}
					break;

				case 7: { // notify on correction
					iClientMessenger = msg.replyTo;
					Bundle data = msg.getData();
					// getStringArray yields null when the key is missing, and that value is passed
					// on as is.
					String[] corrections = data.getStringArray("corrections_array");
					if (iLogic != null) {
						iLogic.notifyWPOnCorrection(corrections);
					}
					break;
				}

				case 8: // set auto replace settings
					iClientMessenger = msg.replyTo;
					Bundle data = msg.getData();
					// A missing key reads as false for each of these flags.
					boolean aAutoReplace = data.getBoolean("autoReplaceFlag");
					boolean aQuickFix = data.getBoolean("quickFix");
					boolean aAutoSpacing = data.getBoolean("autoSpacing");
					boolean aEmojiPrediction = data.getBoolean("emojiPrediction");

					if (iLogic != null) {
						iLogic.setAutoReplaceSettings(aAutoReplace, aQuickFix, aAutoSpacing, aEmojiPrediction);
					}
					break;

				case 9: // clear personal vocabulary
					iClientMessenger = msg.replyTo;
					if (iLogic != null) {
						iLogic.clearPersonalVocab();
					}
					break;

				case 10: { // add user suggestion
					iClientMessenger = msg.replyTo;
					Bundle aData = msg.getData();
					String text = aData.getString("text");
					boolean fromPersonalVocab = aData.getBoolean("fromPersonalVocab");
					boolean autoReplace = aData.getBoolean("autoReplace");
					boolean userFallback = aData.getBoolean("userFallback");
					String suggestionType = aData.getString("suggestionType");
					boolean isEmoji = aData.getBoolean("isEmoji");

					if (iLogic != null) {
						// The suggestion is rebuilt from the same fields the suggestions reply
						// flattens, so a client can send back one it received.
						iLogic.addUserSuggestion(new Suggestion(text, fromPersonalVocab, autoReplace, userFallback,
								suggestionType, isEmoji));
					}
				}
					break;

				// Same payload as code 10, but the rebuilt suggestion is disabled instead of
				// added.
				case 11: { // disable suggestion
					iClientMessenger = msg.replyTo;
					Bundle aData2 = msg.getData();
					String text = aData2.getString("text");
					boolean fromPersonalVocab = aData2.getBoolean("fromPersonalVocab");
					boolean autoReplace = aData2.getBoolean("autoReplace");
					boolean userFallback = aData2.getBoolean("userFallback");
					String suggestionType = aData2.getString("suggestionType");
					boolean isEmoji = aData2.getBoolean("isEmoji");

					if (iLogic != null) {
						iLogic.disableSuggestion(new Suggestion(text, fromPersonalVocab, autoReplace, userFallback,
								suggestionType, isEmoji));
					}
				}
					break;

				default:
					// Unknown codes fall through to the default Handler behaviour and get no
					// reply.
					super.handleMessage(msg);
			}
		}
	}

	private void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag) {
		if (iLogic != null) {
			iLogic.loadWPLang(aLang, aLangPath, aReloadFlag);
		}
	}

	public void savePersonalVocabilary() {
		if (iLogic != null) {
			iLogic.savePersonalVocabilary();
		}
	}

	/**
	 * Reused across requests; the handler processes messages one at a time, so one request's
	 * duration is not overwritten mid-call by another.
	 */
	WPSerivceLogicV2.GetSuggestionsCallInfo iGetSuggestionsCallInfo = new WPSerivceLogicV2.GetSuggestionsCallInfo();

	private java.util.ArrayList<ISuggestion> getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo,
			PredictionContext aPredictionContext, int aMaxCount,
			WPSerivceLogicV2.GetSuggestionsCallInfo aGetSuggestionsCallInfo) {
		// EMPTY_RESULT is returned until a handshake has created the logic.
		return iLogic == null ?
				WPSerivceLogicV2.EMPTY_RESULT :
				iLogic.getSuggestions(
						aText,
						aSwipeInfo,
						aPredictionContext,
						aMaxCount,
						aGetSuggestionsCallInfo);
	}

	private IEmojiSearchResult searchEmoji(String aText, int aMaxCount, String aLang) {
		return iLogic == null ? EmojiSearchResult.EMPTY_RESULT : iLogic.searchEmoji(aText, aMaxCount, aLang);
	}

	/**
	 * Sends code 2 with the loaded language; if no message has yet recorded a client messenger,
	 * nothing is sent.
	 */
	public void onFinishLoadingWP(String aLang) {
		if (iClientMessenger != null) {
			Message reply = Message.obtain(null, 2, 0, 0);
			Bundle r = new Bundle();
			r.putString("lang", aLang);
			
			reply.setData(r);
			try {
				iClientMessenger.send(reply);
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to return back data from MSG_LOAD_WP call", e);
			}
		}
	}

	/**
	 * A fresh empty map is built on each call while no logic exists.
	 */
	public HashMap<String, String> getPersonalVocabularyInfo() {
		if (iLogic == null) {
			return new HashMap<String, String>();
		}

		return iLogic.getPersonalVocabularyInfo();
	}
}

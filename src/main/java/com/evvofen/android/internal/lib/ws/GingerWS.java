/*
 * Builds requests for remote text-correction, user-management and authentication endpoints, sends
 * them over HttpURLConnection and turns each JSON reply into a typed result. Query-style calls
 * join a host, an endpoint path and URL-encoded name/value pairs, then pass through doGet to
 * doGetUsingUrlConnection. The sign-up, sign-in and related calls serialize a JSONObject and pass
 * through doPost to doHttpRequest. Both transport paths reject any status other than 200 with a
 * ServerException and read the whole body as UTF-8. Most blocking calls have an ...Async twin that
 * wraps them in a GingerWSTask, which runs the call off the main thread and reports to a
 * GingerWSCallback. Instances share the settings object (for the API key), an optional Context for
 * connectivity checks and a timestamp updated by each GET.
 */
package com.evvofen.android.internal.lib.ws;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.android.bi.BI;
import com.evvofen.android.google.GooglePlusInfo;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.response.AddToPersonalDictionaryResult;
import com.evvofen.android.internal.lib.ws.response.GetNextMessageResult;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.RegisterUserResult;
import com.evvofen.android.internal.lib.ws.response.RestCreateAnonymousUserResult;
import com.evvofen.android.internal.lib.ws.response.RestCreateUserResult;
import com.evvofen.android.internal.lib.ws.response.SignInResult;
import com.evvofen.android.internal.lib.ws.response.UserApprovedRephraseResult;
import com.evvofen.android.internal.lib.ws.response.UserDetailsResult;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.settings.GingerSettingsException;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.BasicNameValuePair;
import com.evvofen.android.internal.utils.http.NameValuePair;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * This class is used to make Ginger web service calls 
 */
public class GingerWS {

	private static final String TAG = GingerWS.class.getSimpleName();
	private static final boolean DBG = false;

	
	/**
	 * Each query-style path ends with '?', so the URL-encoded argument string appended right after
	 * it becomes the query string without any extra separator.
	 */
	private static final String AddToPersonalDictionaryCall = "/Ginger/correct/jsonSecured/AddToPersonalDictionary?";
	private static final String GingerTheTextCall = "/Ginger/correct/jsonSecured/GingerTheUserText?";
	private static final String CreateAnonymousUserCall = "/UM_ApiRest/jsonSecured/CreateAnonymousUser?";
	private static final String RegisterUserCall = "/UM_LoginBased/UMOperations/jsonSecured/RegisterUser?";
	private static final String GetUserDetails = "/UM_LoginBased/UMOperations/jsonSecured/GetUserDetails?";
	private static final String UserApprovedRephraseCall = "/ClientData/jsonSecured/UserApprovedRephrase?";
	private static final String GetRephraseApprovalCount = "/ClientData/jsonSecured/GetRephraseApprovalCount?";
    /**
     * These paths have no '?' because their calls send a JSON body, or in signOut's case a path
     * segment, instead of query arguments.
     */
    private static final String SignupCall             = "/signUp";
    private static final String SigninCall             = "/signIn";
    private static final String SignoutCall            = "/signOut";
    private static final String AddAuthenticationToUser = "/addAuthentication";
    private static final String ForgotPasswordCall = "/UM_LoginBased/UMOperations/jsonSecured/ForgotPassword?";
    private static final String RephraseCall = "/Rephrase/secured/rephrase?";
	
	/**
	 * Supplies the API key and, for addToPersonalDictionary, the language code. checkSettings
	 * rejects a null object or a null key before most query calls.
	 */
	protected GingerSettings iSettings;

	/**
	 * May be null. When it is, doGetUsingUrlConnection skips its offline check and connects
	 * directly.
	 */
	private Context iContext;
	
	/**
	 * Epoch milliseconds. Set by each GET after the offline check passes and before the connection
	 * opens. POSTs through doHttpRequest do not touch it, and it stays 0 until the first GET.
	 */
	private long iRecentConnectionOpenedAt;
	
	/**
	 * Not assigned in this class. addDeviceInfo sends it as "platform", so callers set it before
	 * signUp or signIn. With org.json, putting a null value removes the key, so an unset name
	 * leaves "platform" out of the body.
	 */
	public static String PLATFORM_NAME;

	/**
	 * Create a new GingerWS object with the given settings
	 * 
	 * @param aContext - the context to use (can be null)
	 * @param aSettings - the settings to use
	 */
	public GingerWS(Context aContext, GingerSettings aSettings) {
		iContext = aContext;
		iSettings = aSettings;
	}
	
	/**
	 * Get the time in milliseconds when the recent connection to the server
	 * was opened.
	 */
	public long getRecentConnectionTime() {
		return iRecentConnectionOpenedAt;
	}
	
	/**
	 * Start an asynchronous call to run createAnonymousUser method
	 */
	public GingerWSTask createAnonymousUserAsync(final String aClientVersion, GingerWSCallback aCallback) {
		GingerWSTask retVal;
		retVal = new GingerWSTask(aCallback, "createAnonymousUser") {
			public Object executeTask() throws Throwable {
				return createAnonymousUser(aClientVersion);
			}
		};
		retVal.execute();
		return retVal;
	}
	
	/**
	 * Start an asynchronous call to run gingerTheText method
	 */
	public GingerWSTask gingerTheTextAsync(final String aText, 
			final boolean aUseForLearning, final boolean aIsOnTheFly, 
			final boolean aGenerateSynonyms, 
			final String aClientVersion, final String aUserIdentifier, final String aFgApp,
			final String aLang, final boolean aAvoidCapitalization,
			GingerWSCallback aCallback) {
		GingerWSTask retVal;
		retVal = new GingerWSTask(aCallback, "gingerTheText") {
			public Object executeTask() throws Throwable {
				return gingerTheText(aText, aUseForLearning, aIsOnTheFly, aGenerateSynonyms, aClientVersion, aUserIdentifier, 
						aFgApp, aLang, aAvoidCapitalization);
			}
		};
		retVal.execute();
		return retVal;
	}
	
	/**
	 * Start an asynchronous call to run addToPersonalDictionary call
	 */
	public GingerWSTask addToPersonalDictionaryAsync(final String aWord, final String aUserIdentifier, GingerWSCallback aCallback) {
		GingerWSTask retVal;
		retVal = new GingerWSTask(aCallback, "addToPersonalDictionary") {
			public Object executeTask() throws Throwable {
				return addToPersonalDictionary(aWord, aUserIdentifier);
			}
		};
		retVal.execute();
		return retVal;
	}
	
	/**
	 * Runs a single blocking call on a background thread and hands the outcome to a callback on
	 * the main thread. Subclasses only supply executeTask. As an AsyncTask, each instance can be
	 * executed once.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void,Void,Void> {
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute. AsyncTask
		 * guarantees these writes are visible across that hand-off.
		 */
		private Throwable iError;
		private Object iResult;
		private GingerWSCallback iCallback;
		/**
		 * Used only to label the warning logged when executeTask throws.
		 */
		private String iCallName;
		
		public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
			iCallback = aCallback;
			iCallName = aCallName;
		}
		
		@Override
		protected void onPreExecute() {
			// onLoad(true) fires on the main thread before any background work starts. It is
			// balanced by onLoad(false) in either onPostExecute or onCancelled.
			if( iCallback != null )
				iCallback.onLoad(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// finish() is called after the try/catch, so it runs whether executeTask returned or
			// threw.
			ThreadNamer threadNamer = new ThreadNamer(this).start();
			try {
				iResult = executeTask();
			} catch( Throwable aEx ) {
				Log.w(TAG, "exception during " + iCallName + " !", aEx);
				iError = aEx;
			}
			threadNamer.finish();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if( iCallback != null ) {
				if( isCancelled() )
					iCallback.onCancelled();
				else {
					// Loading is cleared before the outcome is delivered. If executeTask returned
					// null and threw nothing, only onLoad(false) fires and neither onSuccess nor
					// onFailure is called.
					iCallback.onLoad(false);
					// A non-null result takes precedence. iError is only examined when there is no
					// result.
					if( iResult != null )
						iCallback.onSuccess(iResult);
					else if( iError != null )
						iCallback.onFailure(iError);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if( iCallback != null ) {
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}
		
		/**
		 * Runs on the worker thread. A non-null return value is what triggers onSuccess; for
		 * example, signOut returns Boolean true so its callers get onSuccess instead of no outcome
		 * at all.
		 */
		public abstract Object executeTask() throws Throwable;
	}
	
	/**
	 * Get the next message for the user, if any.
	 */
	public GetNextMessageResult getNextMessage(String aClientVersion) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		// The template ends with '?', so the encoded clientVersion appended below forms the query
		// string.
		String myMessagesLink = "https://clientmessages.textsvc.example/getNextMessage/[userId]/[affiliateId]?";
		myMessagesLink = myMessagesLink.replace("[userId]", Pref.getPref().getGingerUserID());
		myMessagesLink = myMessagesLink.replace("[affiliateId]", AppController.getInstance().getAffilateId());
		sb.append(myMessagesLink);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("clientVersion", aClientVersion));
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		// Passing false to doGet keeps the fixed 12-second connect and read timeouts.
		String json = doGet(url, false);
		return GetNextMessageResult.resultFromJSON(json);
	}
	
	/**
	 * Run the createAnonymousUser backend method and get the result
	 */
	public RestCreateUserResult createAnonymousUser(String aClientVersion) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.textsvc.example");
		sb.append(CreateAnonymousUserCall);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()) ); 
		// The clientVersion value sent here is read from BI, not from the aClientVersion
		// parameter.
		argList.add(new BasicNameValuePair("clientVersion", BI.getInstance().getClientVersion()) );
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		return RestCreateAnonymousUserResult.resultFromJSON(json);
	}
	
	/**
	 * Registers by email. The display name is the part before the first '@', so local@domain
	 * yields "local", and an input with no '@' is used whole. indexOf runs before checkSettings,
	 * so a null email throws NullPointerException first.
	 */
	public RegisterUserResult registerUser(String aEmail, String aSource, String aMobileUserType) throws Throwable {
		String name = aEmail;
		if (aEmail.indexOf('@') != -1) {
			name = aEmail.substring(0, aEmail.indexOf('@'));
		}
		
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.textsvc.example");
		sb.append(RegisterUserCall);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		// This endpoint spells the key parameter "apikey", while gingerTheText and forgotPassword
		// send "apiKey".
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("authenticationProvider", "GingerUser"));
		argList.add(new BasicNameValuePair("email", aEmail));
		argList.add(new BasicNameValuePair("username", aEmail));
		argList.add(new BasicNameValuePair("name", name));
		argList.add(new BasicNameValuePair("referrerId", "0"));
		argList.add(new BasicNameValuePair("source", aSource));
		argList.add(new BasicNameValuePair("clientSettings", ""));
		// The value is a JSON text sent as one encoded query parameter, not as separate fields.
		argList.add(new BasicNameValuePair("additionalData", "{\"AllowEmailComm\":true}"));
		// A null user type is sent as "Unknown" rather than left out.
		String s = aMobileUserType == null ? "Unknown" : aMobileUserType;
		argList.add(new BasicNameValuePair("mobileUserType", s));
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		return RegisterUserResult.resultFromJSON(json);
	}
	
	public GingerWSTask getUserDetailsAsync(GingerWSCallback aCallback) {
		GingerWSTask retVal;
		retVal = new GingerWSTask(aCallback, "getUserDetails") {
			public Object executeTask() throws Throwable {
				return getUserDetails();
			}
		};
		retVal.execute();
		return retVal;
	}
	
	/**
	 * Takes no arguments: the user is identified by the ID stored in Pref, read at call time.
	 */
	public UserDetailsResult getUserDetails() throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.textsvc.example");
		sb.append(GetUserDetails);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		
		UserDetailsResult result = UserDetailsResult.resultFromJSON(json);
		return result;
	}
	
	/**
	 * Run the addToPersonalDictionary backend method and get the result
	 */
	public AddToPersonalDictionaryResult addToPersonalDictionary(String aWord, String aUserIdentifier) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://services.textsvc.example");
		sb.append(AddToPersonalDictionaryCall);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("userIdentifier", aUserIdentifier));
		
		argList.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));
		argList.add(new BasicNameValuePair("word", aWord));
		
		// Appended last, after the call-specific arguments. An authToken parameter is always
		// present, even when empty.
		appendUserToken(argList);
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		
		AddToPersonalDictionaryResult result = AddToPersonalDictionaryResult.resultFromJSON(json);
		return result;
	}
	
	/**
	 * Run the UserApprovedRephrase backend method and get the result
	 */
	public UserApprovedRephraseResult userApprovedRephrase(String aUserIdentifier, int aNumberOfApprovals) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://data.textsvc.example");
		sb.append(UserApprovedRephraseCall);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("userIdentifier", aUserIdentifier));
		argList.add(new BasicNameValuePair("utcOffset", String.valueOf(Utils.getUtcOffset())));
		argList.add(new BasicNameValuePair("numberOfApprovals", String.valueOf(aNumberOfApprovals)));
		
		appendUserToken(argList);
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		
		UserApprovedRephraseResult result = UserApprovedRephraseResult.resultFromJSON(json);
		return result;
	}
	
	/**
	 * Run the GetRephraseApprovalCount backend method and get the result
	 */
	public UserApprovedRephraseResult getRephraseApprovalCount(String aUserIdentifier) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);

		sb.append("https://data.textsvc.example");
		sb.append(GetRephraseApprovalCount);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("userIdentifier", aUserIdentifier));
		
		appendUserToken(argList);
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		String json = doGet(url, false);
		
		UserApprovedRephraseResult result = UserApprovedRephraseResult.resultFromJSON(json);
		return result;
	}
	
	/**
	 * Same as gingerTheText, but with an analytics tracker argument to report
	 * connection errors. Synonyms are not generated.
	 */
	public GingerTheTextResult gingerTheTextWithTracker(GeneralTrackerListener aTracker, 
			String aText, boolean aUseForLearning, boolean aIsOnTheFly, String aClientVersion, 
			String aUserIdentifier, String aFgApp, String aLang, boolean aAvoidCapitalization) throws Throwable {
		GingerTheTextResult result;
		// With no tracker, the call proceeds untracked after a warning instead of failing on a
		// null tracker.
		if( aTracker == null ) {
			Log.w(TAG, "Warnning: gingerTheTextWithTracker got aTracker == null !");
			result = gingerTheText(aText, aUseForLearning, aIsOnTheFly, false, aClientVersion, aUserIdentifier, aFgApp, aLang, aAvoidCapitalization);
		} else {
			try {
				result = gingerTheText(aText, aUseForLearning, aIsOnTheFly, false, aClientVersion, aUserIdentifier, aFgApp, aLang, aAvoidCapitalization);
			} catch( NetworkErrorException aEx ) {
				// NetworkErrorException comes from the offline check in doGetUsingUrlConnection,
				// which runs before any connection is opened.
				aTracker.trackEvent("ErrorNoConnection", "NoInternet", null);
				throw aEx;			
			} catch( SocketTimeoutException aEx ) {
				// SocketTimeoutException comes from the connect or read timeout that doGet
				// applies.
				aTracker.trackEvent("ErrorNoConnection", "NoServerConnection", null);
				throw aEx;
			}
		}
		return result;
	}
	
	/**
	 * Run the gingerTheText backend method and get the result
	 */
	public GingerTheTextResult gingerTheText(String aText, 
			boolean aUseForLearning, boolean aIsOnTheFly, boolean aGenerateSynonyms, String aClientVersion,
			String aUserIdentifier, String aFgApp, String aLang, boolean aAvoidCapitalization) throws Throwable {
		checkSettings();
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://services.textsvc.example");
		sb.append(GingerTheTextCall);
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("apiKey", iSettings.getApiKey()));
		argList.add(new BasicNameValuePair("text", aText));
		argList.add(new BasicNameValuePair("lang", aLang));
		
		argList.add(new BasicNameValuePair("useForLearning", String.valueOf(aUseForLearning)));
		argList.add(new BasicNameValuePair("isOntheFly", String.valueOf(aIsOnTheFly)));
		argList.add(new BasicNameValuePair("generateSynonyms", String.valueOf(aGenerateSynonyms)));
		argList.add(new BasicNameValuePair("userIdentifier", aUserIdentifier));
		argList.add(new BasicNameValuePair("clientVersion", aClientVersion));
		argList.add(new BasicNameValuePair("fgApp", aFgApp));
		argList.add(new BasicNameValuePair("avoidCapitalization", String.valueOf(aAvoidCapitalization)));
		// The advertising ID and the search-field flag are read from global state at request time,
		// not passed in by the caller.
		argList.add(new BasicNameValuePair("adid", AdvertisingID.getInstance().getAdId()));
		argList.add(new BasicNameValuePair("isSearch", String.valueOf(GingerCandidateView.sIsOnSearchOrUrlField)));
		
		appendUserToken(argList);
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		long startTime = System.currentTimeMillis();
		
		// true selects the longer 24-second timeout when the device is not on WiFi.
		String json = doGet(url, true);
		
		// The elapsed time covers the whole doGet: the offline check, connecting, waiting for the
		// status and reading the body.
		long elapsedMs = System.currentTimeMillis() - startTime;
		// Connectivity is sampled after the reply arrives, so it reflects the network at the end
		// of the request.
		boolean wifi = NetworkUtils.isConnectedToWiFi(iContext);
		// On WiFi the connection type is 0 and the cellular type is not queried.
		int connectionType = (wifi ? 0 : NetworkUtils.getCellularNetworkType(iContext));
		
		// The original text is passed along with the reply, so the parser has both.
		GingerTheTextResult result = GingerTheTextResult.resultFromJSON(json, aText);
		result.setRequestDurationMs(elapsedMs);
		// The sizes are the byte lengths of the full encoded URL and of the reply text in the
		// platform charset. Headers are not counted.
		result.setRequestSize(url.getBytes().length);
		result.setResponseSize(json.getBytes().length);
		result.setConnectionType(wifi, connectionType);
		return result;
	}
	


    /**
	 * Run the rephrase backend method and get the result
	 */
	public GingerTheTextResult rephrase(String aText, String aClientVersion) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://rephrasesrv.textsvc.example");
		sb.append(RephraseCall);
		
		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		argList.add(new BasicNameValuePair("s", aText));
		argList.add(new BasicNameValuePair("clientVersion", aClientVersion));
		
		appendUserToken(argList);
		
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);
		
		String url = sb.toString();
		
		long startTime = System.currentTimeMillis();
		// Unlike gingerTheText, this passes false, so the 12-second timeout applies on every
		// network.
		String json = doGet(url, false);
		long elapsedMs = System.currentTimeMillis() - startTime;
		boolean wifi = NetworkUtils.isConnectedToWiFi(iContext);
		int connectionType = (wifi ? 0 : NetworkUtils.getCellularNetworkType(iContext));
		
		// Uses the rephrase-specific parser but returns the same GingerTheTextResult type, so the
		// metrics below are set just as in gingerTheText.
		GingerTheTextResult result = GingerTheTextResult.rephraseResultFromJSON(json, aText);
		result.setRequestDurationMs(elapsedMs);
		result.setRequestSize(url.getBytes().length);
		result.setResponseSize(json.getBytes().length);
		result.setConnectionType(wifi, connectionType);
		return result;
	}
	
	/**
	 * The one entry point for every query-style call. It is protected, so a subclass can replace
	 * the transport for all of them at once.
	 */
	protected String doGet(String aUrl, boolean isGingerTheText) throws Throwable {
		String retVal;
		retVal = doGetUsingUrlConnection(aUrl, isGingerTheText);
		return retVal;
	}

	/**
	 * Checks connectivity, stamps the connection time, picks a timeout, sends a GET asking for
	 * JSON and returns the body. Any non-200 status throws before the body is read.
	 */
	protected String doGetUsingUrlConnection(String aUrl, boolean isGingerTheText) throws Throwable {
		String retVal;
		
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		try {
			// Throwing here, before the timestamp, means an offline attempt leaves
			// iRecentConnectionOpenedAt unchanged.
			if( iContext != null ) {
				if( !NetworkUtils.isOnline(iContext) )
					throw new NetworkErrorException("The device is offline");
			}
			iRecentConnectionOpenedAt = System.currentTimeMillis();
			
			// 12000 ms is used for every call. Only gingerTheText off WiFi switches to 24000 ms.
			// The value is applied separately to connecting and to each read, not to the whole
			// request.
			int timeout = 12000;
			if( isGingerTheText ) {
				// gingerTheText gets a longer timeout when not on WiFi
				boolean wifi = NetworkUtils.isConnectedToWiFi(iContext);
				if (wifi) timeout = 12000;
				else timeout = 24000;
			}
			
			URL url = new URL(aUrl);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.connect();
			
			// getResponseCode is what sends the request and waits for the status line. Only
			// exactly 200 is accepted, so a 204 also throws, with a message such as "Not Found
			// (404)".
			int code = urlConnection.getResponseCode();
			if (code != 200)
				throw new ServerException("Http error", urlConnection.getResponseMessage() + " (" + code + ")");
		
			is = urlConnection.getInputStream();
			retVal = readFully(is);
		} finally {
			if( is != null )
				Utils.closeStream(is);
			if( urlConnection != null )
				urlConnection.disconnect();
		}
		return retVal;
	}
	
	/**
	 * Collects the stream in 4096-byte chunks until read returns -1, then decodes all bytes at
	 * once. A multi-byte UTF-8 character split across two chunks therefore still decodes
	 * correctly. An empty body yields "".
	 */
	private String readFully(InputStream inputStream) throws IOException {
	    byte[] buffer = new byte[4096];
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // read bytes from the input stream and store them into buffer:
	    int length = inputStream.read(buffer);
	    while (length != -1) {
	        // write bytes from the buffer into output stream:
	        baos.write(buffer, 0, length);
	        length = inputStream.read(buffer);
	    }
	    buffer = baos.toByteArray();
	    baos.close();
	    return new String(buffer, "UTF-8");
	}
	
	/**
	 * Throws GingerSettingsException for a null settings object or a null API key. An empty key
	 * passes.
	 */
	protected void checkSettings() throws GingerSettingsException {
		if( iSettings == null )
			throw new GingerSettingsException("GingerSettings is null !");
		if( iSettings.getApiKey() == null )
			throw new GingerSettingsException("GingerSettings.getApiKey() is null ! Did you forget to call GingerSettings.setApiKey() ?");
	}
	
    /**
     * Chooses the provider from the extra-info arguments. Non-empty Facebook info wins over
     * Google+ info, and the default is the plain user provider. Each extra-info field that is
     * present is still added to the body, so if both are given the body carries both while naming
     * the Facebook provider.
     */
    public SignInResult signUp(String mobileUserType,
                               String userName,
                               String email,
                               String password,
                               String firstName,
                               String lastName,
                               String aFacebookExtraInfo,
                               GooglePlusInfo aGooglePlusInfo) throws Throwable {
        String url = "https://auth.textsvc.example";

        boolean facebookLogin   = Utils.hasContent(aFacebookExtraInfo);
        boolean googlePlusLogin = aGooglePlusInfo != null;

        String authenticationProvider = "GingerUser";

        if( facebookLogin)
            authenticationProvider = "Facebook";
        else if( googlePlusLogin)
            authenticationProvider = "GooglePlus";

        String apiKey = iSettings.getApiKey();
        url += SignupCall;

        JSONObject json = new JSONObject();
        json.put("userName",               userName);
        json.put("email",                  email);
        json.put("firstName",              firstName);
        json.put("lasttName",              lastName);
        json.put("authenticationProvider", authenticationProvider);
        json.put("apiKey",                 apiKey);
        json.put("password",               password);
        json.put("referrerId",             "0");
        json.put("clientSettings",         "");
        // Stored as a string value, so the inner JSON is escaped inside the body rather than
        // nested as an object.
        json.put("additionalData",         "{\"AllowEmailComm\":true}");
        json.put("mobileUserType", mobileUserType);
        json.put("source", "mobile");

        // Both helpers add fields shared with signIn: client version, machine ID and platform
        // name.
        addClientVersion(json);
        addDeviceInfo(json);

        if( facebookLogin ) {
            json.put("fbExtraInfo", aFacebookExtraInfo);
        }
        if( googlePlusLogin ) {
            json.put("googlePlusExtraInfo", aGooglePlusInfo.extraInfo);
        }

        String data = json.toString();
        // getBytes uses the platform default charset, while doHttpRequest declares utf-8 in
        // Content-Type.
        String response = doPost(url, data.getBytes());
        return SignInResult.resultFromJSON(response);
    }

    public GingerWSTask signUpAsync(final String mobileUserType,
                                    final String userName,
                                    final String email,
                                    final String password,
                                    final String firstName,
                                    final String lastName,
                                    final String aFacebookExtraInfo,
                                    final GooglePlusInfo aGooglePlusInfo,
                                    GingerWSCallback aCallback) {
        GingerWSTask retVal;
        retVal = new GingerWSTask(aCallback, "signUp") {
            public Object executeTask() throws Throwable {
                return signUp(mobileUserType, userName, email, password, firstName, lastName,
                        aFacebookExtraInfo, aGooglePlusInfo);
            }
        };
        retVal.execute();
        return retVal;
    }

    /**
     * Same provider selection and extra-info rules as signUp, with a smaller body: user name,
     * provider, key, password and source.
     */
    public SignInResult signIn(String userName,
                               String password,
                               String aFacebookExtraInfo,
                               GooglePlusInfo aGooglePlusInfo) throws Throwable {
        String url = "https://auth.textsvc.example";

        boolean facebookLogin   = Utils.hasContent(aFacebookExtraInfo);
        boolean googlePlusLogin = aGooglePlusInfo != null;

        String authenticationProvider = "GingerUser";

        if( facebookLogin)
            authenticationProvider = "Facebook";
        else if( googlePlusLogin)
            authenticationProvider = "GooglePlus";

        String apiKey = iSettings.getApiKey();

        url += SigninCall;

        JSONObject json = new JSONObject();
        json.put("userName", userName);
        json.put("authenticationProvider", authenticationProvider);
        json.put("apiKey", apiKey);
        json.put("password", password);
        json.put("source", "mobile");

        addClientVersion(json);
        addDeviceInfo(json);

        if( facebookLogin ) {
            json.put("fbExtraInfo", aFacebookExtraInfo);
        }
        if( googlePlusLogin ) {
            json.put("googlePlusExtraInfo", aGooglePlusInfo.extraInfo);
        }

        String data = json.toString();
        String response = doPost(url, data.getBytes());
        return SignInResult.resultFromJSON(response);
    }

    /**
     * The email argument is passed through as signIn's userName.
     */
    public GingerWSTask signInAsync(final String email,
                                    final String password,
                                    final String aFacebookExtraInfo,
                                    final GooglePlusInfo aGooglePlusInfo,
                                    GingerWSCallback aCallback) {
        GingerWSTask retVal;
        retVal = new GingerWSTask(aCallback, "signIn") {
            public Object executeTask() throws Throwable {
                return signIn(email, password, aFacebookExtraInfo, aGooglePlusInfo);
            }
        };
        retVal.execute();
        return retVal;
    }

    /**
     * The token is appended to the path as given. A null body means doHttpRequest sends the POST
     * with no output stream or Content-Length. Any non-200 reply surfaces as a thrown
     * ServerException.
     */
    public Boolean signOut(String token) throws Throwable {
        String url = "https://auth.textsvc.example";

        url += SignoutCall + "/" + token;

        doPost(url, null);

        // The constant true is the success payload, because GingerWSTask only calls onSuccess for
        // a non-null result.
        return (Boolean) true;
    }

    public GingerWSTask signOutAsync(final String token, GingerWSCallback aCallback){
        GingerWSTask retVal;
        retVal = new GingerWSTask(aCallback, "signOut") {
            public Object executeTask() throws Throwable {
                return signOut(token);
            }
        };
        retVal.execute();
        return retVal;
    }


    /**
     * Links a new login to an existing account. The existing entry uses the id and the new entry
     * uses the email, with the same password in both. The raw reply text is returned without
     * parsing.
     */
    public String addAuthenticationToUser(String id,
                                          String email,
                                          String password,
                                          String aExistingAthenticationProvider,
                                          String aNewAthenticationProvider) throws Throwable {
        String url = "https://auth.textsvc.example";

        String apiKey = iSettings.getApiKey();

        url += AddAuthenticationToUser;

        JSONObject json = new JSONObject();
        json.put("apiKey", apiKey);

        JSONObject jsonExistingAuthentication = new JSONObject();
        jsonExistingAuthentication.put("username", id);
        jsonExistingAuthentication.put("password", password);
        jsonExistingAuthentication.put("authenticationProvider", aExistingAthenticationProvider);

        JSONObject jsonNewAuthentication = new JSONObject();
        jsonNewAuthentication.put("username", email);
        jsonNewAuthentication.put("password", password);
        jsonNewAuthentication.put("authenticationProvider", aNewAthenticationProvider);

        json.put("existingUserAuthentication", jsonExistingAuthentication);
        json.put("newAuthentication", jsonNewAuthentication);


        String data = json.toString();

        String response = doPost(url, data.getBytes());
        return response;
    }

    /**
     * Overloads the blocking method of the same name, told apart by the extra callback parameter.
     */
    public GingerWSTask addAuthenticationToUser(final String id,
                                                final String email,
                                                final String password,
                                                final String existingAuthenticationProvider,
                                                final String newAuthenticationProvider,
                                                GingerWSCallback aCallback){
        GingerWSTask retVal;
        retVal = new GingerWSTask(aCallback, "signIn") {
            public Object executeTask() throws Throwable {

                return addAuthenticationToUser(id, email, password, existingAuthenticationProvider, newAuthenticationProvider);
            }
        };
        retVal.execute();
        return retVal;
    }

    /**
     * Success is decided by the reply body. A JSON object with an "ExceptionType" key means false,
     * anything else parseable means true. A non-JSON reply throws JSONException, and a non-200
     * status throws ServerException first.
     */
    public Boolean forgotPassword(String aUsername) throws Throwable
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("https://umservices.textsvc.example");
        sb.append(ForgotPasswordCall);

        List<NameValuePair> argList = new LinkedList<NameValuePair>();

        argList.add(new BasicNameValuePair("apiKey", iSettings.getApiKey()));
        argList.add(new BasicNameValuePair("username", aUsername)) ;

        String args = URLEncodedUtils.format(argList, "UTF-8");
        sb.append(args);

        String url = sb.toString();

        String response = doGet(url, false);

        JSONObject responseJson = new JSONObject(response);

        return responseJson.has("ExceptionType") ? (Boolean)false : (Boolean) true;
    }

    public GingerWSTask forgotPasswordAsync(final String username, GingerWSCallback aCallback){
        GingerWSTask retVal;
        retVal = new GingerWSTask(aCallback, "forgotPassword") {
            public Object executeTask() throws Throwable {
                return forgotPassword(username);
            }
        };
        retVal.execute();
        return retVal;
    }

    /**
     * Every JSON call (sign-up, sign-in, sign-out, adding an authentication) goes through here.
     */
    protected String doPost(String aUrl, byte[] postData) throws Throwable{
        return doHttpRequest(aUrl, postData, "POST");
    }

    /**
     * Unlike the GET path, there is no offline check and no update to iRecentConnectionOpenedAt.
     * The fixed 15-second timeouts apply to connecting and to each read.
     */
    protected String doHttpRequest(String aUrl, byte[] postData, String aRequestMethod) throws Throwable{
        String response = null;
        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            java.net.URL url = new java.net.URL(aUrl);

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            conn.setRequestMethod(aRequestMethod);
            // A body is optional. Output mode and Content-Length are only enabled when there are
            // bytes to send.
            if ( postData != null ) {
                conn.setDoOutput(true);
                conn.setRequestProperty( "Content-Length", Integer.toString(postData.length ));
            }
            // The JSON content type is declared even for a bodyless POST such as signOut.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setUseCaches(false);

            if ( postData != null ) {
                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the reply.
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.close();
            }

            int code = conn.getResponseCode();
            if (code != 200)
                throw new ServerException("Http error", conn.getResponseMessage() + " (" + code + ")");

            in = conn.getInputStream();
            response = readFully(in);
        }
        finally
        {
            if ( in != null ) Utils.closeStream(in);
            if ( conn != null ) conn.disconnect();
        }

        return response;
    }

	/**
	 * When the user is signed out an empty token is sent, so the authToken parameter is present on
	 * every call that uses this helper.
	 */
	private void appendUserToken(List<NameValuePair> aArgList) {
		if( Pref.getPref().isUserSignedIn() )
			aArgList.add(new BasicNameValuePair("authToken", Pref.getPref().getUserToken()));
		else
			aArgList.add(new BasicNameValuePair("authToken", ""));			
	}


    /**
     * String concatenation turns the version into text, so a null version is sent as "null" rather
     * than being dropped.
     */
    private void addClientVersion(JSONObject json) throws JSONException {
        json.put("clientVersion", "" + BI.getInstance().getClientVersion());
    }


    /**
     * The machine ID comes from the UUID stored in Pref, and the platform from the static
     * PLATFORM_NAME.
     */
    private void addDeviceInfo(JSONObject json) throws JSONException {
        json.put("machineId", Pref.getPref().getUUID());
        json.put("platform", PLATFORM_NAME);
    }
}

/*
 * Client for two HTTPS services: a dictionary service that returns synonyms and definitions for a
 * word, either alone or within a sentence, and a favorites service that counts, lists, searches,
 * adds, updates and removes saved texts for the current user. Each operation has a blocking method
 * and an Async twin. The blocking method builds a URL, sends it through the inherited doGet,
 * doPost or doHttpRequest, and parses the response with the matching result class. The Async twin
 * wraps that same call in a GingerWSTask, starts it and hands the outcome to a GingerWSCallback.
 * The user ID read from Pref is part of every request.
 */
package com.evvofen.android.app.ws;

import android.content.Context;
import android.util.Log;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.app.ws.result.AddFavoriteResult;
import com.evvofen.android.app.ws.result.FavoriteCountResult;
import com.evvofen.android.app.ws.result.FavoriteSuccessResult;
import com.evvofen.android.app.ws.result.GetDefinitionsResult;
import com.evvofen.android.app.ws.result.GetFavoritesResult;
import com.evvofen.android.app.ws.result.GetSynonymsResult;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.utils.http.BasicNameValuePair;
import com.evvofen.android.internal.utils.http.NameValuePair;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class FavoritesWS extends GingerWS {

  private static final String TAG = FavoritesWS.class.getSimpleName();
  /**
   * Passed as the second argument of every doGet call in this class and fixed at false.
   */
  private static final boolean DBG = false;

  /**
   * Dictionary paths end with '?' so that each method can append the URL-encoded query string
   * directly.
   */
  private static final String GetSynonymsCall = "/dictionary/jsonSecured/GetSynonyms?";
  private static final String GetContextualSynonymsCall = "/dictionary/jsonSecured/GetContextualSynonyms?";
  private static final String GetDefinitionsCall = "/dictionary/jsonSecured/GetDefinitions?";
  private static final String GetContextualDefinitionsCall = "/dictionary/jsonSecured/GetContextualDefinitions?";

  /**
   * These are path templates for the favorites service. createUrl fills in <userId>, and the
   * calling method fills in the other angle-bracket placeholders. Every value is inserted raw,
   * with no URL encoding.
   */
  private static final String FavoritesCountCall = "/fav/count/<userId>";
  private static final String GetFavoritesCall = "/fav/get/<userId>/<fromIndex>/<toIndex>";
  private static final String SearchFavoritesCall = "/fav/search/<userId>?";
  private static final String AddFavoriteCall = "/fav/add/<userId>/<serviceType>";
  private static final String UpdateFavoriteCall = "/fav/update/<userId>/<favoritesId>";
  private static final String RemoveFavoriteCall = "/fav/remove/<userId>/<favoritesId>";
  private static final String RemoveAllCall = "/fav/removeAll/<userId>";


  /**
   * Context and settings go to GingerWS. The settings come back through the inherited iSettings,
   * which supplies the API key and language code for dictionary calls.
   */
  public FavoritesWS(Context aContext, GingerSettings aSettings) {
    super(aContext, aSettings);
  }


  // -----------------------------------------------------------------------
  //
  //    Get synonyms / definition
  //
  // -----------------------------------------------------------------------

  public GingerWSTask getSynonymsAsync(final String aWord, final GingerWSCallback aCallback) {
    // The task body only delegates to the blocking method. Every Async method here follows this
    // pattern, so a change to a blocking method applies to both paths.
    GingerWSTask retVal = new GingerWSTask(aCallback, "getSynonyms") {
      @Override
      public Object executeTask() throws Throwable {
        return getSynonyms(aWord);
      }
    };
    // The task is started before it is returned, so callers receive a task that has already been
    // started.
    retVal.execute();
    return retVal;
  }


  public GingerWSTask getContextualSynonymsAsync(final String aWord, final String aSentence, final int aStartIndex,
                                                 final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "getContextualSynonyms") {
      @Override
      public Object executeTask() throws Throwable {
        return getContextualSynonyms(aWord, aSentence, aStartIndex);
      }
    };
    retVal.execute();
    return retVal;
  }

  public GingerWSTask getDefinitionsAsync(final String aWord, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "getDefinitions") {
      @Override
      public Object executeTask() throws Throwable {
        return getDefinitions(aWord);
      }
    };
    retVal.execute();
    return retVal;
  }

  public GingerWSTask getContextualDefinitionsAsync(final String aWord, final String aSentence, final int aStartIndex,
                                                    final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "getContextualDefinitions") {
      @Override
      public Object executeTask() throws Throwable {
        return getContextualDefinitions(aWord, aSentence, aStartIndex);
      }
    };
    retVal.execute();
    return retVal;
  }


  public GetSynonymsResult getSynonyms(String aWord) throws Throwable {
    // checkSettings runs before any analytics event or network call. None of the favorites methods
    // below call it.
    checkSettings();

    // The event is sent before the request, so it is counted even if the request later fails.
    // Plain lookups are tagged "NavMenu" and contextual ones "contextMenu".
    trackBI_SynonymsRequest("NavMenu");

    StringBuilder sb = new StringBuilder(256);
    sb.append("https://services.lexicon.example");
    sb.append(GetSynonymsCall);

    List<NameValuePair> argList = new LinkedList<NameValuePair>();
    // The first four parameters are the same for all four dictionary calls. Only the word and the
    // optional sentence and start index differ.
    argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
    argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
    argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
    argList.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));
    argList.add(new BasicNameValuePair("word", aWord));

    // The pairs are encoded in list order as UTF-8, so words outside ASCII survive in the query.
    String args = URLEncodedUtils.format(argList, "UTF-8");
    sb.append(args);
    String url = sb.toString();

    String json = doGet(url, DBG);

    return GetSynonymsResult.resultFromJSON(json);
  }


  /**
   * Sends the same request as getSynonyms plus the sentence and the word's start index within it,
   * to the contextual endpoint. Both methods return a GetSynonymsResult.
   */
  public GetSynonymsResult getContextualSynonyms(String aWord, String aSentence, int aStartIndex) throws Throwable {
    checkSettings();

    trackBI_SynonymsRequest("contextMenu");

    StringBuilder sb = new StringBuilder(256);
    sb.append("https://services.lexicon.example");
    sb.append(GetContextualSynonymsCall);

    List<NameValuePair> argList = new LinkedList<NameValuePair>();
    argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
    argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
    argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
    argList.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));
    argList.add(new BasicNameValuePair("word", aWord));
    argList.add(new BasicNameValuePair("sentence", aSentence));
    // The index is sent as decimal text exactly as the caller passed it. Nothing here checks it
    // against the sentence length.
    argList.add(new BasicNameValuePair("startIndex", String.valueOf(aStartIndex)));

    String args = URLEncodedUtils.format(argList, "UTF-8");
    sb.append(args);
    String url = sb.toString();

    String json = doGet(url, DBG);

    return GetSynonymsResult.resultFromJSON(json);
  }




  /**
   * Mirrors getSynonyms, but uses the definitions endpoint, the WordDefinitionRequest event and a
   * GetDefinitionsResult.
   */
  public GetDefinitionsResult getDefinitions(String aWord) throws Throwable {
    checkSettings();

    trackBI_WordDefinitionRequest("NavMenu");

    StringBuilder sb = new StringBuilder(256);
    sb.append("https://services.lexicon.example");
    sb.append(GetDefinitionsCall);

    List<NameValuePair> argList = new LinkedList<NameValuePair>();
    argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
    argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
    argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
    argList.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));
    argList.add(new BasicNameValuePair("word", aWord));

    String args = URLEncodedUtils.format(argList, "UTF-8");
    sb.append(args);
    String url = sb.toString();

    String json = doGet(url, DBG);

    return GetDefinitionsResult.resultFromJSON(json);
  }


  /**
   * Contextual counterpart of getDefinitions, sending the sentence and startIndex the same way
   * getContextualSynonyms does.
   */
  public GetDefinitionsResult getContextualDefinitions(String aWord, String aSentence, int aStartIndex) throws Throwable {
    checkSettings();

    trackBI_WordDefinitionRequest("contextMenu");

    StringBuilder sb = new StringBuilder(256);
    sb.append("https://services.lexicon.example");
    sb.append(GetContextualDefinitionsCall);

    List<NameValuePair> argList = new LinkedList<NameValuePair>();
    argList.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
    argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
    argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
    argList.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));
    argList.add(new BasicNameValuePair("word", aWord));
    argList.add(new BasicNameValuePair("sentence", aSentence));
    argList.add(new BasicNameValuePair("startIndex", String.valueOf(aStartIndex)));

    String args = URLEncodedUtils.format(argList, "UTF-8");
    sb.append(args);
    String url = sb.toString();

    String json = doGet(url, DBG);

    return GetDefinitionsResult.resultFromJSON(json);
  }


  // -----------------------------------------------------------------------
  //
  //    Favorites
  //
  // -----------------------------------------------------------------------

  public GingerWSTask favoriteCountAsync(final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "favoriteCount") {
      @Override
      public Object executeTask() throws Throwable {
        return favoriteCount();
      }
    };
    retVal.execute();
    return retVal;
  }


  public FavoriteCountResult favoriteCount() throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", FavoritesCountCall);
    String json = doGet(url, DBG);
    return FavoriteCountResult.resultFromJSON(json);
  }



  public GingerWSTask getFavoritesAsync(final int aFromIndex, final int aToIndex, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "getFavorites") {
      @Override
      public Object executeTask() throws Throwable {
        return getFavorites(aFromIndex, aToIndex);
      }
    };
    retVal.execute();
    return retVal;
  }


  public GetFavoritesResult getFavorites(int aFromIndex, int aToIndex) throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", GetFavoritesCall);
    // Both indices are written into the path as given, with no check that from is not greater than
    // to. For example, getFavorites(0, 19) for user "abc" requests .../fav/get/abc/0/19.
    url = url.replace("<fromIndex>", String.valueOf(aFromIndex));
    url = url.replace("<toIndex>", String.valueOf(aToIndex));

    String json = doGet(url, DBG);
    GetFavoritesResult retVal = GetFavoritesResult.resultFromJSON(json);
    return retVal;
  }


  public GingerWSTask searchFavoritesAsync(final String aKeywords, final int aMaxResults, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "searchFavorites") {
      @Override
      public Object executeTask() throws Throwable {
        return searchFavorites(aKeywords, aMaxResults);
      }
    };
    retVal.execute();
    return retVal;
  }


  public GetFavoritesResult searchFavorites(String aKeywords, int aMaxResults) throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", SearchFavoritesCall);
    // The template already ends with '?', so the encoded pairs follow it directly. With maxResults
    // 5 and text "dog", user "abc" requests .../fav/search/abc?maxResults=5&text=dog.
    StringBuilder sb = new StringBuilder(url);

    List<NameValuePair> argList = new LinkedList<NameValuePair>();
    argList.add(new BasicNameValuePair("maxResults", String.valueOf(aMaxResults)));
    argList.add(new BasicNameValuePair("text", aKeywords));

    String args = URLEncodedUtils.format(argList, "UTF-8");
    sb.append(args);

    url = sb.toString();
    String json = doGet(url, DBG);
    return GetFavoritesResult.resultFromJSON(json);
  }



  public GingerWSTask addFavoriteAsync(final String aText, final String aServiceType, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "AddFavorite") {
      @Override
      public Object executeTask() throws Throwable {
        return addFavorite(aText, aServiceType);
      }
    };
    retVal.execute();
    return retVal;
  }


  /**
   * POSTs a JSON object holding the text to the add path for the given service type.
   */
  public AddFavoriteResult addFavorite(final String aText, final String aServiceType) throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", AddFavoriteCall);
    // The service type goes into the path verbatim, so a value containing '/' or '?' changes the
    // path that is sent.
    url = url.replace("<serviceType>", aServiceType);

    JSONObject json = new JSONObject();
    // org.json's put removes the key when the value is null, so a null text posts {}.
    json.put("text", aText);
    String data = json.toString();

    // getBytes uses the platform default charset, which is UTF-8 on Android.
    String response = doPost(url, data.getBytes());
    AddFavoriteResult res = AddFavoriteResult.resultFromJSON(response);
    
    return res;
  }

  

  public GingerWSTask updateFavoriteAsync(final String aFavoriteId, final String aText, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "updateFavorite") {
      @Override
      public Object executeTask() throws Throwable {
        return updateFavorite(aFavoriteId, aText);
      }
    };
    retVal.execute();
    return retVal;
  }



  /**
   * Replaces a favorite's text with a PUT carrying the same {"text": ...} body as addFavorite. The
   * ID goes into the path unencoded.
   */
  public FavoriteSuccessResult updateFavorite(final String aFavoriteId, final String aText) throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", UpdateFavoriteCall);
    url = url.replace("<favoritesId>", aFavoriteId);

    JSONObject json = new JSONObject();
    json.put("text", aText);
    String data = json.toString();

    String response = doHttpRequest(url, data.getBytes(), "PUT");
    return FavoriteSuccessResult.resultFromJSON(response);
  }



  public GingerWSTask removeFavoriteAsync(final String aFavoriteId, final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "removeFavorite") {
      @Override
      public Object executeTask() throws Throwable {
        return removeFavorite(aFavoriteId);
      }
    };
    retVal.execute();
    return retVal;
  }


  /**
   * Sends a DELETE with no body for a single favorite ID. removeAllFavorites below does the same
   * on the user-wide path.
   */
  public FavoriteSuccessResult removeFavorite(final String aFavoriteId) throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", RemoveFavoriteCall);
    url = url.replace("<favoritesId>", aFavoriteId);

    String response = doHttpRequest(url, null, "DELETE");
    return FavoriteSuccessResult.resultFromJSON(response);
  }



  public GingerWSTask removeAllFavoritesAsync(final GingerWSCallback aCallback) {
    GingerWSTask retVal = new GingerWSTask(aCallback, "removeAllFavorites") {
      @Override
      public Object executeTask() throws Throwable {
        return removeAllFavorites();
      }
    };
    retVal.execute();
    return retVal;
  }



  public FavoriteSuccessResult removeAllFavorites() throws Throwable {
    String url = createUrl("https://favorites.lexicon.example", RemoveAllCall);
    String response = doHttpRequest(url, null, "DELETE");
    return FavoriteSuccessResult.resultFromJSON(response);
  }




  /**
   * Concatenates the server and the template, then replaces every "<userId>" with the current user
   * ID from Pref. Other placeholders are left for the caller to fill. String.replace throws
   * NullPointerException if the ID is null.
   */
  private String createUrl(String aServer, String aMethod) {
    String url = aServer;
    url += aMethod;
    return url.replace("<userId>", Pref.getPref().getGingerUserID());
  }





  // =======================================================================
  //
  //    BI Events
  //
  // =======================================================================

  private void trackBI_WordDefinitionRequest(String location) {
    // The BI send is wrapped so that any failure is only logged, and the definition request still
    // goes ahead.
    try{
      HashMap<String,String> params=new HashMap<>();
      params.put("location", location);
      BI.getInstance().sendEvent("WordDefinitionRequest","1.0",params);
    } catch (Throwable ex) {
      Log.e(TAG, "Unable to generate BI event for WordDefinitionRequest !", ex);
    }

    // This analytics call sits outside the try, so an exception from it would propagate out of the
    // calling lookup before any request is built.
    GingerAnalytics.getInstance().sendEvent("Usage", "SentWordDefinitionQuery", "", null);
  }


  /**
   * Follows the same two-event pattern as trackBI_WordDefinitionRequest, using the SynonymsRequest
   * event and the SentSynonymQuery label.
   */
  private void trackBI_SynonymsRequest(String location) {
    try{
      HashMap<String,String> params=new HashMap<>();
      params.put("location", location);
      BI.getInstance().sendEvent("SynonymsRequest","1.0",params);
    } catch (Throwable ex) {
      Log.e(TAG, "Unable to generate BI event for SynonymsRequest !", ex);
    }

    GingerAnalytics.getInstance().sendEvent("Usage", "SentSynonymQuery", "", null);
  }





}

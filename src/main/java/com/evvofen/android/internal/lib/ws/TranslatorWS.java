/*
 * Runs three translation-service calls as separate AsyncTasks: language detection, text
 * translation and fetching the supported language list. This keeps the network work off the main
 * thread. Each task builds a GET URL from a base path, an operation path ending in "?" and encoded
 * query parameters that include the user id, API key and client version. It then fetches that URL
 * through doGet and parses the JSON in doInBackground. Parsed values are kept in task fields and
 * delivered to the given listener in onPostExecute on the main thread. Each task catches its
 * failures and turns them into the listener's error callback.
 */
package com.evvofen.android.internal.lib.ws;

import android.os.AsyncTask;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.BasicNameValuePair;
import com.evvofen.android.internal.utils.http.NameValuePair;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;
import com.evvofen.android.translation.GetLanguagesListener;
import com.evvofen.android.translation.Language;
import com.evvofen.android.translation.TranslationListener;
import com.evvofen.android.translation.Translator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslatorWS {

    private final String TAG = TranslatorWS.class.getSimpleName();
    private final boolean DBG = false;
    /**
     * Each path ends in "?" so the encoded argument string can be appended directly after it.
     */
    private static final String DetectLanguage = "/DetectLanguage?";
    private static final String GetSupportedLanguageList = "/GetSupportedLanguageList?";
    private static final String TranslateText = "/TranslateText?";

    /**
     * Each call creates a new task, since an AsyncTask instance can run only once. The listener is
     * called later on the main thread, not before this method returns.
     */
    public void requestLanguageCodesForTranslation(GetLanguagesListener aListener) {
        new requestLanguageCodesForTranslationTask(aListener).execute();
    }

    public void translateText(String fromLang, String toLang, TranslationListener tl, String sentenceToTranslate) {
        new translateTextTask(fromLang, toLang, tl, sentenceToTranslate).execute();
    }

    public void detectLanguage(TranslationListener tl, String sentenceToTranslate) {
        new detectLanguageTask(sentenceToTranslate, tl).execute();
    }

    private class detectLanguageTask extends AsyncTask<String, Void, String> {
        TranslationListener translationListener;
        String textToDetect;

        public detectLanguageTask(String sentence, TranslationListener tl) {
            translationListener = tl;
            textToDetect = sentence;
        }

        @Override
        protected String doInBackground(String... params) {
            ThreadNamer threadNamer = new ThreadNamer(this).start();
            String answer = null;
            try {
                StringBuilder sb = new StringBuilder(256);
                sb.append("https://servicesht.example/Translation/jsonSecured");
                sb.append(DetectLanguage);

                List<NameValuePair> argList = new LinkedList<NameValuePair>();
                argList.add(new BasicNameValuePair("text", textToDetect));
                argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
                argList.add(new BasicNameValuePair("apiKey",
                        "YOUR_API_KEY"));
                argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
                // The name/value pairs are formatted into the query string with UTF-8 as the
                // encoding, then appended after the "?".
                String args = URLEncodedUtils.format(argList, "UTF-8");
                sb.append(args);
                String url = sb.toString();
                String json = doGet(url);
                JSONObject response = new JSONObject(json);
                // getString throws if the key is absent. The catch then leaves answer null, which
                // leads to the error callback.
                answer = response.getString("detectedLanguageCode");
            } catch (Throwable ex) {
            }
            threadNamer.finish();
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request (null) and a server answer of "Undefined" are both reported as
            // onDetectionError("Undefined"). Any other code, e.g. "fr", goes to
            // onDetectionSuccess.
            if ((result != null) && (!result.equals("Undefined"))) {
                translationListener.onDetectionSuccess(result);
            } else {
                translationListener.onDetectionError("Undefined");
            }
            return;
        }
    }

    private class translateTextTask extends AsyncTask<String, Void, String> {
        TranslationListener translationListener;
        /**
         * detectedFromLang and translateService are written in doInBackground and read in
         * onPostExecute. AsyncTask makes those writes visible on the main thread.
         */
        String detectedFromLang = null;
        String iFromLang;
        String iToLang;
        String sentenceToTranslate;
        String translateService = null;

        /**
         * These are filled from the reply's ExceptionType and Message keys when present. Message
         * becomes the text passed to onTranslationError.
         */
        String ExceptionType = null;
        String Message = null;

        public translateTextTask(String fromLang, String toLang, TranslationListener tl, String sentence) {
            iFromLang = fromLang;
            iToLang = toLang;
            translationListener = tl;
            sentenceToTranslate = sentence;
        }

        @Override
        protected String doInBackground(String... params) {
            new ThreadNamer(this).start();
            String answer = null;
            try {
                StringBuilder sb = new StringBuilder(256);
                sb.append("https://servicesht.example/Translation/jsonSecured");
                sb.append(TranslateText);

                List<NameValuePair> argList = new LinkedList<NameValuePair>();
                argList.add(new BasicNameValuePair("fromLanguage", iFromLang));
                argList.add(new BasicNameValuePair("toLanguage", iToLang));
                argList.add(new BasicNameValuePair("textToTranslate", sentenceToTranslate));
                argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
                argList.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
                argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
                String args = URLEncodedUtils.format(argList, "UTF-8");
                sb.append(args);
                String url = sb.toString();

                String json = doGet(url);
                JSONObject response = new JSONObject(json);
                if (response.has("ExceptionType")) {
                    ExceptionType = response.getString("ExceptionType");
                }
                if (response.has("Message")) {
                    Message = response.getString("Message");
                }

                // A reply with an ExceptionType key is treated as a failure: answer stays null
                // even if translatedText is also present.
                if (ExceptionType == null) {
                    answer = response.getString("translatedText");
                    // A fromLanguage of "Undefined" leaves detectedFromLang null, so the listener
                    // gets null rather than that string.
                    if (!response.getString("fromLanguage").equals("Undefined")) {
                        detectedFromLang = response.getString("fromLanguage");
                    }
                    // translationEngine is required. If it is missing, getString throws and the
                    // catch resets answer to null, discarding a translatedText already read.
                    translateService = response.getString("translationEngine");
                }
            } catch (Throwable ex) {
                answer = null;
            }
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                translationListener.onTranslationSuccess(result, detectedFromLang, translateService);
            } else {
                // Message is null when the reply had no Message key, or when the request or
                // parsing failed before that key was read.
                translationListener.onTranslationError(Message);
            }
            return;
        }
    }

    private class requestLanguageCodesForTranslationTask extends AsyncTask<String, Void, Boolean> {
        GetLanguagesListener getLanguagesListener;
        List<Language> returnList = null;
        Throwable error = null;

        public requestLanguageCodesForTranslationTask(GetLanguagesListener aListener) {
            getLanguagesListener = aListener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ThreadNamer threadNamer = new ThreadNamer(this).start();
            boolean answer = false;
            try {
                StringBuilder sb = new StringBuilder(256);
                sb.append("https://servicesht.example/Translation/jsonSecured");
                sb.append(GetSupportedLanguageList);

                List<NameValuePair> argList = new LinkedList<NameValuePair>();
                argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
                argList.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
                argList.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
                String args = URLEncodedUtils.format(argList, "UTF-8");
                sb.append(args);
                String url = sb.toString();

                String json = doGet(url);
                // The reply must be a JSON array of objects, each with languageCode and
                // languageName. An empty array yields an empty list and still counts as success.
                JSONArray response = new JSONArray(json);
                returnList = new ArrayList<Language>();

                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    String languageCode = obj.getString("languageCode");
                    String languageName = obj.getString("languageName");
                    Language newItem = new Language(languageCode, languageName);
                    returnList.add(newItem);
                }
                // The list is published only after every entry parses. If any entry lacks a key,
                // the loop throws, Translator is not updated, and the listener gets the error
                // instead.
                Translator.setLanguagesForTranslation(returnList);
                answer = true;
            } catch (Throwable ex) {
                answer = false;
                error = ex;
            }
            threadNamer.finish();
            return answer;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                getLanguagesListener.onGetLanguagesSuccess(returnList);
            } else {
                // error holds the Throwable caught in doInBackground, e.g. a ServerException for a
                // 404 or a JSONException for a malformed reply.
                getLanguagesListener.onGetLanguagesError(error);
            }
        }
    }

    private String doGet(final String aUrl) throws Throwable {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        String retVal;
        // The timeout applies to both connecting and reading, so each phase can wait up to 12 s.
        // It then fails with an exception that the calling task catches.
        final int timeout = 12 * 1000; // Milliseconds

        try {
            final URL url = new URL(aUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            urlConnection.connect();

            final int code = urlConnection.getResponseCode();
            // A 500 reply is not rejected here. Its body is read from the error stream and
            // returned, so the calling task parses it the same way as a 200 reply.
            if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                throw new ServerException("Http error", urlConnection.getResponseMessage() + " (" + code + ")");
            }

            is = (code == HttpURLConnection.HTTP_INTERNAL_ERROR) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            retVal = readFully(is);
        } finally {
            if (is != null) {
                Utils.closeStream(is);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return retVal;
    }

    private String readFully(final InputStream inputStream) throws IOException {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = 0;

        // Reads until the end of the stream in 4096-byte chunks and decodes once at the end. A
        // UTF-8 character split between chunks is therefore still decoded intact.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        final byte[] bytes = baos.toByteArray();
        baos.close();

        return new String(bytes, "UTF-8");
    }

}

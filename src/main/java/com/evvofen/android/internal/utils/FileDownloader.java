/*
 * Downloads files over HTTP, using one background thread per URL, into temp files in the app cache
 * directory, and reports each result through a DLManagerEvents listener. addDownloadRequest
 * registers each URL in a shared map, which acts as the in-progress set, before it starts that
 * URL's DownloadThread. The thread removes its entry when it finishes, whatever the outcome. When
 * several URLs are requested together, a MultifilesDLManagerEvents wrapper collects the per-file
 * replies and calls the caller's listener once, with either the whole file list or the last error.
 * Downloaded files are deleted once the final callback has returned, so listeners must read or
 * copy them inside the callback.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileDownloader {
    public static final String TAG = FileDownloader.class.getSimpleName();
    private static final boolean DBG = false;

    // singleton
    private static FileDownloader sInstance;

    /**
     * Keyed by URL. An entry exists from addDownloadRequest until the DownloadThread's finally
     * block, so the map is the set of downloads in progress. Hashtable methods synchronize on the
     * table itself.
     */
    private Hashtable<String, DownloadRequest> iRequests;
    /**
     * Used only for its cache directory, where the temp files are created.
     */
    private Context iContext;

    /**
     * Builds the single instance on the first call with that call's Context; the Context passed on
     * later calls is not used.
     */
    public static FileDownloader getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FileDownloader(aContext);
        }
        return sInstance;
    }
    private FileDownloader(Context aContext) {
        iContext = aContext;
        iRequests = new Hashtable<String, DownloadRequest>();
    }

    /**
     * Starts one thread per URL and returns true, or returns false without starting anything if
     * any URL is already in progress. An empty list starts nothing, still returns true and never
     * calls the listener. With one URL the caller's listener gets the single-file
     * onDownloadSuccess; with more URLs it gets the List variant once every download has replied.
     */
    public synchronized boolean addDownloadRequest(ArrayList<String> aUrl, Object aUserData, DLManagerEvents aListener) {
        boolean isPack = false;
        //collect all DownloadRequests for ready dl files and fire onDownloadSuccess to aListener if all replied
        DLManagerEvents listenerToUse = aListener;
        // Example: with three URLs, one shared wrapper is made and all three threads report to it,
        // each keeping its file (eraseFile false) until the wrapper has replied.
        if (aUrl.size() > 1) {
            listenerToUse = new MultifilesDLManagerEvents(aUrl, aListener);
            isPack = true;
        }

        //no duplication of requests
        for (int i = 0; i < aUrl.size(); i++) {
            // Every URL is checked before any is registered, so a rejected pack leaves no partial
            // entries in iRequests.
            if (isDownloadInPrgressOfUrl(aUrl.get(i))) {
                return false;
            }
        }

        for (int i = 0; i < aUrl.size(); i++) {
            DownloadRequest request = new DownloadRequest(aUrl.get(i), listenerToUse, aUserData);
            // Registered before the thread starts, so a concurrent call sees the URL as in
            // progress at once.
            iRequests.put(aUrl.get(i), request);
            // Single downloads erase their file when the thread finishes; pack downloads leave
            // deletion to the wrapper, which needs every file until the combined callback.
            DownloadThread downloader = new DownloadThread(request, !isPack);
            downloader.start();
        }

        return true;
    }

    /**
     * True from registration until the thread's finally block, which runs after the listener
     * callback, so inside a callback the URL still counts as in progress.
     */
    public boolean isDownloadInPrgressOfUrl(String aUrl ) {
        return iRequests.containsKey(aUrl);
    }

    public boolean isDownloadInPrgressOfUserData(Object aUserData) {

        // Locking the Hashtable holds off its own put and remove calls while the entries are
        // iterated.
        synchronized (iRequests) {
            for (Map.Entry<String, DownloadRequest> entry : iRequests.entrySet()){
                // All requests of one pack share the same user data object.
                if (entry.getValue().userData.equals(aUserData)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by all threads of one pack. Both single-file callbacks are synchronized, so the URL
     * list, the file list and the failure flag are updated by one thread at a time.
     */
    class MultifilesDLManagerEvents implements  DLManagerEvents {

        /**
         * URLs still awaiting a reply; the pack is finished when this list is empty.
         */
        private ArrayList<String> iUrl;
        private List<File> outputFiles;
        private DLManagerEvents originalListener;
        private Throwable latestError;
        private boolean hasFailed;

        public MultifilesDLManagerEvents(ArrayList<String> aUrl, DLManagerEvents aListener) {
            iUrl = new ArrayList<String>(aUrl);
            hasFailed = false;
            originalListener = aListener;
            outputFiles = new ArrayList<File>();
        }

        @Override
        public synchronized void onDownloadSuccess(DownloadRequest aRequest, File aOutputFile) {

            outputFiles.add(aOutputFile);
            // Each reply removes its URL; the last reply to arrive triggers the final callback.
            iUrl.remove(aRequest.url);

            checkIfAllDownloadsReplied(aRequest);
        }

        @Override
        public synchronized void onDownloadFailure(DownloadRequest aRequest, Throwable aError) {
            // One failure fails the whole pack, but the wrapper still waits for the remaining
            // downloads to reply.
            hasFailed = true;
            latestError = aError;
            iUrl.remove(aRequest.url);

           checkIfAllDownloadsReplied(aRequest);
        }

        /**
         * Left empty: this wrapper receives only per-file results from DownloadThread.
         */
        @Override
        public void onDownloadSuccess(DownloadRequest aRequest, List<File> aOutputFiles) {
        }

        /**
         * Runs under the caller's lock. The request passed on is the one that replied last.
         * Example: with two URLs, the first fails and the second succeeds; after the second reply
         * the list is empty, the second file is deleted, and onDownloadFailure gets the second
         * request with the first one's error.
         */
        private void checkIfAllDownloadsReplied(DownloadRequest aRequest) {
            //all requests replied so the call back may be sent
            if (iUrl.isEmpty()) {
                if (hasFailed) {
                    for (File f : outputFiles) {
                        f.delete();
                    }
                    for (int i = 0; i < iUrl.size(); i++) {
                        iRequests.remove(iUrl.get(i));
                    }
                    outputFiles.clear();
                    originalListener.onDownloadFailure(aRequest, latestError);
                } else {
                    // The listener must use or copy the files inside this call, because they are
                    // deleted right after it returns.
                    originalListener.onDownloadSuccess(aRequest, outputFiles);
                    for (File f : outputFiles) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Only FileDownloader can create one, since the constructor is private. It carries the URL
     * key, the listener that threads report to and the caller's user data.
     */
    public class DownloadRequest {

        private String url;
        private DLManagerEvents listener;
        private Object userData;

        private DownloadRequest(String aUrl, DLManagerEvents aListener, Object aUserData) {
            url = aUrl;
            listener = aListener;
            userData = aUserData;
        }
        
        public String getUrl() {
            return url;
        }

        public Object getUserData() {
            return userData;
        }
    }
    
    /**
     * Callbacks run on the download thread, not on the caller's thread.
     */
    public interface DLManagerEvents {
        void onDownloadSuccess(DownloadRequest aRequest, File aOutputFile);
        // called only when multiple files are being downloaded and all were downloaded successfully
        void onDownloadSuccess(DownloadRequest aRequest, List<File> aOutputFiles);
        void onDownloadFailure(DownloadRequest aRequest, Throwable aError);
    }

    private class DownloadThread extends Thread{

        private DownloadRequest request;
        private boolean eraseFile;

        /**
         * Defaults to deleting the file when run ends.
         */
        public DownloadThread(DownloadRequest aRequest) {
            request = aRequest;
            eraseFile = true;
        }

        public DownloadThread(DownloadRequest aRequest, boolean aEraseFileAtFinish) {
            request = aRequest;
            eraseFile = aEraseFileAtFinish;
        }

        /**
         * Every Throwable, including one from createTempFile or one thrown by the success callback
         * itself, is caught and passed to onDownloadFailure. The cleanup in finally runs in every
         * case.
         */
        @Override
        public void run() {

            File out = null;
            FileOutputStream outstream = null;

            try {
                out = createTempFile();
                outstream = new FileOutputStream(out);
                downloadFile(request.url, outstream);
                // downloadFile closes the stream itself; setting it to null here tells finally
                // there is nothing left to close.
                outstream.close();
                outstream = null;

                request.listener.onDownloadSuccess(request, out);
            } catch (Throwable e) {
                request.listener.onDownloadFailure(request, e);
                if (out != null) {
                    // Deleted after the failure callback, for pack downloads as well.
                    out.delete();
                }
            }
            finally {
                // Runs after the listener was called, so the URL is freed only once the callback
                // has returned.
                iRequests.remove(request.url);

                if (outstream != null){
                    try {
                        outstream.close();
                        //no need to set outstream to null it will next go out of scope
                    } catch (IOException e) {
                        //yes do nothing
                    }
                }
                // For a single download, this deletes the file after onDownloadSuccess has
                // returned.
                if (eraseFile && out != null) {
                    out.delete();
                }

            }
        }

        private File createTempFile() throws IOException {
            File outputDir = iContext.getCacheDir();
            File outputFile = File.createTempFile("data_" + System.currentTimeMillis(), null, outputDir);
            return outputFile;
        }

        /**
         *
         * @param aUrl the url of the file to download
         * @param aOut FileOutputStream to write the downloaded data into; closed when done
         * @throws Exception wrapping any failure, including a wrong http response
         */
        protected String downloadFile(String aUrl, FileOutputStream aOut) throws Throwable{

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(aUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both connecting and reading time out after 12,000 ms.
                urlConnection.setConnectTimeout(12 * 1000);
                urlConnection.setReadTimeout(12 * 1000);
                urlConnection.connect();


                // Any status other than 200 is an error, including other 2xx codes such as 204,
                // and the body is then not read.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new ServerHttpException(
                            aUrl,
                            urlConnection.getResponseCode(),
                            "Http error - " + urlConnection.getResponseCode()  + " " + urlConnection.getResponseMessage(),
                            "");
                }


                inputStream = urlConnection.getInputStream();
                int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];
                // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the
                // stream; only bufferLength bytes of each chunk are written.
                while(true) {
                    int bufferLength = inputStream.read(buffer);
                    if (bufferLength == -1) {
                        break;
                    }
                    aOut.write(buffer, 0, bufferLength);
                }

            } catch (Exception e){

                throw new Exception("Error with downloading file: " + aUrl + " \nCaused by: " + e, e);

            } finally {
                // Closing here means the caller's FileOutputStream is closed on every return,
                // whether normal or exceptional.
                try {
                    if (aOut != null) {
                        aOut.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // If this happens this is OK as the closeable resource was
                    // maybe opened in the IF block and had an error
                    // during close.
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Always returns null; the downloaded data goes only to aOut.
            return null;
        }
    }
}

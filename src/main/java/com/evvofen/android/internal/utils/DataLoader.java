/*
 * Fetches byte data for URLs on background threads, serving each URL from an in-memory map first,
 * then from a file in a cache folder, then over HttpURLConnection. load is the entry point: it
 * answers from memory, joins a LoaderThread already fetching that URL, or starts a new one. The
 * thread reads the file, or downloads and saves it, and then notifies its listeners. Every
 * listener callback is posted to the main looper, and image listeners also receive a
 * BitmapDrawable that the thread decodes and shares. After each file save the cache folder is
 * trimmed, oldest-modified files first, under a lock shared by all instances.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

public class DataLoader {
	
	public static final int CACHE_MODE_OFF = 0;
  	public static final int CACHE_MODE_SAVE_IN_CACHE_FOLDER = 1;
  	public static final int CACHE_MODE_SAVE_IN_DATA_FOLDER = 2;
  	
  	/**
  	 * When the folder's total size reaches 100 MiB (104857600 bytes), files are deleted until
  	 * roughly 5 MiB remain. Both products fit in an int before they are widened to long.
  	 */
  	private static final long CACHE_FOLDER_SIZE_LIMIT = 100*1024*1024;
  	private static final long CACHE_FOLDER_CUT_TO_SIZE = 5*1024*1024;
	private static final boolean DBG = false;
	private static final String TAG = DataLoader.class.getSimpleName();
	/**
	 * Static, so cache trimming is serialized across every DataLoader instance, including
	 * instances that use different folders.
	 */
	private static Object mLock = new Object(); 
	
	/**
	 * Absolute path of the file cache, or null when file caching is off. isFileCachingOff and
	 * urlToFile both depend on it.
	 */
	private String CACHE_FOLDER;
	
	public DataLoader(Context aContext) {
		this(aContext, CACHE_MODE_SAVE_IN_CACHE_FOLDER);
	}
	
  	public DataLoader(Context aContext, int aCacheMode) {
  		this(aContext, aCacheMode, "DataLoaderFiles");
  	}
  	
  	/**
  	 * Any mode other than the two folder modes, CACHE_MODE_OFF included, leaves CACHE_FOLDER null,
  	 * so file reads and writes are skipped. The in-memory cache is not affected by the mode.
  	 */
  	public DataLoader(Context aContext, int aCacheMode, String aCacheFolderName) {
  		this.iContext = aContext;
  		
  		if ( aCacheMode == CACHE_MODE_SAVE_IN_CACHE_FOLDER ) {
  			CACHE_FOLDER = iContext.getCacheDir().getAbsolutePath() + File.separator + aCacheFolderName;
  		}
  		else if ( aCacheMode == CACHE_MODE_SAVE_IN_DATA_FOLDER )  {
  			CACHE_FOLDER = iContext.getFilesDir().getAbsolutePath() + File.separator + aCacheFolderName;
  		}
  		else {
  			CACHE_FOLDER = null;
  		}
  		
  		// The folder is created up front so that FileOutputStream in saveDataToFile finds an
  		// existing parent directory.
  		if ( CACHE_FOLDER != null ) {
	  		File cacheFolderFile = new File(CACHE_FOLDER); 
	  		if ( !cacheFolderFile.exists() ) {
	  			cacheFolderFile.mkdirs();
	  		}
  		}
  		
  		iEnableCaching = true;
  		iGiphyLoader = false;
  		
  	}
  	
  	/**
  	 * Keyed by URL. Hashtable's synchronized methods let load on the caller's thread and
  	 * dataLoaded on worker threads use it at the same time.
  	 */
  	private Hashtable<String, byte[]> iDataCache = new Hashtable<String, byte[]>();
	/**
	 * Maps each URL to its running LoaderThread so that repeated load calls for that URL share one
	 * fetch.
	 */
	private Hashtable<String, LoaderThread> iLoadingThreads = new Hashtable<String, LoaderThread>();
	
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread whatever thread
	 * produced the data.
	 */
	private Handler iUIHandler = new Handler(Looper.getMainLooper());

	private Context iContext;
	private boolean iEnableCaching;
	private boolean iGiphyLoader;
	
	
	private class LoaderThread extends Thread {
		
		private ArrayList<DataLoaderListener> iListeners;
		private String iUrl;
		/**
		 * Drawable decoded for an earlier image listener. Once a decode succeeds, later image
		 * listeners reuse it instead of decoding again.
		 */
		private BitmapDrawable iDrawableFromData;
		
		public LoaderThread(String aUrl, DataLoaderListener aListner) {
			iListeners = new ArrayList<DataLoaderListener>();
			iUrl = aUrl;
			addListener(aListner);
		}
		
		/**
		 * Locks the same monitor that dataLoaded and failedToDownload hold while iterating, so a
		 * listener added during notification waits instead of modifying the list mid-loop. Null
		 * and duplicate listeners are ignored.
		 */
		public void addListener(DataLoaderListener aListner) {
			if ( aListner != null ) {
				synchronized (this) {
					if ( !iListeners.contains(aListner)) {
						iListeners.add(aListner);
					}
				}
			}
		}

		@Override
		public void run() {
			try {
				byte[] data = loadDataFromFile(iUrl);
				if ( data != null ) {
					dataLoaded(iUrl, data);
				}
				else {
					data = downloadDataFromWeb(iUrl);
				
					newDataLoaded(iUrl, data);
				}
			}
			catch ( Throwable ex ) {
				Log.w(TAG, "Unable to download data !", ex);
				failedToDownload(ex);
			}
			finally { 
				// Removed in every outcome, so a later load for this URL starts a new thread or
				// hits the memory cache instead of attaching to a finished thread.
				iLoadingThreads.remove(iUrl);
			}
		}

		private byte[] loadDataFromFile(final String aUrl) throws Throwable {
			byte[] result = null;
			
			if ( !isFileCachingOff() ) {
				File f = urlToFile(aUrl);
	        	if ( f.exists() ) {
	        		// Touching the modification time on each read lets the oldest-first trim evict
	        		// the least recently used files.
	        		f.setLastModified(new Date().getTime());
	            	FileInputStream is = null;
	            	try {
	            		is = new FileInputStream(f); 
	            		result = readStream(is);
	            	}
	            	catch (Throwable ex) {
	            		Log.w(TAG, "Unable to load data from file !", ex);
	            		// A read failure is treated as a cache miss, so run falls back to
	            		// downloading.
	            		result = null;
	            	}
	            	finally {
	            		closeStream(is);
	            	}
	        	}
			}
        	
			return result;
		}

		/**
		 * Each listener gets its own Runnable, posted to the main thread, carrying this thread's
		 * URL and the error.
		 */
		private void failedToDownload(Throwable ex) {
			synchronized (this) {
				
				for ( final DataLoaderListener l : iListeners ) {
					iUIHandler.post(new Runnable() {
						@Override
						public void run() {
							l.onDataLoadFailure(iUrl, ex);
						}
					});
				}
			}
		}

		/**
		 * The file is saved before listeners are notified. A save failure is only logged and does
		 * not stop notification.
		 */
		private void newDataLoaded(String aUrl, final byte[] aData) {
			saveDataToFile(aUrl, aData);
			dataLoaded(aUrl, aData);
		}
    	
    	private void dataLoaded(final String aUrl, final byte[] aData) {
    		synchronized (this) {
    		// In this mode the bytes go straight to each listener: nothing is stored in iDataCache
    		// and no bitmap is decoded.
    		if ( iGiphyLoader ) {
    				for ( final DataLoaderListener l : iListeners ) {
						iUIHandler.post(new Runnable() {
							@Override
							public void run() {
	    						l.onDataLoaded(aUrl, aData);
	    					}
	    				});
    				}
    		}
    		else {
	    		// Stored before notifying, so a load call that arrives after this point is
	    		// answered from memory.
	    		if ( iEnableCaching ) {
	    			iDataCache.put(aUrl, aData);
	    		}
	    		
	    		for ( DataLoaderListener l : iListeners ) {
	    			// notifyDataLoaded decodes only while iDrawableFromData is null. With two
	    			// image listeners, the first listener's decode result is passed to the second,
	    			// even if the second asked for a different size.
	    			BitmapDrawable drawable = notifyDataLoaded(aUrl, aData, l, iDrawableFromData);
	    			if (drawable != null) {
	    				iDrawableFromData = drawable;
	    			}
	    		}
    		}
    		}
    	}

		/**
		 * Reads the whole response body into memory with default connection settings. An error
		 * status makes getInputStream throw, and that exception reaches the catch in run.
		 */
		private byte[] downloadDataFromWeb(String aUrl) throws Throwable {
			
			byte[] result = null;
			
			URL url;
			HttpURLConnection urlConnection = null;
			InputStream i = null;
			try {
				
				url = new URL(aUrl);
				urlConnection = (HttpURLConnection) url.openConnection(); 
				i = new BufferedInputStream(urlConnection.getInputStream());				
 				
				result = readStream(i);
			} 
			finally {
				closeStream(i);
				// Disconnecting after the stream is closed releases the connection even when
				// reading threw.
				if ( urlConnection != null ) {
					urlConnection.disconnect();
				}
			}
			return result;
		}

		private byte[] readStream(InputStream i) throws IOException {
			return toByteArray(i);
		}

		private byte[] toByteArray(InputStream inputStream) throws IOException
		  {
		    // Reads 4096-byte chunks until read returns -1, so the result holds the whole stream.
		    // An empty stream yields a zero-length array.
		    byte[] buffer = new byte[4096];
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    int numBytesRead = 0;
		    while ((numBytesRead = inputStream.read(buffer)) != -1)
		    {
		      baos.write(buffer,  0,  numBytesRead);
		    }

		    buffer = baos.toByteArray();

		    baos.close();

		    return buffer;
		  }

		private void closeStream(InputStream i) {
			try {
				if ( i != null ) {
					i.close();
				}
			}
			catch ( IOException ex ) {
				Log.w(TAG, "Unable to close input stream !", ex);
			}
		}
	}
	
	/**
	 * On a memory hit, image decoding runs on the calling thread and only the callbacks are
	 * posted. On a miss, all the work moves to a LoaderThread.
	 */
	public void load(String aUrl, DataLoaderListener aListner) {
		byte[] data = iDataCache.get(aUrl);
		
		if ( data != null ) {
			notifyDataLoaded(aUrl, data, aListner, null);
		}
		else {
			LoaderThread t = iLoadingThreads.get(aUrl);
			if ( t != null ) {
				t.addListener(aListner);
			}
			else {
				t = new LoaderThread(aUrl, aListner);
				iLoadingThreads.put(aUrl, t);
				t.start();
			}
		}
	}

	public void clearChachedData() {
		if ( iDataCache != null ) {
			iDataCache.clear();
		}
	}
	
	/**
	 * Sums the sizes of the folder's direct entries. At or above the limit, it sorts them oldest
	 * first and deletes until the deleted bytes cover the total minus 5 MiB. For example, a 110
	 * MiB total gives bytesToRemove of 105 MiB, which leaves about 5 MiB.
	 */
	private void checkIfCacheSizeLimitExceeded() {
		
		File cacheFolderFile = new File(CACHE_FOLDER); 
		if ( cacheFolderFile.exists() && cacheFolderFile.isDirectory() ) {
			long totalCacheSize = 0;
			
			synchronized (mLock) { 
				File[] files = cacheFolderFile.listFiles();
				
				for ( File f : files ) {
					totalCacheSize += f.length();
				}
				
				if ( totalCacheSize >= CACHE_FOLDER_SIZE_LIMIT ) {
					long bytesToRemove = totalCacheSize - CACHE_FOLDER_CUT_TO_SIZE;
					
					// sort by modification date
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2)
					    {
					        return Long.valueOf(f1.lastModified()).compareTo((Long)f2.lastModified());
					    } 
					});
					
					long removedSize = 0;
					
					for ( File f : files ) {
						long len = f.length();
						boolean deleted = f.delete();
						// Only files that were actually deleted count toward removedSize, so a
						// failed delete makes the loop move on to newer files.
						if ( deleted ) {
							removedSize += len;
						}
								
						
						if ( removedSize >= bytesToRemove ) {
							break;
						}
					}
				}
				
			}
		}
	}

    /**
     * Writes caller-supplied bytes to the file that a later load for aUrl would read. It does not
     * touch the in-memory cache.
     */
    public void cashDataToFileManually(String aUrl, byte[] aData) {
   		saveDataToFile(aUrl, aData);
    }

   private void saveDataToFile(String aUrl, final byte[] aData) {
    	if ( !isFileCachingOff() ) {
	    	File f = urlToFile(aUrl);
	    	// The old file is deleted first, and a failed write deletes the partial file, so later
	    	// loads download the data again.
	    	if ( f.exists() ) {
	    		f.delete();
	    	}
	       	FileOutputStream os = null;
	       	try {
	       		os = new FileOutputStream(f);
	       		os.write(aData);
	       	}
	       	catch (Throwable ex) {
	       		Log.w(TAG, "Unable to save data to file !", ex);
	       		f.delete();
	       	}
	       	finally {
	       		Utils.closeStream(os);
	       	}
		    
		    checkIfCacheSizeLimitExceeded();
    	}
    }

    private File urlToFile(String aUrl) {
		// The file name is the decimal String.hashCode of the URL, which can be negative, for
		// example "-1234".
		String fileName = "" + aUrl.hashCode();
		String path = CACHE_FOLDER + "/" + fileName;
		File f = new File(path);
		return f;
	}

    /**
     * Decodes on the calling thread when the listener is an ImageLoaderListener and no drawable
     * was passed in. It uses the listener's required size when both dimensions are positive. The
     * posted Runnable calls onImageLoaded or onImageDecodeFailure first, then onDataLoaded.
     * Returns the drawable it used or decoded, or null, so callers can reuse it.
     */
    private BitmapDrawable notifyDataLoaded(final String aUrl, final byte[] aData, final DataLoaderListener aListener, BitmapDrawable aDrawableFromData) {
		
		if ( aListener != null ) {
			// Only image listeners trigger decoding; a plain DataLoaderListener receives just the
			// bytes.
			final ImageLoaderListener imageListener = (aListener instanceof ImageLoaderListener ? (ImageLoaderListener) aListener : null);
			
			if ( imageListener != null && aDrawableFromData == null ) {
				Bitmap bmp = null;
				
				if ( imageListener.reqWidth > 0 && imageListener.reqHeight > 0 ) {
					bmp = BitmapUtils.decodeBitmapForSize(aData, imageListener.reqWidth, imageListener.reqHeight, imageListener.reqSmallerThenSize);
				}
				else {
					bmp = BitmapFactory.decodeByteArray(aData, 0, aData.length);
				}
				
				aDrawableFromData = bmp != null ? new BitmapDrawable(iContext.getResources(), bmp) : null;
			}
			
			final BitmapDrawable drawableFromData = aDrawableFromData;
			
			iUIHandler.post(new Runnable() {
				public void run() {
					if ( imageListener != null ) {
						if ( drawableFromData != null ) {
							imageListener.onImageLoaded(aUrl, drawableFromData);
						}
						else {
							Log.w(TAG, "Unable to decode image from url - " + aUrl);
							imageListener.onImageDecodeFailure(aUrl);
						}
					}
					
					aListener.onDataLoaded(aUrl, aData);
				}
			});
		}
		
		return aDrawableFromData;
    }

	public static interface DataLoaderListener {
		public void onDataLoaded(String aUrl, byte[] aData);
		public void onDataLoadFailure(String aUrl, Throwable aError);
	}
	
	/**
	 * Its private fields are read by the enclosing DataLoader in notifyDataLoaded. A size of 0 in
	 * either dimension means a full-size decode.
	 */
	public abstract static class ImageLoaderListener implements DataLoaderListener {
	
		private int reqWidth = 0;
		private int reqHeight = 0;
		private boolean reqSmallerThenSize = true;
		
		/**
		 * Empty by default, so subclasses only need onImageLoaded. This method is still called
		 * after the image callback.
		 */
		@Override
		public void onDataLoaded(String aUrl, byte[] aData) {}
		public void onImageDecodeFailure(String aUrl) {}

		public abstract void onImageLoaded(String aUrl, BitmapDrawable aDrawable);
		
		/**
		 * Resets aSmallerThenSize to true, the field's initial value.
		 */
		public void setRequiredSize(int aWidth, int aHeight) {
			reqWidth = aWidth;
			reqHeight = aHeight;
			reqSmallerThenSize = true;
		}
		
		public void setRequiredSize(int aWidth, int aHeight, boolean aSmallerThenSize) {
			reqWidth = aWidth;
			reqHeight = aHeight;
			reqSmallerThenSize = aSmallerThenSize;
		}
		
	}

	public boolean isFileCachingOff() {
		return CACHE_FOLDER == null;
	}

	/**
	 * Each LoaderThread reads the flag when its data arrives, so the flag affects fetches that
	 * finish after this call.
	 */
	public void setAsGiphyLoader() {
		iGiphyLoader = true;
	}

	/**
	 * Affects only the in-memory map. File caching is fixed by the mode given to the constructor.
	 */
	public void setEnableCaching(boolean aEnable) {
		iEnableCaching = aEnable;
	}
}

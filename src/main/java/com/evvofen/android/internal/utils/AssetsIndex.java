/*
 * Loads index.txt from the app assets, a JSON array of path strings, into a set, so later lookups
 * are answered from memory. init() must run before getInstance(), which otherwise throws; later
 * init() calls keep the first instance. Paths are matched with a leading '/', and directory
 * entries are recognised by a trailing '/'.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class loads the index file from the assets folder.<br>
 * The index contains the file tree of all assets.<br>
 */
public class AssetsIndex {
	
	private static final String TAG = AssetsIndex.class.getSimpleName();
	private static final boolean DBG = false;
	
	private static final String[] EMPTY_LIST = new String[0];
	
	private static AssetsIndex sInstance;
	
	private HashSet<String> iFilenames;
	
	
	/**
	 * If the constructor throws, sInstance stays null, so a later init() call tries loading the
	 * index again.
	 */
	static public void init(Context aContext) throws IOException, JSONException{
		if(sInstance == null){
			sInstance = new AssetsIndex(aContext);
		}
	}
	
	static public AssetsIndex getInstance(){
		if(sInstance == null)throw new NullPointerException("sInstance == null! Did you forgot to call init() ?");
		return sInstance;
	}

	private AssetsIndex(Context aContext) throws IOException, JSONException{
		iFilenames = new HashSet<String>();

		InputStream indexIs = null;
		
		try {
			if(aContext == null) throw new NullPointerException("aContext == null!");
			
			indexIs = aContext.getAssets().open("index.txt");
			if(indexIs == null) throw new FileNotFoundException("Unable to find index.txt !");
			
			String fileContent = Utils.getStringFromInputStream(indexIs);
			JSONArray filenamesArray = new JSONArray(fileContent);
			for (int j = 0; j < filenamesArray.length(); j++) {
				// Each element is cast to String, so a non-string element in the index makes
				// init() throw.
				iFilenames.add((String)filenamesArray.get(j));
			}
			
		} finally {
			Utils.closeStream(indexIs);
		}
	}
	
	
	
	public boolean exists(String aFilePath){
		boolean retVal = false;
		
		if(!Utils.isEmpty(aFilePath)){
			// Relative paths are accepted; "a/b.png" and "/a/b.png" match the same entry.
			if(aFilePath.charAt(0) != '/') aFilePath = '/' + aFilePath;
			retVal = iFilenames.contains(aFilePath);
			
			if(!retVal){
				// A bare name also matches a directory entry, so exists("a") is true when "/a/" is
				// indexed.
				retVal = iFilenames.contains(aFilePath + '/');
			}
		}
		
		return retVal;
	}
	
	
	public boolean isDirectory(String aFilePath){
		boolean retVal = false;
		
		if(!Utils.isEmpty(aFilePath)){
			if(aFilePath.charAt(0) != '/') aFilePath = '/' + aFilePath;
			// Only entries ending in '/' count as directories, so a file entry "/a" never makes
			// isDirectory("a") true.
			if(aFilePath.charAt(aFilePath.length() - 1) != '/') aFilePath = aFilePath + '/';
			
			retVal = iFilenames.contains(aFilePath);
		}
		
		return retVal;
	}
	
	
	public String[] list(String aFilePath, boolean aNamesOnly) {
		String[] retVal = EMPTY_LIST;

		if(!Utils.isEmpty(aFilePath)){
			if(aFilePath.charAt(0) != '/') aFilePath = '/' + aFilePath;
			if(aFilePath.charAt(aFilePath.length() - 1) != '/') aFilePath = aFilePath + '/';

			// The directory itself must be indexed; otherwise the shared empty array is returned.
			if(iFilenames.contains(aFilePath)){
				List<String> itemList = new ArrayList<String>();

				Iterator<String> iter = iFilenames.iterator();

				while(iter.hasNext()){
					String fileName = iter.next();
					if(fileName.length() > aFilePath.length() && fileName.startsWith(aFilePath)){
						// Keeps direct children only: for "/a/", "/a/b.png" and "/a/c/" pass,
						// while "/a/c/d.png" has a '/' at index 4 that is not its last character
						// and is skipped.
						int endSeperatorIndex = fileName.indexOf('/', aFilePath.length() + 1);
						if(endSeperatorIndex != -1 && endSeperatorIndex != fileName.length() - 1){
							// this is an entry nested deeper under 'aFilePath' - ignore
						} else {
							// correct the filename to exclude the path (if 'aNamesOnly')
							if(aNamesOnly){
								// File.getName drops a trailing '/', so "/a/c/" becomes "c".
								fileName = new File(fileName).getName();
							}
							
							itemList.add(fileName);
						}
					}
				}

				retVal = new String[itemList.size()];
				itemList.toArray(retVal);
			}
		}

		return retVal;
	}
	
	
}

/*
 * Reads theme files and directory listings either from the app's packaged assets or from the file
 * system, as chosen once per instance by a flag. The path-array list merges the listings of
 * several paths, open returns a stream for one file, and openToByteArray reads a whole file and
 * closes the stream even if reading fails.
 */
package com.evvofen.android.internal.theme;

import android.content.Context;

import com.evvofen.android.internal.utils.AssetsIndex;
import com.evvofen.android.internal.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileAccess {
	/**
	 * Has no effect.
	 */
	public static void init(Context aContext) {
	}

	private boolean iFromAssests;
	private Context iContext;

	public FileAccess(Context aContext, boolean aFromAssests) {
		iContext = aContext;
		iFromAssests = aFromAssests;
	}

	String[] list(String[] pathList) throws IOException {
	    // Starting from an empty array means an empty pathList returns an empty array; each path's
	    // names are appended in the order of pathList.
	    String[] retVal = new String[0];
        for (String path : pathList) {
            retVal = Utils.addAll(retVal, list(path));
        }
        return retVal;
    }
	
	String[] list(String aPath) throws IOException {
		String[] retVal;
		if (iFromAssests)
			retVal = AssetsIndex.getInstance().list(aPath, true);
		else 
			retVal = new File(aPath).list();	
		
		// File.list returns null for a path that is not a readable directory, so that case and a
		// null asset listing both become an empty array, letting callers merge results without
		// null checks.
		return retVal != null ? retVal : new String[0];
	}

	InputStream open(String aPathToFile) throws IOException {
		InputStream ret = null;
		if (iFromAssests) {
			ret = iContext.getAssets().open(aPathToFile);
			if (ret == null)
				throw new FileNotFoundException("Filename does not exists - " + aPathToFile);
		} else
			ret = new FileInputStream(new File(aPathToFile));

		return ret;
	}

	byte[] openToByteArray(String aPathToFile) throws IOException {
		InputStream stream = open(aPathToFile);
		byte[] retVal;
		try {
			retVal = Utils.inputStreamToByteArray(stream);
		} finally {
			Utils.closeStream(stream);
		}

		return retVal;
	}
}

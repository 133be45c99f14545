/*
 * Describes one keyboard theme stored under path/themeId, either in packaged assets or on the file
 * system. The constructor reads themeInfo.json for the name and for the hidden and generated
 * flags, and it fails with MissingResourceException if the file cannot be read or has no name.
 * getDrawable decodes a preview image sized for the caller on first use and caches it until
 * releaseInfo recycles its bitmap. Preinstalled and deletable status both follow from the assets
 * flag, and the two are always opposite.
 */
package com.evvofen.android.internal.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evvofen.android.internal.utils.BitmapUtils;
import com.evvofen.android.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KBThemeInfo {
	private static final String TAG = KBThemeInfo.class.getSimpleName();
	private static final boolean DBG = false;

	private Date iDateCreated;
	private FileAccess iFileAccess;
	private String iPath;
	private String iThemeId;
	private String iThemeName;
	private Context iContext;

	private Drawable iThemeDrawable;

	private boolean iIsPreinstalled; // When theme is from ASSESTS it is preinstalled.
	private boolean iIsDeletable; // Only themes from the MEMORY!!! are deletable.
	private boolean iIsHidden;
	private boolean iIsGeneratedTheme;

	public KBThemeInfo(Context aContext, String aThimeId, String aPath, boolean aFromAssests) {
	    long startLoadingTime = System.currentTimeMillis();
	    
		iContext = aContext;
		iThemeId = aThimeId;
		iPath = aPath;
		iFileAccess = new FileAccess(aContext, aFromAssests);
		
		iIsPreinstalled = aFromAssests;
		iIsDeletable = !iIsPreinstalled;
		
		InputStream istr = null;
		try {
			// The file is read from <path>/<themeId>/themeInfo.json, and its lines are joined
			// without separators before parsing.
			istr = iFileAccess.open(aPath + "/" + iThemeId + "/themeInfo.json");
			BufferedReader r = new BufferedReader(new InputStreamReader(istr));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
			    total.append(line);

			JSONObject myJson = new JSONObject(total.toString());
			// getString throws JSONException when the name is missing, which turns into a
			// MissingResourceException below, while the two flags default to false.
			iThemeName = myJson.getString("keyboardThemeName");
			iIsHidden = myJson.optBoolean("isHidden", false);
			iIsGeneratedTheme = myJson.optBoolean("generatedTheme", false);
			
			// File.lastModified returns 0 for a path that does not exist, so the date then falls
			// back to the epoch.
			setDateCreated();
		} catch (IOException e) {
			throw new MissingResourceException("json filename does not exists in main folder " + aThimeId, "Json",
					aThimeId);
        } catch (JSONException e) {
			throw new MissingResourceException("json filed is missing! " + e.toString(), "Json", aThimeId);
		} finally {
			Utils.closeStream(istr);
		}
	}

	public boolean isDrawableLoaded() {
		return iThemeDrawable != null;
	}
	public void releaseInfo() {
		// Casts to BitmapDrawable, which is the only type getDrawable stores, and after recycling
		// the next getDrawable call decodes the preview again.
		if(this.isDrawableLoaded()) {
    		((BitmapDrawable)iThemeDrawable).getBitmap().recycle();
			iThemeDrawable = null;
		}
	}
	public Drawable getDrawable(int aWidth, int aHeight) {
		Drawable ret = null;
		if (!isDrawableLoaded()) {

			byte[] byteArray = null;
			// Each candidate suffix is tried in order, and the first <path>/<themeId><suffix>.jpg
			// that reads successfully is used.
			List<String> allPossiblePaths = KBThemeProps.createAllPossiblePaths("ginger_sdk_theme_preview",
					iContext);
			for (String file : allPossiblePaths) {
				try {
					String filePath = iPath + "/" + iThemeId  + file + ".jpg";
					byteArray = iFileAccess.openToByteArray(filePath);
					break;
				} catch (IOException ex) {
					// try the next filename
				} catch (OutOfMemoryError ex) {
					// Running out of memory returns null instead of throwing, so callers must
					// handle a null drawable.
					return ret;
				} 
			}
			
			// Reached only when every candidate failed to open, and unlike a failed decode, a
			// missing preview is treated as an error.
			if(byteArray == null) {
				throw new MissingResourceException("Keyboard preview does not exists! " + iThemeId, "Drawable",
						iThemeId);
			}
			Bitmap bmp;
			try {
				// A null decode result or running out of memory also yields null, and nothing is
				// cached in that case.
				bmp = BitmapUtils.decodeBitmapForSize(byteArray, aWidth, aHeight, true);
				if (bmp == null)
					return ret;
			} catch (OutOfMemoryError e) {
				return ret;
			}
			// The drawable is cached, so later calls return it whatever width and height they
			// pass.
			iThemeDrawable = new BitmapDrawable(iContext.getResources(), bmp);
			
			return iThemeDrawable;
		} else {
			return iThemeDrawable;
		}
	}

	private void setDateCreated() {
		File file = new File(iPath + "/" + iThemeId);
		iDateCreated = new Date(file.lastModified());
	}
	
	public String getName() {
		return iThemeName;
	}

	public String getId() {
		return iThemeId;
	}
	

	public boolean isDeletable() {
		return iIsDeletable;
	}

	public boolean isPreinstalled() {
		return iIsPreinstalled;
	}
	
	public boolean isHidden() {
		return iIsHidden;
	}

	public Date getDateCreated() {
		return iDateCreated;
	}
	
	/**
	 * Only generated themes count as editable.
	 */
	public boolean isEditable() {
	    return iIsGeneratedTheme;
	}
	
    public boolean isGeneratedTheme() {
        return iIsGeneratedTheme;
    }

}

/*
 * Loads one keyboard theme from a folder named by the theme ID under a base path, read through
 * FileAccess either from app assets or from files. The constructor parses themeInfo.json into a
 * JSONObject that backs the typed getters for colors, ints, booleans and strings. getDrawable
 * builds a list of candidate image paths ordered by screen size, orientation and density, and
 * opens the first one that exists. It decodes that image scaled to the screen density and caches
 * the bitmap per orientation in iLoadedAssets. release recycles the cached bitmaps and marks the
 * object released, after which the JSON getters and getDrawable throw IllegalStateException.
 */
package com.evvofen.android.internal.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class KBThemeProps {
	private static final String TAG = KBThemeProps.class.getSimpleName();
	private static final boolean DBG = false;
	
	protected final static String DPI_PREFIX = "@";
	private final static String THEME_NAME = "keyboardThemeName";

	/**
	 * The index from getIndexOfSize is where the search starts, so an xlarge device tries
	 * "/xlarge", then "/large", then the unsuffixed folder, while a default-size device tries only
	 * "".
	 */
	static String[] sizes = { "/xlarge", "/large", "" }; //The chosen size determines which tests will be done first
	/**
	 * Ordered from densest to sparsest; createAllPossiblePaths first walks from the device's entry
	 * toward index 0, then from the next entry toward the end.
	 */
	static String[] dpis = { DPI_PREFIX + "xxxhdpi", DPI_PREFIX + "xxhdpi", DPI_PREFIX + "xhdpi", DPI_PREFIX + "hdpi", DPI_PREFIX + "tvdpi",DPI_PREFIX + "mdpi", DPI_PREFIX + "ldpi" };

	/**
	 * Extensions are tried in this order for each candidate path, so a plain ".png" wins over a
	 * ".9.png" with the same base name.
	 */
	String[] imagesTypes = { ".png", ".9.png", ".jpg" };
	/**
	 * Decoded bitmaps keyed by asset name, with a "land/" prefix for landscape; every Drawable
	 * generated from an entry shares its bitmap, and all entries are recycled by release.
	 */
	Hashtable<String, BitmapAsset> iLoadedAssets = new Hashtable<String, BitmapAsset>();
	/**
	 * Holds orientation-qualified names ("name" or "name/land") of ignorable assets that were
	 * searched for and not found, so later calls return null without touching storage.
	 */
	HashSet<String> iNotFoundIgnoreList = new HashSet<String>();

	/**
	 * For a name in this set, getDrawable returns null instead of throwing when no file matches.
	 */
	HashSet<String> iAssetsIgnoreList = new HashSet<String>() {
		{
			//assets without any dpi+size version.
			add("correction_panel_background");
			add("keyboard_next");
			add("keyboard_done");
			add("content_icon");
			add("content_icon_v2");
			add("ab_add_app_icon");
		}
	};

	/**
	 * Consulted by getColor and optColor only when the requested key is absent from the JSON.
	 */
	Hashtable<String, String> iColorFallbackList = new Hashtable<String, String>() {
		{
			// key=new color, value-old color name 
			put("cpNumberTextColor", "cpTextColor");
		}
	};

	String themeID;
	String basePath;
	boolean isFromAssets;
	JSONObject myJson;
	
	private boolean iReleased = false;
	/**
	 * Filled lazily from the JSON by hasSpacesBetweenKeys and isDark; null means the value has not
	 * been read successfully yet.
	 */
	Boolean hasSpacesBetweenKeys = null;
	Boolean isDark = null;

	public KBThemeProps(String iThemeId, Context context, String path, boolean aFromAssets)  {
		themeID = iThemeId;
		basePath = path;
		isFromAssets = aFromAssets;
		FileAccess fileAccess = new FileAccess(context,aFromAssets);
		InputStream istr = null;
		InputStreamReader reader = null;
		try {
			// The file is read from basePath/themeID/themeInfo.json, the same path saveJsonInfo
			// writes to.
			istr = fileAccess.open(basePath +"/" + themeID + "/" + "themeInfo.json");
			reader = new InputStreamReader(istr);
		
			BufferedReader r = new BufferedReader(reader);
		
			StringBuilder total = new StringBuilder();
			String line;
		    while ((line = r.readLine()) != null) {
		        // Lines are joined without separators; JSON allows no raw newline inside a string,
		        // so the parse result is unaffected.
		        total.append(line);
		    }
		    myJson =  new JSONObject(total.toString());
		} catch (Throwable e) {
			// Any failure here, whether the file is missing or the JSON is malformed, is rethrown
			// as MissingResourceException with the original message.
			throw new MissingResourceException(e.getMessage(), null, "");
		} finally {
			closeStream(reader);
			closeStream(istr);
		}
	}

	public String getThemeID() {
		return themeID;
	}

	/**
	 * Recycles every cached bitmap, so Drawables handed out earlier that share those bitmaps must
	 * not be drawn afterwards.
	 */
	public synchronized void release() {
		cleanLoadedAssets(true);
		myJson = null;
		themeID = "";
		iNotFoundIgnoreList.clear();
		iReleased = true;
	}

	private void cleanLoadedAssets(boolean aWithRecycle) {
		if (aWithRecycle) {
			//Recycle all bitmap that were created in this theme
			Enumeration<BitmapAsset> iter = iLoadedAssets.elements();
			while (iter.hasMoreElements()) {
				BitmapAsset asset = iter.nextElement();
				asset.recycle();
			}
		}
		iLoadedAssets.clear();
	}

	private boolean isAPic(String aFileName) {
		boolean ret = false;
		for (String s : imagesTypes) {
			if (aFileName.contains(s)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public Drawable getDrawable(String fileName, Context context) {
		return getDrawable(fileName, false, context);
	}

	/**
	 * Resolves orientation, then checks the not-found set, then the cache, and only then searches
	 * storage. Storage failures other than IOException are not caught and propagate to the caller.
	 */
	public Drawable getDrawable(String fileName, boolean forceLanscape, Context context) {
		Drawable retVal;
		throwExceptionIfReleased();
		
		boolean isCurrentLand = false;
		if (forceLanscape) {
			isCurrentLand = true;
		} else {
			Resources resources = context.getResources();
			int orientation = resources.getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isCurrentLand = true;
			}
		}
		String filenameWithOrian = fileName;
		if (isCurrentLand) {
			// The "/land" suffix forms the key of iNotFoundIgnoreList, which is a different format
			// from the "land/" prefix used for cache keys.
			filenameWithOrian += "/land";
		}
		
		if (iNotFoundIgnoreList.contains(filenameWithOrian)) {
			retVal = null;
		} else {
			//First check if cache has our drawable and return it
			retVal = getDrawableFromCache(fileName, context, isCurrentLand);
			if (retVal == null) {
				//Drawable is not in cache - load it and put it in cache
				List<String> allPossiblePaths = createAllPossiblePaths(fileName, context);
				FileAccess iFileAccess = new FileAccess(context,isFromAssets); 
				//Load all the possible paths with all the possible images types, when one is found return the result
				for (int i = 0; i < allPossiblePaths.size(); i++) {
					String fileNameWithDp = allPossiblePaths.get(i);
					// Landscape candidates contain "land/" (for example "/land/key@hdpi"), so in
					// portrait only the unqualified folders are tried.
					if (!isCurrentLand && fileNameWithDp.contains("land/")) {
						continue;
					}
					for (String filesToLoad : imagesTypes) {
						InputStream istr = null;
						try {
							String filePath = basePath + "/" + themeID + fileNameWithDp + filesToLoad;
							istr = iFileAccess.open(filePath);
							BitmapAsset retVal1 = null;
							// A ".9." path is decoded with a padding Rect that BitmapFactory
							// fills; the padding is kept only when the decoded chunk is a valid
							// nine-patch chunk.
							if (filePath.contains(".9.")) {
								Rect paddingRect = new Rect();
								Bitmap bitmap = createBitmapFromFileName(istr, fileNameWithDp, paddingRect, context);
								byte[] chunk = bitmap.getNinePatchChunk();
								// Only bitmaps carrying a valid nine-patch chunk are kept as
								// nine-patch. Otherwise the decoded bitmap is kept as a plain
								// bitmap.
								if (NinePatch.isNinePatchChunk(chunk)) {
									retVal1 = new BitmapAsset(context.getResources(), bitmap, paddingRect);
								} else {
									retVal1 = new BitmapAsset(context.getResources(), bitmap, null);
								}
							}
											
							// Reached only for ".png" and ".jpg" paths, because a ".9." path
							// always sets retVal1 or throws. A null decode result makes the
							// BitmapAsset constructor throw NullPointerException, which this loop
							// does not catch.
							if (retVal1 == null) { //retVal is null  - load regular bitmap
								Bitmap bitmap = createBitmapFromFileName(istr, fileNameWithDp, null ,context);
								retVal1 = new BitmapAsset(context.getResources(), bitmap, null);
							}
							// The cache is filled before returning, so the next call with the same
							// name and orientation is served by getDrawableFromCache.
							addDrawableToCache(fileName, retVal1, isCurrentLand);
							retVal = retVal1.generateDrawable(filenameWithOrian);
							// Returning from inside try still runs finally, which closes the
							// stream.
							return retVal;
						} catch (IOException e) {
							//Continue to try another
						} finally {
							closeStream(istr);
						}
					}
				}
				//No drawable was found - throw exception unless the asset may be missing.
				if (!iAssetsIgnoreList.contains(fileName)) {
					throw new MissingResourceException("Drawable does not exists - " + fileName + " in theme " + getName(), "Drawable", fileName);
				} else {
					// Recording the miss makes the next request for this name and orientation
					// return null at the not-found check; only release clears the set.
					iNotFoundIgnoreList.add(filenameWithOrian);
				}
			}
		}
		return retVal;
	}
	


	private void addDrawableToCache(String name,BitmapAsset asset, boolean isCurrentLand) {

		String stringForHash = name;
		if (isCurrentLand) {
			// Portrait and landscape copies of the same name coexist under different keys, for
			// example "key" and "land/key".
			stringForHash = "land/" + name;
		}
		
		iLoadedAssets.put(stringForHash, asset);
	}

	/**
	 * Removal uses the exact key, so a landscape entry must be removed as "land/" + name.
	 */
	public void removeDrawableFromCache(String name) {
		iLoadedAssets.remove(name);
	}

	/**
	 * Decodes so that BitmapFactory scales from the density in the file name to the screen's
	 * density, with inScaled enabled.
	 */
	private Bitmap createBitmapFromFileName(InputStream aIstr, String aFileName, Rect aRect, Context aContext) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Takes the density suffix starting at the first "@"; for "/large/land/key@hdpi" this
		// gives "@hdpi".
		String inDpi = aFileName.substring(aFileName.indexOf(DPI_PREFIX), aFileName.length());
		options.inDensity = ThemeProvider.getDpiFromString(inDpi);
		Resources r = aContext.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		options.inTargetDensity = metrics.densityDpi;
		options.inScaled = true;
		return BitmapFactory.decodeStream(aIstr, aRect, options);
	}

	/**
	 * Builds landscape candidates first (j == 0), then portrait (j == 1). For each size from the
	 * device's size onward, it adds the device density, then denser ones, then sparser ones.
	 */
	protected static List<String> createAllPossiblePaths(String fileName, Context context) {
		List<String> allPossiblePaths = new Vector<String>();
		String landStr = "";
		String fileNameWithDp = "";
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		int dpi = metrics.densityDpi;
		String dpiString = dpiIntToString(dpi);
		int indexOfDpi = getIndexOfDpi(dpiString);
		int indexOfSize = getIndexOfSize(context);
		for (int j = 0; j < 2; j++) {
			for (int i = indexOfSize; i < sizes.length; i++) {
				landStr = "";
				if (j == 0) {
					// Both branches set landStr to "/land", since landStr was just reset to "".
					if (sizes[i].equals("")) {
						landStr += "/land";
					} else {
						landStr = "/land";
					}
				}
				String additionalPath = sizes[i] + landStr;
				// For an xhdpi device (index 2), this adds @xhdpi, @xxhdpi, @xxxhdpi, and the next
				// loop adds @hdpi, @tvdpi, @mdpi, @ldpi.
				for (int k = indexOfDpi; k >= 0; k--) {
					fileNameWithDp = additionalPath + "/" + fileName + dpis[k];
					allPossiblePaths.add(fileNameWithDp);
				}
				for (int k = indexOfDpi + 1; k < dpis.length; k++) {
					fileNameWithDp = additionalPath + "/" + fileName + dpis[k];
					allPossiblePaths.add(fileNameWithDp);

				}
			}
		}
		return allPossiblePaths;
	}

	private static int getIndexOfSize(Context context) {
		
		// Checks the xlarge flag first, so a configuration flagged both xlarge and large maps to
		// 0.
		return context.getResources().getBoolean(R.bool.isXLargeAssets) ? 0 : context.getResources().getBoolean(R.bool.isLargeAssets) ? 1 : 2; 
}

	/**
	 * When nothing matches, including the "" returned for an unlisted density, the result is 0, so
	 * the search starts at xxxhdpi and descends.
	 */
	private static int getIndexOfDpi(String string) {
		int ret = 0;

		for (int i = 0; i < dpis.length; i++) {
			if (dpis[i].equals(DPI_PREFIX + string)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Only exact platform density constants are mapped; any other densityDpi yields "".
	 */
	private static String dpiIntToString(int dpi) {
		return dpi == DisplayMetrics.DENSITY_XXXHIGH ? "xxxhdpi" 
							: (dpi == DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" 
							: dpi == DisplayMetrics.DENSITY_XHIGH ? "xhdpi" 
							: dpi == DisplayMetrics.DENSITY_HIGH ? "hdpi" 
							: dpi == DisplayMetrics.DENSITY_TV ? "tvdpi" 
							: dpi == DisplayMetrics.DENSITY_MEDIUM ? "mdpi" 
							: dpi == DisplayMetrics.DENSITY_LOW ? "ldpi" 
							: "");
	}

	/**
	* Gets color from theme props.
	* If color exists in json it will convert it into int.
	* If color doesn't exists in json, it will try to get it from fallback hashtable, if it's not there too - exception will be thrown.
	* 
	* @param aColorName
	* @return the corresponding color to the given name - stored in the json file.
	*/
	public int getColor(String aColorName) {
		throwExceptionIfReleased();
		int retVal;
		String colorString = optString(aColorName);
		if (colorString == null) {
			if (iColorFallbackList.containsKey(aColorName)) {
				final String oldColorName = iColorFallbackList.get(aColorName);
				// getString throws MissingResourceException when the older key is missing as well.
				colorString = getString(oldColorName);
			} else {
				throw new MissingResourceException("String name does not exists in json - " + aColorName, "String", aColorName);
			}
		}
		try {
			// "0,128,255,200" becomes Color.argb(200, 0, 128, 255); any other form goes to
			// Color.parseColor, for example "#FF0080".
			retVal = stringToColor(colorString);
		} catch (Throwable e) {
			throw new IllegalThemeException("Unable to parse color value of " + aColorName + " -> " + colorString + "\n"+ e.getMessage());
		}
		return retVal;
	}

	/**
	* Gets color from theme props.
	* If color exists in json it will convert it into int.
	* If color doesn't exists in json, it will try to get it from fallback hashtable, if it's not there too - default value will be returned.
	* 
	* @param aColorName
	* @param aDefColor the color to return in case color wasn't found.
	* @return the corresponding color to the given name - stored in the json file.
	*/
	public int optColor(String aColorName, int aDefColor) {
		throwExceptionIfReleased();

		int retVal = aDefColor;
		String colorString = optString(aColorName);
		if (colorString == null) {
			if (iColorFallbackList.containsKey(aColorName)) {
				final String oldColorName = iColorFallbackList.get(aColorName);
				// This may still be null; stringToColor then throws on the null, the exception is
				// swallowed below, and aDefColor is returned.
				colorString = optString(oldColorName);
			} else {
				return retVal;
			}
		}
		try {
			retVal = stringToColor(colorString);
		} catch (Throwable e) {
			//Ignore exceptions
		}
		return retVal;
	}

	public JSONObject getJsonProps() {
		return myJson;
	}
	
	public int optInt(String name, int defaultValue) {
		throwExceptionIfReleased();
		// A missing or non-numeric value yields defaultValue rather than an exception.
		return myJson.optInt(name, defaultValue);
	}

	public int getInt(String name) {
		int retVal;
		throwExceptionIfReleased();
		try {
			retVal = myJson.getInt(name);
		} catch (Throwable e) {
			throw new MissingResourceException("integer does not exists in json - " + name, "Integer", name);
		}
		return retVal;
	}

	public boolean getBoolean(String name) {
		boolean retVal;
		throwExceptionIfReleased();
		try {
			retVal = myJson.getBoolean(name);
		} catch (Throwable e) {
			throw new MissingResourceException("boolean does not exists in json - " + name, "Boolean", name);
		}
		return retVal;
	}

	public String getName() {
		throwExceptionIfReleased();
		return getString(THEME_NAME);
	}

	public void setName(String aThemeName) throws JSONException {
		throwExceptionIfReleased();
		// The change lives only in memory until saveJsonInfo writes it out.
		myJson.put(THEME_NAME, aThemeName);
	}

	public String getString(String stringName) {
		String retVal = "";
		throwExceptionIfReleased();
		try {
			retVal = myJson.getString(stringName);
		} catch (Throwable e) {
			throw new MissingResourceException("String name does not exists in json - " + stringName, "String", stringName);
		}
		return retVal;
	}
	
	public String optString(String stringName, String fallback) {
		throwExceptionIfReleased();
		return myJson.optString(stringName, fallback);
	}

	private String optString(String aStringName) {
		throwExceptionIfReleased();
		String retVal = null;
		// With null as the fallback, a missing key returns null, which getColor and optColor use
		// to detect absence.
		retVal = myJson.optString(aStringName, retVal);
		return retVal;
	}

	private int stringToColor(String aClolorStr) {
		String[] rgb = aClolorStr.split(",");
		// Four comma-separated parts are read as red, green, blue, alpha; the alpha comes last in
		// the string but first in Color.argb.
		if (rgb.length == 4) {
			return Color.argb(Integer.parseInt(rgb[3]), Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
		} else {
			return Color.parseColor(aClolorStr);
		}
	}

	/**
	 * Stores the caller's bitmap under the current orientation's key, so release recycles it along
	 * with the theme's own bitmaps.
	 */
	public void addDynamicDrawable(String name, Context context ,Bitmap bitmap) {
		Resources resources = context.getResources();
		int orientation = resources.getConfiguration().orientation;
		boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		BitmapAsset drawable = new BitmapAsset( resources, bitmap,null );
		addDrawableToCache(name, drawable, isLand);
	}
	
	/**
	 * Uses the same orientation key as addDynamicDrawable, so a bitmap added in portrait is not
	 * found in landscape.
	 */
	public Drawable getDynamicDrawable(String name,Context context) {
		Resources resources = context.getResources();
		int orientation = resources.getConfiguration().orientation;
		boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		return getDrawableFromCache(name, context, isLand);
	}
	
	/**
	 * Owns one decoded bitmap; padding is non-null only for a valid nine-patch, and that is what
	 * selects the Drawable type.
	 */
	class BitmapAsset {

		private Resources resource;
		private Bitmap bitmap;
		private Rect ninePatchPadding;

		public BitmapAsset(Resources aResource, Bitmap aBitmap, Rect aNinePatchPadding) {
			if (aBitmap == null) {
				throw new NullPointerException("Can't create BitmapAsset with null bitmap!");
			}
			resource = aResource;
			bitmap = aBitmap;
			ninePatchPadding = aNinePatchPadding;
		}
	
		public void recycle() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	
		public Drawable generateDrawable(String aImageName) {
			Drawable retVal;
			if (isNinePatch()) {
				// The chunk is read again from the bitmap on each call, and the stored padding is
				// passed along with it.
				retVal = new GingerNinePatchDrawable(resource, bitmap, bitmap.getNinePatchChunk(), ninePatchPadding, null, getThemeID(), aImageName);
			} else {
				retVal =  new ThemeBitmapDrawable(resource, bitmap, getThemeID(),aImageName);
			
			}
			return retVal;
		}
	
		public boolean isNinePatch() {
			return ninePatchPadding != null;
		}
	}

	/**
	 * Close errors are ignored because the caller already has its result or is handling another
	 * failure.
	 */
	private void closeStream(InputStream istr) {
		if (istr != null) {
			try {
				istr.close();
			} catch (IOException e) {
				//ignore!
			}
		}
	}
	
	private void closeStream(InputStreamReader istr) {
		if (istr != null) {
			try {
				istr.close();
			} catch (IOException e) {
				//ignore!
			}
		}
	}
	
	/**
	 * A missing key throws from getBoolean and leaves the field null, so each later call retries
	 * the lookup.
	 */
	public boolean hasSpacesBetweenKeys(){
		if (hasSpacesBetweenKeys == null) {
			hasSpacesBetweenKeys = getBoolean("hasSpacesBetweenKeys");
		}
		return hasSpacesBetweenKeys;
	}
	
	public boolean isDark() {
		if (isDark == null) {
			isDark = getBoolean("isDark");
		}
		return isDark;
	}
	
	/**
	 * Called at the start of the JSON accessors and getDrawable, so use after release fails fast
	 * instead of reading a null myJson.
	 */
	public void throwExceptionIfReleased() {
		if (iReleased) {
			throw new IllegalStateException("You are trying to work with released theme props! " +
					"Make sure you are not keeping old theme props as data-member. " +
					"You should call getSelectedKeyboardThemeProps() to work with the current one");
		}
	}
	private Drawable getDrawableFromCache(String fileName, Context context, boolean isCurrentLand) {
		final Drawable retVal;
		//First check if cache has our drawable and return it
		if (isCurrentLand) {
			final String stringForHash = "land/" + fileName;
			final BitmapAsset assetFromHash = iLoadedAssets.get(stringForHash);
			if (assetFromHash != null) {
				// Each cache hit builds a new Drawable over the shared bitmap, with the
				// "land/"-prefixed key as its image name.
				retVal = assetFromHash.generateDrawable(stringForHash);
			} else {
				retVal = null;
			}
		} else {
			final BitmapAsset assetFromHash = iLoadedAssets.get(fileName);
			if (assetFromHash != null) {
				retVal = assetFromHash.generateDrawable(fileName);
			} else {
				retVal = null;
			}
		}
		return retVal;
	}

	/**
	 * Does nothing for asset-backed themes, since assets cannot be written; otherwise it
	 * overwrites themeInfo.json with three-space indentation.
	 */
	public void saveJsonInfo() throws Throwable {
		if (!isFromAssets) {
			String filename = basePath + "/" + themeID + "/" + "themeInfo.json";
			String jsonStr = myJson.toString(3);
			FileOutputStream fos = new FileOutputStream(new File(filename));
			// getBytes with no argument encodes using the platform default charset.
			byte[] bytes = jsonStr.getBytes();
			fos.write(bytes);
			Utils.closeStream(fos);
		}
	}
	
}

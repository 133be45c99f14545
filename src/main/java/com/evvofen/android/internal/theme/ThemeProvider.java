/*
 * Manages which keyboard theme is selected and loads the selected theme's properties and info from
 * app assets or from the app's files directory. Theme ids are found by listing bundled asset
 * folders, the signed-in user's theme folder and a shared folder of generated themes. The selected
 * id lives in memory and in a per-user SharedPreferences file, and a single listener hears about
 * changes. One cached KBThemeProps object serves the selected theme and is released when another
 * id is loaded. A theme builder copies a template from assets, rewrites its JSON and images, and
 * then selects the result.
 */
package com.evvofen.android.internal.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.UserUsageData;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.utils.AssetsIndex;
import com.evvofen.android.internal.utils.Decompress;
import com.evvofen.android.internal.utils.DiskUtils;
import com.evvofen.android.internal.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class ThemeProvider {
    private static final String TAG = ThemeProvider.class.getSimpleName();

    /**
     * Maps theme ids to sort positions 0 to 8. It is filled through an anonymous HashMap subclass
     * with an instance initializer, which is why the serial warning is suppressed.
     */
    @SuppressWarnings("serial")
    public static final HashMap<String, Integer> iPredefineThemesOrder = new HashMap<String, Integer>(){{
        put("com.evvofen.keyboard.theme.new_york_dark", 0);
        put("com.evvofen.keyboard.theme.materialdesignblack",1);
        put("com.evvofen.keyboard.theme.materialdesignwhite",2);
        put("com.evvofen.keyboard.theme.midnight",3);
        put("com.evvofen.keyboard.theme.beijing_light",4);
        put("com.evvofen.keyboard.theme.paris_light",5);
        put("com.evvofen.keyboard.theme.rio_dark",6);
        put("com.evvofen.keyboard.theme.tokyo_neon",7);
        put("ginger keyboard",8);
    }};

	public final static String ASSET_THEME_BUILDER_FOLDER= "theme_builder_folder";
	public final static String ASSET_THEME_FOLDER = "theme_root_folder";
	public final static String THEME_ID = "themeId";
	private static final boolean DBG = false;
    public static final String GINGER_APP_THEME = "com.evvofen.keyboard.theme.ginger_page";

	/**
	 * The class reads this but never assigns it, so it must be set before any default is saved,
	 * selected or compared.
	 */
	public static String DEFAULT_THEME;
	
	/** Folders */
    final static String SD_THEME_FOLDER = "kb_themes";
	/**
	 * Unlike the per-user theme folder, generated themes share one folder under the files
	 * directory for every user.
	 */
	final static String SD_GENERATED_THEMES_FOLDER = "generated_themes";
	
	/** File */
    final static String DEFULT_THEME_PREVIEW = "ginger_sdk_theme_preview";
    

	private static ArrayList<String> sFilesFromAssets;
	/**
	 * In-memory copy of the selected id. It is null until it is read from preferences or set, and
	 * it is cleared again when the user changes.
	 */
	private static String sSelectedTheme = null;
	/**
	 * The only cached props object. getKeyboardThemeProps replaces it when asked for a different
	 * id, and loadCurrentKBThemeProps releases the old one first.
	 */
	private static KBThemeProps currentKBThemeProps;
	/**
	 * When non-null, getSelectedKeyboardThemeProps returns this instead of the selected theme
	 * unless the caller asks to ignore it. It is never persisted.
	 */
	private static KBThemeProps sSampleThemeProps;
	/**
	 * Holds the last info built by generateKBThemeInfo, or null if that build hit a missing
	 * resource.
	 */
	private static KBThemeInfo currentKBThemeInfo;
	
    /**
     * this listener is fired every time the selected theme changes
     */
    private static OnThemeChangedListner iListener;
    /**
     * Receiver waiting for the keyboard to hide so a deferred selection can be applied. At most
     * one is registered at a time.
     */
    private static BroadcastReceiver sOnKeyboardHidden;

	public interface OnThemeChangedListner{
		public void onThemeChanged();
	}
	
	/**
	 * Nulling the field after unregistering lets a second call do nothing instead of unregistering
	 * twice.
	 */
	private static void unregisterOnKeyboardHidden(Context context) {
	    if (sOnKeyboardHidden != null) {
	        BroadcastUtils.unregisterLocal(context, sOnKeyboardHidden);
	        sOnKeyboardHidden = null;
	    }
	}
	
	/**
	 * Changing theme while the input window is visible is deferred until the keyboard-hidden
	 * broadcast arrives. Any earlier pending request is dropped first, so only the latest id is
	 * applied.
	 */
	public static void setSelectedKeyboardThemeProps(final String aThemeId, final Context context, final boolean aSaveThemeSelection) {
	    unregisterOnKeyboardHidden(context);
        if (KeyboardController.isCreated() && KeyboardController.getInstance().isInputWindowShown()) {
    	    sOnKeyboardHidden = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver removes itself before applying, which makes it fire once.
                    unregisterOnKeyboardHidden(context);
                    setSelectedKeyboardThemePropsImpl(aThemeId, context, aSaveThemeSelection);
                }
            };
            BroadcastUtils.registerToOnKeyboardHidden(context, sOnKeyboardHidden);
        } else {
            setSelectedKeyboardThemePropsImpl(aThemeId, context, aSaveThemeSelection);   
        }
	}
	
    /**
     * Set the selected theme id in private field and, if requested, in SharedPreferences
     * @param aThemeId
     * @param context
     * @param aSaveThemeSelection
     */
	public static void setSelectedKeyboardThemePropsImpl(String aThemeId, Context context, boolean aSaveThemeSelection) {
	    
	    // Check if theme exists
	    boolean isThemeExist = false;
	    // Ids not found by getExistingThemeIds are ignored silently: nothing is saved and no
	    // listener runs.
	    for (String themeId : getExistingThemeIds(context)) {
	        if (aThemeId.equals(themeId)) {
	            isThemeExist = true;
	            break;
	        }
	    }
	    if (isThemeExist) {
	        if( aSaveThemeSelection )
	            saveCurrentThemeId(context, aThemeId);

	        // The listener runs only on a real change. Reselecting the current id updates nothing
	        // visible, but it still saves the id if asked.
	        String oldSelected = sSelectedTheme;
            sSelectedTheme = aThemeId;
            
            if(
                    (oldSelected == null || !oldSelected.equals(aThemeId)) &&
                    (iListener != null)
            ){
                iListener.onThemeChanged();
            }
	    }
	}
	
    /**
     * commit writes synchronously. When the id is non-null, a usage event also reports the theme's
     * short id, or "custom" for a generated theme.
     */
    private static void saveCurrentThemeId(Context aContext, String aThemeId ) {
        SharedPreferences.Editor pref = getUserPreferences(aContext).edit();
        pref.putString(THEME_ID, aThemeId);
        pref.commit();
        
        if (aThemeId != null) {
            final UserUsageData uud = AppController.getInstance().getUserUsageData();
            uud.userCurrentTheme.addAttribute("user_current_theme", getThemeName(aContext, aThemeId)).dispatchEvent();
        }
    }

    /**
     * Example: an id "a.b.midnight" with loadable non-generated info gives "midnight". A generated
     * theme gives "custom". Missing info falls back to the short id.
     */
    private static String getThemeName(Context aContext, String aThemeId) {
        KBThemeInfo themeInfo = getKeyboardThemeInfo(aThemeId, aContext);
        if (themeInfo == null) {
            return getShortId(aThemeId);
        }
        boolean isCustomTheme = themeInfo.isGeneratedTheme();
        // The info is released as soon as the flag has been read, because only the boolean is
        // kept.
        themeInfo.releaseInfo();
        return isCustomTheme ? "custom" : getShortId(aThemeId);
    }

    /**
     * Reads preferences only once. Later calls return the in-memory id until userChanged clears
     * it.
     */
    private static String getSelectedFromPref(Context context) {
    	if (sSelectedTheme == null) {
    		sSelectedTheme = getSavedKeyboardTheme(context);
    	}
    	return sSelectedTheme;
    }
    
    /**
     * This property will be override the selected TP and will be not save for future sessions.
     * @param aProps
     */
    public static void setSampleThemeProps(KBThemeProps aProps) {
    	sSampleThemeProps = aProps;
    }
    

	/**
	 * Same as passing false, so a sample set through setSampleThemeProps takes precedence.
	 */
	public static KBThemeProps getSelectedKeyboardThemeProps(Context context) {
		return getSelectedKeyboardThemeProps(context, false);
	}
	/**
	 * Get the sample TP if set and not ignored, otherwise the selected TP
	 * @param context
	 * @param aIgnoreSample 
	 * @return
	 */
	public static KBThemeProps getSelectedKeyboardThemeProps(Context context, boolean aIgnoreSample) {
		KBThemeProps iTP;
		if ((aIgnoreSample) || (sSampleThemeProps == null)) {
			String themeId = getSelectedFromPref(context);
			iTP = getKeyboardThemeProps(themeId, context);
		} else {
			iTP = sSampleThemeProps;
		}
		return iTP;
	}
	
	
	/** Get Selected theme from SP */
	public static String getSavedKeyboardTheme (Context context) {
		// Uses the preferences file of the most recently signed-in user.
		SharedPreferences pref = getUserPreferences(context); 
		
		String themeId = pref.getString(THEME_ID, null);
		// On first use the default id is written back. This also sends the current-theme usage
		// event when the default is non-null.
		if (themeId == null) {
			themeId = DEFAULT_THEME;
			saveCurrentThemeId(context, themeId);
		}

		return pref.getString(THEME_ID, DEFAULT_THEME);
	}
	
	/**
	 * Get the KBThemeProps from private field currentKBThemeProps, loading it if needed.
	 * @param aThemeId
	 * @param context
	 * @return
	 */
	private static KBThemeProps getKeyboardThemeProps (String aThemeId, Context context) {
		
		// Reloads when nothing is cached yet or the cached props belong to another theme.
		// Otherwise the same object is returned without rereading JSON.
		if (currentKBThemeProps == null || !currentKBThemeProps.getThemeID().equals(aThemeId)) {
			loadCurrentKBThemeProps(aThemeId, context);
		}
		return currentKBThemeProps;
	}
	
	/**
	 * Get the theme info for the given theme id 
	 * @param aThemeId
	 * @return
	 */
	 public static KBThemeInfo getKeyboardThemeInfo(String aThemeId, Context context) {
         // Each call builds a new KBThemeInfo, which the caller releases, and returns null when a
         // resource is missing.
         return generateKBThemeInfo(aThemeId, context.getApplicationContext());
	 }
	 
	 /**
	  * Does not touch preferences. With no in-memory selection it falls back to the cached props'
	  * id, and it returns null when neither exists.
	  */
	 public static String getSelectedThemeId() {
	     if ((sSelectedTheme == null) || (Utils.isEmpty(sSelectedTheme))) {
	         String themeId = null;
	         if(currentKBThemeProps != null)
	        	 themeId = currentKBThemeProps.getThemeID();
	         return themeId;
	     } else {
	         return sSelectedTheme;
	     }
	 }
	 
	 /**
	 * Return the ids of all available themes, with the selected theme first
	 * @param context
	 */
	public static String[] getExistingThemeIds(Context context) {
		// The asset list is built once and cached, so asset themes added later are not seen.
		initAssetsListImpl(context);
	    String[] aAssetsFolderList = sFilesFromAssets.toArray(new String[sFilesFromAssets.size()]);

	    String[] aSDThemeList = new String[0];
        // A failure listing the file folders leaves that part empty, and asset themes are still
        // returned.
        try {
        	FileAccess iFileAccess = new FileAccess(context, false);
        	String[] aPathsToTry = createPaths(context);
			aSDThemeList = iFileAccess.list(aPathsToTry);
		} catch (IOException e) {}
        
        // File themes come before asset themes in the combined array.
        String[] aListOfIDs = new String[aAssetsFolderList.length + aSDThemeList.length];
        System.arraycopy(aSDThemeList, 0, aListOfIDs, 0, aSDThemeList.length);
        System.arraycopy(aAssetsFolderList, 0, aListOfIDs, aSDThemeList.length, aAssetsFolderList.length);
        
        String selectedId = getSelectedThemeId();
        if( selectedId != null )
            for (int i = 0; i < aListOfIDs.length; i++) {
                String id = aListOfIDs[i];
                if (selectedId.equals(id)) {
                    aListOfIDs[i] = aListOfIDs[0];
                    aListOfIDs[0] = selectedId;
                }
            }
        
		return aListOfIDs;
	}
	
	/** 
	 * Load theme properties from JSON into private field currentKBThemeProps
	 * @param aThemeId
	 * @param context
	 */
	private static KBThemeProps loadCurrentKBThemeProps(String aThemeId, Context context){
		// Releasing before replacing keeps only one loaded props object alive.
		if (currentKBThemeProps != null) {
			currentKBThemeProps.release();
		}
		currentKBThemeProps = loadKBThemeProps(aThemeId, context);

		return currentKBThemeProps;
	}
	
	/**
	 * Load theme properties from JSON for the given theme id 
	 * @param aThemeId
	 * @return
	 */
	public static KBThemeProps loadKBThemeProps(String aThemeId, Context context) {
		// Returns a new object outside the cache, so the caller owns it and must release it, as
		// updateThemeProps does.
		boolean isAsset = themeExistInAssetes(aThemeId, context);
		String path = getThemeParentFolder(isAsset, aThemeId, context);
        return new KBThemeProps(aThemeId, context, path, isAsset);
	}
	
	
	/**
	 * The result is also stored in currentKBThemeInfo, so each call overwrites that field.
	 */
	private static KBThemeInfo generateKBThemeInfo(String themeId, Context context) {
        boolean isAsset = themeExistInAssetes(themeId, context);
        String path = getThemeParentFolder(isAsset, themeId, context);
        
        try {
            currentKBThemeInfo = new KBThemeInfo(context, themeId, path, isAsset);
        } catch (MissingResourceException e) {
            currentKBThemeInfo = null; 
        }
        return currentKBThemeInfo;
    }
	 
	 /**
	  * Check if device supports the xlarge/large assets and the density
	 */
	public static boolean checkIfDeviceSupport(String size, String dpi, Context contextThemePRovider) {
		// Size is checked first, and density is compared only when the size is supported.
		boolean supportSize, supportDpi;
		// Example: size "/xlarge" on a device whose isXLargeAssets resource is false is
		// unsupported whatever the dpi is.
		if( size.equals("/xlarge") && !contextThemePRovider.getResources().getBoolean(R.bool.isXLargeAssets)){
			supportSize = false;
		} else if( size.equals("/large") && !contextThemePRovider.getResources().getBoolean(R.bool.isLargeAssets)){
			supportSize = false;
		} else {
			supportSize = true;
		}
		
		// Example: "@xhdpi" needs 320, so a 240 dpi device returns false. An unknown dpi string
		// maps to 0 and always passes.
		if (supportSize && 
				(contextThemePRovider.getResources().getDisplayMetrics().densityDpi < getDpiFromString(dpi))){
			supportDpi = false;
		} else 
			supportDpi = true;

		return supportSize && supportDpi;
	}
	
	public static void setOnThemeChangedListner(OnThemeChangedListner aListener){
		iListener = aListener;
	}
	
	public static int getDpiFromString(String string){
		if( string.equals("@xxxhdpi"))
			return 640;
		else if ( string.equals("@xxhdpi"))
			return 480;
		else if ( string.equals("@xhdpi"))
			return 320;
		else if ( string.equals("@hdpi"))
			return 240;
		else if ( string.equals("@tvdpi"))
			return 213;
		else if ( string.equals("@mdpi"))
			return 160;
		else if ( string.equals("@ldpi"))
			return 120;
		else
			return 0;
	}
	
	/**
	 * Unzips into the current user's theme folder. Success means the unzip returned a non-empty
	 * theme id. Both unzip methods lock the class.
	 */
	public static synchronized boolean extractFromZipFile(String pathToZipFile, Context context) {
		String pathToExtractThemeFolder = createPathUser(context);
		String aNewThemeID = Decompress.unZipIt(pathToZipFile, pathToExtractThemeFolder);
		return !Utils.isEmpty(aNewThemeID);
	}
	
	public static synchronized String extractFromZipFileAndGetThemeName(String pathToZipFile, Context context) {
		String pathToExtractThemeFolder = createPathUser(context);
		String aNewThemeID = Decompress.unZipIt(pathToZipFile, pathToExtractThemeFolder);
		return aNewThemeID;
	}
	
	/**
	 * Children are deleted depth-first so the directory is empty before its own delete. Only the
	 * top-level delete result is returned.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    return fileOrDirectory.delete();
	}
	
	/**
	 * Asset themes are never deleted.
	 */
	public static void deleteTheme(String themeId, Context context) {
		boolean isAssetTheme = themeExistInAssetes(themeId, context);
		if (!isAssetTheme) {
			// Set theme to default before delete
			if( themeId.equals(sSelectedTheme)){
				// Moving the selection to the default first keeps a deleted id from staying
				// selected. While the keyboard is shown that switch waits for it to hide, but the
				// delete still goes ahead now.
				setSelectedKeyboardThemeProps(DEFAULT_THEME, context, true);
			}
			String[] aPathsToTry = createPaths(context);
			// Tries the user folder, then the generated folder, and stops after the first one
			// whose delete succeeds.
			for (String path : aPathsToTry) {
				String pathToDelete = path + File.separator + themeId;
				boolean returnCode = deleteRecursive(new File(pathToDelete));
				if (returnCode) {
					break;
				}
			}
		}
	}
	
	public static boolean themeExistInAssetes(String themeId, Context context){
		initAssetsListImpl(context);
		return sFilesFromAssets.contains(themeId);
	}
	
	/**
	 * Build a path for different theme states ( generated, downloaded...)
	 */
	private static String getThemeParentFolder (boolean aIsAsset, String aThemeId, Context context) {
		// For an asset theme the result is the asset folder name, not a file path.
		String path = null;
		if (aIsAsset) {
			path = ASSET_THEME_FOLDER;
		} else {
			// A non-asset theme resolves to the generated folder only if its subfolder exists
			// there. Otherwise it resolves to the user folder, whether or not the theme is
			// present.
			path = createPathGeneratedThemes(context);
			File f = new File(path + File.separator + aThemeId);
			if (!f.exists()) {
				path = createPathUser(context);
			}
		}
		return path;
	}
	
	/** Call when user logout/login */
	public static void userChanged(Context context) {
		// Clearing the id makes getSelectedFromPref reread it from the new user's preferences
		// file. The listener runs even if the id is unchanged.
		sSelectedTheme = null;
		getSelectedFromPref(context);
		if (iListener != null) {
            iListener.onThemeChanged();
        }
	}
	
	/**************************    Methods and classes for theme builder **********************************/
	
	public static class ThemeGeneratedFields {
		/** The theme name */
		public String themeName;
		
		/** The keyboard background image */
		public Bitmap keyboardBackground;
		
		/** The color of keyboard background */
		public int keyboardBackgroundColor;
		
		/** The brightness of keyboard background */
		public int keyboardBackgroundBrightness;
		
		/** The transparency of normal keys */
		public int keyAlpha;
		
		/** The transparency of pressed keys */
		public int keyPressedAlpha;
		
		/**
		 * Bitmap saved as the theme's preview image when non-null.
		 */
		public Bitmap keyboardPreview;
	}
	
	
	/**
	 * Validates the fields, copies the template folder from builder assets into the generated
	 * folder under the target id (a random UUID if null), then writes the props. A failure in that
	 * last step deletes the copied folder and rethrows, so no partial theme is left behind.
	 */
	public static String generateNewTheme(Context aContext,
			String aSourceThemeId, String aTargetThemeId,
			ThemeGeneratedFields aThemeFileds)  throws Throwable  {

		checkThemeGeneratedFields(aThemeFileds);
		// An asset-relative path, read through the AssetManager, not from the files directory.
		String sourcePath = ThemeProvider.ASSET_THEME_BUILDER_FOLDER + File.separator + aSourceThemeId;
		
		if (aTargetThemeId == null) {
			aTargetThemeId = UUID.randomUUID().toString();
		}
		
		String destPath = createPathGeneratedThemes(aContext) + File.separator + aTargetThemeId;
		
		DiskUtils.copyDirFromAssets(sourcePath, destPath, aContext.getAssets());
		
		try {
			updateThemeProps(aContext, aSourceThemeId, aTargetThemeId, aThemeFileds);
		} catch (Throwable ex) {
			DiskUtils.recursiveDelete(new File(destPath));
			throw ex;
		}
		
		return aTargetThemeId;
	}
	
	/**
	 * The copied folder exists in the generated folder by now, so loadKBThemeProps resolves the
	 * target there.
	 */
	public static void updateThemeProps(Context aContext, String aSourceThemeId, String aTargetThemeId, ThemeGeneratedFields aThemeFileds) throws Throwable {
		checkThemeGeneratedFields(aThemeFileds);
		KBThemeProps kbProps = null;
		try {
			kbProps = loadKBThemeProps(aTargetThemeId, aContext);
			JSONObject jsonInfo = kbProps.getJsonProps();
			
			// update root propertis
			jsonInfo.put("generatedTheme", true);
			if (aSourceThemeId != null) {
				jsonInfo.put("sourceThemeId", aSourceThemeId);
			}
			// Overwrites the template's own id and name so the copy stands as its own theme.
			jsonInfo.put("keyboardThemeID", aTargetThemeId);
			jsonInfo.put("keyboardThemeName", aThemeFileds.themeName);
	
			 jsonInfo.put("keyAlpha", aThemeFileds.keyAlpha);
			 jsonInfo.put("keyPressedAlpha", aThemeFileds.keyPressedAlpha);
			 jsonInfo.put("keyboardBackgroundBrightness", aThemeFileds.keyboardBackgroundBrightness);
			 jsonInfo.put("keyboardBackgroundColor", aThemeFileds.keyboardBackgroundColor);
			 kbProps.saveJsonInfo();
			 
			 String destPath = createPathGeneratedThemes(aContext) + File.separator + aTargetThemeId;
			 if (aThemeFileds.keyboardBackground != null) {
				// The background is always written with the "@xhdpi" qualifier, whatever the
				// device density.
				File f = new File(destPath, "keyboard_background@xhdpi.jpg");
				Utils.saveBitmapAsJpg(f, aThemeFileds.keyboardBackground);
			}
			if (aThemeFileds.keyboardPreview != null) {
				setKeyboardGeneratedPreview(aContext, aTargetThemeId, aThemeFileds.keyboardPreview);
			}
		} finally {
			if (kbProps != null) {
				kbProps.release();
			}
		}

		// An already selected target is reloaded into the cache, which releases the stale copy,
		// and the listener runs. Any other target is selected and saved, which may be deferred
		// while the keyboard is shown.
		if (getSelectedThemeId() != null
				&& getSelectedThemeId().equals(aTargetThemeId)) {
			
			loadCurrentKBThemeProps(aTargetThemeId, aContext);
			
			if( iListener != null )
				iListener.onThemeChanged();
		} else {
			setSelectedKeyboardThemeProps(aTargetThemeId, aContext, true);
		}
	}
	

	public static void setKeyboardGeneratedPreview(Context aContext,
			String aThemeId, Bitmap aKeyboardPreview) throws IOException {
		// Writes into the generated folder only, so it applies to generated themes.
		String destPath = createPathGeneratedThemes(aContext) + File.separator + aThemeId;
		File f = new File(destPath, DEFULT_THEME_PREVIEW + "@xhdpi.jpg");
		Utils.saveBitmapAsJpg(f, aKeyboardPreview);
	}

	/**
	 * Runs before any disk work, so a null field set or an empty name throws NullPointerException
	 * and nothing is copied.
	 */
	private static void checkThemeGeneratedFields(ThemeGeneratedFields aThemeFileds) throws Throwable {
		if (aThemeFileds == null) {
			throw new NullPointerException("aThemeFileds is not valid. aThemeFileds is null!");
		}
		if (Utils.isEmpty(aThemeFileds.themeName)) {
			throw new NullPointerException("aThemeFileds is not valid. themeName should not be null!");
		}
	}

	/**
	 * This order (user folder, then generated) decides which folder deleteTheme tries first.
	 */
	private static String[] createPaths(Context context) {
		return new String[] {
			createPathUser(context),
			createPathGeneratedThemes(context)
		};
	} 
	/** The path for android KB app for user saved themes */
	private static String createPathUser(Context context) {
		return createPathUser(context, Pref.getPref().getRecentSignedInUserID());
	}
	
	private static String createPathUser(Context context, String userName) {
		// Builds filesDir/<user id>/kb_themes, so each signed-in user has separate downloaded
		// themes.
		return  context.getFilesDir().toString() + File.separator + userName + File.separator + SD_THEME_FOLDER;
	}
 
	/** The path for android KB app where keeping all generated themes by KB user */
	private static String createPathGeneratedThemes(Context context) {
		return context.getFilesDir().toString() + File.separator + SD_GENERATED_THEMES_FOLDER;
	}
	/**
	 * Init the them assets list
	 * @param aContext
	 */
	private  synchronized static void initAssetsListImpl(Context aContext) {
		if (sFilesFromAssets == null) { // if we didn't init it already
			String[] aAssetsFolderList_ = AssetsIndex.getInstance().list(ASSET_THEME_FOLDER, true);
			sFilesFromAssets = new ArrayList<String> (aAssetsFolderList_.length);
			
			for (String element : aAssetsFolderList_) {
			    sFilesFromAssets.add(element);
			}
		}
	}
	
	/**
	 * Return theme id extract from long theme name.
	 * The id will contain only the text after the last '.'
	 * @param id
	 * @return
	 */
	public static String getShortId(String id) {
    	if (Utils.hasContent(id)) {
            int lastDotIndex = id.lastIndexOf('.');
            if (lastDotIndex != -1 && lastDotIndex + 1 < id.length()) {
            	id = id.substring(lastDotIndex + 1);
            }
        }
    	return id;
    }
	
	private static SharedPreferences getUserPreferences(Context aContext) {
		Pref.init(aContext);
		String userName = Pref.getPref().getRecentSignedInUserID();
		return getUserPreferences(aContext, userName);
    }
	
	/**
	 * Each user has a separate preferences file whose name ends in the user id, and this holds the
	 * selected theme id and the report flag.
	 */
	private static SharedPreferences getUserPreferences(Context aContext, String aUserName) {
		Pref.init(aContext);
        SharedPreferences pref = aContext.getSharedPreferences("themeProvider-pref-" + aUserName, Context.MODE_PRIVATE);
        return pref;
    }
	
	/**
	 * Run after login to carry anonymous-user themes over to the now signed-in user.
	 */
	public static void copyAnonThemesToUser(Context aContext) {
		// Copy anon user themes to new logged in user including the installed/downloaded list 
		// and SP file.
		String anonUserName = Pref.getPref().getAnonymousUserID();
		String anonFolder = createPathUser(aContext, anonUserName);
		String userFolder = createPathUser(aContext);
		boolean copyDone = false;
		try {
			// If the copy throws, it is only logged, and neither the selection nor the downloaded
			// list is touched.
			DiskUtils.copyDir(anonFolder, userFolder, false);
			copyDone = true;
		} catch (Throwable e) {
			Log.e(TAG, "DiskUtils.copyDir failed", e);
		}
		
		if (copyDone) {
			String selectedThemeId = getUserPreferences(aContext, anonUserName).getString(THEME_ID, null);
			// An anonymous selection is carried over only if it is non-empty and not the default.
			// The save goes into the signed-in user's preferences.
			if (!Utils.isEmpty(selectedThemeId) && !selectedThemeId.equals(DEFAULT_THEME)) {
				// Copy selected theme id from anon user and save in new user prefs.
				saveCurrentThemeId(aContext, selectedThemeId);
				
				// Save in sSelectedTheme
				sSelectedTheme = selectedThemeId;
			}
			
			
			File anonFolderFile = new File(anonFolder);
			// Each theme folder name in the anonymous folder is treated as a product id and added
			// to the downloaded list if missing.
			if (anonFolderFile.isDirectory() && (anonFolderFile.listFiles() != null)) {
				File[] childList = anonFolderFile.listFiles();
		
			    for (File child : childList) {
			    	String themeName = child.getName();
			    	
			    	// validate all are in installed/downloaded list
			    	boolean isProductDownloaded = GingerStoreManager.getInstance(aContext).isProductDownloaded(themeName);
			    	if (!isProductDownloaded) {
			    		GingerStoreManager.getInstance(aContext).addProductToDownloadedList(themeName);
			    	}
			    }
			}
		}
	}
	
	/**
	 * Runs once per user. The flag is committed before reporting, so a failure partway is not
	 * retried on the next call.
	 */
	public static void reportUserAttributes(Context aContext) {
		SharedPreferences pref = getUserPreferences(aContext);
		if (!pref.getBoolean("installed-themes-reported", false)) {
		    pref.edit().putBoolean("installed-themes-reported", true).commit();
		    // report intalled themes
	        String[] themeIds = getExistingThemeIds(aContext);
	        if (themeIds != null && themeIds.length != 0) {
	            int addedCount = 0;
	            UserUsageData.Event downloadedThemesEvent = AppController.getInstance().getUserUsageData().downloadedThemes;
	            for (int i = 0; i < themeIds.length; i++) {
	                KBThemeInfo kbThemeInfo = getKeyboardThemeInfo(themeIds[i], aContext);
	                // Only themes that are neither preinstalled nor hidden are tagged. The event
	                // is dispatched only when at least one tag was added.
	                if(kbThemeInfo != null && !kbThemeInfo.isPreinstalled() && !kbThemeInfo.isHidden()) {
	                    downloadedThemesEvent.addTag(ThemeProvider.getShortId(kbThemeInfo.getId()));
	                    addedCount++;
	                } 
	            }
	            if ( addedCount > 0 ) {
	                downloadedThemesEvent.dispatchEvent();
	            }
	        
	            // The current theme is reported by short id, or "custom" for a generated theme, in
	            // the same way saveCurrentThemeId reports it.
	            String selected = getSavedKeyboardTheme(aContext);
	            if (selected != null) {
	                AppController.getInstance().getUserUsageData().userCurrentTheme.addAttribute("user_current_theme", getThemeName(aContext, selected)).dispatchEvent();
	            }
	        }
		}	        
    }	
}

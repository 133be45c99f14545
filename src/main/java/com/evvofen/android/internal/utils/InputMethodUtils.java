package com.evvofen.android.internal.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.keyboard.EditorInfoEx;

import java.util.List;

/**
 * The Class InputMethodUtils.
 */
public class InputMethodUtils {
    /** Logger tag. */
    public static final String TAG = InputMethodUtils.class.getName();
    /**
     * When true, isInsideEmailLGApp and getEmailSamsungAppVersion log their inputs and results.
     */
    private static boolean DBG = false;

    /**
     * Checks if is enabled.
     * 
     * @param aContext
     *            the context
     * @return true, if is enabled
     */
    public static boolean isEnabled(final Context aContext) {

        // True only when an enabled input method has both this package and this service class.
        InputMethodManager imm = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledKeyboards = imm.getEnabledInputMethodList();
        for (InputMethodInfo info : enabledKeyboards) {
            if (Definitions.GINGER_APP_PACKAGE_NAME.equals(info.getPackageName())
                    && info.getServiceName().equals(Definitions.GINGER_KEYBOARD_CLASS_NAME)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if is default.
     * 
     * @param aContext
     *            the context
     * @return true, if is default
     */
    public static boolean isDefault(final Context aContext) {

        // Compares the package and class of the system default input method. Returns false when
        // none is set.
        ComponentName info = getDefaultKeyboardComponentName(aContext);
        if (info != null && Definitions.GINGER_APP_PACKAGE_NAME.equals(info.getPackageName())) {
            return info.getClassName().equals(Definitions.GINGER_KEYBOARD_CLASS_NAME);
        }

        return false;
    }

    /**
     * Gets the component name of the default keyboard.
     * 
     * @param aContext
     *            the context
     * @return the default keyboard component name, or null if none is set
     */
    public static ComponentName getDefaultKeyboardComponentName(final Context aContext) {
        // Determine default keyboard;
        String defaultIME = android.provider.Settings.Secure.getString(aContext.getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

        if (defaultIME != null) {
            // The setting holds a flattened "package/class" name. unflattenFromString returns null
            // if it cannot be parsed.
            return ComponentName.unflattenFromString(defaultIME);
        }

        return null;
    }

    /**
     * Gets the package name of the default keyboard.
     * 
     * @param aContext
     *            the context
     * @return the default keyboard package name, or "unknown"
     */
    public static String getDefaultKeyboardPackageName(final Context aContext) {

        ComponentName info = getDefaultKeyboardComponentName(aContext);
        if (info != null) {
            return info.getPackageName();
        }

        // Returned when there is no default, so callers always get a non-null string.
        return "unknown";
    }

    /**
     * Gets the settings activity.
     * 
     * @param aContext
     *            the context
     * @return the settings activity
     */
    public static String getSettingsActivity(final Context aContext) {

        InputMethodManager imm = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Searches all installed input methods, not only enabled ones, and matches by service
        // class alone. Returns null when nothing matches or the match declares no settings
        // activity.
        List<InputMethodInfo> enabledKeyboards = imm.getInputMethodList();

        for (InputMethodInfo info : enabledKeyboards) {
            if (info.getServiceName().equals(Definitions.GINGER_KEYBOARD_CLASS_NAME)) {
                return info.getSettingsActivity();
            }
        }

        return null;
    }

    /** The settings activity id. */
    final static int SettingsActivityId = 1234;

    /**
     * Open input method settings.
     * 
     * @param aContext
     *            the context
     */
    public static void openInputMethodSettings(final Context aContext) {
        startInputSettingsWithShortWarning(aContext);
    }

    /**
     * Close input method settings.
     * 
     * @param aActivity
     *            the activity
     */
    public static void closeInputMethodSettings(final Activity aActivity) {
        // Finishes only an activity this one started with SettingsActivityId, which means settings
        // opened by openInputMethodSettings from an Activity context. Otherwise nothing is closed.
        aActivity.finishActivity(SettingsActivityId);
    }

    /**
     * Open input method picker.
     * 
     * @param aContext
     *            the context
     */
    public static void openInputMethodPicker(final Context aContext) {
        InputMethodManager imm = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    public static final String PACKAGE_NAME_SAMSUNG_EMAIL_APP_COMPOSER = "com.samsung.android.email.composer";

    public static final String PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL = "com.android.email";

    /**
     * 0 is also the cache sentinel in getEmailSamsungAppVersion: while the version reads as 0, it
     * is looked up again on every call.
     */
    public static final int SamsungEmailVer_unknown = 0;

    /**
     * These thresholds compare against the version trimmed to six digits. For example, versionCode
     * 420012345 becomes 420012, which is at least SamsungEmailVer42.
     */
    public static final int SamsungEmailVer20 = 200000;

    public static final int SamsungEmailVer40 = 400000;
    
    public static final int SamsungEmailVer42 = 420000;

    /**
     * Checks whether the editor belongs to the Samsung or HTC email app.
     * @param aBrand
     * @param aPackageName
     * @return true if Samsung or HTC mail
     */
    public static boolean isInSepcialEditorApp(final String aBrand, final String aPackageName)
    {
       // isInsideEmailLGApp is not part of this check.
       return isInsideEmailSamsungApp(aBrand, aPackageName) || isInsideEmailHTCApp(aBrand, aPackageName);       
    }

    /**
     * Use samsung smart mail composer if brand is samsung and packae name
     * is com.samsung.android.email.composer or com.android.email
     * @param aBrand
     * @param aPackageName
     * @return true if Samsung mail
     */
    public static boolean isInsideEmailSamsungApp(final String aBrand, final String aPackageName)
    {
       // aBrand is compared case-sensitively with the literal, and getEditorType passes
       // Build.BRAND.
       return (aBrand != null && aPackageName != null && aBrand.equals("samsung") && 
               (aPackageName.equals(PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL) || aPackageName.equals(PACKAGE_NAME_SAMSUNG_EMAIL_APP_COMPOSER)));
    }

    /**
     * @param aBrand 
     * @param aPackageName
     * @param aEditorInfo
     * @return true if is in samsung email multiline editor
     */
    public static boolean isInsideEmailSamsungEditor(final String aBrand, final String aPackageName, final EditorInfo aEditorInfo) {
        
        // Counts only in a field that isEditorMultiline accepts.
        return isInsideEmailSamsungApp(aBrand, aPackageName) ? isEditorMultiline(aEditorInfo) : false;
    }

    /**
     * Checks if is editor multiline.
     *
     *      EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE = 131072 , 0x00020000
     *      android:inputType="text|textMultiLine
     *      EditorInfo.TYPE_CLASS_TEXT =1 , 0x00000001
     *      android:inputType="textMultiLine"
     *      
     * @param aInfo the a info
     * @return true, if is editor multiline
     */
    public static boolean isEditorMultiline(final EditorInfo aInfo) {
        
        boolean bIsFlagMultiline = false;
        if (aInfo != null) 
        {
            // Both bits must be set: the text class (0x1) and the multi-line flag (0x20000).
            // 0x20001 passes, 0x1 alone does not, and null gives false.
            int inputTypeMultiline = EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_CLASS_TEXT;
            if ((aInfo.inputType & inputTypeMultiline) == inputTypeMultiline) 
            {
                bIsFlagMultiline = true;
            }
        }
        return bIsFlagMultiline;
    }

    /**
     * Use htc mail composer
     * caller should verify that text field is multiline as well
     * 
     * @param aBrand
     * @param aPackageName
     * @return true
     */
    public static boolean isInsideEmailHTCApp(final String aBrand, final String aPackageName)
    {
       // Unlike isInsideEmailSamsungEditor, this does not look at the field. getEditorType adds
       // the multi-line test itself.
       return (aBrand != null && aPackageName != null && aBrand.equals("htc") && 
               aPackageName.equals("com.htc.android.mail"));
    }
    
 	/**
     * Use Lg mail composer
     * caller should verify that text field is multiline as well
     * 
     * @param aBrand
     * @param aPackageName
     * @return true
     */
    public static boolean isInsideEmailLGApp(final String aBrand, final String aPackageName)
    {
    	if (DBG) Log.d(TAG, "isInsideEmailLGApp, brand: " + aBrand + ", aPackageName: " + aPackageName);
       return (aBrand != null && aPackageName != null && aBrand.equals("lge") && 
               aPackageName.equals("com.lge.email"));
    }

    /**
     * @param aContext the context
     * @param aPackageName
     * @return true if the package is the Ginger app
     */
    public static boolean isInsideGingerPage(final Context aContext, final String aPackageName)
    {
        // A null package gives false.
        return (aPackageName == null) ? false : aPackageName.equals(Definitions.GINGER_APP_PACKAGE_NAME);
    }

    /**
     * Checks if is on voice search.
     * 
     * @param aContext
     *            the context
     * @return true, if is on voice search
     */
    public static boolean isOnVoiceSearch(final Context aContext) {
        ComponentName info = getDefaultKeyboardComponentName(aContext);
        // Substring match on the whole component string, package and class, case-sensitive.
        if (info != null && info.toString().contains("voicesearch")) {
            return true;
        }

        return false;
    }

    /**
     * Gets the editor type.
     * 
     * @param aEditorInfo
     *            the a editor info
     * @return the editor type
     */
    public static EditorInfoEx.EditorType getEditorType(final EditorInfo aEditorInfo) {

        // aEditorInfo must be non-null, since its packageName is read below. The checks run in the
        // order shown, and the first match wins.
        boolean isMultiline = isEditorMultiline(aEditorInfo);

        if (isInsideEmailSamsungEditor(Build.BRAND, aEditorInfo.packageName,aEditorInfo)) {
            return EditorInfoEx.EditorType.SAMSUNG_EMAIL;
        }
        else if(isInsideEmailHTCApp(Build.BRAND, aEditorInfo.packageName) && isMultiline )
        {
            return EditorInfoEx.EditorType.HTC_EMAIL;
        }
		else if(isInsideEmailLGApp(Build.BRAND, aEditorInfo.packageName) ) {
			// Exact match on the whole inputType, not a bit test. Any other field in that app
			// counts as LG_G2_EMAIL.
			if(aEditorInfo.inputType == 180385) {
			    return EditorInfoEx.EditorType.LG_G3_EMAIL;
            }
			return EditorInfoEx.EditorType.LG_G2_EMAIL;
		}
        else {
            return EditorInfoEx.EditorType.REGULAR;
        }

    }

    /**
     * Open input method settings, for a result when started from an activity
     *
     * @param context
     *            the context
     */
    private static void startInputSettingsWithShortWarning(final Context context) {

        // From an Activity, settings are started for a result under SettingsActivityId so
        // closeInputMethodSettings can finish them. Other contexts start them plainly, and they
        // cannot be closed that way.
        if (context instanceof Activity) 
        {
            Intent k = new Intent("android.settings.INPUT_METHOD_SETTINGS");
            ((Activity)context).startActivityForResult(k, SettingsActivityId);
        }
        else {
            context.startActivity(new android.content.Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        }

    }

    // Cached Samsung email version
    static int iSamsungEmailVer = 0;

    /**
     * Get Samsung email version from package com.android.email
     * @param aContext
     * @return Samsung email version
     */
    public static int getEmailSamsungAppVersion(Context aContext)  {
        
        // Looked up once and cached in iSamsungEmailVer. A failed lookup leaves 0, so the next
        // call tries again.
        if(iSamsungEmailVer == SamsungEmailVer_unknown){
			
			try
			{
				PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL, 0);
				iSamsungEmailVer = packageInfo.versionCode; 

				// keep only the first six digits of the version code
				String digits = iSamsungEmailVer + "";
				// Keeps the first six digits: 420012345 becomes 420012. A code with six digits or
				// fewer is kept as is.
				if (digits.length() > 6) {
                    iSamsungEmailVer = Integer.parseInt(digits.substring(0,6));
				}

				if(DBG) Log.i(TAG,"Samsung Email Version is: " + iSamsungEmailVer);			
			
			}
			catch (Throwable t)
			{
				// A missing package is logged and leaves the cached value at 0, so 0 is returned.
				Log.w(TAG, "Unable to get Samsung Email Version via package " + PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL + " !" ,t);
			}       	
		}

        return iSamsungEmailVer;
    }

    public static boolean isSameEditor(EditorInfo aEditorInfoA, EditorInfo aEditorInfoB) {

        // The same reference, including both null, counts as the same editor. Exactly one null
        // does not.
        if ((aEditorInfoA != aEditorInfoB)) {
            if (aEditorInfoA == null || aEditorInfoB == null) {
                return false;
            }
            // Compares only field id, input type and package, and aEditorInfoA.packageName must be
            // non-null.
            if ((aEditorInfoA.fieldId != aEditorInfoB.fieldId)
                    || (aEditorInfoA.inputType != aEditorInfoB.inputType)
                    || (!aEditorInfoA.packageName.equals(aEditorInfoB.packageName))) {
                return false;
            }
        }
        return true;
    }

}

/*
 * Loads Roboto typefaces from the app's assets and caches each one in a static field for later
 * calls. Each getter loads its font file on first use through getTypeface, which logs any error
 * and returns null instead of throwing. When loading fails, the getter returns a system default
 * and leaves its field null, so the next call tries the asset again.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontUtils {

    private static final String TAG = FontUtils.class.getSimpleName();

    /**
     * Each field stays null until its asset loads successfully and is never reset after that.
     */
    private static Typeface sTypefaceRobotoThin;
    private static Typeface sTypefaceRobotoLight;
    private static Typeface sTypefaceRobotoBold;
    private static Typeface sTypefaceRobotoMedium;
    private static Typeface sTypefaceRobotoRegular;
    private static Typeface sTypefaceRobotoCondensedBold;


    /**
     * On failure it falls back to Typeface.DEFAULT without caching it.
     */
    public static Typeface getTypefaceRobotoThin(final Context aContext) {
        if (sTypefaceRobotoThin == null) {
            sTypefaceRobotoThin = getTypeface(aContext, "fonts/Roboto-Thin.ttf");
            if (sTypefaceRobotoThin == null) {
                return Typeface.DEFAULT;
            }
        }
        return sTypefaceRobotoThin;
    }

    public static Typeface getTypefaceRobotoLight(final Context aContext) {
        if (sTypefaceRobotoLight == null) {
            sTypefaceRobotoLight = getTypeface(aContext, "fonts/Roboto-Light.ttf");
            if (sTypefaceRobotoLight == null) {
                return Typeface.DEFAULT;
            }
        }
        return sTypefaceRobotoLight;
    }

    /**
     * Falls back to Typeface.DEFAULT_BOLD so the text stays bold when the asset cannot be loaded.
     */
    public static Typeface getTypefaceRobotoBold(final Context aContext) {
        if (sTypefaceRobotoBold == null) {
            sTypefaceRobotoBold = getTypeface(aContext, "fonts/Roboto-Bold.ttf");
            if (sTypefaceRobotoBold == null) {
                return Typeface.DEFAULT_BOLD;
            }
        }
        return sTypefaceRobotoBold;
    }

    public static Typeface getTypefaceRobotoMedium(final Context aContext) {
        if (sTypefaceRobotoMedium == null) {
            sTypefaceRobotoMedium = getTypeface(aContext, "fonts/Roboto-Medium.ttf");
            if (sTypefaceRobotoMedium == null) {
                return Typeface.DEFAULT;
            }
        }
        return sTypefaceRobotoMedium;
    }

    public static Typeface getTypefaceRobotoRegular(final Context aContext) {
        if (sTypefaceRobotoRegular == null) {
            sTypefaceRobotoRegular = getTypeface(aContext, "fonts/Roboto-Regular.ttf");
            if (sTypefaceRobotoRegular == null) {
                return Typeface.DEFAULT;
            }
        }
        return sTypefaceRobotoRegular;
    }

    /**
     * Like the plain bold getter, it falls back to Typeface.DEFAULT_BOLD.
     */
    public static Typeface getTypefaceRobotoCondensedBold(final Context aContext) {
        if (sTypefaceRobotoCondensedBold == null) {
            sTypefaceRobotoCondensedBold = getTypeface(aContext, "fonts/RobotoCondensed-Bold.ttf");
            if (sTypefaceRobotoCondensedBold == null) {
                return Typeface.DEFAULT_BOLD;
            }
        }
        return sTypefaceRobotoCondensedBold;
    }
    /**
     * Returns null on any exception from createFromAsset, such as a missing asset file, after
     * logging the exception with the path.
     */
    private static Typeface getTypeface(final Context aContext, final String aPath) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(aContext.getAssets(), aPath);
        } catch (Exception ex) {
            Log.e(TAG, "createFromAsset could not be established for path: " + aPath, ex);
        }
        return typeface;
    }
}

/*
 * Loads the handwriting widget's display and recognition settings once, in the constructor, from
 * the default shared preferences. Missing keys fall back to resource defaults, and numeric strings
 * that fail to parse fall back to fixed values after a toast. The getters only return the cached
 * fields, so preference changes made later are not seen until a new instance is built. Because
 * mOutputConfig starts true, every construction also writes the settings to the log.
 */
package com.evvofen.android.chinese.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evvofen.android.internal.chinese.R;

public class WidgetConfiguration {

    final private static String TAG = "WidgetConfig";
    boolean mOutputConfig = true;

    WidgetConfiguration(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        /*Get background and grid color*/
        mGridColor = sp.getInt("grid_color", getDefaultColorForGrid(context));
        // Both colors are stored as packed ints, so they are read with getInt; the defaults are
        // built from per-channel resource strings.
        mBackgroundColor = sp.getInt("background_color", getDefaultColorForBackground(context));

        /*Timeout configuration */
        mUseTimeout = sp.getBoolean("use_timeout", true);

        /*Traditional and simplified settings*/
        mUseTraditional = sp.getBoolean("use_traditional", true);
        mUseSimplified = sp.getBoolean("use_simplified", true);

        /*Get character colors*/
        String characterColorString = sp.getString("character_color", getDefaultColorForCharacter(context));
        // The preference holds hex digits. It is parsed as a long because values with a high alpha
        // byte exceed Integer.MAX_VALUE, and the cast keeps the low 32 bits: "FF000000" gives
        // 4278190080L, which becomes -16777216, alpha 255.
        mCharacterColor = (int)Long.parseLong(characterColorString, 16);

        /*Get Stroke Width*/
        try{
            // Stroke width is kept as a string preference, so a malformed value reaches the catch,
            // which shows a toast and uses 3.0.
            mStrokeWidth = Float.parseFloat(sp.getString("stroke_width", context.getResources().getString(R.string.ginger_chinese_draw_widget_default_stroke_width, "10.0")));
        }catch (NumberFormatException e){
            Toast.makeText(context, "Error parsing stroke width", Toast.LENGTH_SHORT).show();
            mStrokeWidth = (float)3.0;
        }

        try{
            // A non-integer string such as "40.5" throws here and falls back to 40.
            mNumberOfResults = Integer.parseInt(sp.getString("number_of_results", context.getResources().getString(R.string.num_results_default, "40")));
        }catch (NumberFormatException e){
            Toast.makeText(context, "Error parsing number of results", Toast.LENGTH_SHORT).show();
            mNumberOfResults = 40;
        }

        try{
            String timeoutString = sp.getString("timeout", context.getResources().getString(R.string.ginger_chinese_draw_widget_default_timeout));
            // Parsed as a float and then truncated, so "700.9" yields 700; unparsable text falls
            // back to 700.
            mTimeout = (int)Float.parseFloat(timeoutString);
        }catch (NumberFormatException e){
            Toast.makeText(context, "Error parsing timeout", Toast.LENGTH_SHORT).show();
            mTimeout = 700;
        }

        /* output configurations */
        if (mOutputConfig){
            // Runs last, so every field the constructor sets is already filled before it is
            // logged.
            outputConfig();

        }
    }

    /**
     * If any one channel fails to parse, all three become 52 and any valid channels are discarded.
     * Color.rgb sets alpha to 255, so 52,52,52 gives 0xFF343434.
     */
    private int getDefaultColorForGrid(Context context){
        Resources res = context.getResources();
        int r;
        int g;
        int b;
        try {
            r = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_grid_color_r, "52"));
            g = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_grid_color_g, "52"));
            b = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_grid_color_b, "52"));
        } catch (NumberFormatException e) {
            r = g = b = 52;
        }
        return Color.rgb(r, g, b);
    }

    /**
     * Follows the same rule as the grid default: any parse failure resets all three channels to
     * 78, and the result is opaque.
     */
    private int getDefaultColorForBackground(Context context){
        Resources res = context.getResources();
        int r;
        int g;
        int b;
        try {
            r = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_background_color_r, "78"));
            g = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_background_color_g, "78"));
            b = Integer.parseInt(res.getString(R.string.ginger_chinese_draw_widget_default_background_color_b, "78"));
        } catch (NumberFormatException e) {
            r = g = b = 78;
        }
        return Color.rgb(r, g, b);
    }

    private String getDefaultColorForCharacter(Context context){
        Resources res = context.getResources();
        return res.getString(R.string.ginger_chinese_draw_widget_default_character_color_hex, "0xFF33E5E1");
    }

    /**
     * Extracts the channel bytes from a packed ARGB int for log text, such as "r=52 g=52 b=52" for
     * 0xFF343434.
     */
    String getColorString(int intColor){
        String result;
        int r;
        int g;
        int b;
        int a;
        r = Color.red(intColor);
        g = Color.green(intColor);
        b = Color.blue(intColor);
        a = Color.alpha(intColor);
        result = "r=" + r + " g=" + g + " b=" + b;
        return result;
    }

    /**
     * Logs at info level under TAG. Each color is shown both as its raw signed int and as
     * channels, because opaque colors print as negative numbers.
     */
    private void outputConfig(){
        Log.i(TAG, "Type: V3");
        Log.i(TAG, "Grid Color:" + mGridColor + " " + getColorString(mGridColor));
        Log.i(TAG, "Background Color:" + mBackgroundColor + " " + getColorString(mBackgroundColor));
        Log.i(TAG, "Character Color:" + mCharacterColor  + " " + getColorString(mCharacterColor));
        Log.i(TAG, "Number of results:" + mNumberOfResults);
        Log.i(TAG, "Minimal Stroke Length:" + mMinimalStrokeLength);
        Log.i(TAG, "Stroke width:" + mStrokeWidth);
        Log.i(TAG, "Use Timeout:" + (mUseTimeout? "YES": "NO"));
        Log.i(TAG, "Timeout:" + mTimeout);
        Log.i(TAG, "UseTraditional:" + (mUseTraditional? "YES": "NO"));
        Log.i(TAG, "UseSimplified:" + (mUseSimplified? "YES": "NO"));
    }

    int getGridColor(){
        return mGridColor;
    }

    int getBackgroundColor(){
        return mBackgroundColor;
    }

    int getCharacterColor(){
        return mCharacterColor;
    }

    public int getNumberOfResults(){
        return mNumberOfResults;
    }

    public double getMinimalStrokeLength(){
        return mMinimalStrokeLength;
    }

    public float getStrokeWidth(){
        return mStrokeWidth;
    }

    boolean useTimeout (){
        return mUseTimeout;
    }

    int getTimeout(){
        return mTimeout;
    }


    public boolean getUseTraditional() {
        return mUseTraditional;
    }

    public boolean getUseSimplified() {
        return mUseSimplified;
    }

    /**
     * These fields are package-private, so code in this package can overwrite them after
     * construction; the getters return whatever value is current.
     */
    int mGridColor;
    int mBackgroundColor;
    int mCharacterColor;

    int mNumberOfResults;

    double mMinimalStrokeLength;
    private float mStrokeWidth;

    boolean mUseTimeout;
    int mTimeout;
    private boolean mUseTraditional;
    private boolean mUseSimplified;
}

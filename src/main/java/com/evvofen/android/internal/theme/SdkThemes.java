package com.evvofen.android.internal.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvofen.android.internal.R;

import java.util.Hashtable;

/**
 * Used to manage the SDK themes, should be initialized by calling init()
 * Responsible for drawing resources per theme i.e. image source id or color 
 * for different elements (usually transparent pngs) 
 *
 */
public class SdkThemes {

	/**
	 * Theme types are also indexes into iThemes, so they must stay contiguous from 0, and
	 * THEME_COUNT must stay one past the last one.
	 */
	public static final int THEME_WHITE_1 = 0;
	public static final int THEME_DARK_1 = 1;
	public static final int THEME_WHITE_2 = 2;
	public static final int THEME_DARK_2 = 3;
	public static final int THEME_NEON = 4;
	public static final int THEME_APP = 5;
	public static final int THEME_COUNT = 6;

	/**
	 * A practical Hash table to preserve the actual ginger image to painted according 
	 * to currect theme, for each theme there is a different png to paint.</br>
	 * This avoids the mess of putting a constant integer and match it with the right 
	 * drawable by type when loading images   
	 *
	 */
	public class SdkTheme
	{
		/**
		 * Set by the outer constructor to the theme's index in iThemes. getThemeViaType relies on
		 * this.
		 */
		private int iType;
		private Hashtable<Integer, Integer> themeDrawables ;
		private Hashtable<Integer, Integer> themeColors ;
		private boolean iHasSpacesBetweenKeys;
		
		/**
		 * The maps and flags are filled by SdkThemes itself. The class is an inner class, so its
		 * getters use the outer iContext, which is whatever context init last received.
		 */
		public SdkTheme()
		{
		}

		public int getType()
		{
			return iType;
		}

		/**
		 * Gets the proper resource id matching theme given.<br/>
		 * 
		 * For example you want to use ginger logo theme for white1 
		 * color instead of basic color (e.g. blue) but every time 
		 * you'll only use getResourceId() to get the correct 
		 * resource id (according to theme passed in) to paint to prevent 
		 * setting color filter every time - creating a mess.
		 * 
		 * @param aDrawableResId - resource id of the original drawable
		 * @return Resource id
		 */
		public int getResourceId(int aDrawableResId)
		{
            // Ids with no entry for this theme come back unchanged, so a theme only needs entries
            // for resources it overrides.
            int result = aDrawableResId;
			if (themeDrawables.containsKey(aDrawableResId)) {
			    result = themeDrawables.get(aDrawableResId);
	    	}
			return result;
		}

		public Drawable getDrawable(int aDrawablewResId) {
		    int resId = aDrawablewResId;;
            if (themeDrawables.containsKey(aDrawablewResId)) {
                resId = themeDrawables.get(aDrawablewResId);
            }
            // A resolved id of 0 gives null instead of a resource lookup.
            return (resId == 0 ? null : iContext.getResources().getDrawable(resId));
		}

		public int getColor(int aColorResId) {
            int resId = aColorResId;
		    if (themeColors.containsKey(aColorResId)) {
                resId = themeColors.get(aColorResId);
		    }
		    // A resolved id of 0 gives 0, which as an ARGB value is fully transparent.
		    return (resId == 0 ? 0 : iContext.getResources().getColor(resId));
		}

		/**
		 * Same lookup as getColor, but returns the resource id rather than the resolved color
		 * value.
		 */
		public int getColorId(int aColorResId) {
            int resId = aColorResId;
            if (themeColors.containsKey(aColorResId)) {
                resId = themeColors.get(aColorResId);
            }
            return resId;
        }

		public boolean hasSpacesBetweenKeys() {
            return iHasSpacesBetweenKeys;
        }
	}

	/**
	 * Built once by init. getInstance fails until then.
	 */
	private static SdkThemes sInstance = null;
	private Context iContext;
	private SdkTheme[] iThemes = new SdkTheme[THEME_COUNT];
	private int iCurrentTheme = THEME_WHITE_1;

	/**
	 * Creates the theme objects and builds, per theme, a hash table between the original 
	 * resource id and the theme associated resource id.
	 * 
	 * @param aContext The context from which resources are retrieved
	 */
	private SdkThemes(Context aContext)
	{
		if (aContext == null) {
			throw new NullPointerException("The paramter aLatinIME cannot be null !");
		} else {
			iContext = aContext;
		}
		iContext.getResources();
		
		// Prepare the themes array and array of modified theme back/foreground color
		for (int i = 0; i < iThemes.length; i++) {
			// Each theme gets its own tables, so a setter that builds on another theme's setter
			// writes only into the theme it is given.
			iThemes[i] = new SdkTheme();
			iThemes[i].iType = i;
			iThemes[i].themeDrawables = new Hashtable<Integer,Integer>();
			iThemes[i].themeColors = new Hashtable<Integer,Integer>();
		}
	
		// Set resources for each theme
		SdkTheme theme = getThemeViaType(THEME_WHITE_1);
		// Runs after the loop above, because getThemeViaType needs the array filled. The 2, neon
		// and app variants start from the white or dark maps and then adjust them.
		setTheWhiteResources(theme);

		theme = getThemeViaType(THEME_DARK_1);
		setTheDarkResources(theme);
		
		theme = getThemeViaType(THEME_WHITE_2);
		setTheWhite2Resources(theme);
		
		theme = getThemeViaType(THEME_DARK_2);
		setTheDark2Resources(theme);
		
		theme = getThemeViaType(THEME_NEON);
		setTheNeonResources(theme);
		
		theme = getThemeViaType(THEME_APP);
		setTheAppResources(theme);

	}

	/**
	 * Only the first call builds the themes. Later calls just swap the context, keeping the maps
	 * and the current theme.
	 */
	public static void init(Context aContext) {
		if (sInstance == null) {
			sInstance = new SdkThemes(aContext);
		} else {
			sInstance.iContext = aContext;
		}
	}

	/**
	 * Throws until init has been called at least once.
	 */
	public static SdkThemes getInstance() {
		if (sInstance == null) {
			throw new NullPointerException("Did you forgot to call LatinThemes.init() before calling to get to LatinThemes.getInstance() !");
		}

		return sInstance;
	}

	/**
	 * Returns the current theme selected
	 * @return A reference to the current selected theme
	 */
	public SdkTheme getCurrentTheme()
	{
		// Defaults to THEME_WHITE_1 until setCurrentTheme is called.
		return iThemes[iCurrentTheme];
	}
	
	public void setCurrentTheme(int aCurrentTheme)
	{
		// Values past the end wrap around: 6 gives 0 (THEME_WHITE_1) and 7 gives 1 (THEME_DARK_1).
		// Java's % keeps the sign, so callers must pass a non-negative value, or getCurrentTheme
		// will index out of range.
		iCurrentTheme = aCurrentTheme % iThemes.length;
	}

	public int getThemesCount()
	{
		return iThemes.length;
	}

	/**
	 * No bounds check. aIndex must be from 0 to getThemesCount() - 1.
	 */
	public SdkTheme getThemeByIndex(int aIndex)
	{
		return iThemes[aIndex];
	}
	
	/**
	 * Returns null when no theme has that type. Since iType equals the index, this matches
	 * iThemes[aType] for 0 to 5.
	 */
	private SdkTheme getThemeViaType(int aType)
	{
		for (SdkTheme result : iThemes) {
			if (result.getType() == aType) {
				return result;
			}
		}
		return null;
	}

	/**
	 * White only overrides the two trial colors. Every other id resolves to itself.
	 */
	private void setTheWhiteResources(SdkTheme theme)
	{
		theme.themeColors.put(R.color.ginger_sdk_trial_mode_over_color, R.color.ginger_sdk_trial_mode_over_color_white);
		theme.themeColors.put(R.color.ginger_sdk_trial_go_premium_color, R.color.ginger_sdk_trial_go_premium_color_white);
		theme.iHasSpacesBetweenKeys = false;
	}
	
	private void setTheWhite2Resources(SdkTheme theme)
	{
	    setTheWhiteResources(theme);
	    theme.iHasSpacesBetweenKeys = true;
	}

	/**
	 * The candidate view background key is the white color id, so asking for the white background
	 * gives the dark one under this theme.
	 */
	private void setTheDarkResources(SdkTheme theme)
	{
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dic_first_time, R.drawable.ginger_sdk_cp_btn_add_to_dic_first_time_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dic, R.drawable.ginger_sdk_cp_btn_add_to_dic_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_down, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_down_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_down, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_down_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_up, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_first_time_up_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_btn_add_to_dictionary_up, R.drawable.ginger_sdk_cp_btn_add_to_dictionary_up_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon, R.drawable.ginger_sdk_cp_no_connectivity_icon_dark);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_connectivity_small, R.drawable.ginger_sdk_cp_connectivity_small_dark);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon_small, R.drawable.ginger_sdk_cp_no_connectivity_icon_small_dark);
		theme.themeColors.put(R.color.ginger_sdk_ftue_sentence_rephraser_text_color, R.color.ginger_sdk_ftue_sentence_rephraser_text_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_rephrase_ftue_example_title_text_color, R.color.ginger_sdk_rephrase_ftue_example_title_text_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_rephrase_ftue_example_seperator_color, R.color.ginger_sdk_rephrase_ftue_example_seperator_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_rephrase_buttons_text_color_enable, R.color.ginger_sdk_rephrase_buttons_text_color_enable_dark);
		theme.themeColors.put(R.color.ginger_sdk_rephrase_buttons_text_color_disable, R.color.ginger_sdk_rephrase_buttons_text_color_disable_dark);
		theme.themeColors.put(R.color.ginger_sdk_rephrase_suggestion_text_color, R.color.ginger_sdk_rephrase_suggestion_text_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_trial_mode_over_color, R.color.ginger_sdk_trial_mode_over_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_trial_go_premium_color, R.color.ginger_sdk_trial_go_premium_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_connectivity_toast_bg_color, R.color.ginger_sdk_connectivity_toast_bg_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_connectivity_toast_text_color, R.color.ginger_sdk_connectivity_toast_text_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_correction_button_wp_text_color, R.color.ginger_sdk_correction_button_wp_text_color_dark);
		theme.themeColors.put(R.color.ginger_sdk_candidate_view_background_color_white, R.color.ginger_sdk_candidate_view_background_color_dark);
		theme.iHasSpacesBetweenKeys = false;
	}
	
	private void setTheDark2Resources(SdkTheme theme)
	{
	    setTheDarkResources(theme);
	    theme.iHasSpacesBetweenKeys = true;
	}

	/**
	 * Same maps as dark, with spaced keys, so it resolves exactly like THEME_DARK_2.
	 */
	private void setTheNeonResources(SdkTheme theme)
	{
        setTheDarkResources(theme);
        theme.iHasSpacesBetweenKeys = true;
	}
	
	/**
	 * Starts from the dark maps. The put for the no-connectivity icon replaces the dark entry,
	 * because put overwrites an existing key.
	 */
	private void setTheAppResources(SdkTheme theme)
	{
        setTheDarkResources(theme);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_1, R.drawable.ginger_sdk_cp_process_indicator_1_app);
		theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_2, R.drawable.ginger_sdk_cp_process_indicator_2_app);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator_3, R.drawable.ginger_sdk_cp_process_indicator_3_app);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_1, R.drawable.ginger_sdk_cp_process_indicator2_1_app);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_2, R.drawable.ginger_sdk_cp_process_indicator2_2_app);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_process_indicator2_3, R.drawable.ginger_sdk_cp_process_indicator2_3_app);
        theme.themeDrawables.put(R.drawable.ginger_sdk_cp_no_connectivity_icon, R.drawable.ginger_sdk_cp_no_connectivity_icon_app);
        theme.themeColors.put(R.color.ginger_sdk_correction_button_wp_text_color, R.color.ginger_sdk_correction_button_wp_text_color_dark);
        theme.iHasSpacesBetweenKeys = false;
	}
}

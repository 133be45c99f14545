/*
 * Keeps one process-wide set of keyboard themes, light at index 0 and dark at index 1, built once
 * by init and then reached through getInstance. Each theme maps base resource ids for drawables,
 * colors and dimensions to themed ids. Its getters fall back to the base id when no mapping exists
 * and load the result from the stored Context. getCurrentTheme asks the external theme provider on
 * every call whether the dark theme is selected, so the choice follows that setting rather than
 * any stored index.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.evvofen.android.internal.theme.ThemeProvider;

import java.util.Hashtable;

import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.R;

public class LatinThemes {

	static public final int THEME_WHITE = 0;
	static public final int THEME_DARK = 1;

	/**
	 * Sets the size of iThemes, so valid indexes for getThemeByIndex are 0 and 1.
	 */
	static final public int  THEME_COUNT = 2;

	/**
	 * Set by init and replaced on each later init; getInstance throws until the first call.
	 */
	static private LatinThemes sInstance;
	
	static{
		sInstance = null;
	}

	private LatinIME iLatinIME = null;
	
	public class LatinTheme{

		private int iThemeStringResId;
		private int iThemeIconResId;
		
		/**
		 * Key is the base resource id and value the themed id; the dimension table is never
		 * filled, so dimensions always resolve to their base ids.
		 */
		private Hashtable<Integer, Integer> themeDrawables;
		private Hashtable<Integer, Integer> themeColors;
		private Hashtable<Integer, Integer> themeDimension;
		private boolean iHasSpacesBetweenKeys;
		private boolean darkTheme;

		public String getThemeName(){
			return iContext.getString(iThemeStringResId);
		}
		public Drawable getThemeIcon(){
			return iContext.getResources().getDrawable(iThemeIconResId);
		}
		public int getThemeIconResId(){
			return iThemeIconResId;
		}
		/**
		 * Returns the id unchanged when unmapped; in the dark theme no drawables are mapped, so
		 * every drawable id comes back as passed.
		 */
		public int getDrawableResId(int aDrawablewResId){
			int retVal = aDrawablewResId;
			if(themeDrawables.containsKey(aDrawablewResId)){
				retVal = themeDrawables.get(aDrawablewResId);
			}
			return retVal;
		}

		/**
		 * A resolved id of 0 yields null instead of a resource lookup, and an unknown nonzero id
		 * makes Resources throw its NotFoundException.
		 */
		public Drawable getDrawable(int aDrawablewResId){
			Drawable retval = null;
			int resId = aDrawablewResId;
			if(themeDrawables.containsKey(aDrawablewResId)){
				resId = themeDrawables.get(aDrawablewResId);
			}
			if(resId != 0){ 
				retval = iContext.getResources().getDrawable(resId);
			}
			return retval;
		}

		/**
		 * Example: latinkeyboard_spacebar_text_color resolves to its _theme_white variant in theme
		 * 0 and its _theme_dark variant in theme 1, while ginger_kb_letter_row_bg is mapped only
		 * in theme 0. An id of 0 returns color 0.
		 */
		public int getColor(int aColorResId){
			int retval = 0;
			int resId = aColorResId;
			if(themeColors.containsKey(aColorResId)){
				resId = themeColors.get(aColorResId);
			}
			if(resId != 0){ 
				retval = iContext.getResources().getColor(resId);
			}
			return retval;
		}

		/**
		 * Returns 0f for id 0, otherwise the dimension in pixels as Resources reports it, with no
		 * rounding.
		 */
		public float getDimension(int aDimensionResId){
			float retval = 0f;
			int resId = aDimensionResId;
			if(themeDimension.containsKey(aDimensionResId)){
				resId = themeDimension.get(aDimensionResId);
			}
			if(resId != 0){ 
				retval = iContext.getResources().getDimension(resId);
			}
			return retval;
		}

		public boolean hasSpacesBetweenKeys(){
			return this.iHasSpacesBetweenKeys;
		}

		public boolean isDarkTheme() {
			return darkTheme;
		}
		public void setDarkTheme(boolean darkTheme) {
			this.darkTheme = darkTheme;
		}
	}
	
	private LatinTheme[] iThemes;

	private Integer iStaticCreationIndex = null;

	private Context iContext;

	/**
	 * Every theme gets its own empty tables before the setup methods run, because those methods
	 * put entries straight into the tables and would fail on null.
	 */
	private LatinThemes(Context aContext) {
		super();
		if(aContext == null){
			throw new NullPointerException("The paramter aLatinIME cannot be null !");
		}
		iThemes = new LatinTheme[THEME_COUNT];
		iContext = aContext;
		iContext.getResources();

		// Theme objects are inner instances, so their getters read this outer object's iContext.
		for(int i = 0; i < THEME_COUNT;i++){
			iThemes[i] = new LatinTheme();
			iThemes[i].themeDrawables = new Hashtable<Integer, Integer>();
			iThemes[i].themeColors = new Hashtable<Integer, Integer>();
			iThemes[i].themeDimension = new Hashtable<Integer, Integer>();
		}


		//First setup all the default values for the themes :  
		LatinTheme theme = iThemes[THEME_WHITE];
		setTheWhiteResources(theme);
		theme.iHasSpacesBetweenKeys = false;
		
		theme = iThemes[THEME_DARK];
		setTheDarkResources(theme);
		theme.iHasSpacesBetweenKeys = false;
	}

	private void setTheWhiteResources(LatinTheme theme) {
		theme.setDarkTheme(false);
		theme.themeDrawables.put(R.drawable.ginger_kb_keyboard_btn, R.drawable.ginger_kb_keyboard_btn_white);
		theme.themeDrawables.put(R.drawable.ginger_kb_menu_btn_selected, R.drawable.ginger_kb_menu_btn_selected_white);
		theme.themeDrawables.put(R.drawable.ginger_kb_menu_btn, R.drawable.ginger_kb_menu_btn_white);
		
		theme.themeDrawables.put(R.drawable.ginger_kb_page_down_disabled, R.drawable.ginger_kb_page_down_disabled_white);
		theme.themeDrawables.put(R.drawable.ginger_kb_page_down_up, R.drawable.ginger_kb_page_down_up_white);
		
		theme.themeDrawables.put(R.drawable.ginger_kb_page_up_disabled, R.drawable.ginger_kb_page_up_disabled_white);
		theme.themeDrawables.put(R.drawable.ginger_kb_page_up_up, R.drawable.ginger_kb_page_up_up_white);

		theme.themeColors.put(R.color.ginger_kb_letter_row_bg, R.color.ginger_kb_letter_row_bg_theme_white);
		theme.themeColors.put(R.color.ginger_kb_letter_row_empty_bg, R.color.ginger_kb_letter_row_empty_bg_theme_white);
		theme.themeColors.put(R.color.ginger_kb_chinese_matrix_bg, R.color.ginger_kb_chinese_matrix_bg_theme_white);
		theme.themeColors.put(R.color.ginger_kb_drawing_pad_bg, R.color.ginger_kb_drawing_pad_bg_theme_white);
		theme.themeColors.put(R.color.ginger_kb_drawing_pad_grid_lines, R.color.ginger_kb_drawing_pad_grid_lines_theme_white);
		theme.themeColors.put(R.color.latinkeyboard_feedback_language_text, R.color.latinkeyboard_feedback_language_text_theme_white);
		theme.themeColors.put(R.color.latinkeyboard_spacebar_text_color, R.color.latinkeyboard_spacebar_text_color_theme_white);
		theme.themeColors.put(R.color.latinkeyboard_feedback_text_color, R.color.latinkeyboard_feedback_text_color_theme_white);
		theme.themeColors.put(R.color.latinkeyboard_bottom_raw_key_color, R.color.latinkeyboard_bottom_raw_key_color_theme_white);
	}

	/**
	 * Only four color mappings are added here; all other lookups in the dark theme use the base
	 * resources.
	 */
	private void setTheDarkResources(LatinTheme theme) {
		theme.setDarkTheme(true);
		theme.themeColors.put(R.color.latinkeyboard_feedback_language_text, R.color.latinkeyboard_feedback_language_text_theme_dark);
		theme.themeColors.put(R.color.latinkeyboard_spacebar_text_color, R.color.latinkeyboard_spacebar_text_color_theme_dark);
		theme.themeColors.put(R.color.latinkeyboard_feedback_text_color, R.color.latinkeyboard_feedback_text_color_theme_dark);
		theme.themeColors.put(R.color.latinkeyboard_bottom_raw_key_color, R.color.latinkeyboard_bottom_raw_key_color_theme_dark);
	}

	private void setSpecificNeonResources(LatinTheme theme) {
		theme.themeColors.put(R.color.latinkeyboard_feedback_language_text, R.color.latinkeyboard_feedback_language_text_theme_neon);
		theme.themeColors.put(R.color.latinkeyboard_spacebar_text_color, R.color.latinkeyboard_spacebar_text_color_theme_neon);
		theme.themeColors.put(R.color.latinkeyboard_feedback_text_color, R.color.latinkeyboard_feedback_text_color_theme_neon);
	}
	
	/**
	 * Builds a separate instance that is not stored in sInstance. The preference string goes
	 * through Integer.decode, which accepts forms such as "1" or "0x1" and throws
	 * NumberFormatException for text that is not a number.
	 */
	public static LatinThemes createStaticInstance(Context aContext){
		LatinThemes retVal = new LatinThemes(aContext);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		String str = prefs.getString("pref_keyboard_layout", aContext.getString(R.string.theme_default_value));
		retVal.iStaticCreationIndex = Integer.decode(str);
		return retVal;
	}
	
	/**
	 * Must run before getInstance; the themes load resources through the service Context taken
	 * from the given LatinIME.
	 */
	public static void init(LatinIME aLatinIME){
		sInstance = new LatinThemes(aLatinIME.getService());
		sInstance.iLatinIME =aLatinIME;
	}
	
	public static LatinThemes getInstance(){
		if(sInstance == null){
			throw new NullPointerException("Did you forgot to call LatinThemes.init() before calling to get to LatinThemes.getInstance() !");
		}
		return sInstance;
	}
	
	/**
	 * Makes no check against iStaticCreationIndex; only the provider's isDark flag picks between
	 * the two themes.
	 */
	public LatinTheme getCurrentTheme(){

		boolean isDark = ThemeProvider.getSelectedKeyboardThemeProps(iContext).isDark();
		
		return isDark?iThemes[THEME_DARK]:iThemes[THEME_WHITE];

	}
	
	public int getThemesCount(){
		return iThemes.length;
	}
	
	/**
	 * Performs no bounds check, so an index outside 0..THEME_COUNT-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LatinTheme getThemeByIndex(int aIndex){
		return iThemes[aIndex];
	}
}

package com.evvofen.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.android.app.object.Favorite;
import com.evvofen.android.internal.settings.GingerSettings;

import java.util.Locale;

/**
 * The state of the user's writing that outlives a screen: the text in the editor, the favorite it
 * came from or was saved as, the last favorites list and the editor's start flags. The text, its
 * favorite id and its saved flag are kept in "app-pref" by save and read back by load.
 */
public class AppData {

	private static final String PREFS = "app-pref";
	private static final String KEY_CURRENT_TEXT = "app-data-current-text";
	private static final String KEY_CURRENT_FAVORITE_ID = "app-data-current-favorite-id";
	private static final String KEY_SAVED_TO_FAVORITES = "app-data-saved-to-favorites";
	private static final String KEY_DIALECT = "dialect-lang";
	private static final String KEY_EDITOR_TIP_SHOWN = "editor-tip-dialog-shown";

	private static AppData sInstance;

	private String iCurrentText = "";
	private String iCurrentFavoriteId = "";
	private Favorite[] iCurrentFavoritesList;
	private boolean iIsSavedToFavorites;
	private boolean iIsTransferredFromFavorites;
	private boolean iStartReadOn;
	private boolean iInsertMode;

	public static synchronized AppData getInstance() {
		if (sInstance == null) {
			sInstance = new AppData();
		}
		return sInstance;
	}

	/**
	 * Drops all state; the next getInstance starts empty.
	 */
	public static synchronized void resetInstance() {
		sInstance = null;
	}

	private static SharedPreferences getPrefs(Context aContext) {
		return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void load(Context aContext) {
		SharedPreferences prefs = getPrefs(aContext);
		iCurrentText = prefs.getString(KEY_CURRENT_TEXT, "");
		iCurrentFavoriteId = prefs.getString(KEY_CURRENT_FAVORITE_ID, "");
		iIsSavedToFavorites = prefs.getBoolean(KEY_SAVED_TO_FAVORITES, false);
	}

	public void save(Context aContext) {
		getPrefs(aContext).edit()
				.putString(KEY_CURRENT_TEXT, iCurrentText)
				.putString(KEY_CURRENT_FAVORITE_ID, iCurrentFavoriteId)
				.putBoolean(KEY_SAVED_TO_FAVORITES, iIsSavedToFavorites)
				.commit();
	}

	/**
	 * The English the user writes: "US" or "UK". Until the user picks one, the device's locale
	 * decides (en_GB, en_AU... give UK).
	 */
	public String loadDialectLang(Context aContext) {
		String dialect = getPrefs(aContext).getString(KEY_DIALECT, null);
		if (dialect == null) {
			GingerSettings.Language language = GingerSettings.getLanguageFromLocale(Locale.getDefault().toString());
			dialect = (language == GingerSettings.Language.UK) ? "UK" : "US";
		}
		return dialect;
	}

	public void saveDialectLang(Context aContext, String aDialect) {
		getPrefs(aContext).edit().putString(KEY_DIALECT, aDialect).commit();
	}

	/**
	 * The language code the corrections are asked for.
	 */
	public String getPreferedLanguage(Context aContext) {
		return loadDialectLang(aContext);
	}

	public static boolean isAlreadyShowenEditorTipDialog(Context aContext) {
		return getPrefs(aContext).getBoolean(KEY_EDITOR_TIP_SHOWN, false);
	}

	public static void saveIsAlreadyShowenEditorTipDialog(Context aContext, boolean aShown) {
		getPrefs(aContext).edit().putBoolean(KEY_EDITOR_TIP_SHOWN, aShown).commit();
	}

	/**
	 * Offers the keyboard again, even if the user declined it before.
	 */
	public static void showEnabledKeyboard(Context aContext) {
		ForceKbOnPage.resetDeclined(aContext);
	}

	public String getCurrentText() {
		return iCurrentText;
	}

	public void setCurrentText(String aText) {
		iCurrentText = (aText == null) ? "" : aText;
	}

	public String getCurrentFavoriteId() {
		return iCurrentFavoriteId;
	}

	public void setCurrentFavoriteId(String aFavoriteId) {
		iCurrentFavoriteId = (aFavoriteId == null) ? "" : aFavoriteId;
	}

	public Favorite[] getCurrentFavoritesList() {
		return iCurrentFavoritesList;
	}

	public void setCurrentFavoritesList(Favorite[] aFavorites) {
		iCurrentFavoritesList = aFavorites;
	}

	public boolean getIsSavedToFavorites() {
		return iIsSavedToFavorites;
	}

	public void setIsSavedToFavorites(boolean aSaved) {
		iIsSavedToFavorites = aSaved;
	}

	public boolean getIsTransferredFromFavorites() {
		return iIsTransferredFromFavorites;
	}

	public void setIsTransferredFromFavorites(boolean aTransferred) {
		iIsTransferredFromFavorites = aTransferred;
	}

	public boolean getStartReadOn() {
		return iStartReadOn;
	}

	public void setStartReadOn(boolean aStartReadOn) {
		iStartReadOn = aStartReadOn;
	}

	public boolean isInsertMode() {
		return iInsertMode;
	}

	public void setInsertMode(boolean aInsertMode) {
		iInsertMode = aInsertMode;
	}
}

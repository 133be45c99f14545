/*
 * Stores each list of strings as one JSON array string under its own key in the private
 * "GIPHY_PREFS" preferences: one key for the trends, one for the category titles, and "category_"
 * plus the name for each category's list, e.g. "category_funny". The setters replace the whole
 * stored list; the title adder reads the list, appends and writes it back.
 */
package com.evvofen.android.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The GIFs found before, kept so the GIF panels show them without searching again: the trending
 * ones, one per category, and each category's own.
 */
public class GiphyPrefs {

	private static final String PREFS = "GIPHY_PREFS";
	private static final String TRENDS = "trends";
	private static final String CATEGORY_TITLES = "category_titles";
	private static final String CATEGORY_PREFIX = "category_";

	public static ArrayList<String> getGiphyTrendsUrls(Context aContext) {
		return load(aContext, TRENDS);
	}

	public static void setGiphyTrendsUrl(Context aContext, ArrayList<String> aUrls) {
		save(aContext, TRENDS, aUrls);
	}

	public static ArrayList<String> getGiphyCategoriesTitlesUrls(Context aContext) {
		return load(aContext, CATEGORY_TITLES);
	}

	/** Adds a category's title GIF (its JSON) once. */
	public static void addGiphyCategoryTitleUrl(Context aContext, String aJson) {
		ArrayList<String> titles = load(aContext, CATEGORY_TITLES);
		// Duplicates are found by exact string match, so the same GIF written as differently
		// formatted JSON is added again.
		if (!titles.contains(aJson)) {
			titles.add(aJson);
			save(aContext, CATEGORY_TITLES, titles);
		}
	}

	public static ArrayList<String> getGiphyChildCategoryUrls(Context aContext, String aCategory) {
		return load(aContext, CATEGORY_PREFIX + aCategory);
	}

	public static void addGiphyChildCategoryUrls(Context aContext, ArrayList<String> aUrls, String aCategory) {
		save(aContext, CATEGORY_PREFIX + aCategory, aUrls);
	}

	/**
	 * Never returns null: a missing key gives an empty list, and any JSONException clears what was
	 * read, so a partial list is never returned.
	 */
	private static ArrayList<String> load(Context aContext, String aKey) {
		ArrayList<String> list = new ArrayList<String>();
		String stored = prefs(aContext).getString(aKey, null);
		if (stored != null) {
			try {
				JSONArray array = new JSONArray(stored);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				list.clear();
			}
		}
		return list;
	}

	private static void save(Context aContext, String aKey, ArrayList<String> aList) {
		// apply() updates the preferences in memory at once and writes them to disk in the
		// background.
		prefs(aContext).edit().putString(aKey, new JSONArray(aList).toString()).apply();
	}

	private static SharedPreferences prefs(Context aContext) {
		return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

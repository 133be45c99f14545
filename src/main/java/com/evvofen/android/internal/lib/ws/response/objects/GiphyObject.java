/*
 * Wraps one GIF item parsed from a JSON object, keeping its metadata strings and its images object
 * of renditions. getShareUrl prefers the "downsized" rendition's url and falls back to
 * getPreviewUrl. The preview URL is given only when the original's frame count times the preview's
 * width and height stays within MAX_DATA_ALLOWED. toJsonString packs both URLs into one JSON
 * string.
 */
package com.evvofen.android.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyObject {
	private final String TAG = GiphyObject.class.getSimpleName();

	private final int MAX_SIZE_ALLOWED = 800 * 1024;
	private final int MAX_DATA_ALLOWED = 2700000;

	public String type;
	public String id;
	public String url;
	public String embed_url;
	public String rating;
	public String import_datetime;
	public String trending_datetime;
	public JSONObject images;

	public GiphyObject() {

	}

	public GiphyObject(JSONObject json) {
		// Fields are read in order, and a missing key stops parsing there. Fields read earlier
		// keep their values, later ones stay null except images, which is still read if present,
		// and the exception is only printed.
		try {
			type = json.getString("type");
			id = json.getString("id");
			url = json.getString("url");
			embed_url = json.getString("embed_url");
			rating = json.getString("rating");
			import_datetime = json.getString("import_datetime");
			trending_datetime = json.getString("trending_datetime");
			images = json.getJSONObject("images");
		} catch (JSONException e) {
			e.printStackTrace();
			images = json.optJSONObject("images");
		}
	}

	public void log() {
	}

	/**
	 * Any JSONException, such as a missing "downsized" or url entry, falls through to the preview
	 * URL, so the result can still be null.
	 */
	public String getShareUrl() {
		String ret = null;

		try {
			JSONObject downsized = images.getJSONObject("downsized");
			ret = downsized.getString("url");

		} catch (JSONException e) {
			ret = getPreviewUrl();
		}

		return ret;
	}

	/**
	 * Returns null when a needed entry is missing or the data limit is exceeded. Failures are
	 * logged, not thrown.
	 */
	public String getPreviewUrl() {
		String ret = null;

		try {
			JSONObject preview_gif = images.getJSONObject("preview_gif");
			JSONObject original = images.getJSONObject("original");
			int frames = Integer.parseInt(original.getString("frames"));
			int width = Integer.parseInt(preview_gif.getString("width"));
			int height = Integer.parseInt(preview_gif.getString("height"));

			// For example 10 frames at 200x150 gives 300000 and passes, while 100 frames at the
			// same size gives 3000000 and is refused.
			if ((frames * width * height) > MAX_DATA_ALLOWED) {
				Log.w(TAG, "getPreviewUrl failed (MAX_DATA_ALLOWED) . frames: " + frames + ", width: " + width + ", height: " + height);
			} else {
				ret = preview_gif.getString("url");
				Log.d(TAG, "getPreviewUrl success. url: " + ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.w(TAG, "getPreviewUrl failed (JSONObject not found)");
		}

		return ret;
	}

	/**
	 * With org.json, putting a null value removes the key, so a missing preview leaves "url"
	 * absent.
	 */
	public String toJsonString() {
		String retStr = null;
		JSONObject jsonObj;

		try {
			jsonObj = new JSONObject();
			jsonObj.put("url", getPreviewUrl());
			jsonObj.put("shareUrl", getShareUrl());
			retStr = jsonObj.toString();

		} catch (JSONException ex) {
			// This fallback returns a bare URL rather than JSON.
			retStr = getPreviewUrl();
		}
		return retStr;
	}

}

/*
 * Keeps most-recent-first lists of strings in the "app-pref" SharedPreferences file, each saved as
 * a JSON array under the key of its RecentType. addToRecent loads a list, moves the item to the
 * front, trims the list to the type's maximum and writes it back synchronously. Loading also
 * migrates old storage. When the stored value is not valid JSON, TYPE_EMOJI and TYPE_GIPHY are
 * recovered from legacy formats and the result is rewritten as JSON at once.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class RecentUtils {

    private static final String TAG = RecentUtils.class.getSimpleName();

    /**
     * Each constant pairs a preferences key with a list capacity. Keys must differ between lists,
     * because two lists sharing a key would overwrite each other.
     */
    public static final RecentType TYPE_EMOJI_V2 = new RecentType("EmojisRecentV2",  30);
    public static final RecentType TYPE_EMOJI_WHATSAPP_V3 = new RecentType("EmojisRecentWhatsappV3", 30);
    public static final RecentType TYPE_EMOJI_WHATSAPP_V2 = new RecentType("EmojisRecentWhatsappV2", 30);
    public static final RecentType TYPE_EMOJI = new RecentType("EmojisRecent", 30);
    public static final RecentType TYPE_EMOJI_WHATSAPP = new RecentType("EmojisRecentWhatsapp", 30);
    public static final RecentType TYPE_GIPHY = new RecentType("GiphyRecent", 9);
    public static final RecentType TYPE_STICKER = new RecentType("StickerRecent", 9);

    public static ArrayList<String> loadRecent(RecentType recentType, Context aContext){
        SharedPreferences pref = aContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
        // A missing key yields "", which JSONArray rejects, so a first load goes through
        // jsonToArray's fallback path.
        String recents = pref.getString(recentType.type, "");
        return jsonToArray(recents, recentType,aContext);
    }

    public static void addToRecent(RecentType recentType,Context aContext,String objectToAdd){
        ArrayList<String> recentsArrayList = loadRecent(recentType, aContext);
        addToRecent(recentType, aContext, objectToAdd, recentsArrayList);
    }

    /**
     * Any earlier copy is removed before the item goes in at index 0, so an item appears at most
     * once and re-adding it just moves it to the front. Only one item is added per call, so
     * dropping one tail element keeps a list that was within max still within max. For example,
     * with max 9 and 9 stored items, a new item makes 10 and the oldest is dropped. The caller's
     * list is changed in place.
     */
    public static void addToRecent(RecentType recentType, Context aContext, String objectToAdd, ArrayList<String> recentsArrayList) {
        recentsArrayList.remove(objectToAdd);
        recentsArrayList.add(0,objectToAdd);
        if(recentsArrayList.size() > recentType.max){
            recentsArrayList.remove(recentsArrayList.size()-1);
        }
        saveRecent(recentType,aContext,recentsArrayList);
    }

    /**
     * Unlike addToRecent, this leaves the caller's list untouched and returns a saved copy. Only
     * the first matching entry is removed.
     */
    public static ArrayList<String> removeFromRecent(RecentType recentType, Context aContext, String objectToRemove, ArrayList<String> recentsArrayList) {
        ArrayList<String> clone = new ArrayList<>(recentsArrayList);
        clone.remove(objectToRemove);
        saveRecent(recentType, aContext, clone);

        return clone;
    }

    private static void saveRecent(RecentType recentType, Context aContext, ArrayList<String> aObjects){
        SharedPreferences pref = aContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(recentType.type, ArrayToJson(aObjects));
        // commit writes synchronously, so the new value is stored before the method returns.
        editor.commit();
    }

    private static ArrayList<String> jsonToArray(String aRecentString, RecentType recentType, Context aContext) {
        ArrayList<String> retVal = new ArrayList<>();
        try {
            final JSONArray json = new JSONArray(aRecentString);
            for(int i=0; i < json.length(); i++){
                final String valueToAdd = json.getString(i);
                // Empty entries in a valid array are skipped and are not loaded.
                if(!Utils.isEmpty(valueToAdd)) {
                    retVal.add(valueToAdd);
                }
            }
        }
        catch (JSONException e)
        {
            //retro compatibility from string with spaces to json
            if(recentType.equals(TYPE_EMOJI)){
                // The legacy emoji value is space-separated. Empty pieces from repeated spaces are
                // dropped, so "a  b" becomes [a, b].
                for (String s : Arrays.asList(aRecentString.split(" "))) {
                    if (!Utils.isEmpty(s)) {
                        retVal.add(s);
                    }
                }
            }else if(recentType.equals(TYPE_GIPHY)) {
                // Legacy TYPE_GIPHY entries come from a separate preferences file stored as an
                // unordered set, so the restored order is the set's iteration order. Entries
                // containing "/giphy.mp4" are filtered out.
                final SharedPreferences pref = aContext.getSharedPreferences("GIPHY_PREFS", Context.MODE_PRIVATE);
                final Set<String> set = pref.getStringSet("recents", null);
                if (set != null) {
                    retVal = new ArrayList<>(set);
                    final Iterator<String> iterator = retVal.iterator();
                    while (iterator.hasNext()){
                        if(iterator.next().contains("/giphy.mp4")){
                            iterator.remove();
                        }
                    }
                }
            }
            // Whatever was recovered, even an empty list for any other type, is saved back as
            // JSON, so later loads of this key take the JSON path.
            saveRecent(recentType,aContext,retVal);
        }

        return retVal;
    }

    private static String ArrayToJson(ArrayList<String> aRecentArray){
        JSONArray json = new JSONArray();
        for(String s: aRecentArray){
            json.put(s);
        }
        return json.toString();
    }

    /**
     * Deletes the key entirely. The next load then goes through the fallback again, which for
     * TYPE_GIPHY can restore entries from the legacy set if that set still exists.
     */
    public static void removeRecent(RecentType recentType,Context aContext){
        SharedPreferences pref = aContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(recentType.type);
        editor.commit();
    }

    /**
     * jsonToArray matches types with equals, which this class does not override, so only the
     * shared constants themselves reach the legacy branches.
     */
    public static class RecentType{
        String type;
        int max;

        public RecentType(String aType, int aMax) {
            this.type = aType;
            this.max = aMax;
        }
    }
}

package com.evvofen.android.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes one store item built from a JSON object. Keys read with get* are required and throw
 * JSONException when absent. Keys read with opt* fall back to defaults, and the three list fields
 * always end up non-null arrays. A badge string maps to one of the BADGE_TYPE_ codes. isPack and
 * isPartOfaPack derive pack membership from those lists.
 */
class StoreProduct {

    /**
     * Badge codes returned by readBadgeTypeAsInt; BADGE_TYPE_NONE also covers a missing or unknown
     * badge.
     */
    public static final int BADGE_TYPE_NONE = 0;
    public static final int BADGE_TYPE_NEW = 1;
    public static final int BADGE_TYPE_SALE = 2;
    public static final int BADGE_TYPE_REWARD = 3;
    public static final int BADGE_TYPE_FREE = 4;
    private final String TAG = StoreProduct.class.getSimpleName();

    /**
     * Not set from JSON; it stays true unless a caller changes it.
     */
    public boolean showDownloadCompletionToast = true;

    public String productId;
    public String productShortId;
    public String idInStore;
    public String productType;
    public String productVersion;
    public String productTitle;
    public String productDescription;
    public String productImageUrl;

    public boolean isFree;
    public boolean isNew;
    public boolean unlockOnShareApp;
    public boolean isConsumable;
    public boolean hiddenReward;
    public boolean isPackOnly;
    public int badgeType;

    public String[] productPreviewGallery;
    public String[] packsContainingThis;
    public String[] productsContainedInThis;


    public StoreProduct() {

    }

    /**
     * A missing required key aborts construction partway, so the object is never returned.
     */
    public StoreProduct(JSONObject jsonObj) throws JSONException {
        productId = jsonObj.getString("productId");
        // optString gives "" rather than failing when "shortId" is absent.
        productShortId = jsonObj.optString("shortId");
        productType = jsonObj.getString("productType");
        productVersion = jsonObj.getString("productVersion");
        productTitle = jsonObj.getString("productTitle");
        productDescription = jsonObj.getString("productDescription");
        productImageUrl = jsonObj.getString("productImageUrl");
        isFree = jsonObj.getBoolean("isFree");
        isNew = jsonObj.getBoolean("isNew");
        unlockOnShareApp = jsonObj.getBoolean("unlockOnShareApp");
        isConsumable = jsonObj.getBoolean("isConsumable");
        idInStore = jsonObj.getString("idInStore");

        // A missing list key becomes an empty array, not null.
        productPreviewGallery = toStringArr(jsonObj.optJSONArray("productPreviewGallery") );
        packsContainingThis = toStringArr(jsonObj.optJSONArray("packsContainingThis") );
        productsContainedInThis = toStringArr(jsonObj.optJSONArray("productsContainedInThis") );

        // The JSON key is "isHiddenReward" though the field is hiddenReward. Absent keys read as
        // false.
        hiddenReward = jsonObj.optBoolean("isHiddenReward", false);
        isPackOnly = jsonObj.optBoolean("isPackOnly", false);
        badgeType = readBadgeTypeAsInt(jsonObj, "badgeType");

        Log.i(TAG, "hiddenReward: " + hiddenReward);
    }

    /**
     * Matches case-insensitively, e.g. "sale" gives BADGE_TYPE_SALE (2). An empty, missing or
     * unmatched value gives BADGE_TYPE_NONE.
     */
    private int readBadgeTypeAsInt(JSONObject aObject, String aName)
    {
        String value = aObject.optString(aName, "");
        int result = BADGE_TYPE_NONE;

        if (value.equalsIgnoreCase("New")) {
            result = BADGE_TYPE_NEW;
        } else if (value.equalsIgnoreCase("Sale")) {
            result = BADGE_TYPE_SALE;
        } else if (value.equalsIgnoreCase("Reward")) {
            result = BADGE_TYPE_REWARD;
        } else if (value.equalsIgnoreCase("Free")){
            result = BADGE_TYPE_FREE;
        }

        return result;
    }

    /**
     * Each element is read with optString, so a non-string element such as the number 5 becomes
     * "5".
     */
    private String[] toStringArr(JSONArray jsonArray) {
        String[] s;

        if (jsonArray == null) {
            s = new String[0];
        } else {
            Log.d(TAG, "jsonArray size: " + jsonArray.length() );
            s = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                s[i] = jsonArray.optString(i);
                Log.d(TAG, "    child: " + s[i] );
            }
        }

        return s;
    }

    /**
     * True only when the item lists at least one contained product.
     */
    public boolean isPack() {
        return (productsContainedInThis != null) && (productsContainedInThis.length > 0);
    }

    /**
     * True only when at least one pack lists this item.
     */
    public boolean isPartOfaPack() {
        return (packsContainingThis != null) && (packsContainingThis.length > 0);
    }

    public boolean isHiddenReward() { return hiddenReward;}
    public boolean isPackOnly() {return isPackOnly;}

    public void PrintProduct() {
        Log.d(TAG, "productId:  " + productId);
        Log.d(TAG, "shortId:  " + productShortId);
        Log.d(TAG, "productType:  " + productType);
        Log.d(TAG, "productVersion:  " + productVersion);
        Log.d(TAG, "productTitle:  " + productTitle);
        Log.d(TAG, "productDescription:\t" + productDescription);
        Log.d(TAG, "productImageUrl:  " + productImageUrl);
        Log.d(TAG, "isFree:  " + isFree);
        Log.d(TAG, "isNew:  " + isNew);
        Log.d(TAG, "isHidden:  " + hiddenReward);
        Log.d(TAG, "unlockOnShareApp:  " + unlockOnShareApp);

        PrintStrinArr(productPreviewGallery, "productPreviewGallery");
        PrintStrinArr(packsContainingThis, "packsContainingThis");
        PrintStrinArr(productsContainedInThis, "productsContainedInThis");
    }

    /**
     * A null array and an empty array both log the same "is Empty" line.
     */
    private void PrintStrinArr(String[] arr, String arrName) {
        if ((arr != null) && (arr.length != 0)) {
            for (int i = 0; i < arr.length; i++) {
                Log.d(TAG, arrName + "[" + i + "]:  " + arr[i]);
            }
        } else {
            Log.d(TAG, arrName + ":  is Empty");
        }
    }
}

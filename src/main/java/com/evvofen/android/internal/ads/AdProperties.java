package com.evvofen.android.internal.ads;

import android.content.Context;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder for ads properties common to all ad providers
 * @see AdProvider
 * */
public class AdProperties {

    /**
     * Each impression URL request gets this timeout, in milliseconds.
     */
    private static final int IMPESSION_CALL_TIMEOUT = 5000;
    private static final String TAG = AdProperties.class.getSimpleName();
    private static final boolean DBG = false;

    public String title = ""; 
    public String imageUrl = "";
    public String callToActionUrl = ""; 
    public String bodyText = "";  
    public String providerType = "";  
    public String domain = "";
    public String BIadType = "";
    public String adCallForActionText = "";
    
    public boolean adImpressionSent = false;
    public ArrayList<String> impressionUrlList;

    public AdProperties(){};
    
    /**
     * Hold properties for one ad
     * objects of {@link AdProperties} should be created be an {@link AdProvider}
     * @param aImpressionUrlList - A {@link List} of URLS provided by the ad provider
     * to be called for a successful impression event.
     * An impression event should be fired on display time. <br>
     * {@link AdsManagerWS} for further information 
     * @param aProviderType - the type/name of the ad provider
     * @param aDomain - the ad domain provider
     * @see AdProvider
     * @see AdsManagerWS
     * */
    public AdProperties(String aTitle, String aImageUrl, String aCallToActionUrl,
            String aBodyText, String aAdCallForActionText,
            ArrayList<String> aImpressionUrlList, String aProviderType, String aDomain) {
        title = aTitle;
        imageUrl = aImageUrl;
        callToActionUrl = aCallToActionUrl;
        bodyText = aBodyText;
        impressionUrlList = aImpressionUrlList;
        providerType = aProviderType;
        domain = aDomain;
        adCallForActionText = aAdCallForActionText;
    }   
    
    /**
     * Send an impression to Ginger's BI system and to all URLs stored <br> 
     * in {@link AdProperties#impressionUrlList} 
     * <br> */
    public final void sendImpression(String aAppPart, int adIndex) {
        // The flag is set before anything is sent and is never reset, so each object reports at
        // most one impression however often this is called.
        if(!adImpressionSent){
        		adImpressionSent = true;
	        BIEvents.sendAdImpression(providerType, BIadType, domain, aAppPart, adIndex);
	        onSendImpression();
        }
    }

    protected void onSendImpression() {
    		// Entries without content are skipped; the Ginger parser always adds two entries, and
    		// either can be empty.
    		for (String urlString : impressionUrlList) {
    		    if(Utils.hasContent(urlString)){
    		    		NetworkUtils.doGetAsync(urlString, IMPESSION_CALL_TIMEOUT);
    		    }
    		}
	}

    /**
     * Send a click event to Ginger's BI system and let the
     * provider specific handling in {@link AdProperties#onSendClick()} run <br> 
     * */
    public final void sendClick(Context aContext, String aAppPart, int adIndex) {        
        // Clicks have no once-only guard; every call is reported.
        BIEvents.sendClickOnAd(providerType, BIadType, domain, aAppPart, adIndex);
        onSendClick();
    }
    
    /**
     * Empty by default; subclasses override it to forward the click to their own SDK.
     */
    protected void onSendClick() {	
    }

    /**
     * Must stay in descending order, because getAdSizeFromWidthForGinger compares neighbouring
     * entries.
     */
    static final int[] adImageSizesForGinger = { 320, 160, 120 };	  //Ad image sizes

	/** 
	 * This method gets the list of adds for ginger from JSON
	 * @param res - JSON string
	 * @return List of AdProperties which were found in the JSON
	 * all of them will have BIadType = "UserIntrest"
	 * @throws JSONException in case of corrupt input
	 * */
	public static List<AdProperties> getAdPropertiesFromJsonForGinger(String res)
			throws JSONException {
	    
		ArrayList<AdProperties> adPropertiesArrayList = new ArrayList<AdProperties>();
		JSONArray jsonArray = new JSONArray(res);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String title = jsonObject.optString("adTitle","");
			String imageUrl = jsonObject.optString("adIcon","");
			String callToActionUrl = jsonObject.optString("adCallForAction", "");
			String bodyText = jsonObject.optString("adBody", "");
			String adImpressionUrl = jsonObject.optString("adImpressionURL");
			// Unlike the other fields, a missing "adCallForActionText" throws JSONException and
			// aborts the whole list.
			String adCallForActionText = jsonObject.getString("adCallForActionText");
			String impressionUrl = jsonObject.optString("impressionURL");
			ArrayList<String> impressionUrlLists = new ArrayList<String>();
			// Always two entries, in this order: "adImpressionURL", then "impressionURL".
			impressionUrlLists.add(adImpressionUrl);
			impressionUrlLists.add(impressionUrl);
			String domain = jsonObject.optString("domain","");
			AdProperties props = new AdProperties(title, imageUrl, callToActionUrl, bodyText, 
					adCallForActionText, impressionUrlLists,"Ginger",domain);
			
			// The constructor does not take a BI ad type, so it is set afterwards.
			props.BIadType = "UserIntrest";
			adPropertiesArrayList.add(props);
		}
		return adPropertiesArrayList;
	}
	
	   /**
	    * Calclate the right width to seek ad image 
	    * based on the width available in the container
	    * @param containerWidth
	    * @return the size as string ( width x 0  )
	    * such as 320x0 which means the system should choose the 
	    * closet image resolution for width of 320px
	    * @see AdProperties#adImageSizesForGinger
	    * */
	   static public  String getAdSizeFromWidthForGinger(int containerWidth)
	   {

		   // Rounds up to the next listed size, capped at 320. For example, 400 gives 320, 200
		   // gives 320, 150 gives 160 and 100 gives 120.
		   int returnSizeWidth = adImageSizesForGinger[0];
		   for (int i = 0; i < adImageSizesForGinger.length; i++) {	         

		      
		      if( i == 0 && containerWidth > adImageSizesForGinger[i])
		      {
		         returnSizeWidth = adImageSizesForGinger[i];
		         break;
		      }
		      if( i > 0 && i < adImageSizesForGinger.length 
		            && containerWidth > adImageSizesForGinger[i])
		      {
		         returnSizeWidth = adImageSizesForGinger[i-1];
	             break;
		      }
		      if( i == adImageSizesForGinger.length-1 && containerWidth <= adImageSizesForGinger[i])
		      {
		         returnSizeWidth = adImageSizesForGinger[i];
		         break;
		      }
		   }
		   
		   // A height of 0 leaves the height to the server, for example "160x0".
		   String returnSize = String.valueOf(returnSizeWidth) + "x0";  
		   return returnSize;
	   }

}

package com.evvofen.android.internal.ads;

/** Holds information about an ad request */
public class AdsRequestInfo {
   /**
    * AppnextAdsProvider reads bannerPosition to choose a placement and numOfAds as the requested
    * ad count.
    */
   String bannerPosition = "";
   String imageSize = "";
   boolean useBigImage = false;
   int numOfAds = 1;
   
   /**
    * @param aBannerPosition - the position of the ad within the screen for UI purposes
    * For example : Command bar, ads window banner , card banner
    * @param aImageSize - the size of the image request
    * @param aUseBigImage - aUseBigImage whether the ad would be better displayed if it uses a big image.
    * @param aNumOfAds - the number of ads requested. 
    * */
   public AdsRequestInfo(String aBannerPosition, String aImageSize, boolean aUseBigImage,int aNumOfAds){
	   bannerPosition = aBannerPosition;
	   imageSize = aImageSize;
	   useBigImage = aUseBigImage;
	   numOfAds = aNumOfAds;
   }
  
}

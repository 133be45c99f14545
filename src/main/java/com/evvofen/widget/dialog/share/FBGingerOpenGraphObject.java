/*
 * Holds six Open Graph share fields, set once by the constructor in the order title, url, image,
 * action, object, description, and read directly by same-package code.
 */
package com.evvofen.widget.dialog.share;

public class FBGingerOpenGraphObject {
	String action = null;
	String description = null;
	String imageUrl = null;
	String object = null;
	String title = null;
	String url = null;
	public FBGingerOpenGraphObject(String aTitle,String aUrl, String aImage, String aAction, String aObject, String aDescription){
		title = aTitle;
		url = aUrl;
		imageUrl = aImage;
		action=aAction;
		object = aObject;
		description =aDescription;
	}
}

/*
 * Holds six strings for an Open Graph share (title, link, image link, action, object and
 * description); they are set once by the constructor and read directly as package fields.
 */
package com.evvofen.android.internal.view;

public class FBGingerOpenGraphObject
{
	String action      = null;
	String description = null;
	String imageUrl    = null;
	String object      = null;
	String title       = null;
	String url         = null;

	public FBGingerOpenGraphObject(String aTitle, String aUrl, String aImage, String aAction, String aObject, String aDescription)
	{
		title = aTitle;
		url = aUrl;
		imageUrl = aImage;
		action = aAction;
		object = aObject;
		description = aDescription;
	}
}

/*
 * Shares a URL, text or image to Facebook through either the SDK share dialogs or a Graph API POST
 * to me/feed. share() picks the route from the flags, and whether a bitmap could be decoded from
 * the image URI in the constructor. The feed route needs the publish permission. When it is
 * missing, the login manager requests it with the caller's CallbackManager, and LoginCallback then
 * re-enters publish(), which reads the requestingPublish flag. Outcomes reach the caller through
 * FacebookShareListener. The feed route also shows a toast and runs the static one-shot runnable.
 */
package com.evvofen.android.internal.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ShareToFacebookHelper {

	private static String TAG = ShareToFacebookHelper.class.getSimpleName();
	/**
	 * Gates every Log call in this class.
	 */
	private static final boolean DBG = true;
	
	/**
	 * Held statically, so it is shared by all helper instances;
	 * notifyOnFacebookIntercationFinished runs it and then clears it.
	 */
	private static Runnable sOnFacebookIntercationFinished;
	/**
	 * Requested at login and checked as a subset of the token's granted permissions before
	 * posting.
	 */
	private static final List<String> PUBLISH_PERMISSION = Arrays.asList("publish_actions");
	private static final String READ_PREMISSIONS = "email";
	String iPackageName = "com.facebook.katana";
	
	private String iUrl; // url (url to open)
	private String iImageUrl; // image (picture = url to image shown)
	private String iText;
	private String iSubject;
	/**
	 * Decoded in the constructor from iImageUri. It stays null when there is no URI or decoding
	 * fails, which sends shareViaFacebook to the text route instead of the photo dialog.
	 */
	private Bitmap iImageBitmap;
	
	private Context mContext;
	
	private Uri iImageUri;
	private FacebookShareListener iListener;
	/**
	 * Selects which prompt string showPostToFacebookQuery displays.
	 */
	boolean iInShareAppMode;
	boolean iOpenGraphFlag;
	/**
	 * Chooses the link dialog in shareViaFacebook, and in postFeed sends a "link" parameter
	 * instead of "message" and "picture".
	 */
	boolean iShareJustLinkToFacebook;
	
	private FBGingerOpenGraphObject iFbGingerOpenGraphObject = null;
	/**
	 * Supplied by the caller; both the login manager and every share dialog register their
	 * callbacks with it.
	 */
	private CallbackManager iFacebookCallback = null;
	private LoginCallback iLoginCallback = new LoginCallback();
	
	/**
	 * True from the moment prepareSessionForPublish starts a permission login until the feed post
	 * completes or the user declines. publish() uses it to tell a reply to that request from a
	 * plain session opening.
	 */
	private boolean requestingPublish = false;
	
	/**
	 * shared() reports success; cancelled() covers user cancel, SDK errors, declined prompts and
	 * failed posts alike.
	 */
	public interface FacebookShareListener {
		public void shared();
		public void cancelled();
	}
	
	/**
	 * The image is decoded synchronously on the calling thread. Any failure is only logged,
	 * leaving iImageBitmap null.
	 */
	public ShareToFacebookHelper(
			Context context, 
			boolean inShareAppMode,
			boolean openGraphFlag, 
			boolean shareJustLinkToFacebook, 
			String url, 
			String imageUrl, 
			Uri imageUri, 
			String text, 
			String subject, 
			FBGingerOpenGraphObject fbGingerOpenGraphObject, 
			FacebookShareListener listener,
			CallbackManager facebookCallback){

		this.mContext = context;
		this.iInShareAppMode = inShareAppMode;
		this.iOpenGraphFlag = openGraphFlag;
		this.iShareJustLinkToFacebook = shareJustLinkToFacebook;
		this.iUrl = url;
		this.iImageUrl = imageUrl;
		this.iText = text;
		this.iSubject = subject;
		this.iImageUri = imageUri;
		this.iFbGingerOpenGraphObject = fbGingerOpenGraphObject;
		this.iFacebookCallback = facebookCallback;
		
		if(this.iImageUri != null){
			try {
				iImageBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), this.iImageUri);
			} catch (Throwable tr) {
				if (DBG) {
					Log.e(TAG, "Unable to decoce image for sharing", tr);
				}
			}
		}
		this.iListener = listener;
	}
	
	public void share(){
		shareViaFacebook();
	}
	
	
	
	/**
	 * Called once a session is available. Publishes if the required permission
	 * was granted, otherwise resets the pending publish request.
	 */
	private void publish() {

		// With no current token nothing happens. With a pending publish request, a missing
		// permission means the user declined, so the flag is cleared and nothing is posted.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
	    	if (DBG) {
	        	Log.i(TAG, "FB session just opened");
	        }
	    	if(requestingPublish) {
	    		if (hasPublishPermission(accessToken)) {
	    			if (DBG) {
	    				Log.i(TAG, "Got FB publish permission");
	    			}
	    			if(iOpenGraphFlag) {
	    				fbPublishToOpenGraph();
	    			} else {
	    				postFeed();
	    			}
		        } else {
		        	if (DBG) {
	    				Log.i(TAG, "User didn't allow publish");
	    			}
		        	resetRequestFlags();
		        }
	    	} else {
		    	/**
				 * called for opened sessions
				 */
				if(iOpenGraphFlag){
					fbPublishToOpenGraph();
				}else{
					shareTextViaFacebook();
				}
	    	}           
        }
	}
	
	public void fbPublishToOpenGraph() {
	}
	
	public void fbPublishToOpenGraphDialog() {
	}
	
	public void fbPublishToOpenGraphBackgroundAction(GraphRequestBatch requestBatch) {
	}
	
	public void fbPublishToOpenGraphBackgroundObject() {
	}
	
	
	
	
	private boolean canPresentDialog() {
		return true;
	}
	
	/**
	 * Checks if the user has given this app the publish permissions or not.
	 */
	boolean hasPublishPermission(AccessToken at) {
		// A null token or null permission set counts as not granted.
		if (at == null || at.getPermissions() == null) {
			return false;
		}
		return isSubsetOf(PUBLISH_PERMISSION, at.getPermissions());
	}
	
	/**
	 * Returns true for an empty subset. For example, ["publish_actions"] against {"email",
	 * "publish_actions"} gives true, but against {"email"} gives false at the first element.
	 */
	private boolean isSubsetOf(List<String> subset, Set<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

	
	/**
	 * With an error, the message includes the error text and code, for example "...failed
	 * due:\n<message> (200)". Success and failure both end by running the finish runnable.
	 */
	public void showFacebookShareResultToast(boolean success, FacebookRequestError error) {
		
		if (success) {
			ToastCentered.makeText(mContext, "Published to Facebook", Toast.LENGTH_LONG).show();
		} else {
			if (error != null) {
				 ToastCentered.makeText(mContext,
						 "Publish to Facebook failed due:\n" + error.getErrorMessage() + " (" + error.getErrorCode() + ")",
						 Toast.LENGTH_LONG).show();
			 } else {
				 ToastCentered.makeText(mContext,"Publish to Facebook failed", Toast.LENGTH_LONG).show();
			 }
		}
		notifyOnFacebookIntercationFinished();
	}

	private void notifyOnFacebookIntercationFinished() {
		// The static runnable is one-shot. It runs at most once and is then cleared. Its
		// exceptions are swallowed so that clearing still happens.
		if (sOnFacebookIntercationFinished != null) {
			try {
				sOnFacebookIntercationFinished.run();
			} catch (Throwable ignored) {
			}
			sOnFacebookIntercationFinished = null;
		}
	}
	
	
	/**
	 * Registered as a raw FacebookCallback, so the result arrives as Object. publish() rereads the
	 * current token instead of using it.
	 */
	private class LoginCallback implements FacebookCallback{
		
		public LoginCallback() {
		}

		@Override
		public void onSuccess(Object result) {
			LoginResult loginResult = (LoginResult)result;
			publish();
			
		}

		@Override
		public void onCancel() {
			// Cancel and error both pass a null error, so the generic failure toast is shown.
			showFacebookShareResultToast(false, null);
			if(iListener != null)
				iListener.cancelled();
		}

		@Override
		public void onError(FacebookException exception) {
			showFacebookShareResultToast(false, null);
			if(iListener != null)
				iListener.cancelled();
			
		}
	}
	
	
	/**
	 * Request publish permissions from the user if he doesn't have them before.
	 * Return true if this app is ready to publish to facebook.
	 * @return
	 */
	private boolean prepareSessionForPublish() {
		if (DBG) {
			Log.i(TAG, "prepareSessionForPublish");
		}
		
		// Returns true only for a token that already holds the permission. Otherwise it starts a
		// login and returns false, and posting resumes asynchronously in publish() through
		// LoginCallback.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
    
        if (accessToken == null || !hasPublishPermission(accessToken)) {
        	if (DBG) {
            	Log.i(TAG, "requesting FB publish permission...");
            }
        	/**
        	 * request publish permissions if session is not ready.
        	 */
    		requestingPublish = true;
    		// Registered before the login starts so that its result is routed to iLoginCallback.
    		LoginManager.getInstance().registerCallback(iFacebookCallback, iLoginCallback);
    		// The cast requires mContext to be an Activity; any other Context throws
    		// ClassCastException here.
    		LoginManager.getInstance().logInWithPublishPermissions((Activity)mContext, PUBLISH_PERMISSION);

            return false;
        }      
        /**
         * just publish if session is ready.
         */
        if (DBG) {
    		Log.i(TAG, "Session is ready for publish.");
    	}
        return true;

	}
	
	/**
	 * Routes in priority order: open-graph flag, then link-only, then a decoded image, then the
	 * confirmed text post.
	 */
	private void shareViaFacebook(){
		if(iOpenGraphFlag) {
			fbPublishToOpenGraph();
		} else if(iShareJustLinkToFacebook){
			shareLinkToFacebookDialog();
		} else {
			if(iImageBitmap != null){
				shareImageToFacebookDialog();
			} else {
				// The text route asks for confirmation first; only the OK button proceeds to the
				// permission check and post.
				showPostToFacebookQuery(new Runnable() {
                    @Override
                    public void run() {
                    	shareTextViaFacebook();
                    }
                });
			}
		}
	}
	
	//************************ Share Link functions ************************//
	
	/**
	 * Reports the result of a share dialog to the listener.
	 */
	private class ShareFacebookDialogCallback implements FacebookCallback<Sharer.Result>{

		public ShareFacebookDialogCallback() {
		}

		/**
		 * Dialog results reach only the listener; no toast is shown and the static runnable is not
		 * run.
		 */
		@Override
			public void onSuccess(Sharer.Result result) {
				if (DBG) {
					Log.d(TAG, "Share onSuccess");
				}
				
				if(iListener != null)
					iListener.shared();
			}

			@Override
			public void onCancel() {
				if (DBG) {
					Log.d(TAG, "Share Cancel");
				}
				
				if(iListener != null)
					iListener.cancelled();
			}

			@Override
			public void onError(FacebookException error) {
				if (DBG) {
					Log.d(TAG, "Share Error: " + error.getMessage());
				}
				
				if(iListener != null)
					iListener.cancelled();
			}
	}
	
	
	
	/**
	 * A new dialog is built for each share, bound to the Activity and the caller's
	 * CallbackManager.
	 */
	private ShareDialog getShareDialog() {

		ShareDialog shareDialog = new ShareDialog((Activity) mContext);
		shareDialog.registerCallback(iFacebookCallback,new ShareFacebookDialogCallback());
		return shareDialog;
	}

	
	/**
	 * Share a link via the Facebook share dialog.
	 */
	private void shareLinkToFacebookDialog(){
		
		ShareDialog shareDialog = getShareDialog();
		// When the dialog cannot show link content, nothing is displayed and the listener receives
		// no call.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
			builder.setContentUrl(Uri.parse(this.iUrl));
			// Title and description are set only when Utils.isEmpty does not report them empty.
			if(!Utils.isEmpty(this.iSubject))
				builder.setContentTitle(this.iSubject);
			if(!Utils.isEmpty(this.iText))
				builder.setContentDescription(this.iText);
			
			ShareLinkContent content = builder.build();
			shareDialog.show(content);
		}
		
	}
	
	
	
	
	private void shareTextViaFacebook(){
		
		if (DBG) {
			Log.i(TAG, "share Text Via Facebook...");
		}
		
        // When this returns false, postFeed is reached later through publish() once the login
        // result arrives.
        boolean readyToPublish = prepareSessionForPublish();
        if (readyToPublish) {
        	postFeed();
        }
	}
	
	/**
	 * FB post feed with either the link or the text and optional picture.
	 */
	private void postFeed() {
		
		// Shown before the request starts; the result toast follows from the request callback.
		ToastCentered.makeText(mContext, "Publishing...", Toast.LENGTH_LONG).show();
		

		if (DBG) {
			Log.i(TAG, "FB posting feed...");
		}
		Bundle postParams = new Bundle();
		if(iShareJustLinkToFacebook) {
			postParams.putString("link", iUrl);
		} else {
			postParams.putString("message", iText);
			// "picture" is added only for a non-null image URL; "message" is put even when iText
			// is null.
			if (iImageUrl != null)
				postParams.putString("picture", iImageUrl);
		}

		GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				FacebookRequestError error = response.getError();
				boolean success = (error == null);
				showFacebookShareResultToast(success, error);
				// Cleared for both outcomes, so a later publish() is not treated as a reply to a
				// permission request.
				resetRequestFlags();
				if (success) {
					if (DBG)
						Log.i(TAG,"FB post feed on success!");
					
					if(iListener != null) {
						iListener.shared();
					}
				} else {
					if (DBG)
						Log.w(TAG,"FB post feed on failure:\n"	+ error.toString());
					
					if(iListener != null) {
						iListener.cancelled();
					}
				}
			}
		};
		// The token is read again at send time. executeAsync delivers onCompleted later, not
		// within this call.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", postParams,
				HttpMethod.POST, requestCallback);
		request.executeAsync();
		
		
		
	}

	private void resetRequestFlags() {
		requestingPublish = false;
	}
	
	/**
	 * Cancel and a dismissal by back-press or outside touch both run the finish notification and
	 * report cancelled(). Button presses dismiss rather than cancel the dialog, so the two
	 * handlers do not both fire.
	 */
	private void showPostToFacebookQuery(final Runnable runnable) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(iInShareAppMode ? R.string.share_app_to_facebook_query : R.string.post_to_facebook_query);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
                runnable.run();
            }

        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
            	notifyOnFacebookIntercationFinished();
            	if(iListener != null)
            		iListener.cancelled();
            }

        });
        
        Dialog answerDialog = builder.create();
        
        answerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyOnFacebookIntercationFinished();
				if(iListener != null)
					iListener.cancelled();
			}
		});

        answerDialog.show();
    }
	
	
//	************************* Share Image *************************//
	/**
	 * Share Image to Facebook, Only share as Image no text.
	 */
	
	private void shareImageToFacebookDialog(){
		// Only the decoded bitmap is shared; text, subject and URLs are not attached to the photo
		// content.
		ShareDialog shareDialog = getShareDialog();
		// When photo content cannot be shown, nothing happens and the listener is not called.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			/**
			 * set the image into the Facebook Photo.
			 */
			SharePhoto photo = new SharePhoto.Builder()
		        .setBitmap(iImageBitmap)
		        .build();
			
			SharePhotoContent content = new SharePhotoContent.Builder()
		    .addPhoto(photo)
		    .build();
			
			shareDialog.show(content);
		}
	}
}

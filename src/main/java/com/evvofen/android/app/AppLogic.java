/*
 * Holds app-wide logic in one lazily created instance. It syncs favorites with a web service,
 * opens share sheets for text, the app and keyboard themes, copies text with an optional replace
 * in the keyboard, and resets stored user data on sign-in and sign-out. init must run before
 * getInstance, and the constructor subscribes to the sign-out broadcast. Favorites calls build a
 * FavoritesWS whose callbacks show or hide a fragment's loading dialog and, on success, refresh
 * AppData and the main fragment. All share entry points pass through one static timestamp
 * throttle, so a share opened within 500 ms of the last accepted one is dropped.
 */
package com.evvofen.android.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.activities.SingleFragmentActivity;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.ui.CopyDialog;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.android.app.ws.result.AddFavoriteResult;
import com.evvofen.android.app.ws.result.FavoriteSuccessResult;
import com.evvofen.android.app.ws.result.GetFavoritesResult;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.UriFromFileProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.FBGingerOpenGraphObject;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.page.R;

import java.util.Random;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

public class AppLogic {
	/**
	 * Debug switch; it is false and is not read in the code here.
	 */
	protected static final boolean DBG								= false;
	/**
	 * Spinner fragment positions, numbered 0 to 3.
	 */
	public static final int TRANSLATE_SPINNER_FRAGNET               = 0;
	public static final int DICTIONRY_SPINNER_FRAGNET               = 1;
	public static final int SYNONYMS_SPINNER_FRAGNET                = 2;
	public static final int FAVORITS_SPINNER_FRAGNET                = 3;
	
	/**
	 * Service type strings sent with a new favorite to the favorites service.
	 */
	public static final String FAVORITES_SERVICE_TYPE_TRANSLATOR 			= "translator";
	public static final String FAVORITES_SERVICE_TYPE_EDITOR 				= "editor";
	public static final String FAVORITES_SERVICE_TYPE_PHRASE_OF_THE_DAY 	= "phraseOfTheDay";
	
	/**
	 * Page size for a favorites request; requestFavorites always asks for offset 0 and this many
	 * items.
	 */
	public static final int FAVORITES_LOAD_COUNT = 100;
    public static final int FAVORITES_SEARCH_COUNT = 100;
	
	/**
	 * Screen and location labels for theme share reporting.
	 */
	public static final String SHARE_THEME_MY_THEMES_SCREEN = "MyThemes";
	public static final String SHARE_THEME_SAVE_THEME_SCREEN = "ThemeSaveScreen";
	public static final String SHARE_THEME_LOCATION_THEMES_SCREEN = "KeyboardThemesScreen";
	public static final String SHARE_THEME_LOCATION_THEME_PREVIEW = "ThemePreview";
	public static final String SHARE_THEME_LOCATION_PROMOTED_THEME = "PromotedTheme";
	
	
	/**
	 * Open graph object and action pairs, passed to shareThemeOrThemePack as its object and action
	 * arguments.
	 */
	private static final String FB_OPEN_GRAPH_OBJECT_SHARE_THEME = "keyboard_theme";
	private static final String FB_OPEN_GRAPH_ACTION_SHARE_THEME = "handpick";
	private static final String FB_OPEN_GRAPH_OBJECT_SHARE_THEME_PACK = "keyboard_pack";
	private static final String FB_OPEN_GRAPH_ACTION_SHARE_THEME_PACK = "got";
	
	/**
	 * Presenting tool names for theme shares. The share listener reports any tool other than
	 * PRESENTING_TOOL_SHARE_THEME as a "Pack".
	 */
	private static final String PRESENTING_TOOL_SHARE_THEME = "ShareTheme";
	private static final String PRESENTING_TOOL_SHARE_THEME_PACK = "ShareThemePack";
	
	/**
	 * Blocks a second add or update while one is in flight. It is set before the web call and
	 * cleared in each success and failure callback, and on the length-limit path.
	 */
	private boolean isAddToFavoritesInProgress=false;
	protected static final String TAG = AppLogic.class.getSimpleName(); 
	
	/**
	 * The single instance. It is set once by init and never cleared.
	 */
	private static AppLogic sInstance;
	
	/**
	 * Context passed to init and kept for the life of the instance. It is used for web services,
	 * toasts, broadcasts and store access.
	 */
	private Context iContext;
	
	
	
	/**
	 * Time of the last accepted share in milliseconds; 0 means no share has been accepted yet.
	 */
	private static long sTimeStamp = 0;
	/**
	 * Minimum interval between shares.
	 */
	public static final long SHARE_MINIMUM_INTERVAL = 500;
	
	
	/**
	 * Creates the instance on the first call only. Later calls return the existing one and ignore
	 * their context.
	 */
	public static AppLogic init(Context aContext){
		if(sInstance==null){
			sInstance = new AppLogic(aContext);
		}
		return sInstance;
	}
	
	public static boolean isCreated(){
		return sInstance!=null;
	}
	
	
	/**
	 * Throws instead of returning null, so callers find a missing init at once.
	 */
	public static AppLogic getInstance(){
		if(sInstance==null){
			throw new NullPointerException("AppLogic sInstance is null, did you forget to call init() ?");
		}
		return sInstance;
	}
	
	
	/**
	 * Registers a sign-out receiver for the life of the instance. Each sign-out broadcast clears
	 * store data and AppData.
	 */
	private AppLogic(Context aContext){
		iContext = aContext;
		//register to events
		BroadcastUtils.registerToUserSignedOut(iContext, new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onSignout();
				
			}
		});
		
	}
	
	/**
	 * requests favorites from the web service and updates the favorites list if successfully received
	 */
	public void requestFavorites(final BaseFragment aBaseFragment){
		
		// aBaseFragment may be null, as in the refresh after a favorite is saved. The error
		// callback then gets a null activity, and no loading dialog is shown.
		FavoritesWS webService = new FavoritesWS(iContext, getGingerSettings());

		webService.getFavoritesAsync(0, FAVORITES_LOAD_COUNT, 
			
			new GingerWSCallbackWithErrorNotifications(aBaseFragment!=null ? aBaseFragment.getActivity() : null){

				@Override
				public void onSuccess(Object aResponse) {
					GetFavoritesResult res = (GetFavoritesResult)aResponse;
					// Only a successful result replaces the stored list. A failed result keeps the
					// previous list.
					if(res.success){
						AppData.getInstance().setCurrentFavoritesList(res.favorites);
						
                        // MainActivity may not exist when this runs from another screen, so the
                        // editor is notified only when both it and its main fragment are present.
                        MainActivity mainActivity = MainActivity.getInstance();
                        if(mainActivity != null){
                            if(mainActivity.getMainFragment() != null) {
                                // update editor fav text
                                mainActivity.getMainFragment().notifyFavoritesListUpdated();
                            }
                        }
					}
				}

				@Override
				public void onLoad(boolean aLoading) {
					if(aBaseFragment!=null){
						if(aLoading){
							aBaseFragment.showLoadingDialog();
						} else {
							aBaseFragment.hideLoadingDialog();
						}
					}
					
				}

				@Override
				public void onFailure(Throwable ex) {
					super.onFailure(ex);
				}

				@Override
				public void onCancelled() {}
				
			});
	}
	
	
	/**
	 * When the user is signed out, it opens the register screen and waits for its result
	 * broadcast. On a successful sign-in it calls itself again with the same arguments, which now
	 * take the signed-in path. When signed in, a non-empty aFavoriteIdToUpdate updates that
	 * favorite's text, and otherwise the text is added as a new favorite of aServiceType.
	 */
	public void addToFavorites(final Context aContext, final BaseFragment aFragment, 
		String aText, String aServiceType, String biServiceType, String aFavoriteIdToUpdate, final Runnable aOnSuccess) {
		
		if(!Pref.getPref().isUserSignedIn()){
			//launch sign in and save...
			final int myRequestId = new Random().nextInt(); 
			// Only a NullPointerException is caught here, for when the main fragment, its editor
			// fragment or the edit text is missing. The register screen opens either way.
			try {
			    Utils.hideKeyboard(iContext,((MainActivity)aContext).getMainFragment().getEditorFragment().getFragmentEditText());
			} catch (NullPointerException e) {
			    // editor not available, nothing to hide
			}
			BroadcastUtils.registerToRegistertionScreenResult(iContext, new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					// Unregisters before checking the intent, so the receiver acts at most once,
					// even when the id does not match or sign-in failed.
					BroadcastUtils.unregisterLocal(context, this);
					if(intent!=null){
						int requestId = intent.getIntExtra("requestId", 0);
						if(myRequestId==requestId){
							boolean signedIn = intent.getBooleanExtra("isLoggedIn", false);
							if(signedIn){
								// This call runs with the signed-in check now true, so it goes to
								// the add or update branch.
								addToFavorites(context, aFragment, aText, aServiceType, biServiceType, aFavoriteIdToUpdate, aOnSuccess);
							}
						}
					}
					
				}
			});
			AppUtils.openRegisterScreen(aContext, Definitions.REG_SOURCE_FAV,myRequestId);
			
		} else {
			// While a request is in flight, a new call does nothing: no dialog, toast or request.
			if(!isAddToFavoritesInProgress){
				isAddToFavoritesInProgress = true;
				if(aFragment!=null){
					aFragment.showLoadingDialog();
				}
				// The limit counts String.length, which is UTF-16 units. For example, 5000
				// characters pass and 5001 are rejected with a toast and no web call.
				if(aText.length()>MAX_FAVORITE_LENGHT){
					//length exceed limit
					isAddToFavoritesInProgress = false;
					if(aFragment!=null){
						aFragment.hideLoadingDialog();
					}
					ToastCentered.makeText(iContext, iContext.getString(R.string.save_to_favorites_failure_size_limit), Toast.LENGTH_SHORT).show();
				}
				else
				{
                    // The analytics event is sent before the request, so it is counted whether or
                    // not the save then succeeds.
                    BIEvents.sendAddToFavorite(biServiceType);
					
					FavoritesWS webService = new FavoritesWS(iContext, getGingerSettings());
					// A null or empty id selects the add branch below.
					if(aFavoriteIdToUpdate!=null && !aFavoriteIdToUpdate.isEmpty()){
						//update text
						webService.updateFavoriteAsync(aFavoriteIdToUpdate, aText, new GingerWSCallbackWithErrorNotifications(aContext){

                            @Override
                            public void onSuccess(Object aResponse) {
                                // The flag is cleared before the result is checked, so a response
                                // with success false still allows a retry.
                                isAddToFavoritesInProgress = false;
                                FavoriteSuccessResult res = (FavoriteSuccessResult)aResponse;
                                if(res.success){
                                    ToastCentered.makeText(AppLogic.this.iContext, AppLogic.this.iContext.getString(R.string.toast_favorite_updated), Toast.LENGTH_SHORT).show();
                                    // Reloads the list with no fragment, so the refresh shows no
                                    // loading dialog and then updates the editor's favorites
                                    // state.
                                    AppLogic.getInstance().requestFavorites(null);
                                    if(aOnSuccess!=null)
                                    {
                                        aOnSuccess.run();
                                    }
                                    
                                }
                                else
                                {
                                    ToastCentered.makeText(AppLogic.this.iContext, AppLogic.this.iContext.getString(R.string.save_to_favorites_failure), Toast.LENGTH_LONG).show();
                                }
                                
                            }

                            @Override
                            public void onLoad(boolean aLoading) {
                                if(aFragment!=null){
                                    if(aLoading){
                                        aFragment.showLoadingDialog();
                                    } else {
                                        aFragment.hideLoadingDialog();
                                    }
                                }
                                
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                super.onFailure(ex);
                                // The base class reports the error first; the in-flight flag is
                                // then cleared so the user can try again.
                                isAddToFavoritesInProgress = false;
                            }

                            @Override
                            public void onCancelled() {}
                            
                        });
					}
					else
					{
						//add new text
						webService.addFavoriteAsync(aText, aServiceType, new GingerWSCallbackWithErrorNotifications(aContext){
	
							@Override
							public void onSuccess(Object aResponse) {
								isAddToFavoritesInProgress = false;
								AddFavoriteResult res = (AddFavoriteResult)aResponse;
								if(res.success){
									ToastCentered.makeText(AppLogic.this.iContext, AppLogic.this.iContext.getString(R.string.toast_added_to_favorites), Toast.LENGTH_SHORT).show();
									// Stores the id the service returned for the new favorite as
									// the current favorite before the list reload.
									AppData.getInstance().setCurrentFavoriteId(res.id);							
									AppLogic.getInstance().requestFavorites(null);
									if(aOnSuccess!=null)
									{
										aOnSuccess.run();
									}
								}
							    else
							    {
							        ToastCentered.makeText(AppLogic.this.iContext, AppLogic.this.iContext.getString(R.string.save_to_favorites_failure), Toast.LENGTH_LONG).show();
							    }
							}
	
							@Override
							public void onLoad(boolean aLoading) {
								if(aFragment!=null){
									if(aLoading){
										aFragment.showLoadingDialog();
									} else {
										aFragment.hideLoadingDialog();
									}
								}
								
							}
	
							// Unlike the update branch, this clears the flag before the base error
							// handling runs.
							@Override
							public void onFailure(Throwable ex) {
								isAddToFavoritesInProgress = false;
								super.onFailure(ex);
							}
	
							@Override
							public void onCancelled() {}
							
						});
					}
				}
			}
		}
	}
	
	
	/**
	 * Maximum favorite length in UTF-16 units, checked before any web call.
	 */
	private static final Integer MAX_FAVORITE_LENGHT = 5000;
	
	/**
	 * Read from a boolean resource, so the answer follows the resource qualifiers of the current
	 * configuration.
	 */
	public static boolean isOnTabletMode(Context activity) {
		return activity.getResources().getBoolean(R.bool.isOnTabletMode);
	}
	
	/**
	 * Any screen that Utils does not treat as a large tablet counts as a phone screen.
	 */
	public static boolean isPhoneScreen(Context activity) {
		return !Utils.isTabletLarge(activity);
	}
	
	
	public static boolean isKindleDevice(){
	    return Utils.isKindleDevice();
	}
	
	
	/**
	 * Throttle shared by all share entry points. For example, the first call sees 0, returns true
	 * and stamps time T. A call at T+300 gives 300 < 500 and returns false without moving the
	 * stamp. A call at T+600 returns true and stamps T+600.
	 */
	private static boolean checkTimeStamp(){
			boolean result = true;
			if(sTimeStamp!=0 && ((System.currentTimeMillis() - sTimeStamp)<SHARE_MINIMUM_INTERVAL)){
				result = false;
			} else {
				sTimeStamp = System.currentTimeMillis();
			}
			return result;
	}
	
	
	/**
	 * Listener for plain text shares. It records the chosen app in analytics and the unified
	 * statistics service, and ignores "later".
	 */
	static GingerShareTextDialogListener shareTextListener = new GingerShareTextDialogListener(){
        @Override
        public void TextSharedViaApp(String AppName, String aPresentingTool) {
            BIEvents.sendAppTextExport(AppName, aPresentingTool);
            
            //send report to unified statistics
            UnsWS.sendMobileShareText();
        }

        @Override
        public void TextSharedViaAppLater() {
        }
	};

	
	/**
	 * Uses the Facebook callback of MainActivity when that activity exists, and otherwise the one
	 * of SingleFragmentActivity.
	 */
	public static void shareText(Context aContext, String aText, String aPresentingTool){
        if(checkTimeStamp()){
			CallbackManager callbackManager = MainActivity.getInstance()!=null ? MainActivity.getFacebookCallback() : SingleFragmentActivity.getFacebookCallback(); 
			ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(aContext);
			ShareUsingBottomSheet sheet = builder.setGingerShareTextDialogListener(shareTextListener)
					.setText(aText)				
					.setPresentingTool(aPresentingTool)
					.setFacebookCallback(callbackManager)
					.create();
			sheet.show();
        }
    }
	
	
	/**
	 * aPresentingTool must not be null, because equals is called on it. Phrase of the day shares
	 * also add 1 to the usage counter before the sheet opens.
	 */
	public static void shareText(Context aContext, String aText, String aSubject, String aPresentingTool, boolean isOpenGraph, FBGingerOpenGraphObject aFBGingerOpenGraphObject)
	{
	    if(checkTimeStamp())
	    {
	        if(aPresentingTool.equals("SharePhraseOfTheDay")) {
	            AppController.getInstance().getUserUsageData().onPODShare.append(1.0F);
	        }
	        		CallbackManager callbackManager = MainActivity.getInstance()!=null ? MainActivity.getFacebookCallback() : SingleFragmentActivity.getFacebookCallback(); 
			ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(aContext);
			ShareUsingBottomSheet sheet = builder.setGingerShareTextDialogListener(shareTextListener)
					.setText(aText)				
					.setPresentingTool(aPresentingTool)
					.setOpenGraph(isOpenGraph, aFBGingerOpenGraphObject)
					.setFacebookCallback(callbackManager)
					.create();
			
	        sheet.show();
	    }
	}
	
	/**
	 * Set by each shareApp call and read later by shareAppListener when the user picks an app. A
	 * later call overwrites the values of an earlier one.
	 */
	static boolean sFromPopup = false;
	static GingerShareTextDialogListener sUserShareTextDialogListener;
	/**
	 * Default listener for app invites. It reports the popup choice and the invite, then forwards
	 * the event to the listener saved by shareApp, if any.
	 */
	static GingerShareTextDialogListener shareAppListener = new GingerShareTextDialogListener(){
 
		@Override
		public void TextSharedViaApp(String AppName, String aPresentingTool) {
			if(sFromPopup){
				BIEvents.sendTellAFriendPopup("SharingApp");
			}
			BIEvents.sendTellAFriendRequest(AppName, sFromPopup);
			UnsWS.sendMobileInviteFriend();
			if(sUserShareTextDialogListener!=null){
				sUserShareTextDialogListener.TextSharedViaApp(AppName, aPresentingTool);
			}
			
		}

		@Override
		public void TextSharedViaAppLater() {
			if(sFromPopup){
				BIEvents.sendTellAFriendPopup("Later");
			}
			if(sUserShareTextDialogListener!=null){
				sUserShareTextDialogListener.TextSharedViaAppLater();
			}
		}
		
	};
				
	
	/**
	 * Saves the listener and popup flag for shareAppListener, then passes aListener on to the
	 * sheet. A non-null aListener therefore receives the events directly, and shareAppListener's
	 * reports run only when aListener is null. Returns null; the sheet is shown rather than
	 * returned.
	 */
	public static Dialog shareApp(Context aContext, boolean aFromPopup, GingerShareTextDialogListener aListener, String aText, final String aSubject,
	        ShareUsingBottomSheet.DismissListener cancelListener) {
	    sUserShareTextDialogListener = aListener;
		sFromPopup = aFromPopup;
		shareAppNotFromPopup(aContext, aListener, aText, aSubject, cancelListener);
		return null;
	}

	/**
	 * Passes no listener, so shareAppListener handles the events using whatever popup flag and
	 * forwarded listener the last shareApp call left.
	 */
	public static void shareApp(Context aContext){
		shareAppNotFromPopup(aContext, null, null, null, null);
	}
	
	/**
	 * The message, subject and link come from string resources, not from aText or aSubject. Only
	 * the link is posted to Facebook.
	 */
	private static void shareAppNotFromPopup(Context aContext, GingerShareTextDialogListener aListener, String aText, final String aSubject, final ShareUsingBottomSheet.DismissListener cancelListener) {

		if(aListener==null){
			aListener = shareAppListener;
		}
		String text = "";
		// Kindle devices get their own share message resource.
		if(isKindleDevice()){
		    text = aContext.getString(R.string.share_app_meassege_kindle);
		} else {
		    text = aContext.getString(renlevik.games.pong.R.string.share_app_meassege);
		}
		final String subject = aContext.getString(renlevik.games.pong.R.string.share_app_subject);
		final String url = aContext.getString(renlevik.games.pong.R.string.share_app_url);
		CallbackManager callbackManager = MainActivity.getInstance()!=null ? MainActivity.getFacebookCallback() : SingleFragmentActivity.getFacebookCallback(); 
		ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(aContext);
		ShareUsingBottomSheet sheet = builder.setGingerShareTextDialogListener(aListener)
				.setText(text)
                .setSubject(subject)
				.setThemeUrl(url)
                .setShareJustLinkToFacebook(true)
				.setInShareAppMode(true)
				.setFacebookCallback(callbackManager)
				.setOnCancelListener(new ShareUsingBottomSheet.DismissListener() {
					@Override
					public void dismissed(boolean isCancelled) {
						// Runs only when a dismiss listener was given, and passes on whether the
						// sheet was cancelled.
						if(cancelListener!=null){
							cancelListener.dismissed(isCancelled);
						}
					}
				}).create();
		sheet.show();
	}	
	
	/**
	 * Common path for theme and pack shares. The bitmap is turned into a file provider uri for the
	 * image, and the caller's listener is wrapped so each completed share sends a theme report
	 * first. The open graph flag is passed as false, and action, object and shareTitle are not
	 * used.
	 */
	private static void shareThemeOrThemePack(Context aContext,
	                                          final String presentingTool,
	                                          String action,
	                                          String object,
	                                          String productId,
	                                          String productTitle,
	                                          String shareTitle,
	                                          String themeUrl,
	                                          String aText,
	                                          String aTextMail,
	                                          String subject,
	                                          String imageUrl,
	                                          Bitmap imageBitmap,
	                                          String location,
	                                          boolean exists,
	                                          final GingerShareTextDialogListener listener,
																						final boolean aGeneratedTheme, boolean aShareLinkOnly){


		FBGingerOpenGraphObject innnerFBGingerOpenGraphObject = null;
		Uri imageUri = UriFromFileProvider.getInstance().getImageUriFromBitmap(aContext, imageBitmap,"jpg",false, "GingerTheme");
		// Final copies, so the anonymous listener below can read them.
		final String innerProductId = productId;
		final String innerProductTItle = productTitle;
		final String innerLocation = location;
		final boolean innerExists = exists;

		CallbackManager callbackManager = MainActivity.getInstance()!=null ? MainActivity.getFacebookCallback() : SingleFragmentActivity.getFacebookCallback();
		final GingerShareTextDialogListener gingerShareTextDialogListener = new GingerShareTextDialogListener() {
			@Override
			public void TextSharedViaApp(String AppName, String aPresentingTool) {

				// Falls back to the tool this share was opened with when the sheet reports an
				// empty tool.
				if (Utils.isEmpty(aPresentingTool))
					aPresentingTool = presentingTool;

        String singleThemeOrPack = "Theme";
        if (aPresentingTool.equals(PRESENTING_TOOL_SHARE_THEME)) {
          singleThemeOrPack = "Theme";
        } else {
          singleThemeOrPack = "Pack";
        }
        // Generated themes use the custom theme report, which has no pack or exists fields. Other
        // shares report the theme or pack kind and whether it exists.
        if (aGeneratedTheme){
					BIEvents.sendShareCustomThemeReport(innerProductTItle, innerProductId, AppName, innerLocation);
				}
				else {

					BIEvents.sendShareThemeReport(innerProductTItle, innerProductId, AppName, innerLocation, singleThemeOrPack, innerExists);
				}
				// The caller's listener runs after the report and is optional.
				if (listener != null)
					listener.TextSharedViaApp(AppName, aPresentingTool);
			}

			@Override
			public void TextSharedViaAppLater() {
				if (listener != null)
					listener.TextSharedViaAppLater();
			}
		};
		ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(aContext);
		ShareUsingBottomSheet sheet = builder.setGingerShareTextDialogListener(gingerShareTextDialogListener)
				.setText(aText)
				.setTextMail(aTextMail)
                .setSubject(subject)
				.setImageUri(imageUri)
				.setImageUrl(imageUrl)
				.setThemeUrl(themeUrl)
				.setPresentingTool(presentingTool)
				.setOpenGraph(false, innnerFBGingerOpenGraphObject)
				.setFacebookCallback(callbackManager)
                .setShareJustLinkToFacebook(aShareLinkOnly)
				.create();


		sheet.show();

		}

	
	/**
	 * Builds the text inline from the theme name and the app link from resources. It passes an
	 * empty product id, no image url, the generated flag set, and link-only sharing turned off.
	 */
	public static void shareGeneratedTheme(Context aContext, String aThemeName, Bitmap imageBitmap, String location, boolean exists, final GingerShareTextDialogListener listener){
		if(checkTimeStamp()){
			String InnerThemeName = aThemeName;
			Context InnerContext = aContext;
			final GingerShareTextDialogListener InnerListener = listener;
			final String InnerLocation = location;
			final boolean InnerExists = exists;
			final String themeUrl = aContext.getString(renlevik.games.pong.R.string.share_app_url);
			String aText = "Check out my new cool theme - " + InnerThemeName + " - " + themeUrl;
			String aTextMail = aText;
			String subject = "Check out my new cool theme";

			String shareTitle = aContext.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);
			shareThemeOrThemePack(InnerContext, PRESENTING_TOOL_SHARE_THEME, FB_OPEN_GRAPH_ACTION_SHARE_THEME, FB_OPEN_GRAPH_OBJECT_SHARE_THEME, "", InnerThemeName, shareTitle, themeUrl, aText, aTextMail, subject, null, imageBitmap, InnerLocation, InnerExists, InnerListener, true, false);
		}
	}
			
	/**
	 * The preview link comes from formatting the product id into a resource string. isHiddenReward
	 * picks the reward wording for both the short text and the email, and the email version also
	 * includes the title.
	 */
	public static void shareTheme(Context aContext, String productTitle, String productId, String imageUrl, Bitmap imageBitmap, String location, boolean exists, GingerShareTextDialogListener listener, boolean isHiddenReward){
		if(checkTimeStamp()){
			String aText;
			String themeUrl = String.format(aContext.getResources().getString(R.string.theme_preview_url), productId);
			if(isHiddenReward)
				aText = String.format(aContext.getResources().getString(R.string.app_share_theme_reward_message), themeUrl);
			else	
				aText = String.format(aContext.getResources().getString(R.string.app_share_theme_message), themeUrl);
			String aTextMail;
			if(isHiddenReward)
				aTextMail = String.format(aContext.getResources().getString(R.string.app_share_theme_reward_message_email), productTitle, themeUrl);
			else 
				aTextMail = String.format(aContext.getResources().getString(R.string.app_share_theme_message_email), productTitle, themeUrl);
			String subject = aContext.getResources().getString(R.string.app_share_theme_subject);
			String shareTitle = aContext.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);
			shareThemeOrThemePack(aContext, PRESENTING_TOOL_SHARE_THEME, FB_OPEN_GRAPH_ACTION_SHARE_THEME, FB_OPEN_GRAPH_OBJECT_SHARE_THEME, productId, productTitle, shareTitle, themeUrl, aText, aTextMail, subject, imageUrl, imageBitmap, location, exists, listener, false, true);
		}
	}
	
	/**
	 * Like shareTheme but with pack resources, tool and open graph names, and no reward variant.
	 */
	public static void shareThemePack(Context aContext, String productTitle, String productId, String imageUrl, Bitmap imageBitmap, String location, boolean exists, GingerShareTextDialogListener listener){
		if(checkTimeStamp()){
			String themeUrl = String.format(aContext.getResources().getString(R.string.theme_pack_preview_url), productId);
			String aText = String.format(aContext.getResources().getString(R.string.app_share_theme_pack_message), themeUrl);
			String aTextMail = String.format(aContext.getResources().getString(R.string.app_share_theme_pack_message_email), productTitle, themeUrl);
			String subject = aContext.getResources().getString(R.string.app_share_theme_pack_subject);
			String shareTitle = aContext.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);
			shareThemeOrThemePack(aContext, PRESENTING_TOOL_SHARE_THEME_PACK, FB_OPEN_GRAPH_ACTION_SHARE_THEME_PACK, FB_OPEN_GRAPH_OBJECT_SHARE_THEME_PACK, productId, productTitle, shareTitle, themeUrl, aText, aTextMail, subject, imageUrl, imageBitmap, location, exists, listener, false, true);
		}
	}
	
	
    /**
     * copyHandler only copies, with the caller's toast setting. copyAndReplaceHandler copies
     * without a toast, reports the quick replace, and, if this keyboard is the default one, sends
     * the text and the source selection to the keyboard so it replaces the selection there. It
     * then closes the activity.
     */
    public static void copyText(final MainActivity aMainActivity, final String aText, final boolean aShowCopiedToast, final String aLocation, final String aTool) {
        Runnable copyHandler = new Runnable() {
            @Override
            public void run() {

                Utils.copyTextIntoClipboard(aMainActivity, aText, aShowCopiedToast, aLocation, aTool);
                
            }
        };
        Runnable copyAndReplaceHandler = new Runnable() {
            @Override
            public void run() {
                // no need for toast
                Utils.copyTextIntoClipboard(aMainActivity, aText, false, null);
                // The hub source package is read before the replace so the report names the app
                // the text came from.
                BIEvents.sendQuickReplace(aLocation, aTool, aMainActivity.getMainFragment().getHubSourceAppPackage());
                if (InputMethodUtils.isDefault(aMainActivity)) {
                    int selStart = aMainActivity.getMainFragment().getSourceTextSelectionStart();
                    int selEnd = aMainActivity.getMainFragment().getSourceTextSelectionEnd();
                    String editorId = aMainActivity.getMainFragment().getHubSourceEditorId();

                    // selStart and selEnd come from the source text, so the keyboard replaces that
                    // range in the editor with the given id.
                    GingerLatinIMEAdapter.setHubResult(aText, selStart, selEnd, editorId); // replace in IME
                }
              // Closes the activity even when this keyboard is not the default, in which case only
              // the copy took place.
              aMainActivity.finish();
            }
        };
        
        // The choice dialog appears only when the screen was opened for a hub result and this
        // keyboard is the default input method. In every other case the text is copied at once.
        if (aMainActivity.getMainFragment().isInHubResultMode() && InputMethodUtils.isDefault(aMainActivity)) {
            // in hub result - show copy dialog
            String appPackage = aMainActivity.getMainFragment().getHubSourceAppPackage();
            CopyDialog CopyDialog = new CopyDialog(aMainActivity, appPackage);
            CopyDialog.showDialog(copyAndReplaceHandler, copyHandler);
        } else {
            // no need for dialog
            copyHandler.run();
        }
    }
	
	/**
	 * Kindle devices do not get the keyboard.
	 */
	public static boolean shouldProvideKeyboard(){
		return !Utils.isKindleDevice();
	}
	
	/**
	 * Called on sign-in. It clears user data but keeps the text being edited, then runs the
	 * enabled keyboard step in AppData.
	 */
	public void onSignin(){
		resetUserDataSaveText();//clear user data but keep the current text
		AppData.showEnabledKeyboard(iContext);
	}
	
	
	private void onSignout(){
		resetUserData();
	}
	
	/**
	 * Clears store data first, then replaces AppData with a fresh instance and saves it, so the
	 * saved copy is also reset.
	 */
	private void resetUserData(){
		//clear store data
		GingerStoreManager.getInstance(iContext).clearStoreData(false);
		
		AppData.resetInstance();
		AppData.getInstance().save(iContext);
	}
	
	private void resetUserDataSaveText(){
		//clear store data
		GingerStoreManager.getInstance(iContext).clearStoreData(false);
		
		// Read before resetInstance, which drops the old AppData and its text.
		String currentText = AppData.getInstance().getCurrentText();
	
		AppData.resetInstance();
		AppData.getInstance().setCurrentText(currentText);
		AppData.getInstance().save(iContext);
	}
	
	
	/**
	 * Puts the user token in place of the placeholder and adds "kindle" or "android" as the media
	 * value.
	 */
	public String getPersonalDictionaryUrl(){
		String uniToken = Pref.getPref().getUserToken();
		String url = "https://www.dictionary-service.example/PersonalDictionary/<token>/?media=";
		url = url.replace("<token>", uniToken);
		url = url + (Utils.isKindleDevice() ? "kindle" : "android");
		return url;
	}
	
	/**
	 * Fallback settings used while AppController has no instance. They are created on first need,
	 * given the API key for the device type, and reused after that.
	 */
	private GingerSettings iDefaultSettings;
	public GingerSettings getGingerSettings(){
		GingerSettings result;
		// Uses the controller's settings whenever it exists, so the fallback applies only before
		// the controller is created.
		if(AppController.isInstanceCreated()){
			result = AppController.getInstance().getGingerSettings();
		} else {
			if(iDefaultSettings==null){
				iDefaultSettings = new GingerSettings();
				iDefaultSettings.setApiKey(Utils.isKindleDevice() ? "YOUR_KINDLE_API_KEY" : "YOUR_ANDROID_API_KEY");
			}
			result = iDefaultSettings;
		}
		return result;
	}
}

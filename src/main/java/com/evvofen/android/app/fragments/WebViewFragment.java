package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.HTMLUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.FBGingerOpenGraphObject;
import com.evvofen.android.page.R;

public class WebViewFragment extends BaseFragment
{

	private static final String TAG = WebViewFragment.class.getSimpleName();
	
	private WebView iWebView;
	private String iUrl;
	private String iPhrasesHTML;
	
	public final String FB_OPEN_GRAPH_ACTION = "learn";
	public final String FB_OPEN_GRAPH_OBJECT = "phrase";
	public final String FB_OPEN_GRAPH_DESCRIPTION = "My Phrase of the Day"; 
	
	public WebViewFragment( MainActivity aMainActivity )
	{
		super( aMainActivity );
	}

	public void setUrl( String aUrl )
	{
		iUrl = aUrl;
		loadUrl();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// When a view is reused, inflation and the tablet margin setup are both skipped.
		View contentView = reuseContentView();
		if ( contentView == null )
		{
			iContentView = inflater.inflate( R.layout.fragment_webview, container, false );

			// on tablet in portrait mode we will add left and right margins
			{
				RelativeLayout mainlLayout = ( RelativeLayout ) findViewById( renlevik.games.pong.R.id.parent );
				if ( mainlLayout != null && AppController.getInstance().isTablet() )
				{
					// Tablets get side margins only in portrait. In landscape the margin is 0.
					int margin = Utils.isLandsacpeMode( iContext ) ? 0 : ( int ) getResources().getDimension( R.dimen.right_left_margins_for_tablets );
					ViewUtils.setRelativeLayoutMargin( mainlLayout, margin, -1, margin, -1 );
				}
			}

			contentView = iContentView;
		}
		
		return contentView;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		loadUrl();
	}
	
	@SuppressLint( "SetJavaScriptEnabled" )
	private void loadUrl()
	{
		// The initialization operations should be made only once.
		// However, this is an exception since the loadUrl may be called before/after onCreateView
		// iContentView may be null if the onCreateView has not been called yet
		// getActivity() may be evaluated to null if called form onCreate()
		if ( iContentView != null && iUrl != null && getActivity() != null )
		{

			// a single WebView object is created and reused
			if ( iWebView == null )
			{
				iWebView = ( WebView ) findViewById( R.id.webView );

				// JavaScript is needed for the HTMLOUT bridge and for the scripts injected by
				// onPageFinished and setUserNotRegistered.
				iWebView.getSettings().setJavaScriptEnabled( true );
				iWebView.getSettings().setPluginState( WebSettings.PluginState.ON);
				iWebView.addJavascriptInterface( new MyJavaScriptInterface(), "HTMLOUT" );
				iWebView.setHorizontalScrollBarEnabled( false );
				iWebView.setWebViewClient( new WebViewEx() );

				// deactivating the left right scroll
				iWebView.setOnTouchListener( new View.OnTouchListener()
				{
					private float m_downX;

					@Override
					public boolean onTouch( View v, MotionEvent event )
					{
						switch ( event.getAction() )
						{
							case MotionEvent.ACTION_DOWN:
								m_downX = event.getX();
								break;

							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_MOVE:
								// Reassign the X position to the position of the down event
								// so that only vertical movement reaches the WebView
								event.setLocation( m_downX, event.getY() );

								if ( !v.hasFocus() )
								{
									v.requestFocus();
								}
								break;
						}

						// We return false in order to deliver the event to the native listeners/observers as well
						return false;
					}
				} );
			}
			else
			{
				// Clear the previous page so it is not shown if the new url cannot be loaded
				iWebView.clearView();
				iWebView.loadUrl( "about:blank" );
			}

			iWebView.requestFocus( View.FOCUS_DOWN );

			if ( !NetworkUtils.isOnline( iContext ) )
			{
				ToastCentered.makeText( getActivity(), getActivity().getString( renlevik.games.pong.R.string.toast_no_internet_connection ), Toast.LENGTH_SHORT ).show();
			}
			else
			{
				iWebView.loadUrl( iUrl );
			}

		}
	}
	
	// Share links
	private boolean isShareLink( String aUrl )
	{
		return aUrl.contains( "mobileVersionShareTrigger" );
	}
	
	// Add to favorite links
	private boolean isFavLink( String aUrl )
	{
		return aUrl.contains( "mobileVersionAddToFavoriteTrigger" );
	}
	
	// phrases-of-the-day content page
	private boolean isPhraseContentPage( String aUrl )
	{
		return aUrl.contains( "www.phrasesite.example/content/phrases" );
	}
	
	// all phrases-of-the-day page
	private boolean isAllPhrasesPage( String aUrl )
	{
		return aUrl.contains( "www.phrasesite.example/content/phrase-of-the-day" );
	}
	
	public boolean shouldOpenInFullscreen()
	{
		return true;
	}

	class MyJavaScriptInterface
	{
		@JavascriptInterface
		public void processHTML( String html )
		{
			iPhrasesHTML = html;
		}
	}

	public class WebViewEx extends WebViewClient
	{
		boolean	isInPhraseContentPage = false;
		String	innerPageTitle = null;
		String	innerPageUrl = null;
		
		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished( view, url );

			// Trigger URLs leave the remembered content-page state untouched, so a share or
			// favorite tap still sees the title and URL of the page it came from.
			if ( !isFavLink( url ) && !isShareLink( url ) )
			{
				// This flag picks the share branch below: content page or all-phrases list.
				isInPhraseContentPage = isPhraseContentPage( url );
				if ( isInPhraseContentPage )
				{
					innerPageTitle = view.getTitle();
					innerPageUrl = url;
					
					if ( !Pref.getPref().isUserRegistered() )
					{
						setUserNotRegistered();						
					}
				}
				else
				if ( isAllPhrasesPage( url ) )
				{
					// Copies the whole page HTML back through the "HTMLOUT" bridge registered in
					// loadUrl, so the name here must match that one. iPhrasesHTML stays null until
					// this round trip completes.
					view.loadUrl( "javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" );
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// Returning true stops the WebView from loading the URL. Every trigger link is handled
			// here and ends with true.
			boolean retVal = false;

			// While offline, every navigation is blocked and only a toast is shown.
			if ( !NetworkUtils.isOnline( iContext ) )
			{
				ToastCentered.makeText( getActivity(), getActivity().getString( renlevik.games.pong.R.string.toast_no_internet_connection ), Toast.LENGTH_SHORT ).show();
				retVal = true;
			}
			else 
			if ( url == null )
			{
				retVal = false;
			}
			else	
			{
				if ( isPhraseContentPage( url ) )
				{
					// BI event
					trackBI_EnterPhraseOfTheDay();
				}
				
				if ( isFavLink( url ) )
				{
					if ( innerPageTitle == null )
					{
						ToastCentered.makeText( iContext, "Unable to add. Page title is missing", Toast.LENGTH_SHORT ).show();
						retVal = true;
					}
					else
					{
						// keep only the part of the page title before the delimiter
						String delimiterTitle = iContext.getString( R.string.phrase_of_the_day_title_delimiter );
						// The title is cut in place, so a later tap on the same page finds no
						// delimiter and keeps it as is.
						if ( innerPageTitle.contains( delimiterTitle ) )
						{
							int index = innerPageTitle.indexOf( delimiterTitle );
							innerPageTitle = innerPageTitle.substring( 0, index );
							innerPageTitle = innerPageTitle.trim();
						}
						 						
						AppLogic.getInstance().addToFavorites
						( 
							getActivity(), 
							null,
							innerPageTitle,
							"phraseOfTheDay",
							"DailyPhrase",
							null,
							null
						);
						retVal = true;
					}
				}
				else
				if ( isShareLink( url ) )
				{
					if ( isInPhraseContentPage )
					{
						// Get the share url and title from the inner content page.
						if ( innerPageTitle == null )
						{
							ToastCentered.makeText( iContext, "Unable to add. Page title is missing", Toast.LENGTH_SHORT ).show();
							retVal = true;
						}
						else
						{
							// keep only the part of the page title before the delimiter
							String delimiterTitle = iContext.getString( R.string.phrase_of_the_day_title_delimiter );
							if ( innerPageTitle.contains( delimiterTitle ) )
							{
								int index = innerPageTitle.indexOf( delimiterTitle );
								innerPageTitle = innerPageTitle.substring( 0, index );
								innerPageTitle = innerPageTitle.trim();
							}
							
							String pageUrl = view.getUrl();
							
							if ( pageUrl == null )
							{
								ToastCentered.makeText( iContext, "Unable to share. Page url is missing", Toast.LENGTH_SHORT ).show();
								retVal = true;
							}
							else
							{
								// strip the media parameter from the url
								String delimiterUrl = "/?media=android";
								// The android suffix is checked first. The kindle suffix is
								// stripped only when the android one is absent.
								if ( pageUrl.contains( delimiterUrl ) )
								{
									int index = pageUrl.indexOf( delimiterUrl );
									pageUrl = pageUrl.substring( 0, index );
									pageUrl = pageUrl.trim();
								}
								else
								{
									delimiterUrl = "/?media=kindle";
									if ( pageUrl.contains( delimiterUrl ) )
									{
										int index = pageUrl.indexOf( delimiterUrl );
										pageUrl = pageUrl.substring( 0, index );
										pageUrl = pageUrl.trim();
									}									 
								}
								
								
								//dealing with image
								String urlString = HTMLUtils.removeHtmlFromString( url ); 																		
								String innerImageUrl;
								
								int indexOfImage = urlString.indexOf( "data-img" );
								if ( indexOfImage != -1 )
								{
									// The + 1 skips the one character that follows "data-img", and
									// everything after it is kept as the image URL.
									innerImageUrl = urlString.substring( (indexOfImage + "data-img".length() + 1) , urlString.length() );								
								}
								else
								{
									innerImageUrl = "http://cdn.phrasesite.example/images/facebook-like-image-2013.png";
								}


								FBGingerOpenGraphObject	innnerFBGingerOpenGraphObject = new FBGingerOpenGraphObject
																					(
																						innerPageTitle,
																						pageUrl,
																						innerImageUrl,
																						FB_OPEN_GRAPH_ACTION,
																						FB_OPEN_GRAPH_OBJECT,
																						FB_OPEN_GRAPH_DESCRIPTION
																					);
								
								
								AppLogic.shareText( iContext, pageUrl, innerPageTitle, "SharePhraseOfTheDay", true, innnerFBGingerOpenGraphObject);								

								retVal = true;
							}
						}						
					}
					else // on main phrase of the day page
						// show content from all phrases page 
					{
						// Get the share url and title from the inner html extracted from the all phrases page.
						if ( iPhrasesHTML == null )
						{
							ToastCentered.makeText( iContext, "Please wait a moment...", Toast.LENGTH_LONG ).show();
							retVal = true;
						}
						else						
						{
							// From the all phrases list, extract the data-title & data-description & data-img								
							int index = iPhrasesHTML.indexOf( url );
							if ( index == -1 )
							{
								ToastCentered.makeText( iContext, "Link not found!", Toast.LENGTH_SHORT ).show();
								retVal = true;
							}
							else
							{
								// extract the link following "?link=" in the url
								int indexGETlink = url.indexOf( "?link=" ) + "?link=".length();
								String GETlink = url.substring( indexGETlink );
								
								String phraseTitle;
								String phraseDescription;
								String imageUrl;

								// the link is itself a share trigger, so use the current page url
								if ( GETlink.contains( "mobileVersionShareTrigger" ) )
								{
									GETlink = view.getUrl().replace( "/?media=android", "" );
									phraseTitle = getDataFromLink( "data-title=\"", iPhrasesHTML, iPhrasesHTML.indexOf( GETlink ) );
									imageUrl = getDataFromLink( "data-img=\"", iPhrasesHTML, iPhrasesHTML.indexOf( GETlink ) );
									phraseDescription = HTMLUtils.removeHtmlFromString( getDataFromLink( "data-description=\"", iPhrasesHTML, iPhrasesHTML.indexOf( GETlink )) );									
								}
								else	//this is the share button next to phrases
								{
									phraseTitle = getDataFromLink( "data-title=\"", iPhrasesHTML, index );
									imageUrl = getDataFromLink( "data-img=\"", iPhrasesHTML, index );
									phraseDescription = HTMLUtils.removeHtmlFromString( getDataFromLink( "data-description=\"", iPhrasesHTML, index ) );
								}
								

								FBGingerOpenGraphObject	outterFBGingerOpenGraphObject = new FBGingerOpenGraphObject
																	(
																		phraseTitle,
																		GETlink,
																		imageUrl,
																		FB_OPEN_GRAPH_ACTION,
																		FB_OPEN_GRAPH_OBJECT,
																		FB_OPEN_GRAPH_DESCRIPTION
																	);
								
								AppLogic.shareText( iContext, GETlink, phraseTitle, "SharePhraseOfTheDay", true, outterFBGingerOpenGraphObject );
								retVal = true;		
							}
						}	
					}
				}
				else 
				{
					retVal = super.shouldOverrideUrlLoading( view, url );
				}
			}

			return retVal;
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			super.onReceivedError( view, errorCode, description, failingUrl );

			// After a load error, go back if there is history, otherwise show a blank page.
			if ( view.canGoBack() )
			{
				// If there is some history we can go back
				view.goBack();
			}
			else
			{
				// Clear the page so the failed content is not shown
				iWebView.loadUrl( "about:blank" );
			}

			// If the toast cannot be shown, the failure is only logged, so error handling never
			// throws.
			try
			{
				ToastCentered.makeText( getMainActivity(), getMainActivity().getString( renlevik.games.pong.R.string.toast_no_internet_connection ), Toast.LENGTH_SHORT ).show();
			}
			catch ( Throwable ex )
			{
				Log.w( TAG, "Unable to show connection error toast !", ex );
			}
		}
	}
	
	private void trackBI_EnterPhraseOfTheDay()
	{
		// Tracking failures are logged and swallowed so they never block navigation.
		try
		{
			BI.getInstance().sendEvent( "EnterPhraseOfTheDay","1.0",null);		
		}
		catch ( Throwable ex )
		{
			Log.e( TAG, "Unable to generate BI event for EnterPhraseOfTheDay !", ex );
		}
	}

	/**
	 * Returns the quoted value of the attribute named by dataFormat, taking the first match at or
	 * after index, or "" when none is found. For example, with dataFormat data-title=" and text
	 * ...data-title="Idiom"..., the result is Idiom. A negative index is searched from the start,
	 * as String.indexOf treats it as 0.
	 */
	private String getDataFromLink ( String dataFormat, String stringToSearchIn, int index )
	{
		String dataString = "";
		int myIndex = -1;
		
		myIndex = ( stringToSearchIn.indexOf( dataFormat, index ) ) ;

		if ( myIndex != -1 )
		{
			String stringToDecode = stringToSearchIn.substring( myIndex + dataFormat.length() );
			dataString = stringToDecode.substring( 0, stringToDecode.indexOf( '"' ) ); // take whatever is before the closing "
		}
		
		return dataString; 
	}
	
	private void setUserNotRegistered()
	{
		// This runs the page's own setUserNotRegistered function. It is only called from
		// onPageFinished on a content page.
		if ( iWebView != null)
		{
			iWebView.loadUrl( "javascript:setUserNotRegistered()" );
		}
	}
	
}

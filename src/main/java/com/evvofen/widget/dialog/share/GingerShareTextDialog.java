/*
 * Builds share dialogs that send a piece of text, and optionally an image, to other installed apps
 * through ACTION_SEND intents. A static list of every activity that accepts text/plain is queried
 * once and cached. initShareIntent then sorts it by package-name substrings into the list rows, an
 * SMS-like target and a preferred default target. Two layouts use that result: a list dialog with
 * an email header and an "other apps" footer, and a compact AlertDialog with fixed buttons. The
 * "more" path builds a chooser from every remaining target, and each path reports the chosen
 * package to the listener.
 */
package com.evvofen.widget.dialog.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.common.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GingerShareTextDialog extends Dialog {

	private static final String TAG = GingerShareTextDialog.class.getSimpleName();
	private static final boolean DBG = true;
	/**
	 * Because this is true, getTargetIntents always drops Facebook, LinkedIn, Google Plus, Twitter
	 * and WhatsApp from the chooser, whether or not they were shown as a row or a button.
	 */
	private static final boolean REMOVE_PREDEFINED_APPS_FROM_MORE = true;
	/**
	 * A process-wide cache shared by every instance and filled by initAppSharingList. While it is
	 * null, initShareIntent runs the query on the calling thread; once set, later dialogs reuse it
	 * without querying again.
	 */
	public static ArrayList<ResolveInfo> appsSharingList = null;

	private Context iContext;
	private AppsAdapter iAdapter;
	private ArrayList<Item> iItems;
	/**
	 * Set by initShareIntent and read when the popup's default-app button is set up and clicked;
	 * null hides that button.
	 */
	private ResolveInfo iInfoForDefaultShareApp = null;
	/**
	 * Holds the matched SMS app or, if none, the Talk app; getTargetIntents also reads it to
	 * decide which messaging app to keep out of the chooser.
	 */
	private ResolveInfo iInfoForSmsShareApp = null;
	private PackageManager iPackageManager;
	private GingerShareTextDialogListener iListener;
	private String iPresentingTool;

	private boolean iInShareAppMode;
	private String iText;
	private String iSubject;
	private Uri iImageUri;
	private String iImageUrl;
	private String iTextMail;
	private Uri iSquareImageUri;
	private String iUrl;
	private Bitmap iImageBitmap;

	/**
	 * Substrings tested with contains() against package names, so any package whose name includes
	 * one of them matches, not just the app it is named after.
	 */
	final String FACEBOOK_APP = "facebook.katana";
	final String WHATSAPP = "whatsapp";
	final String LINKEDIN = "linkedin";
	final String GOOGLE_PLUS = "plus";
	final String SMS = "mms";
	final String TWITTER = "twitter";
	final String TALK = "talk";
	final String HANGOUTS = "hangouts";
	final String DROPBOX = "dropbox";
	final String WIFI_DIRECT = "wifi";
	final String GINGER_PAGE = "evvofen";
	final String BLUETOOTH = "bluetooth";
	final String TRANSLATE = "translate";
	final String INSTAGRAM = "instagram";
	final String GOOGLE_MESSENGER = "com.google.android.apps.messaging";

	private Dialog iShareAppDialog;
	/**
	 * Set only by the private popup constructor, so dismissDialogs can reach the latest popup
	 * without holding a reference to it.
	 */
	private static GingerShareTextDialog sCurrentInstance;


	/**
	 * One adapter row; when isFromResolveInfo is false the row carries no app, and getView leaves
	 * its view as inflated or recycled.
	 */
	class Item {
		boolean isFromResolveInfo;
		ResolveInfo resolveInfo;
	}

	public GingerShareTextDialog(final Context aContext, GingerShareTextDialogListener aListener, final String aText, String aSubject, String aPresentingTool) {
		super(aContext);
		iContext = aContext;
		LayoutInflater inflater;

		iText = aText;
		iSubject = aSubject;
		iListener = aListener;
		iPresentingTool = aPresentingTool;

		// Window features must be requested before setContentView, so these calls come first.
		getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimationFadeIn;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_apps_style);
		// Must run before the adapter is created, since AppsAdapter reads iItems and
		// iPackageManager, both of which are filled here.
		initShareIntent();
		inflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_apps, null);
		setContentView(view);
		listApps = (ListView)view.findViewById(R.id.listApps);
		iAdapter = new AppsAdapter();

		// Footer - Other Apps
		LayoutInflater inflater1 = (LayoutInflater) iContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Header and footer are added before setAdapter, which older ListView versions require.
		// The header occupies the first list position, ahead of the adapter's own rows.
		View footerView = inflater1.inflate(R.layout.footer_for_share, null, false);
		listApps.addFooterView(footerView);

		View btnOtherApps = footerView.findViewById(R.id.btnOtherApps);
		btnOtherApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTextDefault();
				dismiss();
			}
		});

		// Header - Email
		LayoutInflater inflater2 = (LayoutInflater) iContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The email header reuses the app-row layout with a fixed label and icon instead of
		// package data.
		View headerView = inflater2.inflate(R.layout.item_share, null, false);
		listApps.addHeaderView(headerView);

		TextView lblAppName = (TextView)headerView.findViewById(R.id.lblAppName);
		lblAppName.setText(R.string.lbl_share_email_apps);

		ImageView imageApp = (ImageView)headerView.findViewById(R.id.imageApp);
		imageApp.setBackgroundResource(R.drawable.email_icon);

		View appItem = headerView.findViewById(R.id.appItem);
		appItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEmailApp();
				dismiss();
			}
		});

		listApps.setAdapter(iAdapter);

		setCanceledOnTouchOutside(true);
		
	}

	private ListView listApps;
	
	/**
	 * Builds only the popup AlertDialog and registers this instance for dismissDialogs; the Dialog
	 * itself never gets content and is not shown.
	 */
	private GingerShareTextDialog(final Context aContext, GingerShareTextDialogListener aListener, final String aText,
								  String aSubject, String aPresentingTool, ShareAppDialogProps aShareAppDialogProps) {
		super(aContext);
		sCurrentInstance = this;

		iContext = aContext;
		iText = aText;
		iSubject = aSubject;
		iListener = aListener;
		iPresentingTool = aPresentingTool;
		
		// Runs before createShareAppAlertDialog because that method reads iPackageManager and both
		// chosen ResolveInfo fields set here.
		initShareIntent();
		iShareAppDialog = createShareAppAlertDialog(aContext, aShareAppDialogProps);
	}

	/**
	 * Returns either the popup AlertDialog or the list dialog, depending on the props. The message
	 * and subject come from string resources, with a separate message on Kindle devices. Callers
	 * must show the returned dialog themselves.
	 */
	public static Dialog shareApp(Context aContext, final GingerShareTextDialogListener aListener,
								  final String aPresentingTool, ShareAppDialogProps aShareAppDialogProps, String aText, String aSubject) {
		final Dialog shareDialog;
		Utils.hasContent(aText);

		final String initialText;
		if (isKindleDevice()) {
			initialText = aContext.getString(R.string.share_app_meassege_kindle);
		} else {
			initialText = aContext.getString(R.string.share_app_meassege);
		}
		final String initialSubject = aContext.getString(R.string.share_app_subject);

		if (aShareAppDialogProps.iUseShareAppPopupDialog) {
			GingerShareTextDialog dialog = new GingerShareTextDialog(aContext, aListener, initialText, initialSubject, aPresentingTool, aShareAppDialogProps);
			dialog.iInShareAppMode = true;
			
			// Each popup build increments the stored tell-a-friend counter and saves it, so the
			// count is of dialogs created, not dialogs shown.
			int counter = Pref.getPref().getTellAFriendPopupCounter();
			counter++;
			Pref.getPref().setTellAFriendPopupCounter(counter);
			Pref.getPref().savePreferences(aContext);
			// The caller receives the inner AlertDialog, while the outer instance stays reachable
			// only through sCurrentInstance.
			shareDialog = dialog.iShareAppDialog;
		} else {
			GingerShareTextDialog dialog = new GingerShareTextDialog(aContext, aListener, initialText, initialSubject, aPresentingTool);
			dialog.iInShareAppMode = true;
			shareDialog = dialog;
		}

		return shareDialog;
	}

	@SuppressLint("NewApi")
	private Dialog createShareAppAlertDialog(Context aContext, ShareAppDialogProps aShareAppDialogProps) {
		boolean useDarkTheme = aShareAppDialogProps.iUseDarkTheme;
		// API 11 added the Builder constructor that takes a theme, so older devices use the plain
		// builder and are treated as dark.
		boolean supportHoloTheme = (Build.VERSION.SDK_INT >= 11);
		AlertDialog.Builder alertDialogBuilder;
		if (supportHoloTheme) {
			alertDialogBuilder = new AlertDialog.Builder(aContext, useDarkTheme ? 2 /*Dark*/ : 3 /*Light*/);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(aContext);
			useDarkTheme = true;
		}

		final LayoutInflater inflater = LayoutInflater.from(aContext);
		final View dialogView = inflater.inflate(R.layout.dialog_share_app_layout_v2, null);

		final TextView lblTitle = (TextView)dialogView.findViewById(R.id.lblTitle);
		final View seperator = dialogView.findViewById(R.id.viewSeperator);
		final TextView message = (TextView)dialogView.findViewById(R.id.lblMessage);
		final View[] lines = new View[] {
				dialogView.findViewById(R.id.line1),
				dialogView.findViewById(R.id.line2),
				dialogView.findViewById(R.id.line3),
				dialogView.findViewById(R.id.topLine) };

		final ImageView imageSms = (ImageView)dialogView.findViewById(R.id.imageSms);
		final ImageView imageDefaultApp = (ImageView)dialogView.findViewById(R.id.imageDefaultApp);

		final View btnSms = dialogView.findViewById(R.id.btnSms);
		final View btnEmail = dialogView.findViewById(R.id.btnEmail);
		final View btnFacebook = dialogView.findViewById(R.id.btnFacebook);
		final View btnDefaultApp = dialogView.findViewById(R.id.btnDefaultApp);
		final LinearLayout layoutButtonsContainer = (LinearLayout)dialogView.findViewById(R.id.layoutButtonsContainer);


		lblTitle.setText(R.string.dialog_title_spread_the_word);

		// update theme
		final Resources res = aContext.getResources();
		// Title, separator, message and divider lines are all recoloured to match the chosen
		// theme.
		if (useDarkTheme) {
			lblTitle.setTextColor(res.getColor(R.color.text_color_share_popup_title_dark));
			seperator.setBackgroundColor(res.getColor(R.color.text_color_share_popup_title_dark));
			message.setTextColor(res.getColor(R.color.text_color_share_popup_text_dark));
			for (View line : lines) {
				line.setBackgroundColor(res.getColor(R.color.line_color_share_popup_dark));
			}
		} else {
			lblTitle.setTextColor(res.getColor(R.color.text_color_share_popup_title_light));
			seperator.setBackgroundColor(res.getColor(R.color.text_color_share_popup_title_light));
			message.setTextColor(res.getColor(R.color.text_color_share_popup_text_light));
			for (View line : lines) {
				line.setBackgroundColor(res.getColor(R.color.line_color_share_popup_light));
			}
		}

		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setPositiveButton(R.string.dialog_option_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				shareTextDefault();
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.dialog_option_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (iListener != null) {
					iListener.TextSharedViaAppLater();
				}
				dialog.dismiss();
			}
		});

		// Before API 11 useDarkTheme was forced to true, but the buttons still get light colours
		// there, because this needs Holo support as well.
		final boolean buttonsDarkTheme = useDarkTheme && supportHoloTheme;
		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface aDialog) {
                final Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Runs in onShow because widths are known only after layout. For example, a
                // 720-pixel-wide root gives each button 360 pixels.
                final int buttonWidth = btnPositive.getRootView().getWidth() / 2;
                btnPositive.getLayoutParams().width = buttonWidth;
                btnPositive.setTextColor(res.getColor(buttonsDarkTheme ? R.color.text_color_share_popup_title_dark : R.color.text_color_share_popup_title_light));
                final Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.getLayoutParams().width = buttonWidth;
                btnNegative.setTextColor(res.getColor(buttonsDarkTheme ? R.color.text_color_share_popup_text_dark : R.color.text_color_share_popup_text_light));
            }
		});

		// handle apps actions
		final View.OnClickListener clickListener = new View.OnClickListener() {
			// Each button dismisses only after its share action has started; shareToAppCustom
			// ignores a null ResolveInfo, so missing targets just close the dialog.
			@Override
			public void onClick(View view) {
				if (view == btnFacebook) {
				} else if (view == btnEmail) {
					openEmailApp();
					dialog.dismiss();
				} else if (view == btnDefaultApp) {
					shareToAppCustom(iInfoForDefaultShareApp);
					dialog.dismiss();
				} else if (view == btnSms) {
					shareToAppCustom(iInfoForSmsShareApp);
					dialog.dismiss();
				}
			}
		};
		btnSms.setOnClickListener(clickListener);
		btnEmail.setOnClickListener(clickListener);
		btnFacebook.setOnClickListener(clickListener);
		btnDefaultApp.setOnClickListener(clickListener);

		// setup UI
		int buttonsAvaialble = 4;
		// Four buttons by default; when no default app was picked its parent view is hidden and
		// the weight sum drops to 3, so the rest share the width.
		ApplicationInfo info = null;
		try {
			if (iInfoForDefaultShareApp != null) {
				info = iPackageManager.getApplicationInfo(iInfoForDefaultShareApp.activityInfo.packageName, 0);
			} else {
				dialogView.findViewById(R.id.btnDefaultAppParent).setVisibility(View.GONE);
				buttonsAvaialble = 3;
			}
			// info stays null when there is no default app, and the icon is left unset.
			if (info != null) {
				Drawable icon = iPackageManager.getApplicationIcon(info);
				imageDefaultApp.setBackgroundDrawable(icon);
			}
			
			info = null;
			if (iInfoForSmsShareApp != null) {
				info = iPackageManager.getApplicationInfo(iInfoForSmsShareApp.activityInfo.packageName, 0);
			}
			if (info != null) {
				Drawable icon = iPackageManager.getApplicationIcon(info);
				imageSms.setBackgroundDrawable(icon);
			}

		} catch (final NameNotFoundException e) {
			Log.e("Error - ", e.toString());
		}
		layoutButtonsContainer.setWeightSum(buttonsAvaialble);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimationFadeIn;
		return dialog;
	}

	/**
	 * Backs the list dialog with iItems; rows are recycled through convertView, so every field of
	 * a reused view is set again for app rows.
	 */
	public class AppsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return iItems.size();
		}

		@Override
		public Object getItem(int position) {
			return iItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater inflater;
				inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_share, null);

			}
			if (iItems.get(position).isFromResolveInfo) {
				final ResolveInfo data = iItems.get(position).resolveInfo;

				ApplicationInfo info = null;
				try {
					// A package that cannot be found leaves info null; the row then shows
					// "Unknown" and the default activity icon.
					info = iPackageManager.getApplicationInfo(data.activityInfo.packageName, 0);
				} catch (NameNotFoundException e) {
				}

				String applicationName = ((iPackageManager != null && info != null) ? iPackageManager.getApplicationLabel(info) : "Unknown").toString();
				LinearLayout appItem = (LinearLayout)convertView.findViewById(R.id.appItem);
				// A new listener is attached on every bind, so a recycled view always shares the
				// item for its current position.
				appItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareToAppCustom(iItems.get(position).resolveInfo);
						dismiss();
					}
				});


				Drawable icon = (info != null) ? iPackageManager.getApplicationIcon(info) : iPackageManager.getDefaultActivityIcon();
				TextView lblAppName = (TextView)convertView.findViewById(R.id.lblAppName);
				lblAppName.setText(applicationName);

				ImageView imageApp = (ImageView)convertView.findViewById(R.id.imageApp);
				imageApp.setBackgroundDrawable(icon);

			}
			return convertView;
		}
	}


	/**
	 * Sorts the cached send-capable apps into named slots keyed by the first matching substring,
	 * in the else-if order below. For example, a package containing both "mms" and "twitter" is
	 * filed under SMS only. A later package with the same key replaces the earlier one in the
	 * table. It then builds iItems in a fixed order and chooses the SMS and default targets.
	 */
	public void initShareIntent() {

		iPackageManager = iContext.getApplicationContext().getPackageManager();

		if (appsSharingList == null) {
			initAppSharingList(iContext);
		}

		if(DBG) Log.i(TAG, appsSharingList.size() + " applications that support text send:");
		Hashtable<String, ResolveInfo> hashAppsList = new Hashtable<String, ResolveInfo>();

		for (int i = 0; i < appsSharingList.size(); i++) {
			String packageName = appsSharingList.get(i).activityInfo.packageName;
			if(DBG) Log.i(TAG, i + 1 + ") " + packageName);
			if (appsSharingList.get(i).activityInfo.packageName.contains(FACEBOOK_APP) ) {
				hashAppsList.put(FACEBOOK_APP, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(WHATSAPP)) {
				hashAppsList.put(WHATSAPP, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(LINKEDIN)) {
				hashAppsList.put(LINKEDIN, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(GOOGLE_PLUS)) {
				hashAppsList.put(GOOGLE_PLUS, appsSharingList.get(i));

			} else if (appsSharingList.get(i).activityInfo.packageName.contains(SMS)) {
				hashAppsList.put(SMS, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(TWITTER)) {
				hashAppsList.put(TWITTER, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(TALK)) {
				hashAppsList.put(TALK, appsSharingList.get(i));
			} else if (appsSharingList.get(i).activityInfo.packageName.contains(HANGOUTS)) {
				hashAppsList.put(HANGOUTS, appsSharingList.get(i));
			}
		}

		iItems = new ArrayList<Item>();

		// The first row is always a placeholder with no ResolveInfo.
		Item fb = new Item();
		iItems.add(fb);

		if (hashAppsList.containsKey(GOOGLE_PLUS)) {
			Item detailes = new Item();
			detailes.isFromResolveInfo = true;
			detailes.resolveInfo = hashAppsList.get(GOOGLE_PLUS);
			iItems.add(detailes);
		}

		if (hashAppsList.containsKey(WHATSAPP)) {
			Item detailes = new Item();
			detailes.isFromResolveInfo = true;
			detailes.resolveInfo = hashAppsList.get(WHATSAPP);
			iItems.add(detailes);
		}
		if (hashAppsList.containsKey(SMS) ) {
		Item detailes = new Item();
			detailes.isFromResolveInfo = true;
			detailes.resolveInfo = hashAppsList.get(SMS);
			iInfoForSmsShareApp = hashAppsList.get(SMS);
			iItems.add(detailes);
		}

		boolean talkBeenAdded = false;
		// Talk becomes a row and the SMS target only when no SMS app matched.
		if(iInfoForSmsShareApp == null){
			if (hashAppsList.containsKey(TALK) ) {
				Item detailes = new Item();
				detailes.isFromResolveInfo = true;
				detailes.resolveInfo = hashAppsList.get(TALK);
				iInfoForSmsShareApp = hashAppsList.get(TALK);
				iItems.add(detailes);
				talkBeenAdded = true;
			}
		}

		if (hashAppsList.containsKey(TWITTER)) {
			Item detailes = new Item();
			detailes.isFromResolveInfo = true;
			detailes.resolveInfo = hashAppsList.get(TWITTER);
			iItems.add(detailes);
		}

		if (hashAppsList.containsKey(LINKEDIN)) {
			Item detailes = new Item();
			detailes.isFromResolveInfo = true;
			detailes.resolveInfo = hashAppsList.get(LINKEDIN);
			iItems.add(detailes);
		}


		// Default-app priority is WhatsApp, then Twitter, then Hangouts, then Talk. Talk is
		// skipped if it already fills the SMS slot. For example, with WhatsApp and Talk but no SMS
		// app, the rows are placeholder, WhatsApp and Talk; the SMS button opens Talk and the
		// default button opens WhatsApp.
		if (hashAppsList.containsKey(WHATSAPP)) {
			iInfoForDefaultShareApp = hashAppsList.get(WHATSAPP);
		} else if (hashAppsList.containsKey(TWITTER)) {
			iInfoForDefaultShareApp = hashAppsList.get(TWITTER);
		} else if (hashAppsList.containsKey(HANGOUTS)) {
			iInfoForDefaultShareApp = hashAppsList.get(HANGOUTS);
		}
		else if (hashAppsList.containsKey(TALK) && talkBeenAdded == false) {
			iInfoForDefaultShareApp = hashAppsList.get(TALK);
		}

	}

	/**
	 * Queries every activity that accepts ACTION_SEND with text/plain and stores it in the static
	 * cache; it can run on a background thread through initSharingLists.
	 */
	public static void initAppSharingList(Context context) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		appsSharingList = (ArrayList<ResolveInfo>)context.getApplicationContext().getPackageManager().queryIntentActivities(share, 0);
		
	}

	private void shareToAppCustom(ResolveInfo data) {
		if (data != null) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.putExtra(Intent.EXTRA_TEXT, iText);
			share.setPackage(data.activityInfo.packageName);
			if (iImageUri != null) {
				share.putExtra(Intent.EXTRA_STREAM, iImageUri);
				share.setType("image/*");
				try {
					iContext.startActivity(share);
				} catch (Throwable tr) {
					share.setType("text/plain");
					share.removeExtra(Intent.EXTRA_STREAM);
					Log.e(GingerShareTextDialog.class.getName(), "Failes to share a theme with image", tr);
					try {
						iContext.startActivity(share);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "Share target not found", e);
						return;
					}
				}
			} else {
				share.setType("text/plain");
				try {
					iContext.startActivity(share);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Share target not found", e);
					return;
				}
			}
			
			if (iListener != null) {
				iListener.TextSharedViaApp(data.activityInfo.packageName, iPresentingTool);
			}
		}
	}
	
	//return list of installed mail apps
	private ArrayList<String> getEmailApps() {

		// An empty mailto: SENDTO intent resolves only to mail clients, whose package names tell
		// getTargetIntents which targets should get the mail text.
		Intent emailintent = new Intent(Intent.ACTION_SENDTO);
		emailintent.setData(Uri.parse("mailto:"));
		List<ResolveInfo> resInfo = iContext.getPackageManager().queryIntentActivities(emailintent, 0);
		ArrayList<String> mailApps = new ArrayList<String>();
		
		for (ResolveInfo resolveInfo : resInfo) {
			mailApps.add(resolveInfo.activityInfo.packageName);
		}
		return mailApps;
	}
	
	

	/**
	 * Returns null when nothing resolves sendIntent; otherwise it returns one explicit intent per
	 * remaining activity. The list can be empty if every activity is filtered out.
	 */
	public List<LabeledIntent> getTargetIntents(Intent sendIntent, String aMimeType, String aSubject, Uri aImageUri, String aText,String aTextMail ) {
		List<LabeledIntent> targetedShareIntents;
		List<ResolveInfo> resInfo = iContext.getPackageManager().queryIntentActivities(sendIntent, 0);
		if (!resInfo.isEmpty()) {
			targetedShareIntents = new ArrayList<LabeledIntent>();
			
			final ArrayList<String> allMailApps = getEmailApps();
			
			boolean talkBeenAdded = false;
			boolean hangoutBeenAdded = false;
			boolean mmsBeenAdded = false;
			
			// Only the messaging app already shown as the SMS target is dropped from the chooser;
			// the other two of Talk, Hangouts and SMS stay.
			if(iInfoForSmsShareApp != null){
			if ( iInfoForSmsShareApp.activityInfo.packageName.contains(TALK)  ) {
					talkBeenAdded = true;

				}else if ( iInfoForSmsShareApp.activityInfo.packageName.contains(HANGOUTS)  ) {
					hangoutBeenAdded = true;
				}
				else if (iInfoForSmsShareApp.activityInfo.packageName.contains(SMS)){
					mmsBeenAdded = true;
				}
				
			}
			for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					if ( (packageName.contains(FACEBOOK_APP) && REMOVE_PREDEFINED_APPS_FROM_MORE) ||
						 (packageName.contains(LINKEDIN) && REMOVE_PREDEFINED_APPS_FROM_MORE) ||
						 (packageName.contains(GOOGLE_PLUS) && REMOVE_PREDEFINED_APPS_FROM_MORE) ||
						 (packageName.contains(SMS) && mmsBeenAdded ) ||
						 (packageName.contains(TWITTER) && REMOVE_PREDEFINED_APPS_FROM_MORE) ||
						 (packageName.contains(TALK) && talkBeenAdded) ||
						 (packageName.contains(HANGOUTS) && hangoutBeenAdded)||
						 (packageName.contains(WHATSAPP)&& REMOVE_PREDEFINED_APPS_FROM_MORE)||
						 (packageName.contains(DROPBOX)) ||
						 (packageName.contains(WIFI_DIRECT)) ||
						 (packageName.contains(GINGER_PAGE)) ||
						 (packageName.contains(BLUETOOTH)) ||
						 (packageName.contains(TRANSLATE)) 
					 ) {
						continue;
					} else {
						Intent targetedShareIntent = new Intent(sendIntent.getAction());
						targetedShareIntent.setType(aMimeType);

						if (aSubject != null) {
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
						}
						// Mail clients get aTextMail when it is set; every other target, and mail
						// clients when it is null, get aText.
						if (aTextMail != null && allMailApps.contains(packageName)) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, aTextMail);
						}else {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, aText);
						}

						// Instagram prefers the square image and falls back to the normal one;
						// every other target gets the normal image when it is set.
						if (packageName.contains(INSTAGRAM)) {

							if (iSquareImageUri != null) {
								targetedShareIntent.putExtra(Intent.EXTRA_STREAM, iSquareImageUri);

							}else if(aImageUri != null){
								targetedShareIntent.putExtra(Intent.EXTRA_STREAM, aImageUri);
							}

						}else {
							if(aImageUri != null){
								targetedShareIntent.putExtra(Intent.EXTRA_STREAM, aImageUri);
							}
						}


						targetedShareIntent.setPackage(packageName);
						// Setting the component pins each intent to that exact activity, since a
						// package can expose several send activities.
						targetedShareIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
						targetedShareIntent.setAction(android.content.Intent.ACTION_SEND);
						targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, resolveInfo.loadLabel(iContext.getPackageManager()), resolveInfo.icon));
					}
			}
			return targetedShareIntents;
		}
		return null;
	}

	/**
	 * The MIME type depends on whether an image is set. The listener is told "more" even when no
	 * chooser was started because no targets remained.
	 */
	public void shareTextDefault(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		String type;
		if (iImageUri == null) {
			type = "text/plain";
		} else {
			type = "image/*";
		}

		sendIntent.setType(type);

		// Build target intents
		List<LabeledIntent> targetedShareIntents = getTargetIntents(sendIntent, type, iSubject, iImageUri, iText,iTextMail);
		if (targetedShareIntents != null && targetedShareIntents.size() > 0) {
			// The first targeted intent becomes the chooser's main intent and is removed from the
			// list, so it does not appear twice among the initial intents.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			iContext.startActivity(chooserIntent);
		}
		if (iListener != null) {
			iListener.TextSharedViaApp("more", iPresentingTool);
		}
	}
	
	/**
	 * Lets callers fill the static app cache off the main thread ahead of time, so a later
	 * initShareIntent can skip the query.
	 */
	public static class initSharingLists extends AsyncTask <String, Void, String> {
		Context iContext;
		public initSharingLists(Context context) {
			iContext = context;
		}
		@Override
		protected String doInBackground(String... params) {
			// start and finish wrap the query so the naming covers just that work.
			ThreadNamer threadNamer = (new ThreadNamer(this)).start();
			initAppSharingList(iContext);
			threadNamer.finish();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * Kindle devices get each newline replaced by <br> in iText and iTextMail. This overwrites the
	 * fields, so a later share from the same dialog sends the changed text. When no mail app
	 * exists, a toast is shown and the listener is not called.
	 */
	private void openEmailApp() {
		try {
			Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
			
			String emailTo = "";
			if (isKindleDevice()) {
				if (iText.contains("\n")) {
					iText = iText.replace("\n", "<br>");
				}
				if (iTextMail != null) {
					iTextMail = iTextMail.replace("\n", "<br>");
				}
			}
			
			if (iTextMail != null){
				i.putExtra(android.content.Intent.EXTRA_TEXT, iTextMail);
			}else {
				i.putExtra(android.content.Intent.EXTRA_TEXT, iText);
			}
			
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, iSubject);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("mailto:" + emailTo));
			
			if(iImageUri != null){
				i.putExtra(Intent.EXTRA_STREAM, iImageUri);
			}
			iContext.startActivity(i);
			if (iListener != null){
				iListener.TextSharedViaApp("mail", iPresentingTool);
			}
			
		} catch (ActivityNotFoundException exeption) {
			ToastCentered.makeText(iContext, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Matches the device brand case-insensitively against "amazon".
	 */
	public static boolean isKindleDevice() {
		String brand = android.os.Build.BRAND;
		return brand.toLowerCase().contains("amazon");
	}
	
	
	/**
	 * Dismisses the tracked popup AlertDialog and its owning instance, then clears the static
	 * reference so later calls do nothing until a new popup is built.
	 */
	public static void dismissDialogs() {
		if (sCurrentInstance != null) {
			dismissDialog(sCurrentInstance.iShareAppDialog);
			sCurrentInstance.iShareAppDialog = null;
			dismissDialog(sCurrentInstance);
			sCurrentInstance = null;
		}
	}

	private static void dismissDialog(Dialog aDialog) {
		if (aDialog != null) {
			// Errors from dismiss are swallowed, so a dialog that is no longer attached does not
			// break the cleanup.
			try {aDialog.dismiss();} catch (Throwable th) {}
		}
	}

	/**
	 * The fields are package-private and are read only by shareApp and createShareAppAlertDialog.
	 */
	public static class ShareAppDialogProps {
		boolean iUseShareAppPopupDialog = true;
		boolean iUseDarkTheme = false;
		public ShareAppDialogProps(boolean aUseShareAppPopupDialog, boolean aUseDarkTheme) {
			this.iUseShareAppPopupDialog = aUseShareAppPopupDialog;
			this.iUseDarkTheme = aUseDarkTheme;
		}
	}
}

/*
 * Static helpers for an Android app: string and list checks, screen measurement and device-size
 * classes, system intents for email, sharing, the store and settings, clipboard and keyboard
 * control, main-thread posting, stream and bitmap I/O, and time and colour formatting. Most
 * methods are independent and take a Context only to reach system services or resources. The
 * feedback flow chains them: sendFeedbackWithLogs checks the storage permission, shows a dialog
 * and goes through askForPermission when it is missing, then dumps logcat via getLog, attaches it
 * and fills the body from showDetailsAboutUser. Device classification also chains: getDeviceType
 * calls isPhabletOrLarger, which uses isTabletLarge and the screen diagonal from getScreenInches,
 * and caches the result in sDeviceType. askForPermission hands its request to PermissionActivity
 * through that class's static fields, so each call overwrites the values left by the previous one.
 */
package com.evvofen.android.internal.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextServicesManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welnonex.RateUsActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.view.LaunchFacebookAppInviteActivity;
import com.evvofen.android.internal.view.PermissionActivity;
import com.evvofen.android.internal.view.PermissionResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	static final boolean DBG = false;
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * File name used under the external storage root by sendFeedbackWithLogs. It is public and
	 * non-final, so reassigning it changes where the next log dump is written and which file is
	 * attached.
	 */
	public static String LOG_FILENAME = "log.txt";

	/**
	 * Cache for getDeviceType. It is null until the first call, then keeps the first computed
	 * class for the life of the process, so later configuration changes never recompute it.
	 */
	static String sDeviceType;

	/**
	 * Fixed nominal byte sizes; the reference size is the constant 4 whatever the runtime's real
	 * pointer width is.
	 */
	public static final int SIZEOF_BOOL = 1;
	public static final int SIZEOF_CHAR = 2;
	public static final int SIZEOF_INT = 4;
	public static final int SIZEOF_REFERANCE = 4;

	/**
	 * Durations in milliseconds. WEEK is 7 * 24 * 60 * 60 * 1000 = 604,800,000, which fits in an
	 * int (max 2,147,483,647). Four weeks in int arithmetic would be 2,419,200,000 and overflow,
	 * so widen to long before multiplying further.
	 */
	public static final int SECOND = 1000;
	public static final int MINUTE = 60 * SECOND;
	public static final int HOUR = 60 * MINUTE;
	public static final int DAY  = 24 * HOUR;
	public static final int WEEK = 7 * DAY;

	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile(
					"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
							"\\@" +
							"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
							"(" +
							"\\." +
							"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
							")+"
					);

	/**
	 * True for null or a zero-length string; a whitespace-only string such as " " counts as not
	 * empty.
	 */
	public static boolean isEmpty(String aStr) {
		return ((aStr == null) || aStr.length() == 0);
	}
	
	/**
	 * Also true for the literal text "null" in any case, for example "NULL". isEmpty is evaluated
	 * first, so equalsIgnoreCase is only reached with a non-null string.
	 */
	public static boolean isEmptyOrNull(String aString) {
		return isEmpty(aString) || aString.equalsIgnoreCase("null");
	}

	public static boolean isEmpty(CharSequence aStr) {
		return ((aStr == null) || aStr.length() == 0);
	}

	/**
	 * Exact negation of isEmpty: null and "" give false, and any other string, even one made only
	 * of blanks, gives true.
	 */
	public static boolean hasContent(String aStr) {
		return ((aStr != null) && aStr.length() > 0);
	}

	public static boolean hasContent(CharSequence aStr) {
		return ((aStr != null) && aStr.length() > 0);
	}

	/**
	 * Only the end is trimmed, and leading whitespace is kept. For example, "  ab \t\n" becomes "
	 * ab", an all-whitespace string becomes "", and null stays null.
	 */
	public static String trimTrailingBlanks(String str) {
		String s;
		if (str == null) {
			s = null;
		} else {
			int len;
			// len moves left while the character before it is whitespace, so on exit it is the
			// length of the kept prefix and substring(0, len) never goes out of range.
			for (len = str.length(); len > 0 && Character.isWhitespace(str.charAt(len - 1)); len--) {
				//just loop
			}
			s = str.substring(0, len);
		}

		return s;
	}

	public static void showAlert(Context aContext, String aTitle, String aMessage) {
		showAlert(aContext, aTitle, aMessage, false);
	}

	public static void showAlert(Context aContext, String aTitle, String aMessage, boolean aWarnning) {
		showAlert(aContext, aTitle, aMessage, aWarnning, null);
	}

	/**
	 * Builds and shows a one-button dialog at once, so aContext must be able to host a window
	 * (normally an Activity). A null listener still lets the OK button dismiss the dialog.
	 */
	public static void showAlert(Context aContext, String aTitle, String aMessage, boolean aWarnning, DialogInterface.OnClickListener aListener) {
		// No dialog appears when both texts are null. An empty but non-null text still shows a
		// dialog with nothing set for that part.
		if (aTitle != null || aMessage != null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(aContext);
			if (!isEmpty(aTitle)) {
				dlg.setTitle(aTitle);
			}
			if (!isEmpty(aMessage)) {
				dlg.setMessage(aMessage);
			}
			// The warning flag only picks between the platform alert and info icons.
			dlg.setIcon(aWarnning ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
			dlg.setPositiveButton(android.R.string.ok, aListener);

			dlg.create().show();
		}
	}

	/**
	 * A resource id of 0 means "none" and becomes null, so passing 0 for both ids shows nothing.
	 */
	public static void showAlert(Context aContext, int aTitleResId, int aBodyResId) {
		showAlert(aContext,
				aTitleResId != 0 ? (String)aContext.getText(aTitleResId) : null,
				aBodyResId != 0 ? (String)aContext.getText(aBodyResId) : null);
	}

	/**
	 * Sets only the window's soft-input state, so the keyboard stays hidden when the activity's
	 * window first gets focus; it does not close a keyboard that is already showing.
	 */
	public static void hideKeyboardOnStartup(Activity aActivity) {
		aActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Does nothing when either argument is null. The keyboard is hidden for the window the view is
	 * attached to, so a view that is not attached has no token to use.
	 */
	public static void hideKeyboard(Context aContext, View aEditField) {
		if (aEditField != null && aContext != null) {
			InputMethodManager im = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(aEditField.getWindowToken(), 0);
		}
	}

	/**
	 * Closes the stream and swallows any Throwable, including runtime errors. A null stream is
	 * ignored, so it can be called from finally blocks whether or not the stream was opened.
	 */
	public static void closeStream(OutputStream stream){
		if (null != stream){
			try {
				stream.close();
			} catch (Throwable e) {
				//just ignore the error at this case
			}
		}
	}

	/**
	 * Converts dp to px and rounds half up by adding 0.5 before truncating. For example, 3dp at
	 * density 1.5 is 4.5 + 0.5 = 5.0, giving 5 pixels.
	 */
	public static int getPixelsFromDps(Context aContent, float aDpUnites) {
		final float scale = aContent.getResources().getDisplayMetrics().density;
		return (int)(aDpUnites * scale + 0.5f);     
	}

	/**
	 * Inverse of getPixelsFromDps with no rounding; 30px at density 2.0 gives 15.0dp.
	 */
	public static float getDpsFromPixels(Context aContent, float aPixelsUnites) {
		final float scale = aContent.getResources().getDisplayMetrics().density;
		return (aPixelsUnites / scale);     
	}

	/**
	 * Returns the highest index below aSearchFromIndex at which aStr holds any character from
	 * aChars, or -1 if there is none or either string is null. With "a,b;c", ",;" and 5, index 4
	 * ('c') fails and index 3 (';') matches, so the result is 3.
	 */
	public static int indexOfChars(String aStr, String aChars, int aSearchFromIndex, boolean aReverse) {
		int retVal = -1;

		if (aStr != null && aChars != null) {
			int charsLen = aChars.length();

			// The scan runs backward from aSearchFromIndex - 1, so aSearchFromIndex must be at
			// most aStr.length() or charAt throws. Both loops stop as soon as retVal is set.
			for (int i = aSearchFromIndex - 1; i >= 0 && retVal == -1; i--) {
				for (int j = 0; j < charsLen && retVal == -1; j++) {
					if (aStr.charAt(i) == aChars.charAt(j)) {
						retVal = i;
					}
				}
			}
		}

		return retVal;

	}

	/**
	 * Treats every char up to 255 as Latin, so accented letters like 'é' (233) pass, while any
	 * char above 255 makes the result false. Null and "" return true.
	 */
	public static boolean containsLatinsOnly(String aText) {
		boolean retVal = true;
		
		if (aText != null) {
			char[] chars = aText.toCharArray();
			
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] > 255) {
					retVal = false;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * The top of the decor view's visible display frame is taken as the status bar height, so the
	 * value depends on the window already being laid out on screen.
	 */
	public static int getStatusbarHeight(Activity aActivity) {

		Rect rectgle= new Rect();
		Window window= aActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		int statusBarHeight= rectgle.top;

		return statusBarHeight;
	}

	public static int getNavigationBarHeight(Context context){
		return getNavigationBarSize(context).y;
	}

	/**
	 * Compares the app-usable size with the physical size. A narrower usable width means a side
	 * bar and a shorter usable height means a bottom bar. For example, usable 1080x1794 against
	 * real 1080x1920 gives (1080, 126). If neither is smaller, the result is (0, 0).
	 */
	public static Point getNavigationBarSize(Context context) {
		Point appUsableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);

		// navigation bar on the side
		if (appUsableSize.x < realScreenSize.x) {
			// Side navigation bar: its width is the missing horizontal space and its height spans
			// the usable height.
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}

		// navigation bar is not present
		return new Point();
	}



	/**
	 * Display.getSize reports the area available to apps, which leaves out system decorations such
	 * as a navigation bar.
	 */
	public static Point getAppUsableScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Gives the full physical display size. From API 17 the public getRealSize is used; on API 14
	 * to 16 the raw width and height are read by reflection. Older versions, or a reflection
	 * failure, leave the matching fields at 0.
	 */
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// If the first reflective call succeeds and the second fails, only x is filled in.
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
		}

		return size;
	}

	public static void showInputMethodPicker(Context aContext) {
		InputMethodManager m = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		m.showInputMethodPicker();
	}

	/**
	 * Removes one level of string-embedded JSON. Escaped quotes are unescaped first, then quotes
	 * directly around braces and brackets are dropped. For example, {"a":"{\"b\":1}"} becomes
	 * {"a":"{"b":1}"} and then {"a":{"b":1}}. The same sequences inside ordinary string values are
	 * also changed, and null becomes "".
	 */
	public static String getCleanedJsonString(String string) {
		string = string == null ? "" : string.replace("\\\"", "\"");
		string = string.replace("\"{", "{");
		string = string.replace("}\"", "}");
		string = string.replace("\"[", "[");
		string = string.replace("]\"", "]");
		return string;  
	}

	/**
	 * Null-tolerant array length: null gives 0.
	 */
	public static int length(final Object[] array) {
        return array != null ? array.length : 0;
    }
	
	/**
	 * Current local offset from UTC in whole hours, counting daylight saving at this instant.
	 * Integer division truncates toward zero, so +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3.
	 */
	public static int getUtcOffset() {
		Calendar c = Calendar.getInstance();

		TimeZone tz = c.getTimeZone();

		int offsetMillis = tz.getOffset(c.getTimeInMillis());

		return offsetMillis / 1000 / 60 / 60;
	}

	/**
	 * Returns the id of the spell checker the system currently uses, or null when the API is below
	 * 14, the service or session is unavailable, the checker is disabled, or the id is empty.
	 */
	@SuppressLint("NewApi")
	public static String getCurrentSpellCheckerId(Context context) {
		String retVal = null;

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			TextServicesManager service = (TextServicesManager) context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
			if (service != null) {

				SpellCheckerSession.SpellCheckerSessionListener listener = new SpellCheckerSession.SpellCheckerSessionListener() {

					@Override
					public void onGetSuggestions(SuggestionsInfo[] results) {
						//don't care
					}

					@Override
					public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
					}
				};
				// The session exists only to ask which spell checker backs it; the listener
				// ignores all callbacks and the session is closed right after the query.
				SpellCheckerSession session = service.newSpellCheckerSession(null, Locale.ENGLISH, listener, true);

				if (session != null) {
					SpellCheckerInfo spellChecker = session.getSpellChecker();

					if (spellChecker != null) {

						// Only an explicit enabled == false on present service info counts as
						// disabled; missing service info is treated as enabled.
						boolean isDisabled = (spellChecker.getServiceInfo() != null) && (spellChecker.getServiceInfo().enabled == false);
						if (!isDisabled){
							retVal = spellChecker.getId();

							if (isEmpty(retVal)) {
								retVal = null;
							}
						}
					}
					session.close();
				}
			}
		}

		return retVal;
	}

	/**
	 * Opens the most specific settings screen that resolves. The spell-checker settings page comes
	 * first if requested, then the language settings page, then the general settings screen. It
	 * does nothing below API 14.
	 */
	public static void openSpellCheckerSystemSettings(Context context, boolean aServiceSelection) {
		if (android.os.Build.VERSION.SDK_INT < 14) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (aServiceSelection) {
			try {
				intent.setClassName("com.android.settings", "com.android.settings.Settings$SpellCheckersSettingsActivity");
				context.startActivity(intent);
			} catch (ActivityNotFoundException e){
				// Falling back by recursing with false moves on to the language-settings branch
				// and its own fallback.
				openSpellCheckerSystemSettings(context, false);
			}
		} else {
			try {
				intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException e){
				Intent intent2 = new Intent(android.provider.Settings.ACTION_SETTINGS);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}

		}
	}

	/**
	 * Uses matches(), so the whole string must fit the pattern. Pattern.matcher throws
	 * NullPointerException for a null email.
	 */
	public static boolean checkEmailFormat(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

    /**
     * Opens a mailto chooser with the subject and body prefilled. NEW_TASK lets a non-Activity
     * context start it, and a device with no mail handler gets a toast instead.
     */
    public static void openEmailComposer(Context aContext, String aToAddress, String aSubject, String aMessage, String aChooserTitle){

	try{
        String mailId = aToAddress;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mailId, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, aMessage);

        Intent intent2 = Intent.createChooser(emailIntent, aChooserTitle != null ? aChooserTitle : "Send email with:");
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(intent2);
		}
        catch(android.content.ActivityNotFoundException ex){
            Toast.makeText(aContext, "Email app does not found on device", Toast.LENGTH_LONG).show();
        }

    }

	/**
	 * Always sends without the log attachment.
	 */
	public static void sendFeedback(Context aContext, String aSubject) {
		sendFeedbackWithoutLogs(aContext, aSubject);
	}

	/**
	 * Composes the support email and, when external storage can be written, attaches a fresh
	 * logcat dump. Without the permission, an explanation dialog is shown first, and the
	 * permission request starts when it is dismissed. The email is sent only if the permission is
	 * granted; otherwise a toast explains the refusal.
	 */
	public static void sendFeedbackWithLogs(final Context aContext, final String aSubject){

		final Runnable task = new Runnable() {

			@Override
			public void run() {

				String aChooserTitle = aContext.getString(R.string.send_feedback_title_in_email_chooser);

				try {
					String mailId = aContext.getString(R.string.app_email_support);

					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", mailId, null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, Utils.showDetailsAboutUser(aContext));

					// Each failure in writing or attaching the log (including a null result from
					// getLog) is caught and logged, and the email is still sent without the
					// attachment.
					FileOutputStream output = null;
					try {
						// The file sits at the external storage root and each send overwrites the
						// previous dump.
						File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), LOG_FILENAME);
						String log = Utils.getLog();
						byte[] bytes = log.getBytes();
						output = new FileOutputStream(file);
						output.write(bytes);

						// Closes before the URI is attached so the bytes are complete on disk. The
						// stream is then set to null so the finally block does not close it again;
						// that block only matters when an exception stops the write part-way.
						closeStream(output);
						output = null;

						Uri path = Uri.fromFile(file);
						emailIntent.putExtra(Intent.EXTRA_STREAM, path);
					} catch (Throwable error) {
						Log.w(TAG, "Unable to create and attach the log file with the feedback email.", error);
					} finally {
						closeStream(output);
					}

					Intent intent2 = Intent.createChooser(emailIntent, aChooserTitle != null ? aChooserTitle : "Send email with:");
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					aContext.startActivity(intent2);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(aContext, "Email app does not found on device", Toast.LENGTH_LONG).show();
				}
			}

		};
		// Below API 23 checkForPermission always returns true, so the task runs at once.
		if(checkForPermission(aContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			task.run();	
		}	
		else{
			AlertDialog.Builder b=new AlertDialog.Builder(aContext);
			b.setTitle("Permission is needed");
			b.setMessage("Dear user,\nInorder to send us the app log file to explorer and solve the issue, you will need to confirm the next file access permission. Thanks for your cooperation! :)");
			b.setCancelable(true);
			b.setNegativeButton("Continue",null);
			// The request is made on any dismissal: the Continue button, back, or touching
			// outside, since the dialog is cancelable.
			b.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// The package of the top task decides in askForPermission whether other
					// activities are told to finish before the permission screen opens.
					String currentPackageName = getCurrentPackageName(aContext);
					askForPermission(aContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, currentPackageName, new PermissionResult() {
						@Override
						public void gotPermissionResult(boolean permissionGranted) {
							if(permissionGranted){
								task.run();
							}
							else{
								ToastCentered.makeText(aContext, "Unable to create the log file. Please confirm the permission next time...", Toast.LENGTH_LONG).show();
							}

						}
					});
				}
			});
			b.show();
		}


	}

	/**
	 * Same email as sendFeedbackWithLogs but with no attachment and no permission check. The body
	 * starts with the device and app details from showDetailsAboutUser.
	 */
	public static void sendFeedbackWithoutLogs(final Context aContext, final String aSubject) {
		String aChooserTitle = aContext.getString(R.string.send_feedback_title_in_email_chooser);

		try {
			String mailId = aContext.getString(R.string.app_email_support);

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", mailId, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Utils.showDetailsAboutUser(aContext));

			Intent intent2 = Intent.createChooser(emailIntent, aChooserTitle != null ? aChooserTitle : "Send email with:");
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aContext.startActivity(intent2);
		}
		catch(android.content.ActivityNotFoundException ex){
			Toast.makeText(aContext, "Email app does not found on device", Toast.LENGTH_LONG).show();
		}
	}

	public static String getYesNoString(boolean aYes) {
		return aYes ? "Yes" : "No";
	}

	/**
	 * Records the copy event with the given location and tool before copying, then uses the
	 * default toast text.
	 */
	public static void copyTextIntoClipboard(Context context, String aText, boolean aShowCopiedToast, String location, String tool) {

		BIEvents.sendCopyEvent(location, tool);
		copyTextIntoClipboard(context,aText,aShowCopiedToast,null);
	}

	// uses the old text clipboard API below API 11
	@SuppressLint("NewApi")
	public static void copyTextIntoClipboard(Context context, String aText, boolean aShowCopiedToast, String aReplacementToastText) {
		// API 11 moved the clipboard to android.content with ClipData, so the branch picks the
		// service class that exists on the running version.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(aText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("text label", aText);
			clipboard.setPrimaryClip(clip);
		}
		// Replacement text is used only when a toast is requested at all. Otherwise the default
		// copied-text string resource is shown, and aShowCopiedToast false shows nothing.
		if (aReplacementToastText != null && aShowCopiedToast) {
			ToastCentered.makeText(context, aReplacementToastText, Toast.LENGTH_SHORT).show();
		} else if (aShowCopiedToast) {
			ToastCentered.makeText(context, R.string.toast_the_text_has_been_copied_to_the_clipboard, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends a simple Intent::Send with aText message. Used to enable the user to share text with his\her friends, colleagues etc. via Messages, FB's Messanger, Wats'App, etc.
	 * @param aContext
	 * @param aText
	 */
	public static void shareText(Context aContext, String aText, String aSharingTitle){
		// Null or empty text opens nothing. The chooser's title is the fixed "Share with:" text.
		if(!isEmpty(aText)){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, aText);
			sendIntent.setType("text/plain");

			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// The chooser is started with NEW_TASK too, so a non-Activity context can start it.
			Intent share = Intent.createChooser(sendIntent, "Share with:");
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			aContext.startActivity(share);
		}
	}

	/**
	 * Shares the given text followed by a newline and the https store link for this app's package.
	 */
	public static void shareApp(Context aContext, String aText){
		String sharedText = aText + "\n" + getLinkToGooglePlay(aContext, false);
		shareText(aContext, sharedText, null);
	}
	
	public static String getLinkToGooglePlay(Context aContext, boolean aUsingMarketPrefix){
		String retVal = Utils.getLinkToGooglePlay(aContext.getPackageName().toString(), aUsingMarketPrefix);
		return retVal;
	}
	
	public static String getLinkToGooglePlay(String aPackacgeName, boolean aUsingMarketPrefix){
		String retVal = aUsingMarketPrefix ? "market://details?id=" + aPackacgeName : "https://play.google.com/store/apps/details?id=" + aPackacgeName;
		return retVal;
	}

	/**
	 * There is no catch here, so a URL no app can open throws ActivityNotFoundException to the
	 * caller.
	 */
	public static void openWebUrl(Context aContext, String aUrl) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(browserIntent);
	}
	
	/**
	 * Tries the market: scheme first. Any Throwable, such as no store app, falls back to the https
	 * page in a browser.
	 */
	public static void openGooglePlayAppPage(Context aContext) {
		try{
			String market = getLinkToGooglePlay(aContext, true);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));		    
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aContext.startActivity(marketIntent);			
		} catch(Throwable e){
			String url = getLinkToGooglePlay(aContext, false);			
			openWebUrl(aContext, url);			
		}
	}

	/**
	 * Same fallback as openGooglePlayAppPage, but it opens the store's front page instead of this
	 * app's page.
	 */
	public static void openGooglePlay(Context aContext) {
		try{
			String market = "market://details";
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));		    
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aContext.startActivity(marketIntent);			
		} catch(Throwable e){
			String url = "https://play.google.com";
			openWebUrl(aContext, url);			
		}
	}

	/**
	 * The brand is lower-cased before the substring test, so a match does not depend on the case
	 * the manufacturer uses.
	 */
	public static boolean isKindleDevice(){
		String brand = android.os.Build.BRAND;
		boolean isKindle = false;
		if(brand.toLowerCase().contains("amazon")) {
			isKindle = true;
		}
		return isKindle;
	}

    /**
     * Below API 11, or when asked, focus is cleared and requested again so the field is focused
     * before the keyboard is requested. SHOW_IMPLICIT is a soft request that the input method may
     * ignore.
     */
    public static void showKeyboard(Context aContext, EditText aEditText, boolean aRequestFocus) {
        if (aEditText != null) {
            if (aRequestFocus || android.os.Build.VERSION.SDK_INT < 11) {
                aEditText.clearFocus();
				aEditText.requestFocus();
                aEditText.setCursorVisible(true);
            }

            InputMethodManager imm = (InputMethodManager)aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(aEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    /**
     * Older platforms use removeGlobalOnLayoutListener, the name used before API 16; both remove
     * the same listener.
     */
    @SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		} else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
		}
	}

	 /**
	  * Returns defValue both when the key is missing and when it maps to null. A null bundle
	  * throws.
	  */
	 public static String getBundleString(Bundle bundle, String key, String defValue){

		 String value = bundle.getString(key);
		 if(value==null){
			 value = defValue;
		 }
		 return value;
	 }

	/**
	 * Accepts codes of length 2, 5 or 6 and returns null for others, including null. "en" gives
	 * language only, "en_US" takes the country from chars 3-5 ("US"), and "en-rUS" takes it from
	 * chars 4-6 ("US"). The first two chars are always the language.
	 */
	public static Locale createLocaleFromLanguageCode(String aCode) {
		Locale retVal = null;
		int len = aCode != null ? aCode.length() : 0;

		if (len == 2 || len == 5 || len == 6) {
			String language = aCode.substring(0, 2);
			String country = "";
			if (len == 5) {
				country = aCode.substring(3, 5);
				retVal = new Locale(language, country);
			} else if (len == 6) {
				retVal = new Locale(language, aCode.substring(4, 6));
			} else {
				retVal = new Locale(language);
			}
		}

		return retVal;
	}

	/**
	 * Runs the task synchronously when already on the main thread and posts it otherwise, so the
	 * caller cannot assume the task has finished when this returns. Null is ignored.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (runnable != null) {
			if (isRunningOnMainThread()) {
				runnable.run();
			} else {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(runnable);
			}
		}
	}

	/**
	 * True only on the thread bound to the main Looper; a background thread without a Looper has
	 * null here and compares false.
	 */
	public static boolean isRunningOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}	

	/**
	 * Same as the OutputStream overload: null is ignored and every Throwable from close is
	 * swallowed.
	 */
	public static void closeStream(InputStream stream){ 
		if (null != stream){
			try {
				stream.close();
			} catch (Throwable e) {
				//just ignore the error at this case
			}
		}
	}

	/**
	 * Reads in 4096-byte chunks until end of stream. The input stream is left open for the caller
	 * to close, and closing the ByteArrayOutputStream has no effect on the returned copy.
	 */
	public static byte[] inputStreamToByteArray(InputStream is) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[4096];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		byte[] retVal = buffer.toByteArray();

		closeStream(buffer);

		return retVal;
	}
	
	/**
	 * Masks out the screen-size bits of screenLayout; large and xlarge both give true because the
	 * size constants are ordered.
	 */
	public static boolean isTabletLarge(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True only for the xlarge size class.
	 */
	public static boolean isTabletXLarge(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Every device below the large size class counts as a phone, phablets included.
	 */
	public static boolean isPhone(Context ctx){
		return !isTabletLarge(ctx);
	}
	
	/**
	 * Finds this process's name by matching its pid in the running-process list. It returns ""
	 * when the list is null or has no match, and never returns null.
	 */
	public static String getCurrentProccessName(Context aContext) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE);   
		List<RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();

		if (procInfos != null) {
			RunningAppProcessInfo runningAppProcessInfo;
			Iterator<RunningAppProcessInfo> iterator = procInfos.iterator();

			while (iterator.hasNext()){
				runningAppProcessInfo = iterator.next();
				if((runningAppProcessInfo != null) && (runningAppProcessInfo.pid == pid)){
					return runningAppProcessInfo.processName;
				}
			}
		}

		return "";
	}

	/**
	 * Logs each non-null entry with a 1-based index, its importance and whether its pid is this
	 * process.
	 */
	public static void logCurrentRunningProccesses(Context aContext) {
		int pid = android.os.Process.myPid();		
		ActivityManager manager = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE);   
		List<RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();

		if (procInfos == null){
			Log.i("processes", "no processes exist");
		} else {
			int i = 1;
			for (RunningAppProcessInfo p : procInfos){
				if(p != null){
					Log.i("processes", i + "] " + p.processName + ", importance: " + p.importance + ", mine: " + (p.pid == pid));
					i++;
				}
			}
		}
	}

	/**
	 * Null is treated as "", so equals(null, "", false) is true; the same reference or two nulls
	 * short-circuit to true.
	 */
	public static boolean equals(String a, String b, boolean ignoreCase) {
		boolean z;
		if (a == b) {
			z = true;
		} else {
			if (a == null) {
				a = "";
			}
			if (b == null) {
				b = "";
			}
			if (ignoreCase) {
				z = a.equalsIgnoreCase(b);
			} else {
				z = a.equals(b);
			}
		}
		return z;
	}

	/**
	 * Builds the one-line device report that opens feedback emails: model, locale language, OS
	 * release, app version, an optional paying marker, and two identifiers from Pref. It ends with
	 * a prompt line and newline.
	 */
	public static String showDetailsAboutUser(Context aContext) {
		PackageInfo pInfo = null;
		try {
			pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("NameNotFoundException", e.toString());
		}
		// Pref.init is called before the Pref.getPref() reads at the end of the method.
		Pref.init(aContext);
        String isPaying = "";
        new PurchasesManager(aContext);
        // The paying segment is present only for paying users; otherwise it is the empty string
        // and the next segment follows straight on.
        if(PurchasesManager.isPayingUser(aContext)) {
            isPaying = "Is Paying: [true],";
        }

		return  "Device Info: [" + android.os.Build.MODEL + "], " +
				"Device Locale: [" + Locale.getDefault().getLanguage() + "], " +
				"Android Version: [" + android.os.Build.VERSION.RELEASE + "], " +
				"App Version: [" + pInfo.versionName + "], " +
                isPaying +
				" Reference: [" + Pref.getPref().getGingerUserID() + "], " +
				"Reference2: [" + Pref.getPref().getUUID() + "] " +
				"\nWe've already got your device info above, please write about your feedback/technical issue here -----------> " + "\n";
	}

	/**
	 * From API 21 the requested count is replaced by 1; below that, the wanted value passes
	 * through.
	 */
	public static int getViewTypeCountForSpinner(int wantedValue) {
		int viewTypeCount = wantedValue;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			viewTypeCount = 1;
		}
		return viewTypeCount;
	}

	/**
	 * Substring match on the current process name. The name is never null, since
	 * getCurrentProccessName returns "" when unknown.
	 */
	public static boolean isOnWpService(Context context) {
		String currentProcName = getCurrentProccessName(context);
		return (currentProcName != null) && (currentProcName.contains("wp_service"));
	}

	/**
	 * The main app process is named after the package by default, so an exact match means this is
	 * not a secondary process. Pass a name already known to skip the process-list lookup.
	 */
	public static boolean isExecutingInAppProcess(Context aContext, String aCurrentProcName) {
		if (aCurrentProcName == null) {
			aCurrentProcName = getCurrentProccessName(aContext);
		}

		return (aCurrentProcName != null) && (aCurrentProcName.equals(aContext.getPackageName()));
	}

	/**
	 * Compares the package of the top task's base activity with this app's package; an unknown top
	 * package means not in the foreground.
	 */
	public static boolean isAppInForeground(Context aContext) {
		boolean retVal = false;
		String packageName = getCurrentPackageName(aContext);

		if (isEmpty(packageName)) {
			retVal = false;
		} else{
			retVal = packageName.equals(aContext.getPackageName());
		}
		
		return retVal;
	}

	/**
	 * Returns the package of the base activity of the most recent task, or null if the activity
	 * service or task list is unavailable.
	 */
	public static String getCurrentPackageName(Context aContext) {
		String retVal = null;
		
		ActivityManager mActivityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);

		if (mActivityManager == null) {
			retVal = null;
		} else {
	        // getRunningTasks(1) gives at most one task, the most recent. On newer platform
	        // versions the list is limited to the caller's own tasks.
	        List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
	        		        
	        if (taskList != null && taskList.size() > 0) {
                retVal = taskList.get(0).baseActivity.getPackageName();
	        }		        
		}
		
		return retVal;
	}

	public static boolean isLandsacpeMode(Context aContext) {
		return aContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;  
	}

	/**
	 * Each call creates a new Handler on the main Looper; post and postDelayed use such a fresh
	 * handler, so nothing posted through them can be removed later by handler.
	 */
	public static Handler createUIHandler() {		
		return new Handler(Looper.getMainLooper());
	}
	
	public static void post(Runnable action) {
	    createUIHandler().post(action);
	}

	public static void postDelayed(Runnable action, long delayMillis) {
	    createUIHandler().postDelayed(action, delayMillis);
	}

	/**
	 * Linear blend of each ARGB channel, with ratio clamped to [0, 1]: 0 gives colorA and 1 gives
	 * colorB.
	 */
	public static int blendColors(int colorA, int colorB, float ratio) {
		 if (ratio > 1f) {
		  ratio = 1f;
		 } else if (ratio < 0f) {
		  ratio = 0f;
		 }
		 float iRatio = 1.0f - ratio;
		 
		 // The alpha shift runs before the mask, so a negative int (alpha above 127) still yields
		 // 0-255 after & 0xff.
		 int aA = (colorA >> 24 & 0xff);
		 int aR = ((colorA & 0xff0000) >> 16);
		 int aG = ((colorA & 0xff00) >> 8);
		 int aB = (colorA & 0xff);
		 
		 int bA = (colorB >> 24 & 0xff);
		 int bR = ((colorB & 0xff0000) >> 16);
		 int bG = ((colorB & 0xff00) >> 8);
		 int bB = (colorB & 0xff);
		 
		 // Each channel truncates toward zero. Blending 0xFF000000 with 0xFFFFFFFF at 0.25 gives
		 // red 0 * 0.75 + 255 * 0.25 = 63.75, so 63, and 0xFF3F3F3F overall.
		 int A = (int)((aA * iRatio) + (bA * ratio));
		 int R = (int)((aR * iRatio) + (bR * ratio));
		 int G = (int)((aG * iRatio) + (bG * ratio));
		 int B = (int)((aB * iRatio) + (bB * ratio));

		 // Channels stay in 0-255, so the shifted parts never overlap and OR rebuilds a valid
		 // packed color.
		 return A << 24 | R << 16 | G << 8 | B;
		}	

	/**
	  * Get a String for the exception call stack
	  * @param ex - the exception
	  * @return String with the exception stack
	  */
	public static String getExceptionStackTrace(final Throwable ex){
	   // printStackTrace writes into the in-memory writer; flushing before toString makes sure the
	   // whole trace is captured.
	   final StringWriter writer = new StringWriter();
	   final PrintWriter pw = new PrintWriter(writer);
	   ex.printStackTrace(pw);
	   pw.flush();
	   pw.close();
	   String trace = writer.toString();
	   try{
		   writer.close();
	   } catch (IOException e){
		   
	   }
	   return trace;   
	}

	 /**
	  * Get a String for the exception call stack inside json object
	  * @param ex - the exception
	  * @param aStackTraceFieldName - the exception field name in json
	  * @return json object with the exception stack
	  */
	public static JSONObject getExceptionStackTraceInsideJson(Throwable ex, String aStackTraceFieldName){

		// Puts the full trace text under the given key as a single string; if put fails, the
		// returned object is empty.
		String stackTraceData = getExceptionStackTrace(ex);

		JSONObject object = new JSONObject();

		try {
			object.put(aStackTraceFieldName, stackTraceData);
		} catch (JSONException ignored) {
			// will never happen 
		}
		
		return object;
	
	}
	
	/**
	 * Checks whether the app is installed on external storage
	 * @param aContext
	 * @return true if the app is installed on external storage otherwise false
	 * @throws PackageManager.NameNotFoundException
	 */
	public static boolean isAppInstalledOnExternalStorage(Context aContext)
	    throws PackageManager.NameNotFoundException {
	  PackageManager pm = aContext.getPackageManager();
	  PackageInfo pi = pm.getPackageInfo(aContext.getPackageName(), 0);
	  ApplicationInfo ai = pi.applicationInfo;
	  // Tests the single external-storage bit in the installed app's flags.
	  return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
	}

	/**
	 * Clearing the state list animator drops the press elevation animation that API 21 and later
	 * apply to buttons; older versions are untouched.
	 */
	@SuppressLint("NewApi")
	public static void fixLollipopButtons(final View v){
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			v.setStateListAnimator(null);
		}
	}

	/**
	 * Registering with a null receiver only returns the sticky battery intent and registers
	 * nothing. The result is a percentage, so level 3 with scale 4 gives 75.0.
	 */
	public static float getBatteryLevel(Context aContext) {

		Intent batteryIntent = aContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Error checking that probably isn't needed but added just in case.
		if(level == -1 || scale == -1) {
			// When either extra is missing, a neutral 50% is returned.
			return 50.0f;
		}

		return ((float)level / (float)scale) * 100.0f;
	}

	/**
	 * Returns the class name of the top activity of the most recent task, or the string "null"
	 * (not a null reference) when it cannot be found or the lookup throws.
	 */
	public static String getTopActivity(Context context){

		List<ActivityManager.RunningTaskInfo> taskInfo = null;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			taskInfo = am.getRunningTasks(1);
		}catch (Throwable ignored){}

		String top = "null";

		if(taskInfo!=null && taskInfo.size() != 0 && taskInfo.get(0).topActivity != null) {
			top = taskInfo.get(0).topActivity.getClassName();
		}

		return top;
	}

	/**
	 * Starts the invite activity as its own task, kept out of recents.
	 */
	public static void launchFacebookAppInvite(Context iContext){
		Intent intent = new Intent(iContext, LaunchFacebookAppInviteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		iContext.startActivity(intent);
	}

	/**
	 * When the app is not in the foreground, a local broadcast first asks this process's
	 * activities to finish, then the discover screen is started by its action with the location
	 * extra.
	 */
	public static void launchDiscover(Context iContext, String aLocation) {
		boolean isAppInForeground = isAppInForeground(iContext);
		if (!isAppInForeground) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
			LocalBroadcastManager.getInstance(iContext).sendBroadcast(broadcastIntent);
		}
		Intent intent = new Intent("com.evvofen.android.keyboard.LAUNCH_DISCOVER");
		intent.putExtra("location", aLocation);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iContext.startActivity(intent);
	}

	public static boolean isOnLollipop() {
		return Build.VERSION.SDK_INT>=21;
	}
	
	/**
	 * Returns the diagonal in inches, rounded up to one decimal. For example, 1080x1920 px at 400
	 * dpi gives sqrt(2.7² + 4.8²) = sqrt(30.33) ≈ 5.507, then ceil(55.07) / 10 = 5.6.
	 */
	public static double getScreenInches(Context aContext){	
		WindowManager windowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		int widthPixels = 0;
		int heightPixels = 0;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		widthPixels = displayMetrics.widthPixels;
		heightPixels = displayMetrics.heightPixels;

		// for versions prior to JELLY_BEAN_MR1 (when getRealWidth and getRealHeight were introduced)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            // API 14 to 16 read the raw size by reflection, which includes system bars; on failure
            // the metrics size is kept.
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

		// for versions starting from JELLY_BEAN_MR1
        if (Build.VERSION.SDK_INT >= 17) {
            // From API 17 the real size replaces the metrics size, so the diagonal covers the
            // whole panel, bars included.
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm); // to get accurate physical size
        
        // Pixel count divided by the float dpi uses float division, giving inches per axis.
        double x = Math.pow(widthPixels/dm.xdpi,2);
        double y = Math.pow(heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        double number3digits = Math.ceil(screenInches * 10.0) / 10.0;
        
        return number3digits;
	}
	
	/**
	 * True for the large size class or, below it, a diagonal from 5.5 up to but not including 7.0
	 * inches.
	 */
	public static boolean isPhabletOrLarger(Context ctx){
		return isTabletLarge(ctx) || isPhablet(ctx);
	}
	
	public static boolean isPhablet(Context ctx){
		boolean retVal = false;
		
		if(!isTabletLarge(ctx) ){
			double size = getScreenInches(ctx);
			// A device whose size class is below large but whose diagonal is 7.0 inches or more is
			// not a phablet here, and isPhabletOrLarger returns false for it.
			if(size >= 5.5 && size < 7.0){
				retVal = true;
			}
		}
		
		return retVal;
	}
		
	/**
	 * Phones are locked to portrait. Phablets and larger are released to unspecified only when
	 * aForceSensor is true; otherwise their current requested orientation is left as it is.
	 */
	public static void forcePortraitOnMobileNotPhablet(Activity aActivity, boolean aForceSensor) {
	    if (isPhabletOrLarger(aActivity) == false) {
	    	aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else if (aForceSensor) {
	    	aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	}

	/**
	 * Every device below the large size class is locked to portrait, phablets included.
	 */
	public static void forcePortraitOnMobileAndPhablet(Activity aActivity) {
		if (isTabletLarge(aActivity) == false) {
			aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public static void setDefaultOrientation(Activity aActivity) {
		aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * From API 22 popups are set not to be attached in the decor; below that nothing changes.
	 */
	@SuppressLint("NewApi")
	public static void fixPopupsDefaultProperties(PopupWindow popupWindow){
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			popupWindow.setAttachedInDecor(false);
		}
	}

	/**
	 * From API 23 the public setter is called. Below that it is looked up by reflection, and a
	 * missing method or invocation error is ignored, leaving the default type.
	 */
	public static void setPopupWindowLayoutType(PopupWindow aPopupWindw, int aLayoutType) {

		if (Build.VERSION.SDK_INT >= 23) {
			aPopupWindw.setWindowLayoutType(aLayoutType);
		} else {
			try {
				Class c = aPopupWindw.getClass();
				Method m = c.getMethod("setWindowLayoutType", new Class<?>[]{int.class});
				if (m != null) {
					m.invoke(aPopupWindw, aLayoutType);
				}
			} catch (Exception ignored) {
			}
		}

	}

	/**
	 * Logs the class, variation and flags of an EditorInfo-style input type at verbose level.
	 */
	public static void printToLogInputType(int inputType, String logTag){
		int classType = inputType & InputType.TYPE_MASK_CLASS;
	
		// A zero class is logged as text, and the text branch below is used.
		if(classType==0){
			Log.v(logTag, "No Class found - assuming TEXT");
			classType = InputType.TYPE_CLASS_TEXT;
		}
	
		int variationType = inputType & InputType.TYPE_MASK_VARIATION;
		int flagType = inputType & InputType.TYPE_MASK_FLAGS;
	
		switch (classType) {
		case InputType.TYPE_CLASS_TEXT:
			Log.v(logTag, "Class Type: TYPE_CLASS_TEXT (" + classType + ")");
			switch (variationType) {
			case InputType.TYPE_TEXT_VARIATION_NORMAL:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_NORMAL (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_URI:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_URI (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_EMAIL_ADDRESS (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_EMAIL_SUBJECT (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_SHORT_MESSAGE (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_LONG_MESSAGE (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_PERSON_NAME (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_POSTAL_ADDRESS (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_PASSWORD:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_PASSWORD (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_WEB_EDIT_TEXT (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_FILTER:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_FILTER (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_PHONETIC:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_PHONETIC (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS (" + variationType + ")");
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
				Log.v(logTag, "Variation Type: TYPE_TEXT_VARIATION_WEB_PASSWORD (" + variationType + ")");
				break;
			default:
				Log.v(logTag, "No Variation Found (" + variationType + ")");
				break;
			}
			// Each flag case matches only when it is the single flag set. A combination such as
			// CAP_SENTENCES | AUTO_CORRECT matches no case and is logged as "No Flags Found" with
			// its value.
			switch (flagType) {
			case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_CAP_CHARACTERS (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_CAP_WORDS (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_CAP_SENTENCES (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_AUTO_CORRECT:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_AUTO_CORRECT (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_AUTO_COMPLETE (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_MULTI_LINE:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_MULTI_LINE (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_IME_MULTI_LINE (" + flagType + ")");
				break;
			case InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS:
				Log.v(logTag, "Flag Type: TYPE_TEXT_FLAG_NO_SUGGESTIONS (" + flagType + ")");
				break;
			default:
				Log.v(logTag, "No Flags Found (" + flagType + ")");
				break;
			}
			break;
		case InputType.TYPE_CLASS_NUMBER:
			Log.v(logTag, "Class Type: TYPE_CLASS_NUMBER (" + classType + ")");
			switch (variationType) {
			case InputType.TYPE_NUMBER_VARIATION_NORMAL:
				Log.v(logTag, "Variation Type: TYPE_NUMBER_VARIATION_NORMAL (" + variationType + ")");
				break;
			case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
				Log.v(logTag, "Variation Type: TYPE_NUMBER_VARIATION_PASSWORD (" + variationType + ")");
				break;
			default:
				Log.v(logTag, "No Variation Found (" + variationType + ")");
				break;
			}
			switch (flagType) {
			case InputType.TYPE_NUMBER_FLAG_SIGNED:
				Log.v(logTag, "Variation Type: TYPE_NUMBER_FLAG_SIGNED (" + flagType + ")");
				break;
			case InputType.TYPE_NUMBER_FLAG_DECIMAL:
				Log.v(logTag, "Variation Type: TYPE_NUMBER_FLAG_DECIMAL (" + flagType + ")");
				break;
			default:
				Log.v(logTag, "No Flags Found (" + flagType + ")");
				break;
			}
			break;
		case InputType.TYPE_CLASS_PHONE:
			Log.v(logTag, "Class Type: TYPE_CLASS_PHONE (" + classType + ")");
			break;
		case InputType.TYPE_CLASS_DATETIME:
			Log.v(logTag, "Class Type: TYPE_CLASS_DATETIME (" + classType + ")");
			switch (variationType) {
			case InputType.TYPE_DATETIME_VARIATION_NORMAL:
				Log.v(logTag, "Variation Type: TYPE_DATETIME_VARIATION_NORMAL (" + variationType + ")");
				break;
			case InputType.TYPE_DATETIME_VARIATION_DATE:
				Log.v(logTag, "Variation Type: TYPE_DATETIME_VARIATION_DATE (" + variationType + ")");
				break;
			case InputType.TYPE_DATETIME_VARIATION_TIME:
				Log.v(logTag, "Variation Type: TYPE_DATETIME_VARIATION_TIME (" + variationType + ")");
				break;
			default:
				Log.v(logTag, "No Variation Found (" + variationType + ")");
				break;
			}
			break;
		default:
			Log.v(logTag, "No Class Found (" + inputType + ")");
			break;
		}
	}
	
	/**
	 * True once at least minTimeToPass ms have passed since lastTime; a lastTime of 0 passes for
	 * any realistic interval, and a lastTime in the future gives false.
	 */
	public static boolean hasTimePassedInterval(long lastTime, long minTimeToPass){
		long currentTime = System.currentTimeMillis();
		boolean timePassed = (currentTime - lastTime >= minTimeToPass);
		return timePassed;
	}

	/**
	 * True while the keyguard restricts input, meaning the lock screen is showing.
	 */
	public static boolean isScreenLocked(Context context){
		KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean locked = km.inKeyguardRestrictedInputMode();
		return locked;
	}	

	public static String getClientTime() {

		//Get the system time
		long time = System.currentTimeMillis();

		String timeAsClientTime = getTimeAsClientTime(time);

		return timeAsClientTime;
	}

	public static String getTimeAsClientTime(long time) {

		//create the formatter
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Formats in UTC, then the space becomes 'T' and 'Z' is appended, giving
		// "yyyy-MM-ddTHH:mm:ssZ" without milliseconds; a new formatter is built on each call.
		df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

		//convert it
		String dateAsString = df.format(new Date(time)).replace(' ', 'T');

		return dateAsString + 'Z';

	}

	/**
	 * Returns this process's total PSS, which Debug reports in KB, converted to MB and rounded.
	 * For example, 52,736 KB is 51.5, which rounds to 52.
	 */
	public static long getMemoryAvailableMemoryInMB(Context context) {

		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		double answer = memoryInfo.getTotalPss() / 1024.0;
		long longAnswer = Math.round(answer);

		return longAnswer;
	}

	/**
	 * Below API 23 permissions are granted at install, so it returns true. From 23 a null context
	 * gives false, and 0 is the value of PackageManager.PERMISSION_GRANTED.
	 */
	public static boolean checkForPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return context != null && context.checkSelfPermission(permission) == 0;
		}
	}

	/**
	 * The permission and callback are stored in static fields of PermissionActivity before that
	 * activity is started, and each call replaces the previous pair. With an empty aPackage the
	 * fields are still set but no activity is started.
	 */
	public static void askForPermission(Context aContext, String aPermission, String aPackage, PermissionResult aPermissionResult) {
		PermissionActivity.iPermission = aPermission;
		PermissionActivity.permissionResultListener = aPermissionResult;
		Intent intent = new Intent(aContext, PermissionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		if(!isEmpty(aPackage)) {
			// For a package without this app family's prefix, other activities are told by local
			// broadcast to finish before the permission screen opens; matching packages keep their
			// activities.
			if (!aPackage.contains("com.evvofen")) {//don't want to close Write Page (or any other GS activities)
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
				LocalBroadcastManager.getInstance(aContext).sendBroadcast(broadcastIntent);
			}
			aContext.startActivity(intent);
		}
	}

	/**
	 * ISO-8601 in UTC with milliseconds and a literal 'Z'; a new formatter is built on each call.
	 */
	public static String getCurrentUTCTime() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * Classifies the device as "tablet" (large size class or above), "phablet" (5.5 to under 7
	 * inch diagonal) or "phone". The first result is stored in sDeviceType and returned from then
	 * on.
	 */
	public static String getDeviceType(Context aContext) {
		String retVal;

		if (hasContent(sDeviceType)) {
			retVal = sDeviceType;
		} else {
			retVal = "phone";

			if (isPhabletOrLarger(aContext)) {
				retVal = isTabletLarge(aContext) ? "tablet" : "phablet";
			}

			sDeviceType = retVal;
		}

		return retVal;
	}
	
	public static String getStringFromInputStream(InputStream aInputStream) throws IOException {
		return getStringFromInputStream(aInputStream, "UTF-8");
	}

	/**
	 * Collects all bytes before decoding, so multi-byte characters split across 4096-byte reads
	 * decode correctly. The input stream is not closed. An unknown charset name throws
	 * UnsupportedEncodingException, an IOException.
	 */
	public static String getStringFromInputStream(InputStream aInputStream, String aCharsetName) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int length; (length = aInputStream.read(buffer)) != -1; ) {
			baos.write(buffer, 0, length);
		}
		buffer = baos.toByteArray();
		baos.close();
		return new String(buffer, aCharsetName);
	}

	/**
	 * Starts the rate-us activity in a new task with a flag extra asking it to open its dialog.
	 */
	public static void showRateUsDialog(Context context) {
		Intent intent = new Intent(context, RateUsActivity.class);
		intent.putExtra("open-rate-us-dialog", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns "" if the resource cannot be opened or read. The stream is closed in finally in
	 * every case.
	 */
	public static String getRawResAsString(Context aContaxt, int aRawResId) {
		String retVal = "";
		InputStream is = null;

		try {
			is = aContaxt.getResources().openRawResource(aRawResId);
			byte[] bytes = Utils.inputStreamToByteArray(is);
			// Decodes with the platform default charset.
			retVal = new String(bytes);
		} catch (Throwable e) {
			System.out.println("An error has occurred");
			e.printStackTrace();
		} finally {
			closeStream(is);
		}

		return retVal;
	}

	/**
	 * Any installed package with that name gives true; only NameNotFoundException maps to false.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return app_installed;
	}

	/**
	 * Names the current thread "Runnable - <class>" for Runnable objects and "AsyncTask - <class>"
	 * for anything else. Errors such as a null argument are swallowed and the name is left
	 * unchanged.
	 */
	public static void setThreadName(Object classObject) {
		try {
			String type = "AsyncTask";
			if (classObject instanceof Runnable) {
				type = "Runnable";
			}

			String threadName = type + " - " + classObject.getClass().getName();

			Thread.currentThread().setName(threadName);
		} catch (Throwable ignored) {
		}
	}
	
	public static void setThreadName(String name) {
		try {			
			Thread.currentThread().setName(name);
		} catch (Throwable ignored) {
		}
	}	
	
	/**
	 * Copies in 1024-byte chunks until end of input and returns the total bytes written. Neither
	 * stream is closed or flushed.
	 */
	public static long copyStream(InputStream aInput, OutputStream aOutput) throws IOException {
		long retVal = 0l;
		
		byte[] buffer = new byte[1024];
		int bytesRead;
		    
		while ((bytesRead = aInput.read(buffer)) != -1) {
			aOutput.write(buffer, 0, bytesRead);
			retVal += bytesRead;
		}
	
	    return retVal;
	}
	
	// TODO: optimise method
	public static boolean isEqual(List<?> listA, List<?> listB) {
		// Two nulls or the same list are equal. Otherwise sizes must match and each pair at the
		// same index must be the same reference or equal by equals(), so order matters and null
		// equals only null.
		boolean retVal = true; 
		
		if (listA != listB) {
			if (listA == null || listB == null) {
				retVal = false;
			} else {
				if (listA.size() != listB.size()) {
					retVal = false;
				} else {
					for (int i = 0; i < listA.size(); i++) {
						Object objA = listA.get(i);
						Object objB = listB.get(i);
						
						if (objA != objB) {
							if (objA == null || objB == null) {
								return false;
							} else {
								if (!objA.equals(objB)) {
									return false;
								}
							}	
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed, so the caller cannot tell a full sleep
	 * from a shortened one.
	 */
	public static void sleep(long aMiliseconds) {
		try {
			Thread.sleep(aMiliseconds);
		} catch (Throwable ignored) {	
		}
	}	
	
    /**
     * Returns a new array with all of a followed by all of b, typed by a's component type. Both
     * arrays must be non-null, and an element of b that a's type cannot hold makes arraycopy throw
     * ArrayStoreException.
     */
    public static <T extends Object> T[] addAll(final T[] a, final T[] b) {
        final int aLen = a.length;
        final int bLen = b.length;

        @SuppressWarnings("unchecked")
        final T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }
    
	/**
	 * JPEG at quality 85 of 100.
	 */
	public static void saveBitmapAsJpg(File aFile, Bitmap aBitmap) throws IOException {
		saveBitmap(aFile, aBitmap, Bitmap.CompressFormat.JPEG, 85);
	}
	
	/**
	 * Creates or truncates aFile, compresses into it, then flushes and closes. The boolean result
	 * of compress is not checked, so a failed encode can leave an empty or partial file.
	 */
	public static void saveBitmap(File aFile, Bitmap aBitmap, Bitmap.CompressFormat aType, int aQuality) throws IOException {		
		FileOutputStream fOut = new FileOutputStream(aFile);
		
		aBitmap.compress(aType, aQuality, fOut);
		
		fOut.flush();
		Utils.closeStream(fOut);
	}
	
	public static void changeDrawableContrastBrightness(Drawable aDrawable, float aContrast, float aBrightness) {
		 
		// Row-major 4x5 colour matrix: each of R, G and B becomes value * aContrast + aBrightness
		// and alpha is unchanged. Results are clamped to 0-255, so with contrast 1.2 and
		// brightness -20, a channel of 100 becomes 100 and 250 becomes 255.
		ColorMatrix cm = new ColorMatrix(new float[]
				{
		            aContrast, 0, 0, 0, aBrightness,
		            0, aContrast, 0, 0, aBrightness,
		            0, 0, aContrast, 0, aBrightness,
		            0, 0, 0, 1, 0
				});
		
		aDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
	}
	
	/**
	 * This method open a stream and get the bitmap and close the stream. <br>
	 * It's recommended to call this method on non recycled so non GUI threads.
	 * 
	 * @param aContext
	 * @param aUri
	 * @return
	 * @throws OutOfMemoryError. The caller should call this method within try - catch block. 
	 * @throws FileNotFoundException. The caller should call this method within try - catch block.
	 */
	public static Bitmap getBitmapFromUri(Context aContext, Uri aUri) throws FileNotFoundException, OutOfMemoryError {
		final Bitmap retVal;
		
		// Opening happens before the try, so a FileNotFoundException needs no cleanup. After that
		// the stream is always closed, even if decoding fails. decodeStream returns null for
		// undecodable data.
		InputStream input = aContext.getContentResolver().openInputStream(aUri);
		try {
			retVal = BitmapFactory.decodeStream(input, null, null);
		} finally {
			closeStream(input);
		}
		
		return retVal;
	}
	
	/**
	 * Draws the source into a new bitmap of the same size and config, so later changes to either
	 * bitmap do not affect the other.
	 */
	public static Bitmap copyBitmap(Bitmap aBitmap) {
		Bitmap bitmap = Bitmap.createBitmap(aBitmap.getWidth(), aBitmap.getHeight(), aBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(aBitmap, 0, 0, null);
		return bitmap;
	}
	
	/**
	 * Null when the package info cannot be read; the version code is boxed for that reason.
	 */
	public static Integer getApplicationVersionCode(Context aContext) {
		PackageInfo pInfo = Utils.getApplicationPackageInfo(aContext);
		return (pInfo != null) ? Integer.valueOf(pInfo.versionCode) : null;
	}
	
	public static String getApplicationVersionName(Context aContext) {
		PackageInfo pInfo = Utils.getApplicationPackageInfo(aContext);
		return (pInfo != null) ? pInfo.versionName : null;
	}
	
	/**
	 * Looks up the application context's package. NameNotFoundException gives null, which the
	 * version getters pass on.
	 */
	public static PackageInfo getApplicationPackageInfo(Context aContext) {
		PackageInfo info = null;
		
		try {
			info = aContext.getPackageManager().getPackageInfo(aContext.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return info;
	}	
	
    /**
     * activeCount is only an estimate, so the array may have more slots than enumerate fills. The
     * loop stops at enumerated to avoid the empty slots.
     */
    public static void printCurrentThreads() {
        int threadsCount = Thread.activeCount();
        Thread[] threads = new Thread[threadsCount];

        int enumerated = Thread.enumerate(threads);
        
        Log.i(TAG, "Threads count: " + threadsCount);
        
        // The counter is 1-based for the log labels and reads threads[i - 1].
        for (int i = 1; i <= enumerated; i++) {
        	Thread thread = threads[i - 1];
        	
        	Log.i(TAG, "*** " + i + " ***");
        	Log.i(TAG, "Name: " + thread.getName());
			Log.i(TAG, "State: " + thread.getState().toString());
			Log.i(TAG, "StackTrace: " + thread.getStackTrace());

			StackTraceElement[] stackTrace = thread.getStackTrace();

			for (StackTraceElement element : stackTrace) {
				Log.d(TAG, element.toString());
			}

			Log.i(TAG, " ");
        }
    }
    
    public static boolean isKeyboardFlavorByPackageName(Context context) {
		return isFlavor(context, "keyboard");
	}
    
    public static boolean isPageFlavorByPackageName(Context context) {
		return isFlavor(context, "page");
	}
	
	/**
	 * True when the top task's package equals a fixed package prefix plus the flavor, for example
	 * the prefix followed by "keyboard"; an unknown top package gives false.
	 */
	public static boolean isFlavor(Context context, String flavor){
		boolean retVal;

		String applicationId = getCurrentPackageName(context);
		retVal = ("com.evvofen.android." + flavor).equals(applicationId);

		return retVal;
	}
	
	/**
	 * Plain concatenation: no separator is added, so aName should start with '.' when a dotted
	 * name is wanted.
	 */
	public static String addPackagePrefix(Context aContext, String aName) {	
		return aContext.getPackageName() + aName;
	}

	/**
	 * The platform's default HTTP user agent system property; it is null if the property is not
	 * set.
	 */
	public static String getUserAgentString() {
		return System.getProperty("http.agent");
	}

	/**
	 * Used for checking if should use in % across the app. 
	 * For example for sending with limited bandwidth Ginger UID on request query params.
	 * @param aPercent
	 * @return
	 * boolean represent if the random var is within the percentage.
	 */
	public static boolean randWithPercent(int aPercent ) {
	    Random random = new Random();
	    // n is uniform over 1 to 100, so aPercent 30 is true for 30 of the 100 values. 0 or less
	    // is never true and 100 or more is always true.
	    int n = random.nextInt(100) + 1;
	    return n <= aPercent;
	}

	/**
	 * logcat -d prints the current log buffer and exits, so the loop ends at end of output. Each
	 * line is rejoined with "\n".
	 */
	public static String getLog() {
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// Any IOException from starting or reading logcat makes the method fall through and
			// return null. The reader is closed and the process destroyed either way.
			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log=new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			return log.toString();
		} catch (IOException e) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ignored) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return null;
	}
}

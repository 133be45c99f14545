/*
 * Drives the create/edit theme screen: it keeps a live keyboard preview in step with the user's
 * choices and saves those choices as a theme. The constructor loads a source theme and builds the
 * preview views. New themes use a builder template; edits use the installed theme. The preview is
 * filled only once the view is attached to a window. Fragment callbacks for the seek bars, color,
 * image and template update the shared state fields, then refresh only the affected part of the
 * preview. saveTheme packs that state into ThemeProvider's generated fields, while onStart and
 * onStop publish or clear the current props as ThemeProvider's sample theme props.
 */
package com.evvofen.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ColorDrawableWithFilter;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.CenterCropNonMeasurableImageView;
import com.evvofen.android.internal.view.wp.GingerWPCandidateView;
import com.evvofen.android.internal.view.wp.WordPredictionViewWithMore;
import com.evvofen.android.page.R;
import com.evvofen.crop.PhotoCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.LatinKeyboardView;

public class CreateThemeLogic {

	private static final String TAG = CreateThemeLogic.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * Builder template ids. The first entry is the default template for new themes and the
	 * fallback source id when an edited theme has no sourceThemeId.
	 */
	public static final String THEMES_IDS[] = {"com.evvofen.keyboard.theme.creathemeswhite",
		"com.evvofen.keyboard.theme.creathemesblack",
		"com.evvofen.keyboard.theme.creathemesred",
		"com.evvofen.keyboard.theme.creathemesblue",
		"com.evvofen.keyboard.theme.creathemesgree",
		"com.evvofen.keyboard.theme.creathemesyellow"};

	/**
	 * Crop aspect ratio for large tablets, passed to the crop screen as ratioX and ratioY.
	 */
	public static final int KEYBOARD_RATIO_TABLET_X = 1600;
	public static final int KEYBOARD_RATIO_TABLET_Y = 720;

	/**
	 * Mobile crop aspect ratio. As floats these also give the height-to-width factor 527/720 ≈
	 * 0.732 used to rebuild the tablet preview at phone proportions after sharing.
	 */
	public final static float KEYBOARD_RATIO_MOBILE_X = 720f;
	public final static float KEYBOARD_RATIO_MOBILE_Y = 527f;

	private static final String DEFAULT_THEME_BUILDER_ID = THEMES_IDS[0];

	private final Context iContext;
	private final CreateThemeFragment iFragment;

	public static enum BackgroundType {IMAGE, COLOR};

	private final View iView;

	/**
	 * True when iCurrentThemeProps came from the builder folder. In edit mode saveTheme uses it to
	 * choose between regenerating the theme and updating the installed props.
	 */
	private boolean iBuilderTheme;
	private String iCurrentThemeId;
	private KBThemeProps iCurrentThemeProps;

	private BackgroundType iCurrentBackgroudType;
	private int iCurrentBackgroudColor;
	private BitmapDrawable iCurrentBackgroudBitmapDrawable;
	private ColorDrawable iCurrentBackgroudColorDrawable;
	/**
	 * Set when the image came from the edited theme rather than being picked by the user.
	 * saveTheme then does not pass this drawable's bitmap as the new background.
	 */
	private boolean iCurrentBackgroudBitmapBelongToExistingTheme;
	private int iCurrentBackgroundBrightnessLevel;
	private int iCurrentKeysTransparencyLevel;
	private String iEditThemeName;
	private String iSelectedColoredThemeId;
	/**
	 * Non-empty only when editing an existing theme; see isEditMode.
	 */
	private final String iEditThemeId;
	/**
	 * Id returned by the last saveTheme. The phone-ratio preview made after sharing is stored
	 * under this id.
	 */
	private String iGeneratedThemeId;

	protected CreateThemeLogic(CreateThemeFragment aFragment, View aView, String aEditThemeId) {
		iContext = aView.getContext();
		iFragment = aFragment;
		iView = aView;
		iEditThemeId = aEditThemeId;
		iSelectedColoredThemeId = DEFAULT_THEME_BUILDER_ID;

		// Default state is a black color background, kept for new themes and for edited themes
		// that store a color.
		iCurrentBackgroudType = BackgroundType.COLOR;
		iCurrentBackgroudColor = getDefaultKeyboardColor();


		String themeToLoad = DEFAULT_THEME_BUILDER_ID;
		if(isEditMode()) {
			themeToLoad = iEditThemeId;
		}

		// New themes load the default template from the builder folder; edits load the installed
		// theme by its id.
		loadBuilderTheme(themeToLoad, !isEditMode());


		if(isEditMode()) {
			iEditThemeName = iCurrentThemeProps.getName();
			// Fallbacks when the edited theme lacks a key: brightness 0, key alpha 64.
			iCurrentBackgroundBrightnessLevel = iCurrentThemeProps.optInt("keyboardBackgroundBrightness", 0);
			iCurrentKeysTransparencyLevel = iCurrentThemeProps.optInt("keyAlpha", 64);

			iSelectedColoredThemeId = iCurrentThemeProps.optString("sourceThemeId", iSelectedColoredThemeId);
			// Seeds the fragment's seek bars, which initBrightnessAndTransparency later reads back
			// as the working levels.
			iFragment.setBrightnessLevel(iCurrentBackgroundBrightnessLevel);
			iFragment.setTransparencyLevel(iCurrentKeysTransparencyLevel);

			// A stored color of 0 (fully transparent black) means "no color", so the edited theme
			// is taken to have an image background.
			int color = iCurrentThemeProps.optInt("keyboardBackgroundColor", 0);
			if(color != 0) {
				iCurrentBackgroudType = BackgroundType.COLOR;
				iCurrentBackgroudColor = color;
			} else {
				iCurrentBackgroudType = BackgroundType.IMAGE;
				iCurrentBackgroudBitmapDrawable = (BitmapDrawable) iCurrentThemeProps.getDrawable("keyboard_background", iContext);
				// The drawable is detached from the props' drawable cache once this class holds
				// its own reference to it.
				iCurrentThemeProps.removeDrawableFromCache("keyboard_background");
				iCurrentBackgroudBitmapBelongToExistingTheme = true;
			}
		}

		// Created even for image backgrounds, so a later color pick only has to change its color.
		iCurrentBackgroudColorDrawable = new ColorDrawableWithFilter();
		iCurrentBackgroudColorDrawable.setColor(iCurrentBackgroudColor);
		setThemePreviewLayout();
		// Content needs real measurements, so building it waits until the view is in a window. The
		// background is then applied twice: once with the current level, and again with the
		// fragment's brightness level.
		ViewUtils.notifyWhenViewReadyInWindow(iView, new Runnable() {
			@Override
			public void run() {
				setThemePreviewContent();
				initBrightnessAndTransparency();
			}
		});

	}

	private boolean isEditMode() {
		return Utils.hasContent(iEditThemeId);
	}

	public int getDefaultKeyboardColor() {
		return Color.BLACK;
	}

	public String getSelectedColoredThemeId() {
		return iSelectedColoredThemeId;
	}

	/**
	 * Reads the levels back from the fragment and applies them to both background and keys. The
	 * null check guards a missing fragment.
	 */
	private void initBrightnessAndTransparency() {
		if(iFragment != null) {
			iCurrentBackgroundBrightnessLevel = iFragment.getBrightnessLevel();
			iCurrentKeysTransparencyLevel = iFragment.getTransparencyLevel();

			setThemePreviewBackground();
			setThemePreviewKeys(false);
		}
	}

	// Builder themes are read from the theme builder folder; edited themes come from the installed themes
	private void loadBuilderTheme(String aThemeId, boolean aFromBuilderFolder) {
		if(aFromBuilderFolder) {
			iCurrentThemeProps = new KBThemeProps(aThemeId, getApplicationContext(), "theme_builder_folder", true);
			iBuilderTheme = true;
		} else {
			iCurrentThemeProps = ThemeProvider.loadKBThemeProps(aThemeId, iContext);
			iBuilderTheme = false;
		}
		iCurrentThemeId = aThemeId;
	}

	//*********************************************************************************************
	//**************************  Theme Preview Start *********************************************
	//*********************************************************************************************

	private ViewGroup layoutThemePreview;
	private CenterCropNonMeasurableImageView kbBackground;
	private LinearLayout iKeyboardAndCandidateContainer;
	private GingerWPCandidateView iWordPredictionParent;
	private WordPredictionViewWithMore iWordPredictionView;
	private LatinKeyboardView iKeyboardView;

	/**
	 * Stacks three children in z-order: the background image, the vertical candidate/keyboard
	 * column, and a clickable full-size view on top. That top view consumes taps so the sample
	 * keyboard cannot be used.
	 */
	private void setThemePreviewLayout() {
		layoutThemePreview = (ViewGroup) findViewById(R.id.layoutThemePreview);

		kbBackground = new CenterCropNonMeasurableImageView(getContext());
		kbBackground.setPadding(0, 0, 0, 0);
		kbBackground.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT
			));
		layoutThemePreview.addView(kbBackground);

		iKeyboardAndCandidateContainer = new LinearLayout(getContext());
		iKeyboardAndCandidateContainer.setOrientation(LinearLayout.VERTICAL);
		layoutThemePreview.addView(iKeyboardAndCandidateContainer);

		View touchPreventer = new View(getContext());
		touchPreventer.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT
			));
		touchPreventer.setClickable(true);
		layoutThemePreview.addView(touchPreventer);

	}

	private void setThemePreviewContent() {

		setThemePreviewBackground();

		setThemePreviewKeyboardViews();

		// Passing 0 for both specs is MeasureSpec.UNSPECIFIED, so the column reports its natural
		// size. The background and the container are then given that height, and the color
		// drawable's bounds are set to the measured width × height.
		iKeyboardAndCandidateContainer.measure(0,0);
		kbBackground.getLayoutParams().height = iKeyboardAndCandidateContainer.getMeasuredHeight();
		layoutThemePreview.getLayoutParams().height = iKeyboardAndCandidateContainer.getMeasuredHeight();

		iCurrentBackgroudColorDrawable.setBounds(0, 0,
		iKeyboardAndCandidateContainer.getMeasuredWidth(), iKeyboardAndCandidateContainer.getMeasuredHeight());
	}

	/**
	 * Rebuilds the sample suggestion bar and keyboard from scratch and caches the inner views that
	 * setThemePreviewKeys refreshes. It runs again whenever the template changes.
	 */
	private void setThemePreviewKeyboardViews() {
		iKeyboardAndCandidateContainer.removeAllViews();

		//Add suggestion bar
		View candidateView = LatinIME.generateSampleCandidateView(getContext());
		//Add keyboard
		View keyboardView = LatinIME.generateSampleInputView(getContext());

		iWordPredictionParent = (GingerWPCandidateView) candidateView.findViewById(renlevik.games.pong.R.id.wordPredictionParent);
		iWordPredictionView = (WordPredictionViewWithMore) candidateView.findViewById(renlevik.games.pong.R.id.viewSuggestionsParent);
		iKeyboardView = (LatinKeyboardView) keyboardView.findViewById(R.id.LatinkeyboardBaseView);

		iKeyboardAndCandidateContainer.addView(candidateView);
		iKeyboardAndCandidateContainer.addView(keyboardView);
	}

	private void setThemePreviewBackground() {

		Drawable drawable = null;

		// Picks the drawable for the current type. If the type is IMAGE and no bitmap is set, the
		// drawable stays null and the preview is left as it was.
		if(iCurrentBackgroudType == BackgroundType.COLOR) {

			drawable = iCurrentBackgroudColorDrawable;

		} else if(iCurrentBackgroudType == BackgroundType.IMAGE) {

			drawable = iCurrentBackgroudBitmapDrawable;

		}

		if(drawable != null) {
			// Brightness is applied with contrast fixed at 1.
			Utils.changeDrawableContrastBrightness(drawable, 1f, iCurrentBackgroundBrightnessLevel);
			kbBackground.setDrawable(drawable);
			kbBackground.invalidate();
		}
	}

	protected void onStart() {

		// The current props are published as the sample props only while the screen is started.
		ThemeProvider.setSampleThemeProps(iCurrentThemeProps);
	}


	protected void onStop() {

		ThemeProvider.setSampleThemeProps(null);
	}

	protected void onDestroy() {

		// Drops the preview children, then releases the props that are current at destroy time.
		if(layoutThemePreview != null) {
			layoutThemePreview.removeAllViews();
		}

		if(iCurrentThemeProps != null) {
			iCurrentThemeProps.release();
		}
	}

	protected void onTransparencySeekBarChanged(int aTransparency) {

		iCurrentKeysTransparencyLevel = aTransparency;

		setThemePreviewKeys(false);
	}

	protected void onBrightnessSeekBarChanged(int aBrightness) {

		iCurrentBackgroundBrightnessLevel = aBrightness;

		setThemePreviewBackground();
	}

	/**
	 * Writes the key alpha and pressed alpha straight into the props' JSON, then tells the views
	 * to re-read the props and redraw. For example, transparency 100 stores keyAlpha 100 and
	 * keyPressedAlpha 150. The null checks cover calls made before the sample views exist.
	 */
	private void setThemePreviewKeys(boolean aThemeUpdated) {


		try {
			iCurrentThemeProps.getJsonProps().put("keyAlpha", iCurrentKeysTransparencyLevel);
			iCurrentThemeProps.getJsonProps().put("keyPressedAlpha", getKeysTransparencyPressedLevel());
		} catch (JSONException e) {
		}

		if(iKeyboardView != null) {
			iKeyboardView.updateThemeProps(aThemeUpdated);
			iKeyboardView.invalidateAllKeys();
		}
		if(iWordPredictionParent != null) {
			iWordPredictionParent.updateThemeProps(aThemeUpdated);
			iWordPredictionView.invalidate();
		}
	}

	private View findViewById(int aResourceId) {
		return iView.findViewById(aResourceId);
	}

	private Context getContext() {
		return iContext;
	}

	private Resources getResources() {
		return iContext.getResources();
	}

	private Context getApplicationContext() {
		return iContext.getApplicationContext();
	}

	//*********************************************************************************************
	//**************************  Theme Preview End ***********************************************
	//*********************************************************************************************


	//*********************************************************************************************
	//**************************  Save Theme Start ************************************************
	//*********************************************************************************************
	public void onColoredThemeChanged(String aThemeId) {

		// Only a different template id triggers a reload; the same id does nothing.
		if(iCurrentThemeId == null || ! iCurrentThemeId.equals(aThemeId)) {

			// The old props are kept until the new ones are loaded, published and the views
			// rebuilt, and are released only at the end.
			KBThemeProps oldProps = iCurrentThemeProps;

			// Always loads from the builder folder. After a switch, an edited installed theme
			// counts as a builder theme, so saveTheme takes the regenerate path.
			loadBuilderTheme(aThemeId, true);

			ThemeProvider.setSampleThemeProps(iCurrentThemeProps);

			setThemePreviewKeyboardViews();

			// Re-applies the current transparency to the newly loaded props.
			setThemePreviewKeys(false);

			if(oldProps != null) {
				oldProps.release();
			}

		}
	}

	public String saveTheme() throws Throwable{
		Bitmap bitmap = null;
		ThemeProvider.ThemeGeneratedFields fields = new ThemeProvider.ThemeGeneratedFields();
		String generatedThemeId;

		try {
			// A keyboard with no rows is refused before any field is filled.
			int rows = iKeyboardView.getKeyboard().mRowCount;

			if(rows == 0) {
				throw new IllegalArgumentException("Unable to save theme. Keyboard.mRowCount == 0!");
			}

			fields.keyAlpha = iCurrentKeysTransparencyLevel;
			fields.keyPressedAlpha = getKeysTransparencyPressedLevel();

			fields.keyboardBackgroundBrightness = iCurrentBackgroundBrightnessLevel;

			// Snapshot of the whole preview. It is recycled in the finally block whether saving
			// succeeds or fails, so it is only valid during the ThemeProvider call.
			fields.keyboardPreview = ViewUtils.getBitmapFromView(layoutThemePreview);


			// Color backgrounds store no bitmap. Image backgrounds store color 0, the same marker
			// the constructor reads to detect an image background.
			if(iCurrentBackgroudType == BackgroundType.COLOR) {
				fields.keyboardBackground = null;
				fields.keyboardBackgroundColor = iCurrentBackgroudColor;
			} else if(iCurrentBackgroudType == BackgroundType.IMAGE) {
				fields.keyboardBackground = (!iCurrentBackgroudBitmapBelongToExistingTheme) ? iCurrentBackgroudBitmapDrawable.getBitmap() : bitmap;
				fields.keyboardBackgroundColor = 0;
			}

			// Edits keep the theme's existing name.
			if(isEditMode()) {
				fields.themeName = iEditThemeName;
				if(iBuilderTheme) {
					generateNewTheme(iEditThemeId, fields);
					iGeneratedThemeId = iEditThemeId;
				} else {
					// Installed non-builder theme: its props are updated in place under its
					// current id.
					updateExistingThemeProps(fields);
					iGeneratedThemeId = iCurrentThemeId;
				}
				generatedThemeId = iGeneratedThemeId;
			} else {
				// New themes are named from a persisted counter. For example, a counter of 2 names
				// the theme "My Theme 3", and the counter is stored as 3 only if generation
				// returned an id, so a failed save reuses the number.
				int createNum = getCreationCounter() + 1;
				fields.themeName = "My Theme " + createNum;
				generatedThemeId = generateNewTheme(null, fields);
				if(generatedThemeId != null) {
					setCreationCounter(createNum);
				}
				iGeneratedThemeId = generatedThemeId;
			}

			BIEvents.launchSetTheme("CustomTheme", iCurrentThemeId);

		} finally {
			if(fields.keyboardPreview != null) {
				fields.keyboardPreview.recycle();
			}
		}
		return generatedThemeId;
	}

	/**
	 * Pressed keys are 50 alpha steps more opaque, capped at 255. For example, 64 gives 114 and
	 * 230 gives 255.
	 */
	private int getKeysTransparencyPressedLevel() {
		return Math.min(iCurrentKeysTransparencyLevel+50, 255);
	}

	/**
	 * Passes iCurrentThemeId as the source. The first argument is the edited theme's id when
	 * re-saving a builder theme, or null for a new theme.
	 */
	private String generateNewTheme(String aOptThemeId_updateSameTheme, ThemeProvider.ThemeGeneratedFields aFields) throws Throwable {
		return ThemeProvider.generateNewTheme(iContext, iCurrentThemeId, aOptThemeId_updateSameTheme, aFields);
	}

	private void updateExistingThemeProps(ThemeProvider.ThemeGeneratedFields aFields) throws Throwable {
		ThemeProvider.updateThemeProps(iContext, null, iCurrentThemeId, aFields);
	}

	private void setCreationCounter(int aCount) {
		// commit() writes the counter synchronously before returning.
		getSharedPref().edit().putInt("create-count", aCount).commit();
	}

	private int getCreationCounter() {
		return getSharedPref().getInt("create-count", 0);
	}

	private SharedPreferences getSharedPref() {
		return iContext.getSharedPreferences("create-theme-pref", Context.MODE_PRIVATE);
	}

	//*********************************************************************************************
	//**************************  Save Theme End **************************************************
	//*********************************************************************************************

	//*********************************************************************************************
	//**************************  Background Start ************************************************
	//*********************************************************************************************
	public static boolean openCrop(Activity aActivity, String aImageLocation, int aRequestCode) {
		// Any failure while building the intent, creating the output file or starting the activity
		// is reported as false.
		boolean isSuccessful = true;

		try {
			Intent intent = new Intent(aActivity, PhotoCropActivity.class);
			// The crop screen gets an empty private file as its output URI, plus the source
			// location and the target aspect ratio.
			intent.putExtra("imageUri", Uri.fromFile(createImageFile(aActivity)).toString());
			intent.putExtra("imageLocation", aImageLocation);

			int ratio[] = getKeyboardRatio(aActivity);

			intent.putExtra("ratioX", ratio[0]);
			intent.putExtra("ratioY", ratio[1]);

			aActivity.startActivityForResult(intent, aRequestCode);

		} catch(Throwable e) {
			isSuccessful = false;
		}

		return isSuccessful;
	}

	/**
	 * Starts with the mobile ratio and replaces it with the tablet ratio only on large tablets.
	 */
	private static int[] getKeyboardRatio(Context context) {
		int ratio[] = new int[] {(int)KEYBOARD_RATIO_MOBILE_X, (int)KEYBOARD_RATIO_MOBILE_Y};

		if(Utils.isTabletLarge(context)) {
			ratio[0] = KEYBOARD_RATIO_TABLET_X;
			ratio[1] = KEYBOARD_RATIO_TABLET_Y;
		}

		return ratio;
	}

	private static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "Crop_JPEG_" + timeStamp + "_";
		FileOutputStream fos = context.openFileOutput(imageFileName, Context.MODE_PRIVATE);
		fos.close();
		File image = new File(context.getFilesDir(), imageFileName);

		return image;
	}

	protected int getCurrentBackgroundColor() {
		return iCurrentBackgroudColor;
	}

	public void onBackgroundColorPicked(int aColor) {

		// Switches to a color background but keeps the current bitmap drawable, so switching back
		// to an image still has it.
		iCurrentBackgroudColor = aColor;
		iCurrentBackgroudType = BackgroundType.COLOR;
		iCurrentBackgroudColorDrawable.setColor(iCurrentBackgroudColor);
		setThemePreviewBackground();
	}

	public void onImagePicked(Uri aCroppedImageUri) {

		try {

			Bitmap b = Utils.getBitmapFromUri(iContext, aCroppedImageUri);

			// The previous bitmap is recycled only after the preview has been given the new
			// drawable.
			Bitmap previousBitmap = null;
			if (iCurrentBackgroudBitmapDrawable != null) {
				previousBitmap = iCurrentBackgroudBitmapDrawable.getBitmap();
			}
			iCurrentBackgroudBitmapDrawable = new BitmapDrawable(getResources(), b);

			iCurrentBackgroudType = BackgroundType.IMAGE;
			// A user-picked image counts as new, so saveTheme passes its bitmap.
			iCurrentBackgroudBitmapBelongToExistingTheme = false;

			setThemePreviewBackground();

			//Release previous image anyway
			if (previousBitmap != null) {
				previousBitmap.recycle();
				previousBitmap = null;
			}

		} catch (Throwable e) {
			// Decode or display failures are shown to the user with the exception message.
			Toast.makeText(iContext, "Unable to set image" + "\n" + "error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	public void sendSplunkReport(boolean aIsSuccessful, Throwable aThrowable) {

		// Reports the outcome, the edit mode and the source template id; the stack trace is added
		// only when a throwable is given.
		HashMap<String, String> logdata = new HashMap<String, String>();
		logdata.put("success", aIsSuccessful?"true":"false");
		logdata.put("updateMode", isEditMode()?"true":"false");
		logdata.put("sourceThemeId", iCurrentThemeId);

		if(aThrowable != null) {
			logdata.put("stackTrace", Utils.getExceptionStackTraceInsideJson(aThrowable, "stackTraceData").toString());
		}

		getSplunk().sendAlert("createThemeResult", logdata);
	}

	public void sendBIEvent(String aThemeId) {

		// Only newly created themes are reported. Image backgrounds are labelled by whether the
		// fragment says the image came from the camera.
		if(!isEditMode()) {

			String bgType = "Unknown";
			if(iCurrentBackgroudType == BackgroundType.COLOR) {
				bgType = "Color";
			} else if(iCurrentBackgroudType == BackgroundType.IMAGE) {
				if(iFragment.isImageFromCamera()) {
					bgType = "Camera";
				} else {
					bgType = "List";
				}
			}

			BIEvents.sendCustomThemeCreated(bgType, aThemeId);
			AppsFlyerEvents.sendCreateTheme();
		}
	}

	public void sendTouchbeamEvent(String themeId) {
		// The theme id argument is not used; only the usage-data event is dispatched.
		AppController.getInstance().getUserUsageData().OnCustomeThemeCreated.dispatchEvent();
	}

	private SplunkAlert getSplunk() {
		return SplunkAlert.getInstance();
	}

	//*********************************************************************************************
	//**************************  Background End **************************************************
	//*********************************************************************************************

	public void onShareFinished() {
		// On large tablets the stored preview is regenerated at phone proportions after sharing.
		if (Utils.isTabletLarge(iContext)) {
			generateKeyboardPreviewWithMobileRatio();
		}
	}

	private void generateKeyboardPreviewWithMobileRatio() {
		layoutThemePreview.setVisibility(View.INVISIBLE);
		// For example, a 1080-pixel-wide preview gets a height of 1080 × 527/720 ≈ 790. The
		// suggestion bar's current height is subtracted from that to give the keyboard rows their
		// height.
		float ratio = KEYBOARD_RATIO_MOBILE_Y / KEYBOARD_RATIO_MOBILE_X;

		int newHeight = (int) (layoutThemePreview.getWidth() * ratio);
		int suggestionBarHeight = iWordPredictionParent.getHeight();
		int keyboardHeight = newHeight - suggestionBarHeight;

		layoutThemePreview.getLayoutParams().height = newHeight;
		kbBackground.getLayoutParams().height = newHeight;

		// The keyboard is rebuilt for the new height and set again so the view picks up the new
		// key sizes.
		iKeyboardView.resetFontSize();
		iKeyboardView.getKeyboard().rebuildKeyboardWithNewHeight(keyboardHeight);
		iKeyboardView.setKeyboard(iKeyboardView.getKeyboard());

		// Capture waits for the next pre-draw pass after the new layout. The listener removes
		// itself so it runs only once, and returning false cancels that draw.
		iKeyboardView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				iKeyboardView.getViewTreeObserver().removeOnPreDrawListener(this);
				Bitmap bmp = null;

				try {
					bmp = ViewUtils.getBitmapFromView(layoutThemePreview);
					// Stored under the id from the last saveTheme; the bitmap is recycled whether
					// or not storing succeeds.
					ThemeProvider.setKeyboardGeneratedPreview(iContext, iGeneratedThemeId, bmp);
				} catch(Throwable e) {
				} finally {
					if(bmp != null) {
						bmp.recycle();
						bmp = null;
					}
				}

				return false;
			}
		});
		layoutThemePreview.requestLayout();
	}
}

/*
 * Hosts a two-page keyboard theme editor. The first page sets the background from camera, gallery
 * or a color wheel, plus a brightness level. The second page picks one of six colored themes and a
 * transparency level. Slider positions 0..100 are mapped to brightness -128..128 and transparency
 * 0..128 and passed to the CreateThemeLogic built in onCreateView, which also gets lifecycle
 * calls, picked images and picked colors. Saving runs behind a re-entry flag and then opens a
 * naming and share dialog whose dismissal finishes the activity, and a static interstitial ad may
 * be prepared during the save and handed out once through getAdToShow.
 */
package com.evvofen.android.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.Interstitial.AppInterstitialAd;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.theme.KBThemeInfo;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.GingerActivityTransitions;
import com.evvofen.android.internal.view.PermissionResult;
import com.evvofen.android.internal.widget.GingerColorPickerDialogBuilder;
import com.evvofen.android.page.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener;

/**
 * Acts as its own pager listener, so swipes move the tab underline, and as the click listener for
 * the two tab headers.
 */
public class CreateThemeFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener, OnClickListener {

	private static final String TAG = CreateThemeFragment.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * Distinct request codes let onActivityResult tell which crop source returned, as the crop
	 * screen is launched with one of these two codes.
	 */
	private static final int REQUEST_CODE_IMAGE_CROP_CAMERA = 101;
	private static final int REQUEST_CODE_IMAGE_CROP_GALLERY = 102;

	/**
	 * Brightness spans 256 steps, from -128 to 128, and a slider progress of 50 maps to 0.
	 */
	static final int BRIGTHNESS_MIN_VALUE = -128;
	static final int BRIGTHNESS_MAX_VALUE = 128;
	/**
	 * Transparency spans 0 to 128, so a slider progress of 50 maps to 64.
	 */
	static final int TRANSPARENCY_MIN_VALUE = 0;
	static final int TRANSPARENCY_MAX_VALUE = 128;

	private LayoutInflater iLayoutInflater;
	/**
	 * Holds the two prebuilt page views: index 0 is the background page and index 1 is the buttons
	 * page. The pager adapter serves these same instances rather than inflating new ones.
	 */
	private View[] iLayoutIdsList;
	private ViewPager iViewPager;
	private LayoutPagerAdapter iPagerAdapter;
	/**
	 * Holds whichever page view the adapter instantiated most recently, whatever its position.
	 */
	private View iPage1View = null;
	private View bottomLine1, bottomLine2, tabBackground, tabButtons;
	private int iScreenWidth;
	private LinearLayout iTabsParent;
	private TextView lblTabBackground, lblTabButtons;

	//page 1
	private View btnOpenCamera, btnOpenGallery, btnColors;
	private DiscreteSeekBar brightnessSeekBar;
	//page 2
	private DiscreteSeekBar transparencySeekBar;

	/**
	 * Receives slider values, color and image picks and lifecycle calls, and performs the actual
	 * theme save.
	 */
	private CreateThemeLogic iCreateThemeLogic;
	/**
	 * Read from the activity intent; it is null when the extra is absent, which the logic receives
	 * as is.
	 */
	private String iEditThemeId;
	/**
	 * Records whether the latest picked image came from the camera; it is exposed through
	 * isImageFromCamera.
	 */
	private boolean iImageFromCamera;
	/**
	 * Set only by the share button so that onStop closes the dialog and the activity once the
	 * share chooser covers the screen.
	 */
	private boolean iQuitOnStop;
	/**
	 * Refreshed from Definitions.ENABLE_ADS on every resume; onSaveTheme checks it before
	 * preparing an ad.
	 */
	private boolean iAdsOn;
    /**
     * Blocks repeated save presses. It is cleared only when a save fails, so after a successful
     * save later presses are ignored.
     */
    private boolean iDuringSaveTheme;

    /**
     * Static, so a prepared ad outlives this fragment instance until getAdToShow takes it and
     * clears it.
     */
    private static AppInterstitialAd sAdToShow;
	/**
	 * Stays null until setMenu is called, so every menu toggle checks for null first.
	 */
	private Menu iCreateThemeMenu;
	private Dialog iShareDialog;

	public CreateThemeFragment() {
	}

	public CreateThemeFragment(MainActivity aMainActivity) {
		super(aMainActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		iLayoutInflater = inflater;

		// The edit id comes from the hosting activity's launch intent, not from fragment
		// arguments.
		Intent intent = getActivity().getIntent();
		iEditThemeId = intent.getStringExtra("edit-theme-id");

		iContentView = iLayoutInflater.inflate(
				R.layout.fragment_create_theme, container, false);
		final View container1 = iContentView.findViewById(R.id.groupContainer);

		// Starts a reveal transition on the group container as soon as the content view is
		// inflated.
		GingerActivityTransitions.startActivityWithRevealTransitionAtDest(getActivity(), getActivity().getIntent(), container1, iContentView);

		// set views
		iViewPager = (ViewPager) iContentView.findViewById(R.id.pager);
		iViewPager.setOnPageChangeListener(this);

		// The page views must exist before the adapter is set and before any lookup through
		// iLayoutIdsList below.
		setPagingData(iLayoutInflater, container);

		iPagerAdapter = new LayoutPagerAdapter();

		iViewPager.setAdapter(iPagerAdapter);

		bottomLine1 = iContentView.findViewById(R.id.bottomLine1);
		bottomLine2 = iContentView.findViewById(R.id.bottomLine2);
		bottomLine1.setVisibility(View.VISIBLE);
		bottomLine2.setVisibility(View.VISIBLE);
		iTabsParent = (LinearLayout) iContentView.findViewById(R.id.tabsParent);
		iScreenWidth = ViewUtils.getScreenWidth(getActivity());
		
		lblTabBackground = (TextView) iContentView.findViewById(
				R.id.lblTabBackground);
		lblTabButtons = (TextView) iContentView.findViewById(R.id.lblTabButtons);

		// set buttons views
		btnOpenCamera = iLayoutIdsList[0].findViewById(R.id.btnOpenCamera);
		
		// show ftue, notify it when element layout is ready
		if (Pref.getPref().isShowCreateThemeFtue()) {
			// Waits until the camera button is attached and laid out, since showFtuePopup reads
			// its screen position and size.
			ViewUtils.notifyWhenViewReadyInWindow(btnOpenCamera, new Runnable() {
				@Override
				public void run() {
					showFtuePopup();
				}
			});
		}
		
		btnOpenGallery = iLayoutIdsList[0].findViewById(R.id.btnOpenGallery);
		btnColors = iLayoutIdsList[0].findViewById(R.id.btnColors);
		tabBackground = iContentView.findViewById(R.id.tabBackground);
		tabButtons = iContentView.findViewById(R.id.tabButtons);

		tabBackground.setOnClickListener(this);
		tabButtons.setOnClickListener(this);
		btnOpenCamera.setOnClickListener(iOpenCameraClickListener);
		btnOpenGallery.setOnClickListener(iOpenGalleryClickListener);
		btnColors.setOnClickListener(iColorsClickListener);

		// page 1
		brightnessSeekBar = (DiscreteSeekBar) iLayoutIdsList[0]
				.findViewById(R.id.brightnessSeekBar);
		// page 2
		transparencySeekBar = (DiscreteSeekBar) iLayoutIdsList[1]
				.findViewById(R.id.transparencySeekBar);

		// set default data
		brightnessSeekBar.setMin(TRANSPARENCY_MIN_VALUE);
		// The sliders work in percent, 0..100, and the get/set level methods convert to the real
		// ranges.
		brightnessSeekBar.setProgress(50);
		brightnessSeekBar.setMax(100);
		transparencySeekBar.setMin(TRANSPARENCY_MIN_VALUE);
		transparencySeekBar.setProgress(50);
		transparencySeekBar.setMax(100);
		// Places the underline and label colors for the first tab before any page change event
		// arrives.
		setTabSelected(0);

		// Logic
		iCreateThemeLogic = new CreateThemeLogic(this, iContentView, iEditThemeId);
		// perform for the 2nd page
		textColorPickerInit();

		// Listeners are attached only after iCreateThemeLogic exists, because both callbacks call
		// into it.
		transparencySeekBar.setOnProgressChangeListener(new OnProgressChangeListener() {
			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {

				// Example: progress 25 gives 0.25 × 128 = 32.
				int transparency = getTransparencyFromProgress(progress);

				iCreateThemeLogic.onTransparencySeekBarChanged(transparency);
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
			}
		});
			
		brightnessSeekBar.setOnProgressChangeListener(new OnProgressChangeListener() {

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 75 gives 0.75 × 256 − 128 = 64, and progress 0 gives −128.
				int brightness = getBrightnessFromProgress(progress);

				iCreateThemeLogic.onBrightnessSeekBarChanged(brightness);
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
			}
		});

		return iContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		iAdsOn = Definitions.ENABLE_ADS;
	}
	
	/**
	 * Maps slider percent to brightness linearly: progress p gives round(p/100 × 256 − 128).
	 */
	private int getBrightnessFromProgress(int aProgress) {
		float diff = (float)(BRIGTHNESS_MAX_VALUE - BRIGTHNESS_MIN_VALUE);
		float percent = aProgress / 100f;
		float res = percent * diff + BRIGTHNESS_MIN_VALUE;

		return Math.round(res);
	}
	
	/**
	 * Inverse of getBrightnessFromProgress. Adding 128 equals subtracting the minimum of −128, so
	 * brightness 0 gives (0+128)/256 × 100 = 50, and −128 gives 0.
	 */
	private int getProgressFromBrightness(int aBrightness) {
		float diff = (float)(BRIGTHNESS_MAX_VALUE - BRIGTHNESS_MIN_VALUE);
		float percent = (aBrightness + BRIGTHNESS_MAX_VALUE) / diff;
		float res = percent * 100f;

		return Math.round(res);
	}
	
	/**
	 * Maps slider percent to transparency: progress p gives round(p/100 × 128). For example, 100
	 * gives 128.
	 */
	private int getTransparencyFromProgress(int aProgress) {
		float diff = (float)(TRANSPARENCY_MAX_VALUE - TRANSPARENCY_MIN_VALUE);
		float percent = aProgress / 100f;
		float res = percent * diff + TRANSPARENCY_MIN_VALUE;

		return Math.round(res);
	}
	
	/**
	 * Inverse of getTransparencyFromProgress; with a minimum of 0, transparency 64 gives 64/128 ×
	 * 100 = 50.
	 */
	private int getProgressFromTransparency(int aTransparency) {
		float diff = (float)(TRANSPARENCY_MAX_VALUE - TRANSPARENCY_MIN_VALUE);
		float percent = (aTransparency + TRANSPARENCY_MIN_VALUE) / diff;
		float res = percent * 100f;

		return Math.round(res);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Removes the action bar shadow when the host is an AppCompatActivity with a support
		// action bar. A host that is not an AppCompatActivity would fail the cast.
		if((getActivity() != null) && (((AppCompatActivity)getActivity()).getSupportActionBar() != null))
		((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0);
		iCreateThemeLogic.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		iCreateThemeLogic.onStop();
		// The share flow leaves the dialog open; this closes it and the activity once the app
		// stops behind the share target.
		if (iQuitOnStop) {
			if (iShareDialog != null && iShareDialog.isShowing()) {
				iShareDialog.dismiss();
			}
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		iCreateThemeLogic.onDestroy();
	}

	@Override
	public void onClick(View aView) {
		if (aView == tabBackground) {
			iViewPager.setCurrentItem(0,true);
			setTabSelected(0);
		} else if (aView == tabButtons) {
			iViewPager.setCurrentItem(1,true);
			setTabSelected(1);
			// Going to the buttons page swaps the "next page" action for the "create" action, if
			// the menu is set and "next" is showing. setTabSelected(1) repeats the same check, so
			// the swap happens at most once.
			if(iCreateThemeMenu != null && iCreateThemeMenu.findItem(R.id.action_go_to_next_page).isVisible()) {
				iCreateThemeMenu.findItem(R.id.action_create_theme).setVisible(true);
				iCreateThemeMenu.findItem(R.id.action_go_to_next_page).setVisible(false);
			}
		}
	}

	/**
	 * Wires the six color buttons on page 2 to their check-mark images by matching index. Button i
	 * is tagged with CreateThemeLogic.THEMES_IDS[i], so that array needs at least six entries in
	 * the same order as these views.
	 */
	private void textColorPickerInit() {
		final View[] onClickViews = new View[6];
		final View[] imageViews = new View[6];

		onClickViews[0] = iLayoutIdsList[1].findViewById(R.id.btnWhite);
		imageViews[0] = iLayoutIdsList[1].findViewById(R.id.imageWhite);
		onClickViews[1] = iLayoutIdsList[1].findViewById(R.id.btnBlack);
		imageViews[1] = iLayoutIdsList[1].findViewById(R.id.imageBlack);
		onClickViews[2] = iLayoutIdsList[1].findViewById(R.id.btnRed);
		imageViews[2] = iLayoutIdsList[1].findViewById(R.id.imageRed);
		onClickViews[3] = iLayoutIdsList[1].findViewById(R.id.btnBlue);
		imageViews[3] = iLayoutIdsList[1].findViewById(R.id.imageBlue);
		onClickViews[4] = iLayoutIdsList[1].findViewById(R.id.btnGreen);
		imageViews[4] = iLayoutIdsList[1].findViewById(R.id.imageGreen);
		onClickViews[5] = iLayoutIdsList[1].findViewById(R.id.btnYellow);
		imageViews[5] = iLayoutIdsList[1].findViewById(R.id.imageYellow);

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts like a radio group: only the tapped button's mark is shown, and only its
				// theme id is forwarded.
				for (int i = 0; i < onClickViews.length; i++) {
					if (v == onClickViews[i]) {
						// show
						imageViews[i].setVisibility(View.VISIBLE);
						onColoredThemeChanged((String) v.getTag());
					} else {
						// hide
						imageViews[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		};
		// Defaults to the first color when the logic reports no selected theme, or an id that is
		// not in THEMES_IDS.
		int selectedIndex = 0;
		String selectedThemeId = iCreateThemeLogic.getSelectedColoredThemeId();
		if (selectedThemeId != null) {
			for (int i = 0; i < CreateThemeLogic.THEMES_IDS.length; i++) {
				if (CreateThemeLogic.THEMES_IDS[i].equals(selectedThemeId)) {
					selectedIndex = i;
					break;
				}
			}
		}

		for (int i = 0; i < onClickViews.length; i++) {
			onClickViews[i].setTag(CreateThemeLogic.THEMES_IDS[i]);
			onClickViews[i].setOnClickListener(clickListener);

			if (i == selectedIndex) {
				// show
				imageViews[i].setVisibility(View.VISIBLE);
			} else {
				// hide
				imageViews[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * An empty or null tag is ignored, so the logic only ever receives a real theme id.
	 */
	private void onColoredThemeChanged(String aThemeId) {

		if(!Utils.isEmpty(aThemeId)) {
			iCreateThemeLogic.onColoredThemeChanged(aThemeId);
		}

	}

	/** Return the brightnessSeekBar level */
	public int getBrightnessLevel() {
        // The value is computed from the slider position, so it is always within −128..128 after
        // rounding.
        int progress = brightnessSeekBar.getProgress();
        int brightness = getBrightnessFromProgress(progress);

		return brightness;
	}

	/** Return the transparencySeekBar level */
	public int getTransparencyLevel() {
        int progress = transparencySeekBar.getProgress();
        int transparency = getTransparencyFromProgress(progress);

		return transparency;
	}

	/** Set the brightnessSeekBar level */
	public void setBrightnessLevel(int aBrightness) {
        // Example: setBrightnessLevel(0) moves the slider to 50, its middle. A change in progress
        // may come back through the progress listener to the logic.
        int progress = getProgressFromBrightness(aBrightness);

        brightnessSeekBar.setProgress(progress);
	}

	/** Set the transparencySeekBar level */
	public void setTransparencyLevel(int aTransparency) {
        int progress = getProgressFromTransparency(aTransparency);

        transparencySeekBar.setProgress(progress);
	}

	/** Save the theme, show necessary indication for the user. */
	public void onSaveTheme() {
        // protecting against duplications of press on save
        if (iDuringSaveTheme) {
            return;
        }

        // The ad is only requested here; it is stored statically for another screen to take
        // through getAdToShow.
        if (iAdsOn) {
            prepareInterstitialAd();
        }

        iDuringSaveTheme = true;

		// A single Toast object is reused, so the later "Saved!" or failure text replaces this
		// message instead of stacking.
		final Toast toast = Toast.makeText(getContext(), "Saving...", Toast.LENGTH_LONG);
		toast.show();

		// save the theme
		btnColors.postDelayed(new Runnable() {
			@Override
			public void run() {
                String themeId = null;
                try {
                    // Any Throwable from the save or the reporting calls after it goes to the
                    // failure branch, so a reporting error also shows "Saving failed".
                    themeId = iCreateThemeLogic.saveTheme();

                    // show saved message
                    toast.setText("Saved!");
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();

                    //Splunk report
                    iCreateThemeLogic.sendSplunkReport(true, null);

                    //BI event plus Touch Beam event
                    iCreateThemeLogic.sendBIEvent(themeId);
                    iCreateThemeLogic.sendTouchbeamEvent(themeId);
                    // Records a usage event labelled "Create" for the saved theme.
                    AppController.getInstance().getUserUsageData().onThemeCreateOrDownload.setEventLabel("Create").dispatchEvent();
                } catch (Throwable err) {
                    // Clearing the flag only here lets the user retry after a failure.
                    iDuringSaveTheme = false;

                    toast.setText("Saving failed");
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();

                    //Splunk report
                    iCreateThemeLogic.sendSplunkReport(false, err);

                    //not calling shareThemeDialog()
                    return;
                }

                //open share dialog
                shareThemeDialog();
			}
		}, 50);

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Moves the underline with the finger. The arithmetic is integer: with a 1080 px wide tab
		// bar and screen, and 540 px of offset on page 0, the shift is 540 × 540 / 1080 = 270 px,
		// half a tab.
		float diff = bottomLine1.getWidth() * position + (iTabsParent
				.getWidth() / 2) * positionOffsetPixels
				/ iScreenWidth;

		bottomLine1.setTranslationX(diff);
		// The second line segment trails the first by exactly its own width, so the two pieces
		// together slide as one underline.
		bottomLine2.setTranslationX(-bottomLine2.getWidth() + diff);
	}

	@Override
	public void onPageSelected(int position) {
		setTabSelected(position);
	}

	/**
	 * Both pages are inflated once up front with attachToRoot false; the adapter later adds and
	 * removes these same views.
	 */
	private void setPagingData(LayoutInflater aInflater, ViewGroup container) {
		iLayoutIdsList = new View[2];
		iLayoutIdsList[0] = aInflater.inflate(R.layout.create_theme_page_1,
				container, false);
		iLayoutIdsList[1] = aInflater.inflate(R.layout.create_theme_page_2,
				container, false);
	}

	/**
	 * Set text color of menu text and place the line under the selected menu
	 * item
	 */
	private void setTabSelected(int aPosition) {
		// Position 0 shows the first line segment in place and pushes the second off by one width.
		// Position 1 does the reverse. The selected label is opaque white and the other is
		// translucent white.
		if (aPosition == 0) {
			// set line position
			bottomLine1.setTranslationX(0);
			bottomLine2.setTranslationX(-bottomLine1.getWidth());

			// set selected item text color
			lblTabBackground.setTextColor(0xffffffff);
			lblTabButtons.setTextColor(Color.parseColor("#99ffffff"));
		} else if (aPosition == 1) {
			// set line position
			bottomLine1.setTranslationX(bottomLine1.getWidth());
			bottomLine2.setTranslationX(0);

			// set selected item text color
			lblTabBackground.setTextColor(Color.parseColor("#99ffffff"));
			lblTabButtons.setTextColor(0xffffffff);
			if(iCreateThemeMenu != null && iCreateThemeMenu.findItem(R.id.action_go_to_next_page).isVisible()) {
				iCreateThemeMenu.findItem(R.id.action_create_theme).setVisible(true);
				iCreateThemeMenu.findItem(R.id.action_go_to_next_page).setVisible(false);
			}
		}
	}

	/**
	 * Serves the fixed page views from iLayoutIdsList; the page count equals that array's length,
	 * which is two.
	 */
	public class LayoutPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Return the number of views available.
			return iLayoutIdsList.length;
		}

		@Override
		public boolean isViewFromObject(View aView, Object aObj) {
			// Pages are matched by identity, because instantiateItem returns the page view itself
			// as its key.
			return (aView == aObj);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			View Layout = iLayoutIdsList[position];
			collection.addView(Layout);
			iPage1View = Layout;
			return Layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page from the container; the view object itself is kept in
			// iLayoutIdsList for reuse.
			synchronized (CreateThemeFragment.this) {
				container.removeView((View) object);
				iPage1View.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE before starting the camera crop. If it is missing, asks for it
	 * and continues only when granted; otherwise it shows a centered denial toast.
	 */
	private OnClickListener iOpenCameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (Utils.checkForPermission(iContext, permission)) {
				openCropWithCamera();
			} else {
				String appName = Utils.getCurrentPackageName(iContext);
				Utils.askForPermission(iContext, permission, appName, new PermissionResult() {
					@Override
					public void gotPermissionResult(boolean aPemissionGranted) {
						if (aPemissionGranted) {
							openCropWithCamera();
						} else {
							ToastCentered.makeText(iContext, iContext.getResources().getString(R.string.create_camera_permission_deny),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Follows the same permission flow as the camera listener, but starts the gallery crop and
	 * uses the gallery denial text.
	 */
	private OnClickListener iOpenGalleryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (Utils.checkForPermission(iContext, permission)) {
				openCropWithGallery();
			} else {
				String appName = Utils.getCurrentPackageName(iContext);
				Utils.askForPermission(iContext, permission, appName, new PermissionResult() {
					@Override
					public void gotPermissionResult(boolean aPemissionGranted) {
						if (aPemissionGranted) {
							openCropWithGallery();
						} else {
							ToastCentered.makeText(iContext, iContext.getResources().getString(R.string.create_gallery_permission_deny),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Flags a camera source before launching; onActivityResult sets the flag again from the
	 * returned request code.
	 */
	private void openCropWithCamera() {
		iImageFromCamera = true;
		CreateThemeLogic.openCrop(getActivity(), "camera", REQUEST_CODE_IMAGE_CROP_CAMERA);
	}

	private void openCropWithGallery() {
		iImageFromCamera = false;
		CreateThemeLogic.openCrop(getActivity(), "gallery", REQUEST_CODE_IMAGE_CROP_GALLERY);
	}

	private OnClickListener iColorsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showColorPikerDialog();
		}
	};

	/**
	 * Opens a circular color wheel seeded with the current background. When that is still the
	 * default keyboard color, the wheel starts at white instead, and only a confirmed color
	 * reaches the logic.
	 */
	private void showColorPikerDialog() {

		int prevColor = iCreateThemeLogic.getCurrentBackgroundColor();
		if(prevColor == iCreateThemeLogic.getDefaultKeyboardColor()) {
			prevColor = Color.WHITE;
		}

		GingerColorPickerDialogBuilder builder = new GingerColorPickerDialogBuilder(getActivity());

		builder
				.initialColor(prevColor)
				.wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
				.setOnColorConfirmedListener(new OnColorSelectedListener() {
					@Override
					public void onColorSelected(int aColor) {
						iCreateThemeLogic.onBackgroundColorPicked(aColor);
					}
				})
				.density(11)
				.build();

		builder.showDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancels never reach the crop handling. A cancel whose extra "cancelReason" equals
		// "camera failure" shows a save-issue toast, and any other cancel is silent.
		if (resultCode == Activity.RESULT_CANCELED) {
			//Handle camera cancel with device permissions issue
			if (data != null) {
				String cancelReason = data.getStringExtra("cancelReason");
				if (!Utils.isEmpty(cancelReason) && cancelReason.equals("camera failure")) {
					ToastCentered.makeText(iContext, iContext.getResources().getString(R.string.create_camera_save_issue),
							Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		if (requestCode == REQUEST_CODE_IMAGE_CROP_CAMERA ||
				requestCode == REQUEST_CODE_IMAGE_CROP_GALLERY) {

			// On success the source flag is recomputed from the request code, and the cropped
			// image URI is read from the result intent's data.
			if (resultCode == Activity.RESULT_OK) {
				// Save the image's source
				iImageFromCamera = (requestCode == REQUEST_CODE_IMAGE_CROP_CAMERA);
				// get data
				Uri croppedImageUri = data.getData();

				iCreateThemeLogic.onImagePicked(croppedImageUri);
				// A new image resets brightness to 0, the slider midpoint.
				setBrightnessLevel(0);
			}
		}
	}

	/**
	 * Builds the post-save dialog from the currently selected keyboard theme. The name field shows
	 * that theme's current name as a hint, and dismissing the dialog by any path finishes the
	 * activity.
	 */
	private void shareThemeDialog() {
		final KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext, true);
		final KBThemeInfo kbInfo = ThemeProvider.getKeyboardThemeInfo(kbProps.getThemeID(), iContext);

		final Dialog dialog = new Dialog(getActivity());
		iShareDialog = dialog;
        View view = iLayoutInflater.inflate(R.layout.create_theme_share_dialog, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

		final EditText txtCreateTheme = (EditText)view.findViewById(R.id.txtCreateTheme);
        txtCreateTheme.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
		// As a hint, the current name stays unchanged when the field is left empty; see
		// saveNewName.
		txtCreateTheme.setHint(kbProps.getName());

		view.findViewById(R.id.btnJustSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNewName(dialog, txtCreateTheme.getText().toString(), true);
			}
		});
		view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This path does not dismiss the dialog here. The dialog is dismissed and the
				// activity closed through iQuitOnStop when it stops behind the share target.
				String name = saveNewName(dialog, txtCreateTheme.getText().toString(), false);
				AppLogic.shareGeneratedTheme(iContext, name, ((BitmapDrawable)kbInfo.getDrawable(0, 0)).getBitmap(), "ThemeSaveScreen", true, null);
				//for quit on theme app chooser stop
				iQuitOnStop = true;
			}
		});

		final ImageView themeImage = (ImageView)view.findViewById(R.id.themeImage);
		// The preview is drawn only after the image view is in the window, sized from the preview
		// dimension resources.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
	            ViewUtils.notifyWhenViewReadyInWindow(themeImage, new Runnable() {
					@Override
					public void run() {
						int width = (int) getResources().getDimension(R.dimen.create_theme_preview_image_width);
						int height = (int) getResources().getDimension(R.dimen.create_theme_preview_image_height);

						Drawable kbPreview = kbInfo.getDrawable(width, height);

						themeImage.setImageDrawable(kbPreview);
					}
				});
			}
		});
		// Runs on every dismissal: the theme info is released, the logic is told sharing is over,
		// and the activity closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				kbInfo.releaseInfo();
				iCreateThemeLogic.onShareFinished();
				getActivity().finish();
			}
		});
		// Touching outside does not close the dialog, so the user has to choose save or share.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.show();
	}

	/**
	 * Renames the selected theme only when the text is not empty. Errors while setting or saving
	 * the name are swallowed, and the method returns whatever name the props hold afterwards.
	 */
	private String saveNewName(Dialog aDialog, String aThemeName, boolean aAndExit) {
		final KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext, true);

		if(!Utils.isEmpty(aThemeName)) {
			try {
				kbProps.setName(aThemeName);
				kbProps.saveJsonInfo();
			} catch (Throwable th) {
			}
		}

		// Dismissing triggers the dialog's dismiss listener, which finishes the activity; the
		// share path passes false to keep the dialog open.
		if (aAndExit) {
			aDialog.dismiss();
		}

		String name = kbProps.getName();
		return name;
	}

	public boolean isImageFromCamera() {
		return iImageFromCamera;
	}

	/**
	 * Shows a one-time hint image next to the camera button. For a 200×80 button at screen point
	 * (100,400), the popup's top-left lands at (100−100+10, 400+40+10) = (10,450).
	 */
	private void showFtuePopup() {
		final Context context = getActivity();
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(iContext.getResources().getDrawable(R.drawable.ftue_create_theme_start_here));
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.addView(imageView);
		final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(linearLayout);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.AnimationForPopup);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		final int[] points = new int[2];
		btnOpenCamera.getLocationOnScreen( points );
		final int widthOffset = (btnOpenCamera.getWidth() / 2);
		final int heightOffset = (btnOpenCamera.getHeight() / 2);

		// The popup is shown after 700 ms. The preference is cleared and saved only if showing
		// succeeds.
		btnOpenCamera.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					popupWindow.showAtLocation(btnOpenCamera, Gravity.NO_GRAVITY, points[0] - widthOffset + 10, points[1] + heightOffset + 10);
					Pref.getPref().setIsShowCreateThemeFtue(false);
					Pref.getPref().savePreferences(context);
				} catch (WindowManager.BadTokenException wbt) {
					// happens if view already gone when open ftue popup
				}
			}
		}, 700L);
	}

	/**
	 * Moves to the buttons page and applies the same tab and menu updates as tapping that tab.
	 */
	public void goToNextPage() {
		iViewPager.setCurrentItem(1,true);
		setTabSelected(1);
	}

	public void setMenu(Menu menu) {
		iCreateThemeMenu = menu;
	}

	private void prepareInterstitialAd() {
		// This reads sAdToShow directly, so the check leaves any stored ad in place.
		if (sAdToShow == null) {
			AppInterstitialAd interstitialAd = new AppInterstitialAd(getContext(), AppInterstitialAd.AppPart.ThemeScreen);
			interstitialAd.loadAd();
			setAdToShow(interstitialAd);
		}
	}

	private void setAdToShow(AppInterstitialAd aInterstitialAd) {
		sAdToShow = aInterstitialAd;
	}

	/**
	 * One-shot handoff: returns the stored ad, or null, and clears the static slot, so a later
	 * save prepares a new ad.
	 */
	public static AppInterstitialAd getAdToShow() {
		AppInterstitialAd retVal = sAdToShow;
		sAdToShow = null;
		return retVal;
	}

}

/*
 * Builds one page of an emoji keyboard as a fixed grid of cells, each a FrameLayout holding one
 * TextView, and commits a tapped emoji to the current input connection. onStart builds the cells
 * once, padding with blank cells up to rows times columns, and attaches them to the root view
 * after a 250 ms delay. The root view's onLayout override positions the cells and sizes their
 * fonts whenever its size changes or refreshPage has run. In WhatsApp mode each emoji is drawn as
 * a drawable behind transparent text, and clearDrawables and addAllTextviewsToMainView drop and
 * restore those drawables, tracked by iPageIsClear.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.ginger.objects.EmojiObject;
import com.evvofen.android.internal.panel.ginger.objects.EmojiTagObject;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Controller for grid
public class EmojisPageInCategoryPanel extends Panel {
	private final String TAG = EmojisPageInCategoryPanel.class.getSimpleName();
	/**
	 * Shared by every page because it is static; 0 means cells get the plain btn_general_ginger
	 * background, and a failed lookup resets it to 0 for all later cells.
	 */
	static int rippleBG = 0;// invalid
	public static HashMap<String, Integer> iWhatsappRes = new HashMap<String, Integer>();

	/**
	 * Bounds for the ratio of cell size to base font size that onLayout uses to scale the text.
	 */
	private final float FONT_SIZE_RATIO_MIN = 1.2f;
	private final float FONT_SIZE_RATIO_MAX = 1.7f;

	FrameLayoutWithOnLayoutOverride iMainView;

	int screenHeight = 0;
	int screenWidth = 0;
	float textOriginalSize = 0;
	int emojiHeight;
	int emojiWidth;
	boolean iWhatsappMode = false;
	/**
	 * Starts true so that the first addAllTextviewsToMainView call attaches the WhatsApp
	 * drawables.
	 */
	boolean iPageIsClear = true;// whatsapp mode only
	/**
	 * Set by refreshPage so that the next onLayout recomputes font sizes even when the size has
	 * not changed.
	 */
	boolean refreshedCalled = false;
	boolean iPageCreated = false;// false for first time

	ArrayList<EmojiObject> iEmojisList;
	int iRows;
	int iColumns;

	ArrayList<FrameLayout> iEmojisTextViews;
	String iName;
	int iCategory;
	int extraSizeForTablets;

	public EmojisPageInCategoryPanel(Context aContext, List<EmojiObject> aEmojisList, String aName, int aRows, int aColumns, int aCategory, boolean aWhatsappMode) {
		super(aContext);
		// The page keeps its own copy, so later changes to the caller's list do not change the
		// grid.
		iEmojisList = new ArrayList<EmojiObject>(aEmojisList);
		iEmojisTextViews = new ArrayList<FrameLayout>();

		iWhatsappMode = aWhatsappMode;

		this.iColumns = aColumns;
		this.iRows = aRows;
		this.iName = aName;
		this.iCategory = aCategory;
		extraSizeForTablets = 0;
		// The extra 10 is added to the base font size of 25 dip in setEmojiInView.
		if (Utils.isTabletLarge(aContext)) {
			extraSizeForTablets = 10;
		}
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {
		createRippleBackground();
		// Reset so that the next onStart rebuilds every cell.
		iPageCreated = false;

		iMainView = new FrameLayoutWithOnLayoutOverride(iContext);
		iMainView.setBackgroundColor(Color.WHITE);

		return iMainView;
	}

	private FrameLayout createEmojiTextView(EmojiObject item) {

		// A cell with empty text gets no tag and stays unclickable; later code relies on the null
		// tag to skip it.
		boolean isValidEmoji = !Utils.isEmpty(item.getiEmojiText());
		FrameLayout retVal = new FrameLayout(iContext);
		TextView textView = new TextView(iContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		textView.setLayoutParams(params);
		textView.setTextColor(Color.BLACK);
		textView.setMaxLines(1);
		textView.setGravity(Gravity.CENTER);
		if (isValidEmoji) {
			setEmojiInView(retVal, textView, item, false);
		}

		Drawable background = iContext.getResources().getDrawable(R.drawable.btn_general_ginger);

		if (rippleBG == 0) {// no ripple at all
			ViewUtils.setBackground(retVal, background);
		} else {
			try {
				retVal.setBackgroundResource(rippleBG);
			} catch (Resources.NotFoundException e) {
				rippleBG = 0;
				ViewUtils.setBackground(retVal, background);
			}
		}

		retVal.setOnClickListener(onItemClick);
		// Must follow setOnClickListener, which makes the view clickable, so that blank cells end
		// up unclickable.
		retVal.setClickable(isValidEmoji);
		retVal.addView(textView);
		return retVal;
	}

	/**
	 * drawEmojiBackground is false when cells are first built, which leaves the drawable to
	 * addAllTextviewsToMainView; refreshPage passes true.
	 */
	private void setEmojiInView(FrameLayout retVal, TextView textView, EmojiObject item, boolean drawEmojiBackground) {
		float resizeFactorOnLongEmojis = 1.0f;

		// create the emoji tag which has everything
		EmojiTagObject eTag = new EmojiTagObject(iWhatsappMode);
		if (iWhatsappMode) {
			textView.setText(item.getiEmojiText());
			// The text is kept but made invisible, so the cell still has text to measure while the
			// drawable shows.
			textView.setTextColor(android.graphics.Color.TRANSPARENT);

			if (drawEmojiBackground) {
				ViewUtils.setBackground(textView, iContext.getResources().getDrawable(item.getEmojiResourceId()));
			}
			eTag.setText(item.getiEmojiText());
			eTag.setResourceId(item.getEmojiResourceId());
		} else {
			textView.setTextColor(Color.BLACK);
			textView.setText(item.getiEmojiText());
			resizeFactorOnLongEmojis = calculateResizeFactorForLongEmojis(item.getiEmojiText());
			// The base size is fixed at the first valid emoji, 25 dip or 35 on large tablets, and
			// onLayout scales from it.
			if (textOriginalSize == 0) {
				textOriginalSize = 25 + extraSizeForTablets;
			}
			// For example, a factor of 0.8 gives 20 dip on a phone.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textOriginalSize * resizeFactorOnLongEmojis);

			eTag.setText(item.getiEmojiText());
			eTag.setTextResizeFactor(resizeFactorOnLongEmojis);
		}

		retVal.setTag(eTag);
	}

	private void addAllTextviewsToMainView() {

		// Runs from both the delayed onStart task and onResume; the empty check stops the same
		// views being added twice, which addView would reject.
		if (iMainView != null && iMainView.getChildCount() == 0) // only if empty
		{
			for (FrameLayout frameLayout : iEmojisTextViews) {
				iMainView.addView(frameLayout);
			}
		}

		// addEmojisImages
		if (iWhatsappMode && iPageIsClear) {
			// In WhatsApp mode this attaches the drawables once per clear cycle; cells without a
			// tag or with resource id 0 are skipped.
			for (FrameLayout frameLayout : iEmojisTextViews) {
				TextView t = (TextView) frameLayout.getChildAt(0);

				if (t != null && frameLayout.getTag() != null) {
					EmojiTagObject eTag = (EmojiTagObject) frameLayout.getTag();

					if (eTag.getResourceId() != 0) {// has drawable
						ViewUtils.setBackground(t, iContext.getResources().getDrawable(eTag.getResourceId()));
					}
				}
			}

			iPageIsClear = false;
		}
	}

	private void createRippleBackground() {// TODO: need to check if this actually works
		TypedValue outValue = new TypedValue();
		iContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
	}

	private float calculateResizeFactorForLongEmojis(String lengthOfEmoji) {
		float resizeFactor = EmojisUtils.checkEmojiSize(lengthOfEmoji);
		// The factor is capped at 1, so long emoji sequences can only shrink.
		resizeFactor = Math.min(resizeFactor, 1); // 1 = default
		return resizeFactor;

	}

	public void refreshPage(ArrayList<String> aEmojisRecentArray) {
		EmojiObject e;

		// Walks only as far as the shorter list; cells past the end of the recent list keep their
		// old content.
		for (int i = 0; i < Math.min(iEmojisTextViews.size(), aEmojisRecentArray.size()); ++i) {
			FrameLayout frameLayout = iEmojisTextViews.get(i);
			TextView textView = (TextView) frameLayout.getChildAt(0);

			if (iWhatsappMode) {
				e = EmojiObject.createEmojiObjectFromRecentWhatsapp(iContext, aEmojisRecentArray.get(i));
			} else {
				e = new EmojiObject(aEmojisRecentArray.get(i));
			}

			setEmojiInView(frameLayout, textView, e, true);
			// Blank padding cells become tappable once they hold a recent emoji.
			frameLayout.setClickable(true);

		}

		refreshedCalled = true;

	}

	@Override
	public void onStart() {
		// Cells are built only once, and later onStart calls just reattach them.
		if (!iPageCreated)// first time page is created
		{
			iPageCreated = true;
			iEmojisTextViews.clear();
			for (EmojiObject item : iEmojisList) {
				FrameLayout emojiView = createEmojiTextView(item);
				iEmojisTextViews.add(emojiView);

			}

			// add empty emojis -- so grid will fill
			for (int i = iEmojisList.size(); i < (iRows * iColumns); ++i) {
				// For example, a 3 by 7 grid with 15 emojis gets 6 blank cells.
				EmojiObject e = new EmojiObject("");
				FrameLayout emojiView = createEmojiTextView(e);
				iEmojisTextViews.add(emojiView);
			}
		}

		// delay to make animation smoother
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs 250 ms after onStart; onResume may already have attached the cells, in
				// which case only the drawable step can still apply.
				addAllTextviewsToMainView();

			}
		}, 250);

	}

	@Override
	public void onResume() {
		addAllTextviewsToMainView();// just in case

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onSaveState(Bundle outState) {

	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {

	}

	public void clearDrawables() {

		// Only WhatsApp mode has drawables to drop; setting iPageIsClear lets the next
		// addAllTextviewsToMainView put them back.
		if (iWhatsappMode) {
			iPageIsClear = true;
			for (FrameLayout frameLayout : iEmojisTextViews) {
				TextView t = (TextView) frameLayout.getChildAt(0);

				if (t != null && frameLayout.getTag() != null) {
					t.setBackgroundResource(0);
				}
			}
		}
	}

	View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only clickable cells reach here, and those always carry an EmojiTagObject set by
			// setEmojiInView.
			EmojiTagObject eTag = (EmojiTagObject) v.getTag();
			InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();

			// With no input connection the tap does nothing, including the recent update.
			if (ic != null) {
				CharSequence emojiText = eTag.getText();
				// Pending composing text is finished first so the emoji is inserted after it
				// instead of replacing it; a cursor position of 1 puts the cursor after the emoji.
				ic.finishComposingText();
				ic.commitText(emojiText, 1);

				/* add to recent */
				EmojisMainPanel mainPanel = (EmojisMainPanel) EmojisPageInCategoryPanel.this.getParent().getParent();

				// The page must sit two levels below an EmojisMainPanel, or the cast above throws.
				// WhatsApp entries are stored as the resource entry name and the text joined by a
				// comma, and entries without a drawable are not recorded.
				if (iWhatsappMode) {
					if (eTag.getResourceId() != 0) {
						String resName = iContext.getResources().getResourceEntryName(eTag.getResourceId());
						RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V3, iContext, resName + "," + eTag.getText(), mainPanel.iEmojisRecentArray);
					}
				} else {
					RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_V2, iContext, emojiText.toString(), mainPanel.iEmojisRecentArray);
				}

				// Lets the main panel react to the updated recent list.
				mainPanel.notifyRecentChanged(false);

				// Records one emoji use in the usage data and sends a selection event with the
				// current package name and category.
				AppController.getInstance().getUserUsageData().onEmojiUse.append(1.0f);
				BIEvents.sendEmojiSelected(GingerCandidateView.iPackageName, EmojisUtils.getCategoryName(iCategory));
			}

		}
	};

	/**
	 * Root view of the page; it is an inner class so its layout pass can read and update the
	 * page's grid fields.
	 */
	public class FrameLayoutWithOnLayoutOverride extends FrameLayout {

		public FrameLayoutWithOnLayoutOverride(Context context) {
			super(context);
		}

		public FrameLayoutWithOnLayoutOverride(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FrameLayoutWithOnLayoutOverride(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public FrameLayoutWithOnLayoutOverride(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Recomputes only on a size change or after refreshPage, so ordinary layout passes
			// skip the per-cell work.
			if (refreshedCalled || (screenWidth != right - left || screenHeight != bottom - top)) {
				refreshedCalled = false;
				screenWidth = right - left;
				screenHeight = bottom - top;
				// Integer division leaves leftover pixels unused; for example, 1080 px across 8
				// columns gives 135 px cells.
				emojiHeight = screenHeight / iRows;
				emojiWidth = screenWidth / iColumns;

				// scale the font to the cell size, with the space ratio clamped between FONT_SIZE_RATIO_MIN and FONT_SIZE_RATIO_MAX
				float emojiHeightDP = Utils.getDpsFromPixels(iContext, emojiHeight);
				float emojiWidthDP = Utils.getDpsFromPixels(iContext, emojiWidth);
				float emojiMinSize = Math.min(emojiHeightDP, emojiWidthDP);
				float fontSpaceRatio = emojiMinSize / textOriginalSize;
				// The result equals the smaller cell side divided by the clamped ratio. With a
				// base of 25 and a 50 dip cell, the ratio 2 clamps to 1.7, giving about 29.4 dip.
				// A 25 dip cell gives a ratio of 1, which clamps to 1.2, giving about 20.8 dip.
				float newTextSize = textOriginalSize * (fontSpaceRatio / (Math.min(Math.max(fontSpaceRatio, FONT_SIZE_RATIO_MIN), FONT_SIZE_RATIO_MAX)));

				int index = 0;
				for (FrameLayout frameLayout : iEmojisTextViews) {
					// Cells are placed in row-major order; for example, index 9 with 8 columns
					// lands in column 1 of row 1.
					frameLayout.setX((index % iColumns) * emojiWidth);
					frameLayout.setY((index / iColumns) * emojiHeight);

					frameLayout.setLayoutParams(new LayoutParams(emojiWidth, emojiHeight));

					// WhatsApp cells show a drawable, so their invisible text is not resized.
					if (!iWhatsappMode)// set text size if regular emoji
					{
						EmojiTagObject eTag = (EmojiTagObject) frameLayout.getTag();
						if (frameLayout.getChildAt(0) != null && eTag != null) {
							// The factor saved per emoji keeps long sequences smaller than single
							// emojis after rescaling.
							float resizeFactor = eTag.getTextResizeFactor();
							TextView textView = (TextView) frameLayout.getChildAt(0);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize * resizeFactor);
						}
					}

					++index;
				}
			}
		}

	}

}

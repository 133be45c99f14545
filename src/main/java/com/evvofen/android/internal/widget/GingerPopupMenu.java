/*
 * Builds and shows a popup grid of text items (optionally with an icon) from a list of rows, and
 * reports which item the user's finger was released on. setItems must be called before any show
 * call; each show rebuilds the views through prepareToShow and setLayout, and dismiss tears them
 * down again. Selection is driven by touch coordinates on the container, not by click listeners on
 * the items: down/move marks the item under the finger as selected, and up reports the selected
 * item to GingerPopupMenuListener. While shown it listens for a keyboard-hidden broadcast and
 * dismisses itself, and it exposes each item's screen rectangle and text to the automation views
 * provider.
 */
package com.evvofen.android.internal.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.KeyboardViewsProvider;
import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class GingerPopupMenu extends PopupWindow implements OnTouchListener, ComponentViewsProvider{

	/**
	 * DBG is never read in the shown code, so the onTouch log line always runs.
	 */
	private final String TAG = getClass().getSimpleName();
	private final boolean DBG = false;
	private final int ITEM_IMAGE_WIDTH_SIZE_IN_DP = 18;
	private final int ITEM_IMAGE_HEIGHT_SIZE_IN_DP = 18;
	private final int ITEM_UNDERLINE_COLOR = 0xff555555;
	private final int ITEM_UNDERLINE_HEIGHT_SIZE_IN_DP = 1;

	private Context iContext;
	private LinearLayout iPopupContainer;
	private ArrayList<ItemFrameLayout> iItemsArray;
	private int iItemHorizontalPadding = 0;
	private int iItemVerticalPadding = 0;
	private ArrayList<ArrayList<ItemData>> iData;
	private GingerPopupMenuListener iListener;
	private int iItemSelectedBackgroundColor = 0xff888888;
	private int iItemTextColor = Color.WHITE;
	private int iItemCornerRadius = 0;
	private int iItemTextSize = 15;
	private int iItemHorizontalMargin;
	private int iItemVerticalMargin;
	private int iPopupMaxWidth = 0;
	private final int iUnderlineHeight;
	private final Paint iUnderlinePaint;

	public GingerPopupMenu(Context aContext) {
		super(aContext);
		iContext = aContext;
		iItemTextSize = 18;
		// Default cap is the screen width minus 20 pixels on each side; setPopupMaxWidth overrides
		// it.
		iPopupMaxWidth = ViewUtils.getScreenWidth(iContext) - 2 * 20;
		iItemsArray = new ArrayList<ItemFrameLayout>();
		iPopupContainer = new LinearLayout(iContext);
		iPopupContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		iPopupContainer.setOrientation(LinearLayout.VERTICAL);
		iPopupContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		iPopupContainer.setBackgroundColor(0xff000000);
		// The container, not each item, receives the touches, so onTouch must map coordinates to
		// items itself.
		iPopupContainer.setOnTouchListener(this);
		// A non-null background drawable lets the outside-touchable setting take effect, so
		// touches outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setContentView(iPopupContainer);
		setAnimationStyle(R.style.PopupActionbarAnimation);
		iUnderlineHeight = Utils.getPixelsFromDps(aContext, ITEM_UNDERLINE_HEIGHT_SIZE_IN_DP);
		iUnderlinePaint = new Paint();
		iUnderlinePaint.setColor(ITEM_UNDERLINE_COLOR);
		iUnderlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// add this as a ComponentViewsProvider, so that the user flow automation module can access its views
		KeyboardViewsProvider.getInstance().setComponentViewsProvider("WordPredictionPopup", this);
	}

	/**
	 * The rows are kept by reference and turned into views only when the popup is shown.
	 */
	public void setItems(ArrayList<ArrayList<ItemData>> aData) {
		iData = aData;
	}

	@Override
	public void showAsDropDown(View anchor) {
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@SuppressLint("NewApi")
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		super.showAtLocation(parent, gravity, x, y);
	}

	public void show(View parent, int gravity, int yOffset) {
		// Registered here and unregistered in dismiss(); the receiver closes the popup when the
		// keyboard hides.
		BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		// Centres the popup horizontally; e.g. screen 1080 and container 600 gives 540 - 300 =
		// 240.
		final int xPosition = ViewUtils.getScreenWidth(iContext) / 2 - getPopupContainerWidth() / 2;
		// Subtracting the container height offsets the popup by its own height; e.g. height 200
		// and yOffset 50 gives y = -150.
		showAtLocation(parent, gravity, xPosition, -getPopupContainerHeight() + yOffset);
		iLastTimeActionDown = System.currentTimeMillis();
	}

	public void show(View parent, int gravity, int xPosition, int yPosition) {
		BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);
		prepareToShow();
		Utils.fixPopupsDefaultProperties(this);
		showAtLocation(parent, gravity, xPosition, -getPopupContainerHeight() + yPosition);
		iLastTimeActionDown = System.currentTimeMillis();
	}

	public View getPopupContainer() {
		return iPopupContainer;
	}

	private void prepareToShow() {
		if (iData == null) {
			// Fails fast rather than building an empty popup.
			throw new NullPointerException("You called show before calling to setItems()");
		}
		setLayout(iData);
		
	}

	/**
	 * Rebuilds every view from scratch, so changes to text size, colours or padding made after
	 * setItems still apply at the next show.
	 */
	private void setLayout(ArrayList<ArrayList<ItemData>> aData) {
		ArrayList<ItemFrameLayout> rowItems = new ArrayList<ItemFrameLayout>();
		int maxItemsInRow = 0;
		iItemsArray.clear();
		// Clearing first keeps iItemsArray in the same order as the views, row by row, which
		// onTouch relies on.
		iPopupContainer.removeAllViews();
		for (int i = 0; i<aData.size(); i++) {
			for (int j = 0; j<aData.get(i).size(); j++) {
				ItemFrameLayout item = createItem(aData.get(i).get(j));
				rowItems.add(item);
				iItemsArray.add(item);
			}
			maxItemsInRow = Math.max(maxItemsInRow, rowItems.size());
			iPopupContainer.addView(createRow(rowItems));
			// rowItems is reused for the next row; createRow has already added its items to the
			// row view.
			rowItems.clear();
		}
		
		/*
		 * Handling the width of the popup: First measuring the full row of all items, and then defining the width to be the minimum between that width
		 * and iPopupMaxWidth. Then set the width of each item to the width of the popup divided by the number of elements in the row.
		 */
		iPopupContainer.measure(0, 0);
		// measure(0, 0) uses UNSPECIFIED specs, giving the widest row's natural width. The
		// vertical margin is the one later applied left and right of each item. Example: measured
		// 250, margin 5, one item per row gives 260, then capped at iPopupMaxWidth.
		int rowWidth = iPopupContainer.getMeasuredWidth() + iItemVerticalMargin * 2 * maxItemsInRow;
		if(rowWidth > iPopupMaxWidth) {
			rowWidth = iPopupMaxWidth;
		}
		
		/*
		 * Handling the height of the popup - find the maximum item height and set the height of all items to max height.
		 */
		int itemMaxHeight = 0;
		for(int i = 0; i<iPopupContainer.getChildCount(); i++) {
			LinearLayout row = (LinearLayout)iPopupContainer.getChildAt(i);
			int itemsInRow = row.getChildCount();
			for(int j = 0; j<itemsInRow; j++) {
				ItemFrameLayout item = (ItemFrameLayout)row.getChildAt(j);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
				// The container padding is removed and each item's share excludes its side margins.
				// Integer division drops the remainder. Example: width 300 over 4 items gives 75
				// each before margins; 302 also gives 75.
				params.width = (rowWidth - iPopupContainer.getPaddingLeft() - iPopupContainer.getPaddingRight()) / itemsInRow - iItemVerticalMargin * 2;
				// The vertical margin is used as the left and right margin and the horizontal
				// margin as top and bottom, matching the width arithmetic above.
				params.setMargins(iItemVerticalMargin, iItemHorizontalMargin, iItemVerticalMargin, iItemHorizontalMargin);
				item.setLayoutParams(params);
				if(item.getMeasuredHeight() >  itemMaxHeight) {
					itemMaxHeight = item.getMeasuredHeight();
				}
			}
		}
		// set height according to max height found above
		for(ItemFrameLayout item: iItemsArray) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
			// The same params object is already attached to the item, so the new height is used at
			// the next layout pass.
			params.height = itemMaxHeight;
		}
	}

	public void setiItemCornerRadius(int aItemCornerRadius) {
		iItemCornerRadius = aItemCornerRadius;
	}

	public void setPopupMinimumWidth(int aWidth) {
		iPopupContainer.setMinimumWidth(aWidth);
	}
	
	/**
	 * Set maximum width of the Popup in pixels.
	 * @param aSize Width in pixels.
	 */
	public void setPopupMaxWidth(int aSize){
		iPopupMaxWidth = aSize;
	}

	public void setItemTextColor(int aItemTextColor) {
		iItemTextColor = aItemTextColor;
	}


	/**
	 * Uses the corner radius set at call time, so setiItemCornerRadius must be called first for
	 * the container to get rounded corners.
	 */
	public void setContainerBackgroundColor(int aContainerBackgroundColor) {
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(iItemCornerRadius);
		shape.setColor(aContainerBackgroundColor);
		ViewUtils.setBackground(iPopupContainer, shape);
	}

	public void setContainerElevation(int aSize) {
		// We support elevation only in Lollipop and up.
		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21 and later the popup's background drawable is replaced so that the
			// elevation shadow has a shape to follow.
			setBackgroundDrawable(iContext.getResources().getDrawable(R.drawable.popup_menu_shape));
			setElevation(aSize);
		}
	}

	public void setItemHorizontalPadding(int aItemHorizontalPadding) {
		this.iItemHorizontalPadding = aItemHorizontalPadding;
	}

	public void setItemVerticalPadding(int aItemVerticalPadding) {
		this.iItemVerticalPadding = aItemVerticalPadding;
	}

	public void setContainerPadding(int aHorPadding, int aVertPadding) {
		iPopupContainer.setPadding(aHorPadding, aVertPadding, aHorPadding, aVertPadding);
	}

	public void setOnGingerPopupMenuListener(GingerPopupMenuListener aListener) {
		iListener = aListener;
	}

	public void setItemSelectedBackgroundColor(int aItemSelectedBackgroundColor) {
		iItemSelectedBackgroundColor = aItemSelectedBackgroundColor;
	}

	public void setItemTextSize(int aItemTextSize) {
		iItemTextSize = aItemTextSize;
	}

	public void setItemVerticalMargin(int aSize) {
		iItemVerticalMargin = aSize;
	}

	public void setItemHorizontalMargin(int aSize) {
		iItemHorizontalMargin = aSize;
	}

	/**
	 * measure(0, 0) passes UNSPECIFIED specs, so this is the container's natural size, ignoring
	 * any width cap set later.
	 */
	private int getPopupContainerHeight() {
		iPopupContainer.measure(0, 0);
		return iPopupContainer.getMeasuredHeight();
	}

	private int getPopupContainerWidth() {
		iPopupContainer.measure(0, 0);
		return iPopupContainer.getMeasuredWidth();
	}

	private ItemFrameLayout createItem(ItemData aItemData) {
		int imageWidth = 0;
		ItemFrameLayout itemContainer = new ItemFrameLayout(iContext);
		itemContainer.setData(aItemData);
		itemContainer.setPadding(iItemHorizontalPadding, iItemVerticalPadding, iItemHorizontalPadding, iItemVerticalPadding);
		LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = aItemData.itemGravity;
		itemContainer.setLayoutParams(frameParams);
		initItemBackgroundWithState(itemContainer);

		// Items are FrameLayouts, so the image and text overlap; the text's left padding below
		// keeps it clear of the image.
		if (aItemData.imageWithTextStyle) {
			imageWidth = Utils.getPixelsFromDps(iContext, ITEM_IMAGE_WIDTH_SIZE_IN_DP);
			int imageHeight = Utils.getPixelsFromDps(iContext, ITEM_IMAGE_HEIGHT_SIZE_IN_DP);
			ImageView image = new ImageView(iContext);
			LayoutParams imageparams = new LayoutParams(imageWidth, imageHeight);
			imageparams.gravity = Gravity.CENTER_VERTICAL;
			image.setLayoutParams(imageparams);
			image.setImageResource(aItemData.imageResId);
			itemContainer.addView(image);
		}
		TextView textView = new TextView(iContext);
		textView.setLayoutParams(new LinearLayout.LayoutParams(aItemData.imageWithTextStyle ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		textView.setGravity(aItemData.imageWithTextStyle ? Gravity.LEFT : Gravity.CENTER);
		// With an image the text starts 8dp past the image; e.g. an 18dp image gives 26dp of left
		// padding, and plain text gets none.
		textView.setPadding(aItemData.imageWithTextStyle ? Utils.getPixelsFromDps(iContext, 8) + imageWidth : 0, 0, 0, 0);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setLines(1);
		textView.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
		textView.setText(aItemData.text);
		textView.setTextColor(iItemTextColor);
		// The size is in dip, so the default 18 scales with density but not with the user's font
		// scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iItemTextSize);
		// Non-clickable, non-focusable text leaves touch handling to the container's listener.
		textView.setClickable(false);
		textView.setFocusable(false);
		itemContainer.addView(textView);
		return itemContainer;
	}

	private LinearLayout createRow(ArrayList<ItemFrameLayout> aPopupMenuItemsInRow) {
		LinearLayout line = new LinearLayout(iContext);
		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		for (ItemFrameLayout item : aPopupMenuItemsInRow) {
			line.addView(item);
		}
		return line;
	}

	private void initItemBackgroundWithState(View aView) {
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(iItemCornerRadius);
		shape.setColor(iItemSelectedBackgroundColor);
		// StateListDrawable picks the first matching entry, so the empty state set must come last
		// as the fallback for unpressed, unselected items.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, shape);
		// onTouch sets selection from the finger position, so the highlight follows the finger as
		// it moves.
		states.addState(new int[]{android.R.attr.state_selected}, shape);
		states.addState(new int[]{}, aView.getResources().getDrawable(R.drawable.popup_menu_shape_item_normal));
		ViewUtils.setBackground(aView, states);
	}

	private double getDistance(double x1, double x2, double y1, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	@Override
	public void dismiss() {
		// Views are removed only after the window is dismissed, and the next show builds them
		// again from iData.
		super.dismiss();
		iItemsArray.clear();
		iPopupContainer.removeAllViews();
		BroadcastUtils.unregisterLocal(iContext, onBackBroadcastReceiver);
	}

	BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			// Guards against dismissing twice, for example when the broadcast arrives after the
			// user already picked an item.
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public interface GingerPopupMenuListener {
		public void onItemSelected(View aView, ItemData aData);
	}

	public static class ItemData {
		public String text;
		public int imageResId;
		public Object tag;
		// Drawing underline under the item only if underlineStyle == true.
		public boolean underlineStyle;
		public boolean imageWithTextStyle;
		public int itemGravity = Gravity.CENTER;

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Item view that caches its position relative to the touched container, so onTouch can
	 * hit-test raw event coordinates.
	 */
	class ItemFrameLayout extends FrameLayout {

		private Float x = null;
		private Float y = null;
		private ItemData iData = null;

		public ItemFrameLayout(Context context) {
			super(context);
		}

		public void initXY(View aTopParent) {
			// The offset is recomputed whenever it is missing or either coordinate is zero or
			// negative. An item in the first column (x = 0) is therefore recomputed on every touch
			// event, while others keep their first value.
			if ((x == null) || (y == null) || !(x > 0) || !(y > 0)) {
				View parent = (View) getParent();
				x = new Float(0);
				y = new Float(0);
				// Adds up each ancestor's offset up to, but not including, the top parent; for an
				// item in a row this gives row.x + item.x.
				while ((parent != null) && (parent !=  aTopParent)){
					x = x + parent.getX();
					y = y + parent.getY();
					parent = (View)parent.getParent();
				}
				x = x + getX();
				y = y + getY();
			}
		}

		/**
		 * initXY must run first, or unboxing the null x or y throws. The rectangle includes its
		 * left and top edges and excludes its right and bottom edges.
		 */
		public boolean isTouchOnView(int aX, int aY) {
			RectF r = new RectF(x, y, x + getWidth(), y + getHeight());
			return r.contains(aX, aY);
		}

		public float getXCor(){
			return x;
		}

		public float getYCor(){
			return y;
		}

		public ItemData getaData() {
			return iData;
		}

		public void setData(ItemData aData) {
			this.iData = aData;
		}

		@Override
		protected void onDraw(Canvas aCanvas) {
			super.onDraw(aCanvas);
			// onDraw runs before the children are drawn, so the 1dp underline sits under the text
			// at the bottom edge.
			if (iData.underlineStyle) {
				aCanvas.drawRect(0, getHeight() - iUnderlineHeight, getWidth(), getHeight(), iUnderlinePaint);
			}
		}
	}

	private long iLastTimeActionDown = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch() in popup ---- x = " + event.getX() + " y = " + event.getY());
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (ItemFrameLayout view: iItemsArray) {
				// Only the first selected item in iItemsArray is reported, and the popup closes
				// right after.
				if (view.isSelected()) {
					if (iListener != null) {
						iListener.onItemSelected(view, view.getaData());
					}
					view.setSelected(false);
					dismiss();
					return true;
				}
			}
		} else if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
			boolean isItemSelected = false;
			for (ItemFrameLayout view: iItemsArray) {
				// v is the container this listener is attached to, so item positions and event
				// coordinates share the same origin.
				view.initXY(v);
				// Every item is updated, so moving off all items clears the selection and a
				// release there reports nothing.
				isItemSelected = view.isTouchOnView((int)event.getX(), (int)event.getY());
				view.setSelected(isItemSelected);
			}
		} 
		// Every event is consumed, including cancel and ones outside any item.
		return true;
	}

	@Override
	public List<ViewRef> getComponentViews() {
		// Returns null, not an empty list, when there are no items, for example after dismiss().
		List<ViewRef> res = null;
		
		if (iItemsArray != null &&
			iItemsArray.size() != 0){
			
			res = new ArrayList<ViewRef>();
			
			for (ItemFrameLayout wordView: iItemsArray){
				res.add(getViewRefFromWordView(wordView));
			}
			
		}

		return res;
	}

	@Override
	public boolean isActive() {
		return isShowing();
	}
	
	private ViewRef getViewRefFromWordView(ItemFrameLayout wordView){
		Rect rect = ViewRef.getLocationOnScreenFromView(wordView);
		// Reads the item's data directly, which setData filled in createItem.
		String text = wordView.iData.text;
		
	    // An item carries no correction, word or sentence ids, so these are fixed at -1 and the
	    // component type is always 1.
	    int compType = 1,
	    	correctId = -1, wordId = -1, sentenceId = -1;
	    
	    return new ViewRef(rect, correctId, text, compType, wordId, sentenceId, null);
	}
}

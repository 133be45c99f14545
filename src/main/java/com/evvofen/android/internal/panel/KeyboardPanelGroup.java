/*
 * After the parent PanelGroup builds its view, onCreate turns off swipe paging and finds the tabs
 * layout by a fixed id. It moves that layout into a new horizontal row, with the keyboard button
 * on its left and the backspace image on its right. The row's weights sum to 10 and are shared out
 * in one of three ways: large tablet in landscape, large tablet, or any other device. The row goes
 * into the tabs' old parent at index 0 when the tabs are on top, else at index 1. Both buttons are
 * exposed through getters so callers can attach handlers.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

/**
 * Panel group for the keyboard edition.
 * Groups panels in a viewpager and adds an "ABC" / keyboard icon button and a backspace button around the tabs.
 */
public class KeyboardPanelGroup extends PanelGroup
{
	private LinearLayout btnKeyboard;
	private ImageView btnBackspace;
	private static final String BTN_ABC_TEXT = "ABC";
	private static final String BTN_BACKSPACE_DRAWABLE = "keyboard_delete";
	/**
	 * Weights within the row: the buttons take their share and the tabs get the rest.
	 */
	private final float WEIGHT_TOTAL = 10;
	private final float WEIGHT_BTN_ABC = 1.5f;
	private final float WEIGHT_BTN_BACKSPACE = 1.5f;
	/**
	 * True by default; when false, the backspace is hidden and its weight goes to the tabs.
	 */
	private boolean iShowDeleteButton = true;
	/**
	 * False unless set by a constructor that takes it, which gives the "ABC" text button instead
	 * of the icon.
	 */
	private boolean isOnKeyboardIcon;
	
	//Default constructor - fix bottom group
	public KeyboardPanelGroup(Context aContext)
	{
		// Passes tab style 2, not on top, and indicator line on to the parent.
		super(aContext, 2, false, true);
	}
	
	public KeyboardPanelGroup(Context aContext, int aTabStyle, boolean aShowDeleteButton)
	{
		super(aContext, aTabStyle);
		iShowDeleteButton = aShowDeleteButton;
	}
	
	public KeyboardPanelGroup(Context aContext, int aTabStyle, boolean aIsOnTop, boolean aShowDeleteButton)
	{
		super(aContext,aTabStyle,aIsOnTop);
		iShowDeleteButton=aShowDeleteButton;	
	}
	
	public KeyboardPanelGroup(Context aContext, int aTabStyle, boolean aIsOnTop, boolean aShowIndicatorLine,boolean aShowDeleteButton, boolean aIsOnKeyboardIcon)
	{
		super(aContext,aTabStyle,aIsOnTop,aShowIndicatorLine);
		iShowDeleteButton=aShowDeleteButton;
		isOnKeyboardIcon = aIsOnKeyboardIcon;
	}

	public KeyboardPanelGroup(Context aContext, int aTabStyle, boolean aIsOnTop, boolean aShowIndicatorLine,boolean aShowDeleteButton, boolean aIsOnKeyboardIcon, boolean showBackgroundState)
	{
		super(aContext,aTabStyle,aIsOnTop, aShowIndicatorLine, showBackgroundState);
		iShowDeleteButton=aShowDeleteButton;
		isOnKeyboardIcon = aIsOnKeyboardIcon;
	}
	
	@Override
	public View onCreate(Bundle aSavedInstanceState)
	{
		View v = super.onCreate(aSavedInstanceState);
		// Paging is turned off, so panels change only through the tabs.
		iPager.setPagingSwipe(false);
		//add "ABC" button to the tabs
		View tabsLayout = v.findViewById(33445566);
		
		// Without the tabs layout the view is returned unchanged and both button fields stay null.
		if (tabsLayout != null)
		{			
			KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
			int color = 0;
			int deleteImageRes = 0;
			LinearLayout.LayoutParams params = null;
			// -1 is MATCH_PARENT's value, so these params fill both width and height.
			LinearLayout.LayoutParams params2= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -1);
			params2.gravity = Gravity.CENTER;
			//create new linear layout
			LinearLayout linearLayout = new LinearLayout(iContext);
			linearLayout.setBackgroundColor(kbProps.getColor("emojisTopPanel"));
			linearLayout.setWeightSum(WEIGHT_TOTAL);
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			//create ABC button according to theme
			if(kbProps.isDark())
			{				
				// Dark themes use the dark label colour and the white back drawable; light themes
				// use the light colour and the black drawable.
				color = iContext.getResources().getColor(R.color.speed_dial_lbl_selected_color_dark);
				deleteImageRes = R.drawable.back_tab_white_selected;
			}				
			else
			{
				color = iContext.getResources().getColor(R.color.speed_dial_lbl_selected_color_light);	
				deleteImageRes =R.drawable.back_tab_black_selected;
			}		

			ImageView btnKeyboardIcon = null;

			btnKeyboard = new LinearLayout(iContext);
			// Zero width lets the weight alone decide the button's share of the row.
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			ViewUtils.setBackground(btnKeyboard, iContext.getResources().getDrawable(R.drawable.btn_general_ginger));
			
			// Large tablets in landscape get 0.6, other large tablets 0.975, all other devices
			// 1.5; the backspace below uses the same split.
			if(Utils.isTabletLarge(iContext)&&Utils.isLandsacpeMode(iContext))
				params.weight = 0.6f;
			else if(Utils.isTabletLarge(iContext))
				params.weight = 0.975f;
			else
				params.weight = WEIGHT_BTN_ABC ;
				
					
			
			//add keyboard icon text button
			if(isOnKeyboardIcon)
				{					
					// The white icon is the default and is swapped for the dark icon when the
					// theme is dark.
					int keyboardImageRes = R.drawable.keyboard_tab_icon_white_selected;
					if(kbProps.isDark())
					{
						keyboardImageRes = R.drawable.keyboard_tab_icon_dark_selected;	
					}
					
					btnKeyboardIcon = new ImageView(iContext);
					btnKeyboardIcon.setImageResource(keyboardImageRes);
					btnKeyboardIcon.setScaleType(ImageView.ScaleType.CENTER);
					params.gravity = Gravity.CENTER;
					btnKeyboardIcon.setLayoutParams(params2);
					
					btnKeyboard.setLayoutParams(params2);
					
					btnKeyboard.addView(btnKeyboardIcon);
					
					linearLayout.addView(btnKeyboard, params);
				}
			//add ABC text button
			else 
			{
				TextView btnAbc = new TextView(iContext);
				
				btnAbc.setText(BTN_ABC_TEXT);
				btnAbc.setGravity(Gravity.CENTER);
				btnAbc.setTextColor(color);
				btnAbc.setTextSize(Utils.getDpsFromPixels(iContext,iContext.getResources().getDimension(R.dimen.panel_abc_btn_text_size)));
				btnAbc.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
				btnAbc.setLayoutParams(params2);
				btnKeyboard.setLayoutParams(params2);
				
				btnKeyboard.addView(btnAbc);
				linearLayout.addView(btnKeyboard, params);
			}
			LinearLayout.LayoutParams paramsInnerTabs = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Tabs take what the buttons leave of 10. On a large tablet in landscape: 10 - 1.2 =
			// 8.8, and 0.6 for each button brings the total to 10. In portrait: 10 - 1.95 = 8.05
			// plus 2 x 0.975. On other devices: 10 - 3 = 7 plus 2 x 1.5. Without the delete
			// button: 10 minus the ABC weight alone.
			if(Utils.isTabletLarge(iContext)&&Utils.isLandsacpeMode(iContext))
			{
				//if it need to remove the delete button

				paramsInnerTabs.weight = (float) (WEIGHT_TOTAL -( iShowDeleteButton ? 1.2000000000000002 : 0.6));//to make 0.6 weight
			}
			else if(Utils.isTabletLarge(iContext))
			{
				paramsInnerTabs.weight = (float) (WEIGHT_TOTAL -( iShowDeleteButton ? 1.9500000000000002 : 0.975));//to make 0.975 weight
			}
			else
			{
				paramsInnerTabs.weight = WEIGHT_TOTAL -( iShowDeleteButton ? WEIGHT_BTN_BACKSPACE * 2: WEIGHT_BTN_ABC);
			}
			//extract existing tabslayout and reposition it
			ViewGroup parent = (ViewGroup)tabsLayout.getParent();
			// A view can have only one parent, so the tabs must be removed before they are added
			// to the row, or addView throws.
			parent.removeView(tabsLayout);
			linearLayout.addView(tabsLayout,paramsInnerTabs);
			// Index 0 puts the row first in the parent; index 1 places it after the first child.
			parent.addView(linearLayout, iIsTabsOnTop? 0 :1);	
			
			//add backspace image button
			btnBackspace = new ImageView(iContext);
			btnBackspace.setImageResource(deleteImageRes);
			btnBackspace.setScaleType(ImageView.ScaleType.CENTER);
			// A new params object keeps the keyboard button's params, already handed to the row,
			// untouched.
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			//smaller backspace for large tablets
			if(Utils.isTabletLarge(iContext)&&Utils.isLandsacpeMode(iContext))
				params.weight = 0.6f;
			else if(Utils.isTabletLarge(iContext))
				params.weight = 0.975f;
			else
				params.weight = WEIGHT_BTN_BACKSPACE;
			params.gravity = Gravity.CENTER;
			linearLayout.addView(btnBackspace, params);
			ViewUtils.setBackground(btnBackspace, iContext.getResources().getDrawable(R.drawable.btn_general_ginger));
			if(!iShowDeleteButton)
			{
				// GONE takes no space, which matches the tabs' weight worked out without the
				// backspace share.
				btnBackspace.setVisibility(View.GONE);

			}
		}
		
		return v;
	}

	public View getAbcButton()
	{
		// Returns the container layout in both icon and text modes, or null before onCreate has
		// built it.
		return btnKeyboard;
	}
	
	public View getBackspaceButton()
	{
		return btnBackspace;
	}

}

/*
 * Groups five sticker tabs into one panel group, building each tab at construction. Each tab's
 * sticker drawables are found by name at runtime, and a brand logo is appended as the last entry.
 * Each tab icon is a state drawable whose images are chosen by whether the selected keyboard theme
 * is dark. onPause clears every tab's cache before the group's own pause.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;

import junit.framework.Assert;

public class StickersMainPanel extends PanelGroup {

	/**
	 * The order of this list sets the order in which the tabs are added.
	 */
	private ArrayList<StickersPanel> iStickerPanels;
	private KBThemeProps kbThemeProps;

	public StickersMainPanel(Context aContext) {
		super(aContext,2,true,true, false);
		iStickerPanels = new ArrayList<StickersPanel>();
		// Must be read before any createStickerPanel call, because that method reads kbThemeProps.
		kbThemeProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

		//set tabs
		iStickerPanels.add(createStickerPanel(aContext,"Lovebirds","swyft","tab2",16));
		iStickerPanels.add(createStickerPanel(aContext,"Leopold","swyft","tab3",20));
		iStickerPanels.add(createStickerPanel(aContext,"Harley","swyft","tab4",14));
		iStickerPanels.add(createStickerPanel(aContext,"Hollybunny","swyft","tab5",20));
		iStickerPanels.add(createStickerPanel(aContext,"Caricature","anyways","tab6",20));

		addStickersPanels();

	}

	private void addStickersPanels() {
		for(StickersPanel s: iStickerPanels)
			addPanel(s);
	}

	private StickersPanel createStickerPanel (Context context, String name,String brand, String iconAsset, int numOfAssets) {
		ArrayList<Integer> StickerAssetsList = new ArrayList<>();
		Assert.assertNotNull(context);
		// Names are built from the lowercased tab name. For example, "Harley" with 14 gives
		// sticker_harley_1 to sticker_harley_14, plus the logo, for 15 entries. getIdentifier
		// returns 0 for a name it cannot find.
		for(int i=1; i <= numOfAssets; i++)
			StickerAssetsList.add(context.getResources().getIdentifier("sticker_"+name.toLowerCase() +"_"+i , "drawable", context.getPackageName()));

		int resourceLogo;
		// Case-insensitive check; any other brand string gets the other logo.
		if(brand.equalsIgnoreCase("anyways"))
			resourceLogo = R.drawable.powered_by_aniways_black ;
		else
			resourceLogo =R.drawable.powered_by_swytf_black;

		StickerAssetsList.add(resourceLogo);

		StickersPanel retStickerPanel = new StickersPanel(context, StickerAssetsList, name);

		int idUp, idDown;
		// Dark themes use black icons. For example, "tab3" resolves tab3_icon_black_up and
		// tab3_icon_black_down.
		if(kbThemeProps.isDark()){
			idUp =  context.getResources().getIdentifier(iconAsset + "_icon_black_up", "drawable", context.getPackageName());
			idDown =  context.getResources().getIdentifier(iconAsset + "_icon_black_down", "drawable", context.getPackageName());
		}else{
			idUp =  context.getResources().getIdentifier(iconAsset + "_icon_white_up", "drawable", context.getPackageName());
			idDown =  context.getResources().getIdentifier(iconAsset + "_icon_white_down", "drawable", context.getPackageName());
		}

		Drawable up = context.getResources().getDrawable(idUp);
		Drawable selected = context.getResources().getDrawable(idDown);
		// The down image, named selected here, goes in the fourth slot and the up image in the
		// first; the remaining slots are null.
		Drawable stateDrawable = ViewUtils.getStatesDrawable(up, null, null, selected, null);

		retStickerPanel.setIcon(stateDrawable);

		return retStickerPanel;
	}

	@Override
	public void onPause() {
		// Each tab's cache is cleared before the group's own pause runs.
		clearCache();
		super.onPause();
	}

	public void clearCache(){
		for(StickersPanel s: iStickerPanels)
			s.cleanCache();
	}

}

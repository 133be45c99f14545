package com.evvofen.widget.hubmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.widget.GingerPopupMenu;

import java.util.ArrayList;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

/**
 * The keyboard's hub menu: write the text in the app, review its corrections, rephrase it. The
 * chosen option goes to the command handler with the text of the editor (or of the region set).
 */
public class GingerHubMenu extends GingerPopupMenu implements GingerPopupMenu.GingerPopupMenuListener {

	/** What the menu offers and where it shows. */
	public static class Settings {
		public boolean hideWriteOption;
		public boolean hideReviewOption;
		public boolean hideRephraseOption;
		public boolean clearSelectionMark;
		public String sourceAppPackage;
		public String sourceEditorId;
		/** The y of the popup's bottom edge in the window; 0 shows it above the anchor. */
		public int popupBottomLocation;
		public boolean popupFrameNoBubble;
	}

	private Settings iSettings = new Settings();
	private CommandHandler iCommandHandler;
	private int iRegionStart = -1;
	private int iRegionEnd = -1;

	public GingerHubMenu(Context aContext) {
		super(aContext);
		setOnGingerPopupMenuListener(this);
	}

	public void setSettings(Settings aSettings) {
		iSettings = aSettings;
	}

	public void setCommandHandler(CommandHandler aCommandHandler) {
		iCommandHandler = aCommandHandler;
	}

	/** The options work on the text from aStart to aEnd instead of the whole editor. */
	public void setPredefineRegion(int aStart, int aEnd) {
		iRegionStart = aStart;
		iRegionEnd = aEnd;
	}

	public void show(View aAnchor, GingerLatinIMEAdapter aIme, GingerCandidateView aCandidateView,
			PopupWindow.OnDismissListener aOnDismissListener) {
		ArrayList<ItemData> row = new ArrayList<ItemData>();
		if (!iSettings.hideWriteOption) {
			row.add(item("Write", Definitions.APP_CMD_OPEN_EDITOR));
		}
		if (!iSettings.hideReviewOption) {
			row.add(item("Review", Definitions.APP_CMD_OPEN_REVIEW));
		}
		if (!iSettings.hideRephraseOption) {
			row.add(item("Rephrase", Definitions.APP_CMD_OPEN_REPHRASE));
		}
		ArrayList<ArrayList<ItemData>> items = new ArrayList<ArrayList<ItemData>>();
		items.add(row);
		setItems(items);
		setOnDismissListener(aOnDismissListener);
		int[] xy = new int[2];
		aAnchor.getLocationInWindow(xy);
		int bottom = iSettings.popupBottomLocation > 0 ? iSettings.popupBottomLocation : xy[1];
		show(aAnchor, Gravity.NO_GRAVITY, bottom);
	}

	private static ItemData item(String aText, int aCommand) {
		ItemData data = new ItemData();
		data.text = aText;
		data.tag = aCommand;
		return data;
	}

	@Override
	public void onItemSelected(View aView, ItemData aData) {
		dismiss();
		if (iCommandHandler != null && aData.tag instanceof Integer) {
			iCommandHandler.onHandleCommand((Integer) aData.tag, getText(), null);
		}
	}

	private String getText() {
		String text = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
		if (text == null) {
			return "";
		}
		if (iRegionStart >= 0 && iRegionStart < iRegionEnd && iRegionEnd <= text.length()) {
			return text.substring(iRegionStart, iRegionEnd);
		}
		return text;
	}
}

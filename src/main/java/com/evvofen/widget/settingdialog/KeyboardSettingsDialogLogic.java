/*
 * Binds click handling for the quick-settings buttons found inside a given view and turns each
 * click into an action. Depending on the button, that action is a numbered command offered first
 * to an optional CommandHandler and otherwise sent by explicit Intent to an external activity, or
 * a direct share sheet, theme editor, ads wall or upgrades screen. setLayout looks up the buttons
 * once, in the view constructor; any ID missing from the layout leaves its field null and is
 * skipped. When a click's action succeeds, onClick runs the listener passed to the constructor,
 * which the owning dialog uses to close itself. The translate action reads the editor's text and
 * selection from KeyboardController and passes along the selected text or the word at the cursor.
 */
package com.evvofen.widget.settingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.common.R;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.StartAppUtils;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class KeyboardSettingsDialogLogic implements View.OnClickListener {
    private static final String TAG = KeyboardSettingsDialogLogic.class.getSimpleName();
    public static final String BI_KEYBOARD_SETTINGS_NAME = "HubShortcutMenu";
    private View btnSettings;
    private View btnInvite;

    private View btnUpgrades;
    private View btnMoreApps;
    private View btnTranslate;
    private View btnResizeKeyboard;
    private View btnThemes;
    private View btnGingerPage;
    private View btnLanguages;
    private View btnCreateTheme;
    private View iViewLayout;
    private View btnSmartTyping;
    private Context iContext;
    private GingerKeyboardSettings iKeyboardSettings;
    /**
     * When null, getBiAppToolLocation falls back to BI_KEYBOARD_SETTINGS_NAME.
     */
    private String iBiAppToolName=null;
    private Runnable iCommandHandledListener;
    private CommandHandler iCommandHandler;
    private GingerCandidateView.ImeTextContext iTextContext;
    private GingerCandidateViewLogic.TextContextInterface iTextContextEx;
    private int iStart;
    private int iEnd;
    private boolean iUsePredefineRegion;
    String iBILocation ="";
    private AppUtils.OpenCreateThemeScreenLocation iCreateThemeScreenLocation = AppUtils.OpenCreateThemeScreenLocation.KB_QUICK_SETTINGS;
    private Vector<View> oprationsOnText = new Vector<View>();

    /**
     * This constructor does not call setLayout, so no button is looked up or wired. Only the
     * public actions, such as openGingerStore and openCreateTheme, are usable until views are
     * supplied through the setters.
     */
    public KeyboardSettingsDialogLogic(Context aContext, String iBILocation) {
        iContext = aContext;
        this.iBILocation = iBILocation;
    }

    @SuppressWarnings("ConstantConditions")
    public KeyboardSettingsDialogLogic(View aViewLayout, Runnable aCommandHandledListener, String iBILocation) {
        // Rejected up front because setLayout calls findViewById on the layout.
        if (aViewLayout == null) {
            throw new NullPointerException("Unable to build GingerAppViewLogic, aViewLayout == null !");
        }
        iContext = aViewLayout.getContext();
        iViewLayout = aViewLayout;
        iCommandHandledListener  =aCommandHandledListener;
        this.iBILocation = iBILocation;
        setLayout();
    }


    /**
     * The setBtn setters only store the view. onClick matches views by identity, so a view set
     * here reacts only if the caller also registers this logic as that view's click listener.
     */
    public void setBtnCreateTheme(View value)
    {
         btnCreateTheme = value;
    }

    public void setBtnThemes(View value)
    {
        btnThemes = value;
    }

    public void setBtnInvite(View value)
    {
        btnInvite = value;
    }

    public void setBtnSettings(View value)
    {
        btnSettings = value;
    }

    public void setBtnLanguages(View value)
    {
        btnLanguages = value;
    }

    public void setBtnSmartTyping(View value)
    {
        btnSmartTyping = value;
    }

    public void setBtnGingerPage(View value)
    {
        btnGingerPage = value;
    }

    public void setBtnResizeKeyboard(View value)
    {
        btnResizeKeyboard = value;
    }

    private void setLayout() {


        btnInvite = iViewLayout.findViewById(R.id.btnTellAFriend);
        btnThemes = iViewLayout.findViewById(R.id.btnThemes);
        btnSettings = iViewLayout.findViewById(R.id.btnSettings);
        btnCreateTheme = iViewLayout.findViewById(R.id.btnCreateTheme);
        btnLanguages = iViewLayout.findViewById(R.id.btnLanguages);
        btnSmartTyping = iViewLayout.findViewById(R.id.btnSmartTyping);
        btnGingerPage = iViewLayout.findViewById(R.id.btnGingerPage);
        btnResizeKeyboard = iViewLayout.findViewById(R.id.btnResize);
        btnTranslate = iViewLayout.findViewById(R.id.btnTranslate);
        btnMoreApps = iViewLayout.findViewById(R.id.btnMoreApps);
        btnUpgrades = iViewLayout.findViewById(R.id.btnUpgrades);

                // Each button that was found is expected to contain a TextView with ID lblTitle,
                // and initTextLines reads its text.
                List<TextView> lines = new ArrayList<TextView>();
        if (btnInvite != null) {
            lines.add((TextView) btnInvite.findViewById(R.id.lblTitle));
        }
        if (btnThemes != null) {
            lines.add((TextView) btnThemes.findViewById(R.id.lblTitle));
        }
        if (btnSettings != null) {
            lines.add((TextView) btnSettings.findViewById(R.id.lblTitle));
        }
        if (btnCreateTheme != null) {
            lines.add((TextView) btnCreateTheme.findViewById(R.id.lblTitle));
        }
        if (btnLanguages != null) {
            lines.add((TextView) btnLanguages.findViewById(R.id.lblTitle));
        }
        if (btnSmartTyping != null) {
            lines.add((TextView) btnSmartTyping.findViewById(R.id.lblTitle));
        }
        if (btnGingerPage != null) {
            lines.add((TextView) btnGingerPage.findViewById(R.id.lblTitle));
        }
        if (btnResizeKeyboard != null) {
            lines.add((TextView) btnResizeKeyboard.findViewById(R.id.lblTitle));
        }
        if (btnTranslate != null) {
            lines.add((TextView) btnTranslate.findViewById(R.id.lblTitle));
        }
        if (btnMoreApps != null) {
            lines.add((TextView) btnMoreApps.findViewById(R.id.lblTitle));
        }
        if (btnUpgrades != null) {
            lines.add((TextView) btnUpgrades.findViewById(R.id.lblTitle));
        }

        initTextLines(lines);


        if (btnInvite != null) {
            btnInvite.setOnClickListener(this);
        }
        if (btnThemes != null) {
            btnThemes.setOnClickListener(this);
        }
        if (btnCreateTheme != null) {
            btnCreateTheme.setOnClickListener(this);
        }
        if (btnSettings != null) {
            btnSettings.setOnClickListener(this);
        }
        if (btnLanguages != null) {
            btnLanguages.setOnClickListener(this);
        }
        if (btnSmartTyping != null) {
            btnSmartTyping.setOnClickListener(this);
        }
        if (btnGingerPage != null) {
            btnGingerPage.setOnClickListener(this);
        }
        if (btnResizeKeyboard != null) {
            btnResizeKeyboard.setOnClickListener(this);
        }
        if (btnTranslate != null) {
            btnTranslate.setOnClickListener(this);
        }
        if (btnMoreApps != null) {
            btnMoreApps.setOnClickListener(this);
        }
        if (btnUpgrades != null) {
            btnUpgrades.setOnClickListener(this);
        }

        // The page button is shown only when ENABLE_DISCOVER is false. Its click listener is
        // attached either way.
        if (btnGingerPage != null) {
            if (!Definitions.ENABLE_DISCOVER) {
                btnGingerPage.setVisibility(View.VISIBLE);
            } else {
                btnGingerPage.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Views are matched by reference in this order, and the first match wins. A view that matches
     * nothing leaves lSucceeded false, so the dialog stays open. Invite, create theme, more apps
     * and upgrades always count as successes, while the other actions use the result of the
     * command path.
     */
    @Override
    public void onClick(View view) {

        boolean lSucceeded = false;

        if (view == btnInvite) {
            shareApp();
            lSucceeded=true;
            BIEvents.sendAppToolsUsage("InviteAFriend", getBiAppToolLocation());
            AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.0f);
        } else if (view == btnCreateTheme) {
            launchCreateTheme();
            lSucceeded=true;
        } else if (view == btnSettings) {
            lSucceeded = openGingerAppWithCommand(17, null, null);
        } else if (view == btnThemes) {
            BIEvents.setAccessStoreFrom(iBILocation);
            lSucceeded = openGingerStore();
        } else if (view == btnLanguages) {
            lSucceeded = openGingerAppWithCommand(20, null, null);
        } else if (view == btnSmartTyping) {
            lSucceeded = openGingerAppWithCommand(21, null, null);
        } else if (view == btnResizeKeyboard) {
            // Resize goes only to the command handler, never to the external app. With no handler,
            // or if the handler returns false, the click does nothing visible and the dialog stays
            // open.
            BIEvents.sendAppToolsUsage("Resize", getBiAppToolLocation());
            //it should be handled by the Keyboard and not by Ginger
            if (iCommandHandler != null) {
                lSucceeded = iCommandHandler.onHandleCommand(22, null, null);
            }
        } else if (view == btnGingerPage) {
            lSucceeded = openGingerAppWithCommand(0, null, null);
        } else if (view == btnTranslate) {

            lSucceeded = handleTranslate();
        } else if (view == btnMoreApps) {

            StartAppUtils.launchWall(iContext, iBILocation, StartAppUtils.AD_MODE_IN_HUB);

            lSucceeded = true;
        } else if (view == btnUpgrades) {
            BIEvents.sendAppToolsUsage("Upgrades", getBiAppToolLocation());
            AppUtils.openUpgradesScreen(iContext, iBILocation, true);
            lSucceeded = true;
        }

        // The listener runs only after an action has reported success.
        if (lSucceeded) {
            if (iCommandHandledListener != null) {
                iCommandHandledListener.run();
            }
        }


    }


    /**
     * Without a created keyboard, command 4 is sent with no text. Otherwise the editor's whole
     * text and current selection are read. For example, with "hello world" and selection 0..5, the
     * focused text "hello" replaces the whole text; if no content is found, the whole text is
     * sent. The selection values must be non-null, because they are unboxed into int parameters.
     */
    private boolean handleTranslate() {
        boolean res = false;

        if (!KeyboardController.isCreated()) {
            res = openGingerAppWithCommand(4, null, null);
        }
        else {

            String lText = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
            Integer start = KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart();
            Integer end = KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd();
            ContextualElement ce = getContextualElement(lText, start, end);
            final String lPassedText = getFocusedTextOrCursorWord(lText, false, start, end);

            if (Utils.hasContent(lPassedText))
            {
                lText=lPassedText;
            }

             res  = openGingerAppWithCommand(4, lText, ce,start, end);
        }

        return res;
    }

    /**
     * Only single-word titles, those with no space, are held to one line and cut with an ellipsis
     * at the end. Titles with spaces may still wrap onto more lines.
     */
    private void initTextLines(List<TextView> lines) {

        for (TextView line : lines) {
            if (!line.getText().toString().contains(" ")) {
                line.setLines(1);
                line.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    private void shareApp() {
        // Only sharing through an app is reported, both to BI and to the web service; a deferred
        // share does nothing.
        GingerShareTextDialogListener lListener = new GingerShareTextDialogListener() {
            @Override
            public void TextSharedViaApp(String AppName, String aPresentingTool) {
                BIEvents.sendTellAFriendRequest(AppName, false);
                UnsWS.sendMobileInviteFriend();
            }

            @Override
            public void TextSharedViaAppLater() {

            }
        };

        String lText = "";

        // Kindle devices get a separate share message; the subject and URL are the same for all
        // devices.
        if (Utils.isKindleDevice()) {
            lText = iContext.getString(R.string.share_app_meassege_kindle);
        }
        else {
            lText = iContext.getString(R.string.share_app_meassege);
        }

        String lSubject = iContext.getString(R.string.share_app_subject);
        String lUrl = iContext.getString(R.string.share_app_url);

        ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(iContext);
        ShareUsingBottomSheet shareUsingBottomSheet = builder.setGingerShareTextDialogListener(lListener)
                .setText(lText).setSubject(lSubject).setThemeUrl(lUrl).setShareJustLinkToFacebook(true).setInShareAppMode(true).create();
        shareUsingBottomSheet.show();
    }

    /**
     * Delegates with null selection bounds, so the Intent carries no selection extras.
     */
    private boolean openGingerAppWithCommand(int aCmd, String aText, ContextualElement aContextualElement) {
        return this.openGingerAppWithCommand(aCmd, aText, aContextualElement, null, null);
    }

    /**
     * The BI location is set before anything else, so it applies whether the handler or the Intent
     * takes the command. If the handler returns true, no Intent is built. The handler receives the
     * ContextualElement but not the selection, while the Intent receives the selection but not the
     * ContextualElement.
     */
    private boolean openGingerAppWithCommand(int aCmd, String aText, ContextualElement aContextualElement, Integer aSelStart, Integer aSelEnd) {

        BIEvents.setAppToolUsageLocation(getBiAppToolLocation());

        if (iCommandHandler != null) {
            if (iCommandHandler.onHandleCommand(aCmd, aText, aContextualElement)) {
                return true;
            }
        }
        String appPackageName = Definitions.GINGER_APP_PACKAGE_NAME;
        Intent intentService = new Intent();
        intentService.setClassName(appPackageName, "com.evvofen.android.app.activities.MainActivity");
        intentService.putExtra("cmd", aCmd);
        intentService.putExtra("text", aText);
        if (aSelStart != null) {
            intentService.putExtra("text-selection-start", aSelStart);
        }
        if (aSelEnd != null) {
            intentService.putExtra("text-selection-end", aSelEnd);
        }

        // The source package is added only when a keyboard exists, and the editor ID only after
        // setKeyboardSettings has been called.
        if (KeyboardController.isCreated()) {
            intentService.putExtra("source-app-package", KeyboardController.getInstance().getEditorInfo().getPackageName());

        }
        if (iKeyboardSettings != null) {
            intentService.putExtra("source-editor-id", iKeyboardSettings.getImeTextContext().getEditorId());
        }
        // NEW_TASK is required to start an activity from a non-Activity context such as an input
        // method. CLEAR_TOP reuses a running instance of the target activity, and
        // EXCLUDE_FROM_RECENTS keeps the launched task out of the recents list.
        intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            iContext.startActivity(intentService);
        } catch (ActivityNotFoundException ex) {
            ToastCentered.makeText(iContext, "Ginger App is not installed on this device", Toast.LENGTH_LONG).show();
        }

        // Returns true once the launch has been attempted, including after
        // ActivityNotFoundException, when a toast is shown instead.
        return true;
    }

    /**
     * Sends command 5 through the same handler-then-Intent path.
     */
    public boolean openGingerStore() {
        return openGingerAppWithCommand(5, null, null);
    }

    public void openCreateTheme() {
        launchCreateTheme();
    }

    public void setCommandHandler(CommandHandler aCommandHandler) {
        iCommandHandler = aCommandHandler;

    }

    public void setBiAppToolLocation(String aLocation) {
        iBiAppToolName = aLocation;

    }
    private String getBiAppToolLocation() {
        if (iBiAppToolName==null){
            return  BI_KEYBOARD_SETTINGS_NAME;
        }
        else {
            return  iBiAppToolName;
        }
    }

    private void launchCreateTheme() {

        AppUtils.openCreateThemeScreen(iContext,iCreateThemeScreenLocation);

    }

    /**
     * Overrides the default location, KB_QUICK_SETTINGS, that launchCreateTheme passes to the
     * theme screen.
     */
    public void setCreateThemeScreenLocation(AppUtils.OpenCreateThemeScreenLocation aLoction) {

        iCreateThemeScreenLocation = aLoction;
    }

    public void setKeyboardSettings(GingerKeyboardSettings aKeyboardSettings) {
        iKeyboardSettings = aKeyboardSettings;
    }

    /**
     * A start of -1 means there is no cursor and gives an empty element. Leading end-of-word
     * characters inside the selection are skipped. For example, a selection 4..6 made only of such
     * characters advances start to 5 and then to 6, which equals end, so an empty element is
     * returned. If the character before start is a space, the word is taken at start - 1 instead.
     */
    private ContextualElement getContextualElement(String text, int aSelectionStart, int aSelectionEnd) {
        //get contextual element
        int start = aSelectionStart;
        int end = aSelectionEnd;

        if (start == -1) {
            return new ContextualElement();
        }

        // Runs only while start < end, so a bare cursor (start == end) skips straight to the word
        // lookup.
        while (start < end) {
            if (GingerTextUtils.isEOWChar(text.charAt(start))) {
                if (++start == end) {
                    return new ContextualElement();
                }
            } else {
                break;
            }
        }

        GingerTextUtils.SentenceInText ce = GingerTextUtils.getWordAtPos(text, start);
        if (start > 0 && text.length() >= start - 1) {
            if (text.charAt(start - 1) == ' ') {
                ce = GingerTextUtils.getWordAtPos(text, start - 1);
            }
        }
        return ContextualElement.createSelectedTextContextualElement(ce.sentence, text, ce.start);
    }

    /**
     * A start of -1 gives "". A selection inside the text gives the trimmed substring; for
     * example, "hello world" with 0..5 gives "hello". Otherwise, if aSelectedOnly is false, the
     * result is the trimmed word at the cursor, or null if the lookup has no sentence. If
     * aSelectedOnly is true, the result is "".
     */
    private String getFocusedTextOrCursorWord(String text, boolean aSelectedOnly, int aSelectionStart, int aSelectionEnd) {
        int start = aSelectionStart;
        int end = aSelectionEnd;

        if (start == -1) {
            return "";
        }

        String selectedText = null;
        if (start < end && end <= text.length()) {
            selectedText = text.substring(start, end).trim();
        } else if (!aSelectedOnly) {
            GingerTextUtils.SentenceInText ce = GingerTextUtils.getWordAtPos(text, start);
            // The space check is skipped when the cursor is at position 0 or at the end of the
            // text. For example, with the cursor at 11 in "hello world", the word is looked up at
            // 11 itself.
            if (start > 0 && start < text.length()) {
                if (text.charAt(start - 1) == ' ') {
                    ce = GingerTextUtils.getWordAtPos(text, start - 1);
                }
            }
            selectedText = ce.sentence != null ? ce.sentence.trim() : null;
        } else {
            selectedText = "";
        }
        return selectedText;
    }
}

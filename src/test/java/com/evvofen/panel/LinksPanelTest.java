package com.evvofen.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.activities.CreateThemeActivity;
import com.evvofen.android.app.activities.UpgradesActivity;
import com.evvofen.android.common.R;

import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.LatinKeyboardView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinksPanelTest {

    private AppStarter starter;
    private Activity main;
    private ImeHost host;

    /** The user set up the app and left it running; the keyboard types in another app's field. */
    @Before
    public void leaveTheAppAndType() throws Exception {
        ServiceStandIn.ensureRunning();
        TestProcess.newProcess();
        starter = new AppStarter();
        main = starter.launch();
        starter.leave();
        host = new ImeHost();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    /** Opens the Ginger zone at its Links and taps the button aId there. */
    private static void tapOnLinks(int aId) throws Exception {
        LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Links);
        LatinIME.getInstance().switchToGingerZone(true, false);
        // Its buttons show from 200 ms on, by the main thread's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View button = ImeHost.findShown((View) LatinIME.getInstance().getInputView().getParent(), aId);
        assertNotNull("no button " + aId + " on Links", button);
        button.performClick();
    }

    /**
     * The user left the app running; typing in another app (a notes app), the text selected, the smart
     * bar's Open has the main screen made anew with it in send-back mode: an edit there goes back into
     * the field with Copy's Yes.
     */
    @Test
    public void smartBarOpenSendsTheEditBackToTheField() throws Exception {
        host.type("She go home.");
        host.field.selectAll();
        AppStarter.settle(500);
        host.tapSmartBar("Open");
        Activity editor = starter.follow(host.activity);
        assertTrue(main.isDestroyed());
        EditText text = (EditText) editor.findViewById(com.evvofen.android.page.R.id.txtEditor);
        assertEquals("She go home.", text.getText().toString());
        text.setText("She goes home.");
        shadowOf(editor).clickMenuItem(com.evvofen.android.page.R.id.action_copy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStarter.settle(2000);
        assertEquals("She goes home.", host.field.getText().toString());
    }

    /**
     * The user set up the app and left it; typing in another app, the keyboard's Links open the app
     * (NEW_TASK|CLEAR_TOP: the running main screen is made anew), whose editor offers to send its text
     * back: Yes puts it into the field; then the themes store with the stand-in's products, the theme
     * creator and the upgrades.
     */
    @Test
    public void linksOpenTheStoreTheThemeCreatorAndTheUpgrades() throws Exception {
        tapOnLinks(R.id.btnGingerPage);
        Activity editor = starter.follow(host.activity);
        assertTrue(main.isDestroyed());
        ((EditText) editor.findViewById(com.evvofen.android.page.R.id.txtEditor)).setText("She goes home.");
        shadowOf(editor).clickMenuItem(com.evvofen.android.page.R.id.action_copy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStarter.settle(2000);
        assertEquals("She goes home.", host.field.getText().toString());

        tapOnLinks(R.id.btnThemes);
        Activity store = starter.follow(host.activity);
        TestProcess.await("the store's products", () -> AppStarter.texts(store).containsAll(Arrays.asList("Classic", "Ocean")));

        tapOnLinks(R.id.btnCreateTheme);
        Activity creator = starter.follow(host.activity);
        assertEquals(CreateThemeActivity.class, creator.getClass());
        assertTrue(AppStarter.texts(creator).containsAll(Arrays.asList("Camera", "Gallery", "Colors", "Brightness")));

        tapOnLinks(R.id.btnUpgrades);
        Activity upgrades = starter.follow(host.activity);
        assertEquals(UpgradesActivity.class, upgrades.getClass());
        assertTrue(AppStarter.texts(upgrades).containsAll(Arrays.asList("Unlimited Corrections", "Remove Ads")));
    }
}

package com.evvofen.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.activities.CreateThemeActivity;
import com.evvofen.android.app.activities.UpgradesActivity;
import com.evvofen.android.common.R;

import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.LatinKeyboardView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinksPanelTest {

    /** Opens the Ginger zone at its Links and taps the button aId there. */
    private static void tapOnLinks(int aId) throws Exception {
        LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Links);
        LatinIME.getInstance().switchToGingerZone(true, false);
        AppStarter.settle(500);
        View button = ImeHost.findShown((View) LatinIME.getInstance().getInputView().getParent(), aId);
        assertNotNull("no button " + aId + " on Links", button);
        button.performClick();
    }

    /**
     * The user set up the app and left it; typing in another app, the keyboard's Links open the
     * themes store with the stand-in's products, the theme creator and the upgrades.
     */
    @Test
    public void linksOpenTheStoreTheThemeCreatorAndTheUpgrades() throws Exception {
        ServiceStandIn.ensureRunning();
        TestProcess.newProcess();
        AppStarter starter = new AppStarter();
        starter.launch();
        starter.leave();
        ImeHost host = new ImeHost();
        try {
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
        } finally {
            host.close();
        }
    }
}

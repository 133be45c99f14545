/*
 * Robolectric tests for the keyboard's quick-settings buttons, run with a started keyboard
 * service. Each button opens its screen as an activity, and the quick settings must be hidden
 * afterwards; from the settings screen, Help is clicked and the next activity it starts is
 * followed.
 */
package org.draterio.pckeyboard.ginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceActivity;

import org.draterio.pckeyboard.GingerIMESettings;
import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.InputLanguageSelection;
import org.draterio.pckeyboard.PrefScreenHelp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppStarter;

/** The keyboard's quick settings: a button opens the keyboard's screen it names and the quick settings close. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    private ImeHost host;

    @Before
    public void startKeyboard() throws Exception {
        host = ImeHost.start();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    /** The languages screen stays open for the user who chose the keyboard. */
    @Test
    public void buttonsOpenTheKeyboardsScreens() {
        Activity languages = host.quickSetting("Languages").get();
        assertEquals(InputLanguageSelection.class, languages.getClass());
        assertFalse(languages.isFinishing());
        assertFalse(host.quickSettingsShown());
        // The check is repeated for Settings, since each button must close the quick settings
        // again.
        assertEquals(GingerIMESettings.class, host.quickSetting("Settings").get().getClass());
        assertFalse(host.quickSettingsShown());
    }

    /** The keyboard settings' Help opens its screen. */
    @Test
    public void settingsHelpOpens() throws Exception {
        // The list row at index i is clicked for the preference titled Help, so the row order has
        // to match the preference order.
        PreferenceActivity settings = (PreferenceActivity) host.quickSetting("Settings").get();
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            if ("Help".contentEquals(settings.getPreferenceScreen().getPreference(i).getTitle())) {
                settings.getListView().performItemClick(settings.getListView().getChildAt(i), i, i);
            }
        }
        // follow() waits up to ten seconds, in one-second steps, for the activity that settings
        // starts, then starts it.
        assertEquals(PrefScreenHelp.class, new AppStarter().follow(settings).getClass());
    }
}

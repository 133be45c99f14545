package org.draterio.pckeyboard.ginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.draterio.pckeyboard.GingerIMESettings;
import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.InputLanguageSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void buttonsOpenTheKeyboardsScreens() {
        assertEquals(InputLanguageSelection.class, host.quickSetting("Languages").get().getClass());
        assertFalse(host.quickSettingsShown());
        assertEquals(GingerIMESettings.class, host.quickSetting("Settings").get().getClass());
        assertFalse(host.quickSettingsShown());
    }
}

/*
 * A Robolectric test for the Resize dialog reached from the quick-settings dialog. A height pick
 * must store its percentage in the preferences and give the service's keyboard that share of the
 * screen height, rounded.
 */
package org.draterio.pckeyboard.ginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The keyboard's quick settings "Resize": the five heights over the keyboard; a pick resizes it. */
@RunWith(RobolectricTestRunner.class)
public class ResizeKeyboardViewTest {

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
    public void pickingAHeightResizesTheKeyboard() {
        LatinIME ime = LatinIME.getInstance();
        ime.launchKeyboardSettingsDialog(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnResize).performClick();
        // The quick-settings dialog was the latest before the click; after it, the latest dialog
        // is the resize one.
        Dialog resize = ShadowDialog.getLatestDialog();
        ResizeKeyboardView view = (ResizeKeyboardView) ((ViewGroup) resize.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(resize.isShowing());

        ((android.view.View) view.keyboardRects[4]).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(42f, PreferenceManager.getDefaultSharedPreferences(host.service).getFloat("keyboard_height_percent", 0f), 0f);
        int screenHeight = host.service.getResources().getDisplayMetrics().heightPixels;
        assertEquals(Math.round(screenHeight * 0.42f), ime.getKeyboard().getHeight());

        ((android.view.View) view.keyboardRects[0]).performClick();
        assertEquals(Math.round(screenHeight * 0.26f), ime.getKeyboard().getHeight());
    }
}

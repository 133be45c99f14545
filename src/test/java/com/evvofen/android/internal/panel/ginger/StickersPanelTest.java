package com.evvofen.android.internal.panel.ginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.view.PermissionActivity;

import org.draterio.pckeyboard.ImeHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The stickers panel of the keyboard, a tab beside the emoji panel: a pack's stickers in a grid, a tap sends one to the app typed into. */
@RunWith(RobolectricTestRunner.class)
public class StickersPanelTest {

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
    public void listsAPackAndSendsASticker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The emoji key, then the panel's Stickers tab: the first pack.
        host.tapCode(-106);
        host.tapText("Stickers");
        GridView grid = host.onScreen(GridView.class);

        // Sixteen stickers and the "powered by" logo after them.
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals(R.drawable.powered_by_swytf_black, grid.getAdapter().getItem(16));
        assertEquals(R.drawable.sticker_lovebirds_3, grid.getAdapter().getItem(2));

        grid.getChildAt(2).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpg", sent.getType());
        assertEquals(ImeHost.FIELD_PACKAGE, sent.getPackage());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
    }

    /** Without the storage permission a tap asks for it and sends nothing before the answer; once it is granted, the sticker goes out. */
    @Test
    public void aStickerWaitsForThePermission() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        host.tapCode(-106);
        host.tapText("Stickers");
        host.onScreen(GridView.class).getChildAt(2).performClick();
        Intent ask = app.getNextStartedActivity();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), PermissionActivity.class), ask.getComponent());
        assertNull(app.getNextStartedActivity());

        app.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(PermissionActivity.class, ask).setup();
        Intent sent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

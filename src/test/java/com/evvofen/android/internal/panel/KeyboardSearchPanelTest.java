package com.evvofen.android.internal.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.utils.RecentUtils;

import java.util.List;

import org.draterio.pckeyboard.ImeHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The search of the keyboard's emoji and GIF panels: its search panel over the keys, whose words find what is sent
 * (with the emojis the host's fonts draw).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardSearchPanelTest {

    private ImeHost host;

    @Before
    public void startKeyboard() throws Exception {
        host = ImeHost.start();
        host.awaitWordPrediction();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    /**
     * After a word typed in the field, two words typed in the emoji panel's search find the emoji of both; a tap
     * sends it to the field after the word.
     */
    @Test
    public void emojiSearchSendsAnEmoji() throws Exception {
        host.type("Hello");
        host.openPanel("Emoji");
        host.tapSearch();
        host.type("red apple");
        assertEquals("red apple", host.searchText());
        assertEquals("Hello", host.field.getText().toString());
        List<TextView> found = host.awaitEmojisFound();
        assertEquals("\uD83C\uDF4E", found.get(0).getText().toString());
        found.get(0).performClick();
        assertEquals("Hello\uD83C\uDF4E", host.field.getText().toString());
    }

    /** A word typed in the GIF panel's search, then its done key: the GIFs tagged with it, and a tap sends one, which the recent GIFs keep. */
    @Test
    public void gifSearchSendsAGif() throws Exception {
        host.openPanel("GIF");
        assertEquals(10, host.awaitGifs().getAdapter().getCount() - 1);
        host.tapSearch();
        host.type("cat");
        host.tapCode(-203);
        GridView found = host.awaitGifs();
        // The cat and the credits after it.
        assertEquals(2, found.getAdapter().getCount());
        String gif = ((GifTag) found.getAdapter().getItem(0)).getUrl();
        assertEquals("https://api.gifs.example/media/brown-triangle.gif", gif);
        Intent sent = host.send(found, 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/gif", sent.getType());
        assertEquals(host.activity.getPackageName(), sent.getPackage());
        assertTrue(RecentUtils.loadRecent(RecentUtils.TYPE_GIPHY, host.activity).contains(gif));
    }
}

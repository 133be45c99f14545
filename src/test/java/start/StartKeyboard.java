package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceActivity;
import android.widget.GridView;
import android.widget.TextView;

import com.evvofen.android.internal.panel.ginger.GamesGridPanel;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.wp.WPConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.draterio.pckeyboard.ImeHost;
import org.draterio.pckeyboard.LatinIME;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ServiceStandIn;

/**
 * Starts the keyboard as the system does (CombinedInputMethodService created and bound, its input
 * view started on a text field), types the characters of -Dkeys on its keys, prints the suggestions
 * on the candidate bar, taps the word -Dpick on it when given, prints what the field received and
 * writes target/keyboard.png: the field with the keyboard and its bar under it. With -Dquick, first
 * taps that button of the quick settings (the settings key's), prints the screen it opened, where
 * -Dtick ticks a language, and writes target/quick.png of it; -Dswitch=true then waits for the dictionary
 * downloads and drags the space bar to the next language before the keys are typed. With -Dpanel (Emoji, GIF, Stickers), in place of the keys: the
 * emoji key and that tab of its panel, the words -Dsearch typed in its search, and the first emoji, GIF or sticker
 * found or shown tapped. With -Dzone (Links, Games, Themes, Settings), in place of the keys: the bar's speed-dial
 * button and that tab of the Ginger zone it opens; on Games, -Dsimon=2 plays Simon to that score and loses, and
 * its Send is tapped (-Dsend times, once by default). -Dkeys given with -Dpanel or -Dzone are typed first.
 * Run: mvn -B -q test -Dtest=StartKeyboard -Dsurefire.failIfNoSpecifiedTests=false -Dkeys="Hell" -Dpick=hello
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartKeyboard {

    @Test
    public void start() throws Exception {
        ServiceStandIn.ensureRunning();
        String keys = System.getProperty("keys", "Hello world.");
        ImeHost host = new ImeHost();
        host.awaitWordPrediction();
        String quick = System.getProperty("quick", "");
        if (!quick.isEmpty()) {
            ActivityController<? extends Activity> opened = host.quickSetting(quick);
            Activity screen = opened == null ? null : opened.get();
            System.out.println("Quick settings '" + quick + "' opened: " + (screen == null ? "nothing" : screen.getClass().getName()));
            if (screen != null) {
                for (String text : AppStarter.texts(screen)) {
                    System.out.println("   " + text);
                }
                String tick = System.getProperty("tick", "");
                if (!tick.isEmpty()) {
                    ImeHost.tickLanguage((PreferenceActivity) screen, tick);
                    System.out.println("Ticked: " + tick);
                }
                File shot = new File("target/quick.png");
                ImeHost.idle();
                AppStarter.screenshot(screen, shot);
                System.out.println("Screenshot of the screen: " + shot.getPath());
                opened.pause().stop().destroy();
            }
        }
        if (Boolean.getBoolean("switch")) {
            System.out.println("Dictionary downloads: " + String.join(", ", host.awaitDownloads()));
            host.dragSpaceBar();
            AppStarter.settle(2000);
            System.out.println("The space bar changed the language to " + LatinIME.getInstance().getInputLocale()
                    + "; word prediction in: " + WPConnector.getInstance().getLoadedLang());
            TextView notice = host.inputAreaNotice();
            if (notice != null) {
                System.out.println("The keys' place shows: " + notice.getText() + " (tapped)");
                notice.performClick();
                AppStarter.settle(1000);
                System.out.println("The keys are shown again: " + host.keyboardView().isShown());
            }
        }
        String panel = System.getProperty("panel", "");
        String zone = System.getProperty("zone", "");
        if ((!panel.isEmpty() || !zone.isEmpty()) && System.getProperty("keys") != null) {
            host.type(keys);
            System.out.println("Typed on the keyboard: " + keys);
        }
        if (!panel.isEmpty()) {
            panel(host, panel, System.getProperty("search", ""));
        } else if (!zone.isEmpty()) {
            ImeHost.findShown(host.service.getWindow().getWindow().getDecorView(), org.draterio.pckeyboard.R.id.btnSpeedDial).performClick();
            ImeHost.idle();
            host.tapText(zone);
            System.out.println("The speed-dial button's Ginger zone, tab " + zone + ": "
                    + String.join(" | ", AppStarter.texts(host.service.getWindow().getWindow().getDecorView())));
            String simon = System.getProperty("simon", "");
            if (!simon.isEmpty()) {
                host.tapGame(GamesGridPanel.GAME_SIMON);
                host.playSimon(Integer.parseInt(simon));
                System.out.println("Simon played to the score " + simon + ", then lost");
                for (int i = 0; i < Integer.getInteger("send", 1); i++) {
                    ImeHost.findShown(host.service.getWindow().getWindow().getDecorView(), org.draterio.pckeyboard.R.id.btnShareAfterGameOver).performClick();
                    ImeHost.idle();
                    System.out.println("Send tapped, the field holds: " + host.field.getText());
                }
            }
        } else {
            host.type(keys);
            System.out.println("Typed on the keyboard: " + keys);
            for (int i = 0; i < 100 && host.suggestions().isEmpty(); i++) {
                Thread.sleep(20);
                ImeHost.idle();
            }
            System.out.println("The bar suggests: " + String.join(" | ", host.suggestions()));
            String pick = System.getProperty("pick", "");
            if (!pick.isEmpty()) {
                System.out.println("Picked on the bar: " + host.pick(pick));
                // The bar predicts the next word a moment after the pick.
                AppStarter.settle(1000);
                System.out.println("The bar suggests: " + String.join(" | ", host.suggestions()));
            }
        }
        System.out.println("The field received: " + host.field.getText());
        Bitmap screenshot = host.screenshot();
        File png = new File("target/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath() + " (" + screenshot.getWidth() + "x" + screenshot.getHeight() + ")");
    }

    /**
     * The emoji key and the tab aTab (Emoji, GIF, Stickers) of its panel, the words aSearch typed in the
     * panel's search (a GIF search ended by the search keys' done key), then the first emoji, GIF or sticker
     * found or shown tapped.
     */
    private static void panel(ImeHost aHost, String aTab, String aSearch) throws Exception {
        aHost.openPanel(aTab);
        // Its pictures load, then fade in as the screen is drawn.
        AppStarter.settle(1000);
        aHost.screenshot();
        AppStarter.settle(500);
        System.out.println("The emoji key's panel, tab " + aTab);
        if (aTab.equals("GIF")) {
            System.out.println("Trending GIFs: " + gifs(aHost.awaitGifs()));
        }
        if (!aSearch.isEmpty()) {
            aHost.tapSearch();
            aHost.type(aSearch);
            System.out.println("Typed in the search panel: " + aHost.searchText());
            if (!aTab.equals("GIF")) {
                List<TextView> found = aHost.awaitEmojisFound();
                StringBuilder emojis = new StringBuilder();
                for (TextView emoji : found) {
                    emojis.append(emoji.getText()).append(' ');
                }
                System.out.println("Emojis found: " + emojis);
                found.get(0).performClick();
                ImeHost.idle();
                System.out.println("Tapped: " + found.get(0).getText());
                return;
            }
            aHost.tapCode(-203);
            System.out.println("GIFs found: " + gifs(aHost.awaitGifs()));
        }
        // The user let the app write to the storage (sharing a sticker asks for it).
        shadowOf(aHost.activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        GridView grid = aTab.equals("GIF") ? aHost.awaitGifs() : aHost.onScreen(GridView.class);
        Intent sent = aHost.send(grid, 0);
        System.out.println("Sent to " + sent.getPackage() + ": " + sent.getType() + " " + sent.getParcelableExtra(Intent.EXTRA_STREAM));
        if (aTab.equals("GIF")) {
            System.out.println("Recent GIFs: " + RecentUtils.loadRecent(RecentUtils.TYPE_GIPHY, aHost.activity));
        }
    }

    /** The GIFs of a GIF grid, by the names of their files. */
    private static String gifs(GridView aGrid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < aGrid.getAdapter().getCount(); i++) {
            String url = ((GifTag) aGrid.getAdapter().getItem(i)).getUrl();
            if (url.startsWith("https:")) {
                names.add(url.substring(url.lastIndexOf('/') + 1));
            }
        }
        return String.join(", ", names);
    }
}

package start;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.draterio.pckeyboard.ImeHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ServiceStandIn;

/**
 * Starts the keyboard as the system does (CombinedInputMethodService created and bound, its input
 * view started on a text field), types the characters of -Dkeys on its keys, prints what the
 * field received and writes target/keyboard.png: the field with the keyboard under it.
 * Run: mvn -B -q test -Dtest=StartKeyboard -Dsurefire.failIfNoSpecifiedTests=false -Dkeys="Hello world."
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
        host.type(keys);
        System.out.println("Typed on the keyboard: " + keys);
        System.out.println("The field received: " + host.field.getText());
        Bitmap screenshot = host.screenshot();
        File png = new File("target/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath() + " (" + screenshot.getWidth() + "x" + screenshot.getHeight() + ")");
    }
}

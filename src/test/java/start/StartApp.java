/*
 * The README's start command: starts the app as the launcher does (AppStarter), with the service
 * stand-in running, prints the texts of the screen it ends on and writes target/start.png.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dopen=gingerpage://store] [-Ddrawer=Translate]
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import com.evvofen.android.app.activities.ScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceStandIn.ensureRunning();
		AppStarter starter = new AppStarter();
		Activity screen = starter.launch();
		// -Dopen: a link the manifest answers, tapped in another app after the start
		if (System.getProperty("open") != null)
			starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("open"))));
		// -Ddrawer: the row of the main screen's drawer the user taps after the start
		if (System.getProperty("drawer") != null)
			ScreensTest.tapDrawerRow(screen, System.getProperty("drawer"));
		AppStarter.settle(3000);
		screen = starter.current();
		System.out.println("== screen: " + screen.getClass().getName());
		for (String text : AppStarter.texts(screen))
			System.out.println("   " + text);
		File png = new File("target/start.png");
		AppStarter.screenshot(screen, png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}
}

/*
 * The README's start command: starts the app as the launcher does (AppStarter), with the service
 * stand-in running, prints the texts of the screen it ends on (and the web page it shows) and writes
 * target/start.png.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dopen=gingerpage://store]
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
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
		AppStarter.settle(3000);
		screen = starter.current();
		System.out.println("== screen: " + screen.getClass().getName());
		for (String text : AppStarter.texts(screen))
			System.out.println("   " + text);
		// a web page on the screen: the host's WebView draws none, so the page it loaded is read from its address
		View web = screen.findViewById(com.evvofen.android.page.R.id.webView);
		String url = web instanceof WebView ? Shadows.shadowOf((WebView) web).getLastLoadedUrl() : null;
		if (url != null) {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			int status = page.getResponseCode();
			try (InputStream in = status < 400 ? page.getInputStream() : page.getErrorStream()) {
				String text = new String(in.readAllBytes(), "UTF-8").replaceAll("(?s)<head>.*</head>|<[^>]+>", " ");
				System.out.println("== page: " + url + " (" + status + "): " + text.replaceAll("\\s+", " ").trim());
			}
		}
		File png = new File("target/start.png");
		AppStarter.screenshot(screen, png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}
}

/*
 * The README's start command: starts the app as the launcher does (AppStarter), with the service
 * stand-in running, prints the texts of the screen it ends on (and the web page it shows) and writes
 * target/start.png.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dopen=gingerpage://store] [-Ddrawer=Translate]
 *   [-Dtranslate="text|text"] [-Dhome=true] [-Dpass=50,11] [-Dpush=gingerpage://store] [-Dnotification="Enable the keyboard"]
 */
package start;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import com.batch.android.BatchPushData;
import com.evvofen.android.app.activities.ScreensTest;
import com.evvofen.android.page.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// -Ddrawer: the row of the main screen's drawer the user taps after the start
		if (System.getProperty("drawer") != null)
			ScreensTest.tapDrawerRow(screen, System.getProperty("drawer"));
		// -Dtranslate: texts written in turn into the Translate screen's field, each translated
		if (System.getProperty("translate") != null)
			for (String text : System.getProperty("translate").split("\\|"))
				translate(starter.current(), text);
		// -Dhome: the user leaves the app
		if (Boolean.getBoolean("home"))
			starter.leave();
		// -Dpass: minutes let pass in turn
		if (System.getProperty("pass") != null)
			for (String minutes : System.getProperty("pass").split(","))
				AppStarter.pass(Duration.ofMinutes(Long.parseLong(minutes.trim())));
		// -Dpush: a push with this link comes, and its notification is tapped
		if (System.getProperty("push") != null) {
			AppStarter.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(screen.getPackageName())
					.putExtra("title", "Page").putExtra("msg", System.getProperty("push")).putExtra(BatchPushData.EXTRA_DEEPLINK, System.getProperty("push")));
			tap(starter, "Page");
		}
		// -Dnotification: the notification of the app with this title is tapped
		if (System.getProperty("notification") != null)
			tap(starter, System.getProperty("notification"));
		AppStarter.settle(3000);
		screen = starter.current();
		System.out.println("== screen: " + screen.getClass().getName());
		for (String text : AppStarter.texts(screen))
			System.out.println("   " + text);
		// a web page on the screen: the host's WebView draws none, so the page it loaded is read from its address
		View web = screen.findViewById(R.id.webView);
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

	/** Writes aText into the Translate screen's field, emptied first, which has its language detected, taps Translate and prints both. */
	private static void translate(Activity aScreen, String aText) throws Exception {
		AppStarter.settle(1000);
		Spinner from = (Spinner) aScreen.findViewById(R.id.LangaugeLayout).findViewById(R.id.leftLanguagesSpinner);
		EditText field = (EditText) aScreen.findViewById(R.id.txtTyping);
		field.setText("");
		field.setText(aText);
		AppStarter.settle(2000);
		System.out.println("== translate: " + aText + " (detected: " + from.getSelectedItem() + ")");
		aScreen.findViewById(R.id.btnTranslate).performClick();
		AppStarter.settle(2000);
		System.out.println("   from " + from.getSelectedItem() + ": " + ((TextView) aScreen.findViewById(R.id.lblTranslation)).getText());
	}

	/** Taps the notification of the app whose title is aTitle, and follows the screens it opens. */
	private static void tap(AppStarter aStarter, String aTitle) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int waited = 0; waited < 10000; waited += 1000) {
			for (Notification notification : Shadows.shadowOf(manager).getAllNotifications())
				if (aTitle.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
					System.out.println("== notification: " + aTitle + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
					notification.contentIntent.send();
					aStarter.follow(aStarter.current());
					return;
				}
			AppStarter.settle(1000);
		}
		throw new IllegalStateException("no notification " + aTitle);
	}
}

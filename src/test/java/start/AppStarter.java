/*
 * The host's part of starting the app: what Android does when the app's process starts (the manifest's
 * content providers made; no Google Play services to bind), what a launcher does (resolve the
 * MAIN/LAUNCHER activity of the manifest and start it in a new task, the app's own task), then each
 * activity the app starts in turn (the one shown paused under it), until the app stops starting new
 * ones; an activity that finishes is destroyed and the one under it resumed, and the result of one started for a result goes back to the
 * activity that started it. Used by the start command (StartApp) and the start tests.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

public final class AppStarter {

	private final List<ActivityController<? extends Activity>> iStarted = new ArrayList<>();
	/** The activities started for a result, with the one that waits for it. */
	private final Map<Intent, Activity> iCallers = new HashMap<>();
	/** Those activities' intents as their callers asked for them (before the system resolved them). */
	private final Map<Intent, Intent> iAsked = new HashMap<>();
	/** The started activities that wait for a result, with their intents. */
	private final Map<Activity, Intent> iForResult = new HashMap<>();
	/** The activities stopped while open (the user left the app). */
	private final List<Activity> iStopped = new ArrayList<>();
	/** The activities paused while open (another opened over them). */
	private final List<Activity> iPaused = new ArrayList<>();
	private static AppStarter sLatest;
	/** The time let pass (pass()): the host's clock is ahead of the machine's, which the app reads, by that much. */
	private static Duration sPassed;
	private boolean iEnding;

	public AppStarter() {
		sLatest = this;
		sPassed = Duration.ZERO;
		// As on Android, once the main thread is idle a finished activity is destroyed and the one under it resumed.
		Looper.getMainLooper().getQueue().addIdleHandler(() -> {
			if (sLatest == this)
				endFinished();
			return sLatest == this;
		});
	}

	/** Starts the launcher activity and follows the activities the app starts; returns the one it ends on. */
	public Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No Google Play services here: their advertising id service can't be bound.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		createProviders(app);
		serveBoundServices(app);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
			throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
		Intent intent = new Intent(main).setClassName(app.getPackageName(), found.get(0).activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// getRunningTasks gives an app its own tasks: this one, which the launcher starts.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = intent.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return startFrom(intent);
	}

	/** Waits for the activity that aFrom (or the app) starts next, then starts and follows it as launch() does. */
	public Activity follow(Activity aFrom) throws Exception {
		Intent next = null;
		for (int waited = 0; waited < 10000 && next == null; waited += 1000) {
			settle(1000);
			next = nextStarted(aFrom);
		}
		if (next == null)
			throw new IllegalStateException(aFrom.getClass().getName() + " started no activity");
		return startFrom(next);
	}

	/** Opens a link or other intent as the system does: the manifest's filters pick the activity, which is started and followed. */
	public Activity open(Intent aIntent) throws Exception {
		Intent resolved = resolve(aIntent);
		if (resolved == null)
			throw new IllegalStateException("no activity of the manifest answers " + aIntent);
		return startFrom(resolved.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** aIntent to the activity of the manifest that answers it, or null when none does. */
	private static Intent resolve(Intent aIntent) {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(aIntent, 0);
		return found.isEmpty() ? null : new Intent(aIntent).setClassName(app.getPackageName(), found.get(0).activityInfo.name);
	}

	/**
	 * The system's media player for aView (Robolectric's video view plays nothing): it reads the video
	 * the view was given from its address, reports it prepared with its length (from the movie header)
	 * and, once that time has passed while it plays, completed; a video it can't read ends in the
	 * view's error. Returns the length in ms, 0 for an error.
	 */
	public static int play(VideoView aView) throws Exception {
		ShadowVideoView video = shadowOf(aView);
		byte[] data;
		try (InputStream in = new URL(video.getVideoURIString()).openStream()) {
			data = in.readAllBytes();
		} catch (IOException e) {
			video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_IO, 0);
			return 0;
		}
		// the movie header box: version and flags, two dates, then the time scale and the duration
		int header = new String(data, "ISO-8859-1").indexOf("mvhd");
		int length = (int) (ByteBuffer.wrap(data).getInt(header + 20) * 1000L / ByteBuffer.wrap(data).getInt(header + 16));
		video.setDuration(length);
		video.getOnPreparedListener().onPrepared(null);
		settle(length);
		if (video.getCurrentVideoState() == ShadowVideoView.START)
			video.getOnCompletionListener().onCompletion(null);
		return length;
	}

	/** Another app's broadcast: the system hands it to the receivers of the manifest and starts the services they start. */
	public static void broadcast(Intent aIntent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(aIntent);
		settle(500);
		startServices();
	}

	/** Lets aTime pass: the alarms due by then go off, as Android's do, and the services the app starts are started. */
	public static void pass(Duration aTime) throws Exception {
		sPassed = sPassed.plus(aTime);
		long end = System.currentTimeMillis() + sPassed.toMillis(); // the app's clock is the machine's (not Robolectric's)
		holdFrames();
		shadowOf(Looper.getMainLooper()).idleFor(aTime);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= (alarm.type <= AlarmManager.RTC ? end : SystemClock.elapsedRealtime()))
				alarms.fireAlarm(alarm);
		settle(500);
		startServices();
	}

	private static void startServices() throws Exception {
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (started.getComponent() != null)
				Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
	}

	/** The user leaves the app for another one: the screen it shows is paused and stopped. */
	public void leave() {
		Activity shown = current();
		for (ActivityController<? extends Activity> controller : iStarted)
			if (controller.get() == shown && !shown.isDestroyed() && !iStopped.contains(shown)) {
				if (!iPaused.remove(shown))
					controller.pause();
				controller.stop();
				iStopped.add(shown);
			}
	}

	/**
	 * The system's part when an activity has finished: it is paused, the one under it (now on top) is
	 * resumed, the activity that started it for a result getting the result just before, and it is
	 * stopped and destroyed. When it started another activity of the app first, that one comes to the
	 * front instead, and the one under stays as it is.
	 */
	private void endFinished() {
		if (iEnding) // the lifecycle calls below idle the main thread too
			return;
		iEnding = true;
		try {
			endFinishedOnce();
		} finally {
			iEnding = false;
		}
	}

	private void endFinishedOnce() {
		for (int i = iStarted.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> done = iStarted.get(i);
			if (!done.get().isFinishing() || done.get().isDestroyed())
				continue;
			boolean onTop = !opensNext();
			for (ActivityController<? extends Activity> above : iStarted.subList(i + 1, iStarted.size()))
				onTop &= above.get().isFinishing() || above.get().isDestroyed();
			ActivityController<? extends Activity> under = null;
			for (int j = i - 1; onTop && under == null && j >= 0; j--)
				if (!iStarted.get(j).get().isFinishing() && !iStarted.get(j).get().isDestroyed())
					under = iStarted.get(j);
			if (!iStopped.contains(done.get()) && !iPaused.remove(done.get()))
				done.pause();
			if (under != null && iStopped.remove(under.get()))
				under.restart();
			else if (under != null && !iPaused.remove(under.get()))
				under.pause(); // as it was while the finished one was in front
			Intent started = iForResult.remove(done.get());
			if (started != null)
				shadowOf(iCallers.remove(started)).receiveResult(iAsked.remove(started), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			if (under != null)
				under.resume();
			if (!iStopped.remove(done.get()))
				done.stop();
			done.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private Activity startFrom(Intent aIntent) throws Exception {
		Intent next = aIntent;
		for (int i = 0; i < 20 && next != null; i++) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
				clearTop(type);
			ActivityController<? extends Activity> controller = (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 ? reorderToFront(type, next) : null;
			if (controller != null) {
				next = nextStarted(controller.get());
				continue;
			}
			controller = Robolectric.buildActivity(type, next);
			Activity caller = iCallers.get(next);
			if (caller != null) {
				shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
				iForResult.put(controller.get(), next);
			}
			pauseShown();
			holdFrames();
			controller.setup();
			iStarted.add(controller);
			next = null;
			for (int waited = 0; waited < 10000 && next == null; waited += 1000) {
				settle(1000);
				next = nextStarted(controller.get());
				if (controller.get().isFinishing()) // it starts nothing more
					break;
			}
		}
		return current();
	}

	/**
	 * REORDER_TO_FRONT to an activity of aType that is open: the system brings it to the front and hands
	 * it aIntent, instead of making another. Null when none is open.
	 */
	private ActivityController<? extends Activity> reorderToFront(Class<? extends Activity> aType, Intent aIntent) throws InterruptedException {
		for (int i = iStarted.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> open = iStarted.get(i);
			if (open.get().getClass() != aType || open.get().isFinishing() || open.get().isDestroyed())
				continue;
			pauseShown();
			iStarted.remove(i);
			iStarted.add(open);
			if (iStopped.remove(open.get()))
				open.restart();
			else if (!iPaused.remove(open.get()))
				open.pause();
			open.newIntent(aIntent);
			open.resume();
			settle(1000);
			return open;
		}
		return null;
	}

	/** The screen shown is paused as another opens over it. */
	private void pauseShown() {
		Activity shown = iStarted.isEmpty() ? null : current();
		for (ActivityController<? extends Activity> controller : iStarted)
			if (controller.get() == shown && !shown.isFinishing() && !shown.isDestroyed() && !iStopped.contains(shown) && !iPaused.contains(shown)) {
				controller.pause();
				iPaused.add(shown);
			}
	}

	/** Whether the app started an activity of its own that is yet to open. */
	private static boolean opensNext() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).peekNextStartedActivity();
		return next != null && (next.getComponent() != null ? next.getComponent().getPackageName().equals(app.getPackageName()) : resolve(next) != null);
	}

	/**
	 * CLEAR_TOP to an activity of aType that is open (of the standard launch mode): the system finishes
	 * it and those above it, and makes it anew.
	 */
	private void clearTop(Class<? extends Activity> aType) {
		for (int i = 0; i < iStarted.size(); i++)
			if (iStarted.get(i).get().getClass() == aType && !iStarted.get(i).get().isFinishing())
				for (ActivityController<? extends Activity> above : iStarted.subList(i, iStarted.size()))
					above.get().finish();
		endFinished();
	}

	/** Android creates the manifest's content providers when the app's process starts. */
	@SuppressWarnings("unchecked")
	private static void createProviders(Application aApp) throws Exception {
		PackageInfo info = aApp.getPackageManager().getPackageInfo(aApp.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		for (ProviderInfo provider : info.providers)
			Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
	}

	private static Document manifest() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"));
	}

	/**
	 * The system's part of binding: a bind to one of the actions a service of the manifest declares
	 * reaches that service, which is made for it.
	 */
	@SuppressWarnings("unchecked")
	public static void serveBoundServices(Application aApp) throws Exception {
		NodeList services = manifest().getElementsByTagName("service");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			NodeList actions = service.getElementsByTagName("action");
			String name = service.getAttribute("android:name");
			for (int j = 0; j < actions.getLength(); j++) {
				String action = ((Element) actions.item(j)).getAttribute("android:name");
				if (action.startsWith("android.") || action.startsWith("com.google."))
					continue;
				Intent bind = new Intent(action).setPackage(aApp.getPackageName());
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				Service made = Robolectric.buildService(type, bind).create().get();
				shadowOf(aApp).setComponentNameAndServiceForBindServiceForIntent(bind,
						new ComponentName(aApp.getPackageName(), name), made.onBind(bind));
			}
		}
	}

	/** The last started activity that is still open. */
	public Activity current() {
		for (int i = iStarted.size() - 1; i >= 0; i--) {
			Activity a = iStarted.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return iStarted.get(iStarted.size() - 1).get();
	}

	/**
	 * Lets about aMillis pass: the main looper's clock moves with the time that passes while the app's
	 * background work runs, however slow the machine, and each step is a frame of the shown screen (frame()).
	 */
	public static void settle(long aMillis) throws InterruptedException {
		long start = System.currentTimeMillis(), end = start + aMillis, moved = 0;
		holdFrames();
		do {
			Thread.sleep(20);
			long passed = Math.min(System.currentTimeMillis(), end) - start;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed - moved));
			moved = passed;
			if (sLatest != null && !sLatest.iStarted.isEmpty()) {
				sLatest.endFinished(); // Robolectric runs idle handlers only after a message
				frame(sLatest.current().getWindow().getDecorView());
			}
		} while (System.currentTimeMillis() < end);
		releaseFrames();
	}

	/**
	 * While the host starts a screen or lets time pass, the display's frames come as that time passes
	 * (Robolectric's own come at once, one after another, so an endless animation such as the set-up's
	 * halo would never let it return).
	 */
	private static void holdFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Then the frames still due are drawn for a bounded time, and unless a screen animates on, frames
	 * come at once again, as Robolectric gives them.
	 */
	private static void releaseFrames() {
		for (int i = 0; i < 60 && frameDue(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		ShadowChoreographer.setPaused(frameDue());
	}

	private static boolean frameDue() {
		try {
			Field field = Choreographer.class.getDeclaredField("mFrameScheduled");
			field.setAccessible(true);
			return field.getBoolean(Choreographer.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What a phone's frame does besides drawing, so that animations end as time passes: each view
	 * computes its scroll (the drawer's slide), and a view removed while it animated away (a fragment
	 * switched in the main screen) leaves its parent's disappearing children once its animation has
	 * ended (Robolectric runs that animation and clears it without the parent's draw, which lets it go).
	 */
	private static void frame(View aView) {
		aView.computeScroll();
		if (!(aView instanceof ViewGroup))
			return;
		ViewGroup group = (ViewGroup) aView;
		try {
			Field field = ViewGroup.class.getDeclaredField("mDisappearingChildren");
			field.setAccessible(true);
			List<?> gone = (List<?>) field.get(group);
			boolean ended = gone != null && !gone.isEmpty() && (group.getLayoutTransition() == null || !group.getLayoutTransition().isRunning());
			for (int i = 0; ended && i < gone.size(); i++)
				ended = ((View) gone.get(i)).getAnimation() == null;
			if (ended)
				group.clearDisappearingChildren();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < group.getChildCount(); i++)
			frame(group.getChildAt(i));
	}

	private Intent nextStarted(Activity aActivity) {
		ShadowActivity.IntentForResult forResult = shadowOf(aActivity).peekNextStartedActivityForResult();
		Intent next = shadowOf(aActivity).getNextStartedActivity();
		if (next == null)
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		boolean forAResult = next != null && forResult != null && forResult.intent == next;
		if (next != null && next.getComponent() == null) // the system resolves a link or an action through the manifest
			next = resolve(next);
		if (next != null && forAResult) {
			iCallers.put(next, aActivity);
			iAsked.put(next, forResult.intent);
		}
		return next;
	}

	/** The texts shown on the activity's screen, in layout order. */
	public static List<String> texts(Activity aActivity) {
		return texts(aActivity.getWindow().getDecorView());
	}

	/** The texts shown in aView's tree (a dialog's), in layout order. */
	public static List<String> texts(View aView) {
		List<String> texts = new ArrayList<>();
		collect(aView, texts);
		return texts;
	}

	private static void collect(View aView, List<String> aTexts) {
		if (aView.getVisibility() != View.VISIBLE)
			return;
		if (aView instanceof CompoundButton && ((CompoundButton) aView).getText().length() == 0)
			aTexts.add(((CompoundButton) aView).isChecked() ? "[x]" : "[ ]");
		else if (aView instanceof TextView) {
			TextView t = (TextView) aView;
			CharSequence text = t.getText().length() > 0 || !(t instanceof EditText) ? t.getText() : t.getHint();
			if (text != null && text.toString().trim().length() > 0)
				aTexts.add(text.toString().trim());
		}
		if (aView instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) aView;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), aTexts);
		}
	}

	/** Draws the activity's window into a PNG. */
	public static void screenshot(Activity aActivity, File aFile) throws IOException {
		View root = aActivity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		aFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(aFile)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

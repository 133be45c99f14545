/*
 * Robolectric tests for the rate-us path, run with a started keyboard service. The recorded
 * installation time is moved back a day, and input in a field raises notification 1003. The test
 * then follows the taps a user makes: the notification's intent, a first activity that starts the
 * rate activity, its dialog, two stars and the send button. Each hop reads the activity or intent
 * recorded by Robolectric's shadows.
 */
package org.draterio.pckeyboard.ginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.evvofen.android.app.activities.SendFeedbackActivity;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.view.GingerRateDialog;

import org.draterio.pckeyboard.ImeHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The keyboard's rate-us notification, a day after the install, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

    private ImeHost host;

    @Before
    public void startKeyboard() throws Exception {
        host = ImeHost.start();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    /** Tapped, the notification opens the rate dialog; two stars and its button open the feedback form with that rating. */
    @Test
    public void rateUsNotificationOpensTheRateDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long installed = app.getSharedPreferences("GSCS_PREFS", Context.MODE_PRIVATE).getLong("installationTime", 0);
        // Moving installationTime back 86,400,000 ms (24 × 3600 × 1000) gives the typing below a
        // full day since install; an unset value reads as 0.
        app.getSharedPreferences("GSCS_PREFS", Context.MODE_PRIVATE).edit().putLong("installationTime", installed - 24 * 3600 * 1000L).commit();
        host.startInput();
        host.type("a");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1003);
        assertNotNull("no rate-us notification", notification);

        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        // The tapped intent is resolved through the package manager and given an explicit class,
        // so start() can load the activity by name.
        ResolveInfo handler = app.getPackageManager().resolveActivity(tapped, 0);
        assertNotNull("nothing handles " + tapped.getAction(), handler);
        Activity trampoline = start(tapped.setClassName(app, handler.activityInfo.name));
        Activity rateUs = start(shadowOf(trampoline).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(GingerRateDialog.class, dialog.getClass());

        dialog.findViewById(R.id.star2).performClick();
        dialog.findViewById(R.id.send_feedback).performClick();
        Intent feedback = shadowOf(rateUs).getNextStartedActivity();
        assertEquals(SendFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(2, feedback.getIntExtra("rate", 0));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent aIntent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(aIntent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, aIntent).setup().get();
        ImeHost.idle();
        return activity;
    }
}

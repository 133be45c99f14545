/*
 * The host's Toast, as Android makes it for this app: one for an app that targets an SDK before 30 (the
 * manifest's target is 25) gets a text toast with its view, which Robolectric's ShadowToast leaves null.
 * Registered for every test in robolectric.properties.
 */
package start;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context aContext, CharSequence aText, int aDuration) {
		Toast toast = ShadowToast.makeText(aContext, aText, aDuration);
		if (aContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R)
			toast.setView(ToastPresenter.getTextToastView(aContext, aText));
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context aContext, int aResId, int aDuration) {
		return makeText(aContext, aContext.getText(aResId), aDuration);
	}
}

package com.evvofen.android.internal.ads;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.android.publish.StartAppAd;

import java.io.Serializable;

/**
 * Hosts StartApp's full-screen ad (the offer wall) asked for with the "params" extra. This build
 * has no StartApp ad to show: the failure is reported for the location and the screen closes.
 */
public class StartAppWrapperActivity extends Activity {

	/** The ad mode and the location (for the reports) of the ad to show. */
	public static class Params implements Serializable {
		private static final long serialVersionUID = 1L;
		public StartAppAd.AdMode adMode;
		public String biLocation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Params params = (Params) getIntent().getSerializableExtra("params");
		String where = params != null ? params.biLocation + "/" + params.adMode : "unknown";
		StartAppUtils.reportFailure(this, where, "no ad to show");
		finish();
	}
}

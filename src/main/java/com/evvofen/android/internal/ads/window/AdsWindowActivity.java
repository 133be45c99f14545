/*
 * Builds an AdsWindowLayout from the application context and this activity, then closes the
 * activity on the first touch that reaches onTouchEvent.
 */
package com.evvofen.android.internal.ads.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class AdsWindowActivity extends AppCompatActivity {

	AdsWindowLayout iAdsWindowLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		iAdsWindowLayout = new AdsWindowLayout(context, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return super.onTouchEvent(event);
	}
}

// Stand-in for Google Play services plus.PlusOneButton (not served): a plain button; +1 is not available, so a click hands the listener no intent.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

	private OnPlusOneClickListener iListener;

	public PlusOneButton(Context aContext) {
		this(aContext, null);
	}

	public PlusOneButton(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		setText("+1");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				if (iListener != null) {
					iListener.onPlusOneClick(null);
				}
			}
		});
	}

	public void initialize(String aUrl, OnPlusOneClickListener aListener) {
		iListener = aListener;
	}

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent aIntent);
	}
}

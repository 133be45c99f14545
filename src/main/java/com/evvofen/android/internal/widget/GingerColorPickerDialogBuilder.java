package com.evvofen.android.internal.widget;

import android.app.AlertDialog;
import android.content.Context;

import com.flask.colorpicker.ColorPickerDialogBuilder;

/**
 * The colour picker dialog of the theme creator: built once by build(), then shown by showDialog().
 */
public class GingerColorPickerDialogBuilder extends ColorPickerDialogBuilder {

	private AlertDialog iDialog;

	public GingerColorPickerDialogBuilder(Context aContext) {
		super(aContext);
	}

	@Override
	public AlertDialog build() {
		iDialog = super.build();
		return iDialog;
	}

	public void showDialog() {
		if (iDialog == null) {
			build();
		}
		iDialog.show();
	}
}

// Stand-in for the colour picker library's dialog builder (not served): a dialog with a ColorPickerView whose OK button hands the picked colour to the listener.
package com.flask.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ColorPickerDialogBuilder {

	private final Context iContext;
	private int iInitialColor;
	private int iDensity = 10;
	private ColorPickerView.WHEEL_TYPE iWheelType = ColorPickerView.WHEEL_TYPE.CIRCLE;
	private OnColorSelectedListener iOnColorConfirmedListener;

	public ColorPickerDialogBuilder(Context aContext) {
		iContext = aContext;
	}

	public ColorPickerDialogBuilder initialColor(int aColor) {
		iInitialColor = aColor;
		return this;
	}

	public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE aWheelType) {
		iWheelType = aWheelType;
		return this;
	}

	public ColorPickerDialogBuilder setOnColorConfirmedListener(OnColorSelectedListener aListener) {
		iOnColorConfirmedListener = aListener;
		return this;
	}

	public ColorPickerDialogBuilder density(int aDensity) {
		iDensity = aDensity;
		return this;
	}

	/** Makes the dialog; OK hands the picked colour to the confirmed-colour listener. */
	public AlertDialog build() {
		final ColorPickerView picker = new ColorPickerView(iContext);
		picker.setDensity(iDensity);
		picker.setInitialColor(iInitialColor);
		return new AlertDialog.Builder(iContext)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						if (iOnColorConfirmedListener != null) {
							iOnColorConfirmedListener.onColorSelected(picker.getSelectedColor());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}

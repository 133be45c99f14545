package com.evvofen.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Gets a photo from the camera or the gallery ("imageLocation") and crops its middle to the
 * keyboard's proportions ("ratioX":"ratioY"). The crop is written to "imageUri", which is also the
 * result's data. A camera that can't be opened ends the activity with the cancel reason
 * "camera failure".
 */
public class PhotoCropActivity extends Activity {

	private static final int REQUEST_PHOTO = 1;
	private static final int MAX_WIDTH = 1600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		boolean camera = "camera".equals(getIntent().getStringExtra("imageLocation"));
		Intent source = camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				: new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		try {
			startActivityForResult(source, REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			setResult(RESULT_CANCELED, new Intent().putExtra("cancelReason", camera ? "camera failure" : "no gallery"));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photo = null;
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
			try {
				if (data.getData() != null) {
					InputStream in = getContentResolver().openInputStream(data.getData());
					try {
						photo = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} else if (data.getExtras() != null) {
					photo = (Bitmap) data.getExtras().get("data");
				}
			} catch (Throwable e) {
				photo = null;
			}
		}
		Uri target = Uri.parse(getIntent().getStringExtra("imageUri"));
		if (photo != null && save(crop(photo), new File(target.getPath()))) {
			setResult(RESULT_OK, new Intent().setData(target));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * The largest middle part of the photo in the keyboard's proportions, at most MAX_WIDTH wide.
	 */
	private Bitmap crop(Bitmap aPhoto) {
		float ratio = getIntent().getIntExtra("ratioX", 1) / (float) Math.max(1, getIntent().getIntExtra("ratioY", 1));
		int width = aPhoto.getWidth();
		int height = Math.round(width / ratio);
		if (height > aPhoto.getHeight()) {
			height = aPhoto.getHeight();
			width = Math.round(height * ratio);
		}
		Bitmap cropped = Bitmap.createBitmap(aPhoto, (aPhoto.getWidth() - width) / 2, (aPhoto.getHeight() - height) / 2, width, height);
		if (width > MAX_WIDTH) {
			cropped = Bitmap.createScaledBitmap(cropped, MAX_WIDTH, Math.round(MAX_WIDTH / ratio), true);
		}
		return cropped;
	}

	private boolean save(Bitmap aBitmap, File aFile) {
		try {
			FileOutputStream out = new FileOutputStream(aFile);
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}

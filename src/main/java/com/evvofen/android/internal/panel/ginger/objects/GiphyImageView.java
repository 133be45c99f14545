/*
 * Shows an animated GIF decoded from raw bytes with GifDrawable. Each decoded drawable is also
 * added to the static GifGridPanel.allGifsLoaded list, which is created on first use.
 */
package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvofen.android.internal.panel.ginger.GifGridPanel;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

public class GiphyImageView extends ImageView {

	private final String TAG = GiphyImageView.class.getSimpleName();
	
	private boolean iDrawLoading = true;
	
	public GiphyImageView(Context context) {
		super(context);
	}

	public GiphyImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GiphyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
	}

	/**
	 * If GifDrawable cannot decode the bytes, it throws before anything is added to the list or
	 * set on the view.
	 */
	public void setImageByData(byte[] aData) throws OutOfMemoryError, IOException{
		GifDrawable gifDrawable = new GifDrawable(aData);
        if (GifGridPanel.allGifsLoaded == null) {
            GifGridPanel.allGifsLoaded = new ArrayList<GifDrawable>();
        }
        GifGridPanel.allGifsLoaded.add(gifDrawable);
		setImageDrawable(gifDrawable);
	}

	public boolean isLoading() {
		return iDrawLoading;
	}

}

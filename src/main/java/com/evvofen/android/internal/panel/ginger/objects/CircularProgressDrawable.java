package com.evvofen.android.internal.panel.ginger.objects;

import android.graphics.drawable.Drawable;

/**
 * A round progress indicator over a GIF that is loading.
 */
public abstract class CircularProgressDrawable extends Drawable {
}

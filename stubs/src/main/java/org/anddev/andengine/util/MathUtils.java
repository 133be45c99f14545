// Stand-in for AndEngine (GLES1) org.anddev.andengine.util.MathUtils.
package org.anddev.andengine.util;

import java.util.Random;

public final class MathUtils {

	private static final Random RANDOM = new Random();

	private MathUtils() {
	}

	/** A random value from pMin to pMax. */
	public static float random(final float pMin, final float pMax) {
		return pMin + RANDOM.nextFloat() * (pMax - pMin);
	}
}

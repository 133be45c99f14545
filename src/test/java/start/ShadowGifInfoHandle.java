/*
 * The native GIF decoder of pl.droidsonroids.gif (android-gif-drawable), as the host gives it: the library's
 * libpl_droidsonroids_gif.so is built for Android devices and does not load on this host, so its calls decode
 * the GIF with Android's BitmapFactory (its first frame) and draw that frame. Registered for every test in
 * robolectric.properties, which also has Robolectric instrument the package.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

	private static final Map<Long, Bitmap> sFrames = new ConcurrentHashMap<Long, Bitmap>();
	private static final AtomicLong sLastHandle = new AtomicLong();

	/** The library loads its native code here; the host has it in this class. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long openByteArray(byte[] aBytes) throws IOException {
		Bitmap frame = BitmapFactory.decodeByteArray(aBytes, 0, aBytes.length);
		if (frame == null)
			throw new IOException("not a GIF");
		long handle = sLastHandle.incrementAndGet();
		sFrames.put(handle, frame);
		return handle;
	}

	@Implementation
	protected static int getWidth(long aHandle) {
		return sFrames.get(aHandle).getWidth();
	}

	@Implementation
	protected static int getHeight(long aHandle) {
		return sFrames.get(aHandle).getHeight();
	}

	@Implementation
	protected static int getNumberOfFrames(long aHandle) {
		return 1;
	}

	/** Draws the frame into the drawable's buffer; -1: no next frame to schedule. */
	@Implementation
	protected static long renderFrame(long aHandle, Bitmap aBuffer) {
		Bitmap frame = sFrames.get(aHandle);
		if (frame != null)
			new Canvas(aBuffer).drawBitmap(frame, 0, 0, null);
		return -1;
	}

	@Implementation
	protected static void free(long aHandle) {
		sFrames.remove(aHandle);
	}
}

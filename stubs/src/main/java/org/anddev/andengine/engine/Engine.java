// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.Engine: runs the update loop on its own thread (queued runnables, queued touches, then the scene's update handlers and entities) and draws the scene on a Canvas for its RenderSurfaceView.
package org.anddev.andengine.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.sensor.accelerometer.AccelerometerSensorOptions;
import org.anddev.andengine.sensor.accelerometer.IAccelerometerListener;
import org.anddev.andengine.sensor.location.ILocationListener;
import org.anddev.andengine.sensor.location.LocationSensorOptions;
import org.anddev.andengine.sensor.orientation.IOrientationListener;
import org.anddev.andengine.sensor.orientation.OrientationSensorOptions;

public class Engine {

	/** Updates are at most this far apart in game time, so a stalled thread does not make entities jump. */
	private static final float MAX_SECONDS_PER_UPDATE = 0.1f;
	private static final long UPDATE_INTERVAL_MS = 16;

	private final EngineOptions mEngineOptions;
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final MusicManager mMusicManager = new MusicManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private final ArrayList<TouchEvent> mTouchEvents = new ArrayList<TouchEvent>();
	private Scene mScene;
	private Thread mUpdateThread;
	private boolean mRunning;
	private boolean mInterrupted;
	private long mLastTick;

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
	}

	public EngineOptions getEngineOptions() {
		return this.mEngineOptions;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public synchronized void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public void onLoadComplete(final Scene pScene) {
		this.setScene(pScene);
	}

	public void onResume() {
		this.mLastTick = SystemClock.uptimeMillis();
	}

	public void onPause() {
	}

	/** Starts the update thread; nothing after interruptUpdateThread. */
	public synchronized void start() {
		// A new update thread is made and started here, whereas AndEngine starts its update thread
		// when the engine is constructed, and start only lets that thread begin updating.
		if(this.mRunning || this.mInterrupted) {
			return;
		}
		this.mRunning = true;
		this.mLastTick = SystemClock.uptimeMillis();
		this.mUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(Engine.this.isRunning()) {
					final long now = SystemClock.uptimeMillis();
					Engine.this.onTickUpdate(Math.min(MAX_SECONDS_PER_UPDATE, (now - Engine.this.mLastTick) / 1000f));
					Engine.this.mLastTick = now;
					SystemClock.sleep(UPDATE_INTERVAL_MS);
				}
			}
		}, "UpdateThread");
		this.mUpdateThread.start();
	}

	public synchronized void stop() {
		this.mRunning = false;
	}

	public synchronized void interruptUpdateThread() {
		this.mRunning = false;
		this.mInterrupted = true;
		if(this.mUpdateThread != null) {
			this.mUpdateThread.interrupt();
		}
	}

	private synchronized boolean isRunning() {
		return this.mRunning && !Thread.currentThread().isInterrupted();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized(this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	/** One step of the update loop: queued runnables, queued touches, then the scene. */
	public synchronized void onTickUpdate(final float pSecondsElapsed) {
		final Runnable[] runnables;
		synchronized(this.mUpdateThreadRunnables) {
			runnables = this.mUpdateThreadRunnables.toArray(new Runnable[this.mUpdateThreadRunnables.size()]);
			this.mUpdateThreadRunnables.clear();
		}
		for(final Runnable runnable : runnables) {
			runnable.run();
		}
		final TouchEvent[] touches;
		synchronized(this.mTouchEvents) {
			touches = this.mTouchEvents.toArray(new TouchEvent[this.mTouchEvents.size()]);
			this.mTouchEvents.clear();
		}
		for(final TouchEvent touch : touches) {
			this.dispatchTouch(touch);
		}
		if(this.mScene != null) {
			this.mScene.onUpdate(pSecondsElapsed);
		}
	}

	/** A touch on a view of the given size, in camera coordinates; queued for the update thread if the options say so. */
	public boolean onTouch(final MotionEvent pEvent, final int pViewWidth, final int pViewHeight) {
		final Camera camera = this.mEngineOptions.getCamera();
		final TouchEvent touch = new TouchEvent(pEvent.getActionMasked(),
				camera.getMinX() + pEvent.getX() * camera.getWidth() / Math.max(1, pViewWidth),
				camera.getMinY() + pEvent.getY() * camera.getHeight() / Math.max(1, pViewHeight));
		if(this.mEngineOptions.getTouchOptions().isRunOnUpdateThread()) {
			synchronized(this.mTouchEvents) {
				this.mTouchEvents.add(touch);
			}
		} else {
			synchronized(this) {
				this.dispatchTouch(touch);
			}
		}
		return true;
	}

	private void dispatchTouch(final TouchEvent pTouch) {
		if(this.mScene != null) {
			this.mScene.onSceneTouchEvent(pTouch);
		}
	}

	/** Draws the scene with the camera stretched over the canvas (the fill resolution policy). */
	public synchronized void onDrawFrame(final Canvas pCanvas, final int pViewWidth, final int pViewHeight) {
		if(this.mScene == null) {
			return;
		}
		final Camera camera = this.mEngineOptions.getCamera();
		pCanvas.save();
		// The resolution policy held in the options is never read, so the view is always
		// stretched, unlike AndEngine, which draws with OpenGL ES and sizes the view by whichever
		// policy it is given. For example, a 480x800 view over a 240x400 camera scales by 2 on
		// both axes.
		pCanvas.scale(pViewWidth / camera.getWidth(), pViewHeight / camera.getHeight());
		pCanvas.translate(-camera.getMinX(), -camera.getMinY());
		this.mScene.onDraw(pCanvas);
		pCanvas.restore();
	}

	/** No vibrator, location, accelerometer or orientation sensor is used here: enabling one reports false. */
	public void enableVibrator(final Context pContext) {
	}

	/**
	 * Does nothing, so the listener is never called, whereas AndEngine requests location updates
	 * here and passes them to the listener.
	 */
	public void enableLocationSensor(final Context pContext, final ILocationListener pLocationListener, final LocationSensorOptions pLocationSensorOptions) {
	}

	public void disableLocationSensor(final Context pContext) {
	}

	public boolean enableAccelerometerSensor(final Context pContext, final IAccelerometerListener pAccelerometerListener) {
		return false;
	}

	public boolean enableAccelerometerSensor(final Context pContext, final IAccelerometerListener pAccelerometerListener, final AccelerometerSensorOptions pAccelerometerSensorOptions) {
		return false;
	}

	public boolean disableAccelerometerSensor(final Context pContext) {
		return false;
	}

	public boolean enableOrientationSensor(final Context pContext, final IOrientationListener pOrientationListener) {
		return false;
	}

	public boolean enableOrientationSensor(final Context pContext, final IOrientationListener pOrientationListener, final OrientationSensorOptions pOrientationSensorOptions) {
		return false;
	}

	public boolean disableOrientationSensor(final Context pContext) {
		return false;
	}
}

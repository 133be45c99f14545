/*
 * Drives an AndEngine Engine from inside a GamePanel. onCreate starts in the paused state, takes
 * the engine from the subclass's onLoadEngine and builds the render view with the engine as its
 * renderer. The first doGameResume loads resources and the scene, then starts the engine and the
 * view. doGamePause and later doGameResume calls only stop and restart them. The mPaused flag
 * makes repeated resume or pause calls do nothing. onDestroy stops the update thread and releases
 * the audio managers the engine options asked for.
 */
package org.anddev.andengine.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evvofen.android.internal.panel.GamePanel;

import java.util.concurrent.Callable;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.WakeLockOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.sensor.accelerometer.AccelerometerSensorOptions;
import org.anddev.andengine.sensor.accelerometer.IAccelerometerListener;
import org.anddev.andengine.sensor.location.ILocationListener;
import org.anddev.andengine.sensor.location.LocationSensorOptions;
import org.anddev.andengine.sensor.orientation.IOrientationListener;
import org.anddev.andengine.sensor.orientation.OrientationSensorOptions;
import org.anddev.andengine.ui.IGameInterface;
import org.anddev.andengine.util.ActivityUtils;
import org.anddev.andengine.util.AsyncCallable;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.progress.ProgressCallable;

public abstract class BaseAndEngineGamePanel  extends GamePanel implements IGameInterface {

	/**
	 * Set in onCreate. Every getter, sensor helper and lifecycle method dereferences it, so none
	 * may be called before onCreate.
	 */
	protected Engine mEngine;

	protected boolean mHasWindowFocused;

	/**
	 * Assigned by onSetContentView. The resume and pause paths forward to it, so a subclass that
	 * overrides onSetContentView must set it.
	 */
	protected RenderSurfaceView mRenderSurfaceView;
	/** Root view returned from onCreate. */
	protected View wholeLayoutView;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Starts true in onCreate, so the first doGameResume passes its guard.
	 */
	private boolean mPaused;
	/**
	 * Set only after the first full load, so later resumes skip reloading resources and the scene.
	 */
	private boolean mGameLoaded;

	public BaseAndEngineGamePanel(Context aContext) {
		super(aContext);
	}

	@Override 
	public View onCreate(final Bundle pSavedInstanceState){
		this.mPaused = true;
		/* Create the Engine. */
		this.mEngine = this.onLoadEngine();

		// Runs after the engine exists and before the view is built, because onSetContentView
		// passes mEngine to the view as its renderer.
		this.applyEngineOptions(this.mEngine.getEngineOptions());
		this.onSetContentView();
		return wholeLayoutView;
	}

	@Override 
	public void onDestroy(){
		// The update thread is interrupted before the audio managers are released in
		// onUnloadResources.
		this.mEngine.interruptUpdateThread();
		this.onUnloadResources();
	}

	@Override
	public void onUnloadResources() {
		// Releases only the managers the engine options turned on.
		if(this.mEngine.getEngineOptions().needsMusic()) {
			this.getMusicManager().releaseAll();
		}

		if(this.mEngine.getEngineOptions().needsSound()) {
			this.getSoundManager().releaseAll();
		}
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return this.mEngine.getFontManager();
	}

	public SoundManager getSoundManager() {
		return this.mEngine.getSoundManager();
	}

	public MusicManager getMusicManager() {
		return this.mEngine.getMusicManager();
	}

	@Override
	public void onResumeGame() {

	}

	@Override
	public void onPauseGame() {

	}

	protected void doGameResume() {
		if(this.mPaused){
			if(this.mGameLoaded) {
				
			} else {
				// Load order: resources first, then the scene built from them. The scene goes to
				// the engine before the onLoadComplete hook, and the loaded flag is set last.
				this.onLoadResources();
				final Scene scene = this.onLoadScene();
				this.mEngine.onLoadComplete(scene);
				this.onLoadComplete();
				this.mGameLoaded = true;
			}
			// After loading, the panel is marked running, then the engine and view are resumed and
			// the engine is started. The subclass hook is called last.
			this.mPaused = false;
			this.acquireWakeLock(this.mEngine.getEngineOptions().getWakeLockOptions());
			this.mEngine.onResume();
			this.mRenderSurfaceView.onResume();
			this.mEngine.start();
			this.onResumeGame();
		}
	}

	protected void doGamePause(){
		// Reverses doGameResume, but the engine is stopped before the view is paused, and the
		// subclass hook runs last.
		if(!mPaused){
			this.mPaused = true;
			this.releaseWakeLock();
			this.mEngine.onPause();
			this.mEngine.stop();
			this.mRenderSurfaceView.onPause();
			this.onPauseGame();
		}
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}

	protected void onSetContentView() {
		// iContext is the context inherited from GamePanel. Here wholeLayoutView is not set, so
		// onCreate returns whatever that field already holds.
		this.mRenderSurfaceView = new RenderSurfaceView(iContext);
		this.mRenderSurfaceView.setEGLConfigChooser(false);
		/* Set the GLSurfaceView's Renderer to the Engine. */
		mRenderSurfaceView.setRenderer(this.mEngine);
	}

	private void acquireWakeLock(final WakeLockOptions pWakeLockOptions) {
	}

	private void releaseWakeLock() {
		// Releases the lock only when one exists and is currently held.
		if(this.mWakeLock != null && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
		}
	}

	private void applyEngineOptions(final EngineOptions pEngineOptions) {
	}


	protected FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
		// The surface fills its parent in both directions and is centered.
		final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		surfaceViewLayoutParams.gravity = Gravity.CENTER;

		return surfaceViewLayoutParams;
	}

	protected void enableVibrator() {
		this.mEngine.enableVibrator(this.iContext);
	}

	protected void enableLocationSensor(final ILocationListener pLocationListener, final LocationSensorOptions pLocationSensorOptions) {
		this.mEngine.enableLocationSensor(this.iContext, pLocationListener, pLocationSensorOptions);
	}

	protected void disableLocationSensor() {
		this.mEngine.disableLocationSensor(this.iContext);
	}

	protected boolean enableAccelerometerSensor(final IAccelerometerListener pAccelerometerListener) {
		return this.mEngine.enableAccelerometerSensor(this.iContext, pAccelerometerListener);
	}

	protected boolean enableAccelerometerSensor(final IAccelerometerListener pAccelerometerListener, final AccelerometerSensorOptions pAccelerometerSensorOptions) {
		return this.mEngine.enableAccelerometerSensor(this.iContext, pAccelerometerListener, pAccelerometerSensorOptions);
	}

	protected boolean disableAccelerometerSensor() {
		return this.mEngine.disableAccelerometerSensor(this.iContext);
	}

	protected boolean enableOrientationSensor(final IOrientationListener pOrientationListener) {
		return this.mEngine.enableOrientationSensor(this.iContext, pOrientationListener);
	}

	protected boolean enableOrientationSensor(final IOrientationListener pOrientationListener, final OrientationSensorOptions pLocationSensorOptions) {
		return this.mEngine.enableOrientationSensor(this.iContext, pOrientationListener, pLocationSensorOptions);
	}

	protected boolean disableOrientationSensor() {
		return this.mEngine.disableOrientationSensor(this.iContext);
	}

	protected <T> void doAsync(final int pTitleResource, final int pMessageResource, final Callable<T> pCallable, final Callback<T> pCallback) {
		// This shorter overload passes null as the exception callback.
		this.doAsync(pTitleResource, pMessageResource, pCallable, pCallback, null);
	}

	protected <T> void doAsync(final int pTitleResource, final int pMessageResource, final Callable<T> pCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		ActivityUtils.doAsync(this.iContext, pTitleResource, pMessageResource, pCallable, pCallback, pExceptionCallback);
	}

	protected <T> void doProgressAsync(final int pTitleResource, final ProgressCallable<T> pCallable, final Callback<T> pCallback) {
		// This shorter overload passes null as the exception callback.
		this.doProgressAsync(pTitleResource, pCallable, pCallback, null);
	}

	protected <T> void doProgressAsync(final int pTitleResource, final ProgressCallable<T> pCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		ActivityUtils.doProgressAsync(this.iContext, pTitleResource, pCallable, pCallback, pExceptionCallback);
	}

	protected <T> void doAsync(final int pTitleResource, final int pMessageResource, final AsyncCallable<T> pAsyncCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		ActivityUtils.doAsync(this.iContext, pTitleResource, pMessageResource, pAsyncCallable, pCallback, pExceptionCallback);
	}

	/**
	 * True from onCreate until the first doGameResume, and again after each doGamePause.
	 */
	public boolean isGamePasued(){
		return mPaused;
	}

	public static class CancelledException extends Exception {
		private static final long serialVersionUID = -78123211381435596L;
	}



}

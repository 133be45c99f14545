/*
 * Runs a helicopter game on AndEngine inside a layout-based panel. It sets up an 800x480 camera
 * and engine, then shows a splash scene. It loads fonts, textures and audio into public static
 * fields that other classes read, and switches to the game scene once a 1.5-second timer has fired
 * and the async loader has reported completion. Lifecycle and panel callbacks forward pause,
 * resume and mute changes to GameScene. onSaveState writes the score, copter height and obstacle
 * rectangles into a Bundle under the PREF_ keys.
 */
package com.yourname.copterclassic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.yourname.copterclassic.customs.MySprite;
import com.yourname.copterclassic.customs.MyTextureRegionFactory;
import com.yourname.copterclassic.scenes.GameScene;
import com.yourname.copterclassic.scenes.SceneManager;

import java.io.IOException;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.ui.activity.LayoutAndEngineGamePanel;
import org.anddev.andengine.util.Debug;

public class CopterGamePanel extends LayoutAndEngineGamePanel {

	private static final boolean DBG = false;
	private static final String TAG = "CopterGamePanel";
	
	/**
	 * Set to this panel in onLoadResources, so it is null until resources start loading.
	 */
	public static LayoutAndEngineGamePanel context;
	
	/**
	 * These keys name Bundle entries written in onSaveState; the rectangle entries are parallel
	 * float arrays, so index i in the X, Y, W and H arrays describes one rectangle.
	 */
	public static final String PREF_USER_SCORE 			= "user-score";
	public static final String PREF_USER_BROKE_RECORD 	= "user-broke-record";
	public static final String PREF_COPTER_Y 			= "copter_Y"; 
	public static final String PREF_COPTER_RECTS_UP_X 	= "copter_rects_up_x"; 
	public static final String PREF_COPTER_RECTS_UP_Y 	= "copter_rects_up_y"; 
	public static final String PREF_COPTER_RECTS_UP_W 	= "copter_rects_up_w"; 
	public static final String PREF_COPTER_RECTS_UP_H 	= "copter_rects_up_h"; 
	public static final String PREF_COPTER_RECTS_DOWN_X = "copter_rects_down_x"; 
	public static final String PREF_COPTER_RECTS_DOWN_Y = "copter_rects_down_y"; 
	public static final String PREF_COPTER_RECTS_DOWN_W = "copter_rects_down_w"; 
	public static final String PREF_COPTER_RECTS_DOWN_H = "copter_rects_down_h";
	public static final String PREF_COPTER_RECTS_OBJ_X = "copter_rects_obj_x"; 
	public static final String PREF_COPTER_RECTS_OBJ_Y = "copter_rects_obj_y";
	public static final String PREF_USER_HIGH_SCORE = "user-high-score";
	
	/**
	 * Filled by loadElements during onLoadScene; they stay null before that, so scenes must not
	 * read them earlier.
	 */
	public static TiledTextureRegion copterRegion, explosionRegion;
	public static TextureRegion particleRegion, bgRegion, obstacleRegion;
	public static TextureRegion soundOnRegion, soundOffRegion;
	public static Camera camera;
	
	/**
	 * soundOn mirrors the panel's sound setting, while muteSound is a separate temporary mute
	 * raised on pause and cleared on resume.
	 */
	public static boolean soundOn = false;
	public static boolean muteSound = false;
	
	public static Music sHeli;
	public static Sound sExplode;
	public static Font mFont;
	public static Font mFontScore;
	
	/**
	 * Created when the class is initialised and posts the async loader from onLoadScene.
	 */
	public static Handler handler = new Handler();
	
	private TextureRegion splashRegion;
	/**
	 * Becomes true when the 1.5-second splash timer fires; the update handler polls it before
	 * leaving the splash.
	 */
	private boolean loaded;
	
	public static String sceneName;
	
	public CopterGamePanel(Context aContext) 
	{
		super(aContext);
		setName("Copter");
		
		// Reads the stored sound setting from the superclass so the static flag is valid before
		// any scene exists.
		soundOn = isSoundOn();
		
		// Registers this panel with GameScene, which needs a reference to the panel instance.
		GameScene.setCopterGamePanel( this );
		Debug.setDebugLevel( Debug.DebugLevel.WARNING );
	}
	
	public SharedPreferences getSharedPreferences() { return getPanelSharedPreferences(); }

	/**
	 * Kept until clearSavedInstanceState is called; onLoadComplete only logs it, and onLoadState
	 * restores nothing from it.
	 */
	Bundle mSavedInstanceState;
	
	@Override 
	public View onCreate(Bundle savedInstanceState)
	{
		mSavedInstanceState = savedInstanceState;
		return super.onCreate(savedInstanceState);
	}
	
	public Bundle getSavedInstanceState()
	{
		return mSavedInstanceState;
	}
	
	public void clearSavedInstanceState()
	{
		mSavedInstanceState = null;
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onResume() { 
		// Resumes the game first, then unmutes; setMuteSound also tells GameScene to reapply its
		// sound settings.
		doGameResume();
		setMuteSound(false); 
	}

	@Override
	public void onPause() { 
		doGamePause();
		setMuteSound(true); 
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the first-started flag, so isGameStarted reports false for a panel created after
		// this one.
		GameScene.setGameFirstStarted(false);
	}

	@Override
	public void onSaveState(Bundle outState) {
		// Every list is written even when empty, as zero-length arrays. For example, two upper
		// rectangles give four arrays of length 2 under the RECTS_UP keys.
		outState.putInt( PREF_USER_SCORE, GameScene.getUserScore() );
		outState.putBoolean( PREF_USER_BROKE_RECORD, GameScene.isBrokeNewRecord() );
		
		// Falls back to 0 when there is no copter to save, so the key is always present.
		float serializedCopterY = (GameScene.copterToSave != null)? GameScene.copterToSave.getY(): 0;
		outState.putFloat( PREF_COPTER_Y, serializedCopterY );
		
		float[] tmpX, tmpY, tmpW, tmpH;
		int i = 0;
		
		tmpX = new float[GameScene.rectsUp.size()];
		tmpY = new float[GameScene.rectsUp.size()];
		tmpW = new float[GameScene.rectsUp.size()];
		tmpH = new float[GameScene.rectsUp.size()];
		for (i = 0; i < GameScene.rectsUp.size(); i++) {
			tmpX[i] = GameScene.rectsUp.get(i).getX(); 
			tmpY[i] = GameScene.rectsUp.get(i).getY(); 
			tmpW[i] = GameScene.rectsUp.get(i).getWidth(); 
			tmpH[i] = GameScene.rectsUp.get(i).getHeight(); 
		}
		outState.putFloatArray( PREF_COPTER_RECTS_UP_X, tmpX );
		outState.putFloatArray( PREF_COPTER_RECTS_UP_Y, tmpY );
		outState.putFloatArray( PREF_COPTER_RECTS_UP_W, tmpW );
		outState.putFloatArray( PREF_COPTER_RECTS_UP_H, tmpH );
		
		tmpX = new float[GameScene.rectsDown.size()];
		tmpY = new float[GameScene.rectsDown.size()];
		tmpW = new float[GameScene.rectsDown.size()];
		tmpH = new float[GameScene.rectsDown.size()];
		for (i = 0; i < GameScene.rectsDown.size(); i++) {
			tmpX[i] = GameScene.rectsDown.get(i).getX(); 
			tmpY[i] = GameScene.rectsDown.get(i).getY(); 
			tmpW[i] = GameScene.rectsDown.get(i).getWidth(); 
			tmpH[i] = GameScene.rectsDown.get(i).getHeight();
		}
		outState.putFloatArray( PREF_COPTER_RECTS_DOWN_X, tmpX );
		outState.putFloatArray( PREF_COPTER_RECTS_DOWN_Y, tmpY );
		outState.putFloatArray( PREF_COPTER_RECTS_DOWN_W, tmpW );
		outState.putFloatArray( PREF_COPTER_RECTS_DOWN_H, tmpH );
		
		// Only positions are saved for these objects, with no width or height.
		tmpX = new float[GameScene.rectObjects.size()];
		tmpY = new float[GameScene.rectObjects.size()];
		for (i = 0; i < GameScene.rectObjects.size(); i++) {
			tmpX[i] = GameScene.rectObjects.get(i).getX(); 
			tmpY[i] = GameScene.rectObjects.get(i).getY();
		}
		outState.putFloatArray( PREF_COPTER_RECTS_OBJ_X, tmpX );
		outState.putFloatArray( PREF_COPTER_RECTS_OBJ_Y, tmpY );
	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {
	}

	@Override
	public void pauseGame() { 
		doGamePause();
		setMuteSound(true); 

		// Same as onPause, plus a listener notification; the listener is optional, so null is
		// skipped.
		if (iListener != null)
			iListener.onGamePaused(true);
	}

	@Override
	public void resumeGame() { 
		doGameResume();
		setMuteSound(false); 

		if (iListener != null)
			iListener.onGameResumed(true);
	}

	@Override
	public void restartGame() {
		// Builds a fresh game scene through GameScene.run and makes it current, discarding the
		// current scene's state.
		SceneManager.setScene( GameScene.run() );
	}
	
	
	public void onGameOver(boolean aBrokeNewRecord){
		if (iListener != null)
			iListener.onGameOver(aBrokeNewRecord);
	}

	@Override
	public int getUserScore() {
		return GameScene.getUserScore();
	}
	
	@Override
	public int getUserHighScore() {
		return GameScene.getUserHighScore();
	}
	
	@Override
	public boolean isGameStarted()
	{
		boolean result = GameScene.isGameFirstStarted();
		return result;
	}

	@Override
	public Engine onLoadEngine() 
	{
		// The camera viewport is 800 by 480 units, and FillResolutionPolicy stretches it to fill
		// the render surface.
		camera = new Camera( 0, 0, 800, 480 );
		
		EngineOptions eOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.PORTRAIT, new FillResolutionPolicy(), camera);
		eOptions.setNeedsMusic(true);
		eOptions.setNeedsSound(true);
		// Touch events are handled on the engine's update thread, so touch code can change
		// entities without racing the scene update.
		eOptions.getTouchOptions().setRunOnUpdateThread(true);
		eOptions.getRenderOptions().disableExtensionVertexBufferObjects();
		Engine engine = new Engine(eOptions);
		return engine;
	}

	@Override
	public void onLoadResources() 
	{
		// Base paths must be set before any createFromAsset call, because later calls pass only
		// file names such as "splash.png".
		MyTextureRegionFactory.setAssetBasePath("copter_assets/gfx/");
		MusicFactory.setAssetBasePath("copter_assets/sfx/");
		SoundFactory.setAssetBasePath("copter_assets/sfx/");
		// The splash image sits at 0,0 in a 1024x512 atlas; the atlas must be at least as large as
		// the image.
		BitmapTextureAtlas splashTexture = new  BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			splashRegion = MyTextureRegionFactory.createFromAsset(splashTexture,iContext,"splash.png",0,0);
			getEngine().getTextureManager().loadTextures(splashTexture);
		context = this;
		SceneManager.init(this);
	}

	@Override
	public void onLoadComplete()
	{
		Log.d(TAG, ">>>>>>>>>>>>>>>>>> onLoadComplete called. savedInstanceState is: " + mSavedInstanceState);
		if (mSavedInstanceState != null)
			Log.d(TAG, ">>>>>>>>>>>>>>>>>> copter Y from saved instance is: " + mSavedInstanceState.getFloat(PREF_COPTER_Y));
	}

	/**
	 * Each atlas holds one image at 0,0. The copter is cut into 1 column by 2 rows of frames, and
	 * the explosion into 2 columns by 1 row. The background and obstacle atlases are loaded right
	 * away, and the rest are loaded together at the end.
	 */
	private void loadElements()
	{
		BitmapTextureAtlas mFontTexture = new BitmapTextureAtlas( 512, 512, TextureOptions.NEAREST_PREMULTIPLYALPHA);
		mFont = new Font(mFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 35, true, Color.WHITE);
			getEngine().getFontManager().loadFont(mFont);
			
		BitmapTextureAtlas mFontScoreTexture = new BitmapTextureAtlas( 512, 512, TextureOptions.NEAREST_PREMULTIPLYALPHA);
		mFontScore = new Font(mFontScoreTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 25, true, Color.WHITE);
			getEngine().getFontManager().loadFont(mFontScore);
			
		BitmapTextureAtlas bgTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			bgRegion = MyTextureRegionFactory.createFromAsset(bgTexture,iContext,"bg.png",0,0);
			getEngine().getTextureManager().loadTextures(bgTexture);
			
		BitmapTextureAtlas obstacleTexture = new BitmapTextureAtlas(128, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			obstacleRegion = MyTextureRegionFactory.createFromAsset(obstacleTexture,iContext,"obstacle.png",0,0);
			getEngine().getTextureManager().loadTextures(obstacleTexture);
			
		BitmapTextureAtlas copterTexture = new BitmapTextureAtlas(128,128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			copterRegion = MyTextureRegionFactory.createTiledFromAsset(copterTexture,iContext,"copter.png",0,0,1,2);
							
		BitmapTextureAtlas particleTexture = new BitmapTextureAtlas(16, 16, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			particleRegion = MyTextureRegionFactory.createFromAsset(particleTexture,iContext,"particle.png",0,0);
			
		BitmapTextureAtlas soundOnTexture = new BitmapTextureAtlas(64, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			soundOnRegion = MyTextureRegionFactory.createFromAsset(soundOnTexture,iContext,"soundOn.png",0,0);
			
		BitmapTextureAtlas soundOffTexture = new BitmapTextureAtlas(64, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			soundOffRegion = MyTextureRegionFactory.createFromAsset(soundOffTexture,iContext,"soundOff.png",0,0);
			
		BitmapTextureAtlas explosionTexture = new BitmapTextureAtlas(128,128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			explosionRegion = MyTextureRegionFactory.createTiledFromAsset(explosionTexture,iContext,"explosion.png",0,0,2,1);

		// The copter, particle, sound-icon, explosion and font atlases reach the texture manager
		// only here, so their regions cannot be drawn before this call.
		getEngine().getTextureManager().loadTextures(mFontTexture,mFontScoreTexture,copterTexture,particleTexture,soundOnTexture,soundOffTexture,explosionTexture,bgTexture,obstacleTexture);
														
		// If either audio file fails to load, the IOException is only logged and the failed field
		// keeps its previous value, which is null on first run.
		try{
			sHeli = MusicFactory.createMusicFromAsset( getEngine().getMusicManager(), iContext, "heli.mp3");
				sHeli.setLooping(true);
			sExplode = SoundFactory.createSoundFromAsset( getEngine().getSoundManager(), iContext, "explode.mp3" );
		} catch (final IOException e) { Debug.e(e); }
	}
	
	@Override
	public Scene onLoadScene(){
		final Scene scene = new Scene();
		final MySprite mSplash = new MySprite(0, 0, splashRegion);
			scene.setBackground( new SpriteBackground(mSplash) );
		
		// splash stays at least 1.5 seconds before switching to the game scene
		loaded = false;
		scene.registerUpdateHandler( 
				new TimerHandler(1.5f, false, new ITimerCallback()
				{
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler)
					{
						// Removes the timer from the scene once it has fired, so it does not stay
						// registered.
						scene.unregisterUpdateHandler(pTimerHandler);
						loaded = true;
					}
				}));
		
		loadElements();
		
		final IAsyncCallback callback = new IAsyncCallback() {
			@Override
			public void workToDo() { }
			@Override
			public void onComplete() 
			{ 
				scene.registerUpdateHandler(new IUpdateHandler() {
					@Override
					public void reset() {}
		
					@Override
					public void onUpdate(float pSecondsElapsed) 
					{
						// Runs every frame until loaded is true, so the scene switch waits for the
						// splash timer.
						if (loaded)
							SceneManager.setScene( GameScene.run() );
					}
				});
			}
		};
		
		Runnable async = new Runnable() 
		{ @Override public void run() { new AsyncTaskLoader().execute( callback ); } };
		// Posting defers starting the loader until the handler processes the message, after
		// onLoadScene has returned the splash scene.
		handler.post(async);
		
		return scene;
	}
	
	/**
	 * Layout and surface view IDs let the superclass find the render surface inside activity_main.
	 */
	@Override protected int getLayoutID() { return R.layout.activity_main; }
	@Override protected int getRenderSurfaceViewID() { return R.id.xmllayoutexample_rendersurfaceview; }

	@Override 
	public void setSoundOn(boolean aOn)
	{
		 // soundOn is read back from isSoundOn rather than copied from aOn, so it matches whatever
		 // the superclass stored. GameScene is then told to reapply its audio.
		 super.setSoundOn(aOn);
		 soundOn = isSoundOn();
		 GameScene.onSoundConfigurationChanged();
	}
	
	private void setMuteSound(boolean aMute)
	{
		 // Unlike setSoundOn, this does not change the stored setting; it only sets the temporary
		 // mute and notifies GameScene.
		 muteSound = aMute;
		 GameScene.onSoundConfigurationChanged();
	}
}

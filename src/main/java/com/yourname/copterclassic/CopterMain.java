/*
 * Runs the game on AndEngine inside an XML layout: onLoadEngine builds an 800x480 camera and
 * portrait engine, onLoadResources loads only the splash texture and stores the activity in the
 * static context, and onLoadScene shows the splash while the remaining assets load in the
 * background. Textures, fonts, sounds, the camera and the context are kept in static fields so
 * other classes can read them after loading. loadElements reads context, so it relies on
 * onLoadResources having run first. Once the splash timer has set loaded and background loading
 * has finished, the update loop switches to the game scene.
 */
package com.yourname.copterclassic;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import org.anddev.andengine.ui.activity.LayoutGameActivity;
import org.anddev.andengine.util.Debug;

public class CopterMain extends LayoutGameActivity{
	public static Sound sExplode;
	public static Music sHeli;
	public static Camera camera;

	/**
	 * Set to false when the splash scene is built and to true by the 1.5-second timer, so the game
	 * scene cannot appear before the splash has been shown that long.
	 */
	private boolean loaded;

	// ===========================================================
	// Fields
	// ===========================================================

	public static Font mFont;
	public static Font mFontScore;
	private TextureRegion splashRegion;

	public static TextureRegion particleRegion;
	public static TextureRegion soundOnRegion;
	public static TextureRegion soundOffRegion;
	public static TextureRegion bgRegion;
	public static TextureRegion obstacleRegion;
	public static TiledTextureRegion copterRegion;
	public static TiledTextureRegion explosionRegion;

	public static boolean soundOn = true;
	public static SharedPreferences settings;

	public static SharedPreferences.Editor editor;
	public static LayoutGameActivity context;
	public static String sceneName;

	@Override
	public void onLoadComplete() {
		// Shrinks the content view to 40% of the display height once loading completes, e.g. a
		// 1920-pixel-tall display gives 768 pixels.
		View topView = getWindow().getDecorView().findViewById(android.R.id.content);
		int h = (int)(getWindowHeight()*0.4);
		topView.getLayoutParams().height = h;
	}

	int getWindowHeight(){
		// Reads the full display metrics on each call, so the value is in physical pixels rather
		// than the camera's 800x480 units.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		return height;
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, here the one
	 * that first loads this class; everything posted to it runs on that thread.
	 */
	public static Handler handler = new Handler();
	public static void showMobileCoreOfferWall(){
	}

	public static void showAdmobBanner(){
		Runnable rev =new Runnable(){
			@Override
			public void run(){
			}
		};
		handler.post(rev);
	}
	public static void showAdmobInterstitial(){
		Runnable rev =new Runnable(){
			@Override
			public void run(){
			}
		};
		handler.post(rev);
	}
	public static void HideAdmobBanner(){
		Runnable rev =new Runnable(){
			@Override
			public void run(){
			}
		};
		handler.post(rev);
	}

	@Override
	public Engine onLoadEngine() {
		// The camera defines an 800x480 world; FillResolutionPolicy stretches it to fill whatever
		// size the render surface has.
		camera = new Camera(0, 0, 800, 480);
		final EngineOptions eOptions = new EngineOptions(true,
				EngineOptions.ScreenOrientation.PORTRAIT, new FillResolutionPolicy(), camera);
		eOptions.setNeedsMusic(true);
		eOptions.setNeedsSound(true);
		// Touch events are delivered on the engine's update thread, so touch code may change
		// scenes and entities without locking against the game loop.
		eOptions.getTouchOptions().setRunOnUpdateThread(true);
		eOptions.getRenderOptions().disableExtensionVertexBufferObjects();

		final Engine engine = new Engine(eOptions);
		return engine;
	}
	@Override
	protected int getLayoutID(){
		return R.layout.activity_main;
	}
	@Override
	protected int getRenderSurfaceViewID(){
		return R.id.xmllayoutexample_rendersurfaceview;
	}
	@Override
	public void onLoadResources() {
		// Asset paths given later are relative to these folders, so "splash.png" resolves under
		// copter_assets/gfx/.
		MyTextureRegionFactory.setAssetBasePath("copter_assets/gfx/");
		MusicFactory.setAssetBasePath("copter_assets/sfx/");
		SoundFactory.setAssetBasePath("copter_assets/sfx/");

		// Splash Screen
		BitmapTextureAtlas splashTexture = new BitmapTextureAtlas(1024, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		splashRegion = MyTextureRegionFactory.createFromAsset(splashTexture,
				this, "splash.png", 0, 0);
		this.getEngine().getTextureManager().loadTextures(splashTexture);
		// loadElements passes context when creating several regions, so this assignment must
		// happen before background loading starts.
		context = this;

	}
	
	
	/**
	 * Runs as the background work started in onLoadScene, creating each atlas and region and then
	 * handing the atlases to the texture manager. The first two fonts are 35 and 25 pixels, both
	 * bold white with antialiasing.
	 */
	private void loadElements(){

		//Fonts
		BitmapTextureAtlas mFontTexture = new BitmapTextureAtlas(512, 512,TextureOptions.NEAREST_PREMULTIPLYALPHA);
		mFont = new Font(mFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 35, true, Color.WHITE);
		getEngine().getFontManager().loadFont(mFont);

		BitmapTextureAtlas mFontScoreTexture = new BitmapTextureAtlas(512, 512, TextureOptions.NEAREST_PREMULTIPLYALPHA);
		mFontScore = new Font(mFontScoreTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 25, true, Color.WHITE);
		getEngine().getFontManager().loadFont(mFontScore);

		// Background IMage
		BitmapTextureAtlas bgTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		bgRegion = MyTextureRegionFactory.createFromAsset(bgTexture, this, "bg.png", 0, 0);
		getEngine().getTextureManager().loadTextures(bgTexture);

		// Obstacle Image
		BitmapTextureAtlas obstacleTexture = new BitmapTextureAtlas(128, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		obstacleRegion = MyTextureRegionFactory.createFromAsset(obstacleTexture, this, "obstacle.png", 0, 0);
		getEngine().getTextureManager().loadTextures(obstacleTexture);

		// Copter Image
		BitmapTextureAtlas copterTexture = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Splits copter.png into 1 column and 2 rows of frames for the copter animation.
		copterRegion = MyTextureRegionFactory.createTiledFromAsset(copterTexture, this, "copter.png", 0, 0, 1, 2);

		// particle Image
		BitmapTextureAtlas particleTexture = new BitmapTextureAtlas(16, 16, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		particleRegion = MyTextureRegionFactory.createFromAsset(particleTexture, context, "particle.png", 0, 0);

		// Sound On Image
		BitmapTextureAtlas soundOnTexture = new BitmapTextureAtlas(64, 64,TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		soundOnRegion = MyTextureRegionFactory.createFromAsset(soundOnTexture, context, "soundOn.png", 0, 0);

		// Sound Off Image
		BitmapTextureAtlas soundOffTexture = new BitmapTextureAtlas(64, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		soundOffRegion = MyTextureRegionFactory.createFromAsset(soundOffTexture, context, "soundOff.png", 0, 0);

		// Explosion Animation
		BitmapTextureAtlas explosionTexture = new BitmapTextureAtlas(128,128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Splits explosion.png into 2 columns and 1 row of frames.
		explosionRegion = MyTextureRegionFactory.createTiledFromAsset(explosionTexture, this, "explosion.png", 0, 0,2, 1);

		// Atlases created in this method have their pixels loaded into GPU memory only once they
		// are passed here.
		this.getEngine().getTextureManager().loadTextures(
				mFontTexture,
				mFontScoreTexture,
				copterTexture,
				particleTexture,
				soundOnTexture,
				soundOffTexture,
				explosionTexture,
				bgTexture,
				obstacleTexture);
		
	
	
	// If either asset fails to load, the error is only logged and the matching static field stays
	// null for later users.
	try {
		sHeli = MusicFactory.createMusicFromAsset(getEngine().getMusicManager(), this, "heli.mp3");
		// The looping music plays continuously until it is stopped.
		sHeli.setLooping(true);
		sExplode = SoundFactory.createSoundFromAsset(getEngine().getSoundManager(), this, "explode.mp3");
	} catch (final IOException e) {
		Debug.e(e);
	}
	
	}

	@Override
	public Scene onLoadScene() {
		// Builds the splash scene that stays on screen while assets load.
		final Scene scene = new Scene();
		// Splash Image Code
		MySprite mSplash = new MySprite(0, 0, splashRegion);
		scene.setBackground(new SpriteBackground(mSplash));

		loaded = false;
		// This timer Handler will run after 1.5 seconds
		scene.registerUpdateHandler(new TimerHandler(1.5f, false,
				new ITimerCallback() {
					@Override
					public void onTimePassed(
							final TimerHandler pTimerHandler) {
						scene.unregisterUpdateHandler(pTimerHandler);
						loaded = true;

					}
				}));
		// Using asynctask for async loading of data
		final IAsyncCallback callback = new IAsyncCallback() {

			public void workToDo() {
				loadElements();
			}

			public void onComplete() {
				scene.registerUpdateHandler(new IUpdateHandler() {

					@Override
					public void reset() {} 

					@Override
					public void onUpdate(float pSecondsElapsed) {
						// Checked on every scene update, so when loading finishes before 1.5
						// seconds the switch waits for the timer, and when loading is slower the
						// switch follows the first update after onComplete.
						if (loaded) {
							//Start the game Scene
							SceneManager.setScene(GameScene.run());
						}
					}

				});

			}

		};
		//My Custom AsyncTask Loader
		final Runnable async = new Runnable() {
			public void run() {
				new AsyncTaskLoader().execute(callback);
			}
		};
		
		// Defers starting the loader to the handler's thread instead of starting it from inside
		// onLoadScene.
		handler.post(async);
		return scene;
	}

}

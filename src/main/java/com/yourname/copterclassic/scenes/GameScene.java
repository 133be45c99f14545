/*
 * Runs one round of a side-scrolling copter game and restarts it on demand. run() builds a new
 * Scene: a background, an animated copter with a smoke trail and a hidden collision box, 30 top
 * and 30 bottom wall rectangles, and 3 floating obstacles, all moved left by PhysicsHandlers.
 * Walls and obstacles jump back to the right once they leave the screen, so the course never ends.
 * Static flags (gameStart, gameOver, exploded, state) are shared by the anonymous callbacks and
 * the static helpers, and run() resets them on each call. setCopterGamePanel must be called before
 * run(), which reads the panel's preferences and saved instance state. A collision calls
 * onGameOver, which sets gameOver; the scene's update handler then stops movement once and shows
 * the explosion and the replay controls.
 */
package com.yourname.copterclassic.scenes;

import android.content.SharedPreferences;

import com.yourname.copterclassic.CopterGamePanel;
import com.yourname.copterclassic.customs.MySprite;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.physics.PhysicsHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AccelerationInitializer;
import org.anddev.andengine.entity.particle.initializer.RotationInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.MathUtils;

public class GameScene {

  private static final String  TAG                   = GameScene.class.getSimpleName();
  private static final boolean DBG                   = false;

  /**
   * Colour channels are on a 0–255 scale and are divided by 255 before setColor, which takes 0–1;
   * for example 58/255 ≈ 0.23 red.
   */
  private static float          obstacleColorRed      = 58.0f;
  private static float          obstacleColorGreen    = 197.0f;
  private static float          obstacleColorBlue     = 197.0f;
  /**
   * Set by the first touch of any round and never cleared by run(), unlike the flags below.
   */
  private static boolean        gameFirstStarted      = false;
  private static boolean        gameStart             = false;
  private static boolean        gameOver              = false;
  /**
   * Ensures the game-over sequence in the scene update handler runs only once per round, even
   * though gameOver stays true on every later frame.
   */
  private static boolean        exploded              = false;
  private static boolean        brokeNewRecord        = false;
  /**
   * Seconds of play counted in steps of 5 by the speed timer; dist shrinks whenever it is a
   * multiple of 10, and wall growth stops when it reaches 50.
   */
  private static int            state                 = 0;
  private static int            bestNum               = 0;
  private static int            currentNum            = 0;
  private static PhysicsHandler copterHandler         = null;
  private static CopterGamePanel copterGamePanel       = null;
  /**
   * Points to the copter sprite of the most recent run(); it is replaced on every call.
   */
  public static AnimatedSprite  copterToSave          = null;

  /**
   * The update callbacks address these lists by fixed index (29, 15, 2, num - 1), so their order
   * must match creation order and each round must refill them from empty.
   */
  public static final ArrayList<Rectangle> rectsUp    = new ArrayList<Rectangle>();
  public static final ArrayList<Rectangle> rectsDown  = new ArrayList<Rectangle>();
  public static final ArrayList<MySprite>  rectObjects = new ArrayList<MySprite>();
  /* Method to clear obstacle arrays */
  public static void clearRectsArrays() {
    /* Clear them now */
    rectsUp.clear();
    // Without clearing, a new round would append after the old entries, and get(29) or get(2)
    // would still return sprites from the previous scene.
    rectsDown.clear();
    rectObjects.clear();
  }
  /**
   * Must be set before run(), which reads preferences and saved state from the panel; onGameOver
   * and saveBestNum also use it.
   */
  public static void setCopterGamePanel(CopterGamePanel aCopterGamePanel) {
    copterGamePanel = aCopterGamePanel;
  }
  public static int getUserScore() {
    return currentNum;
  }
  /**
   * Any value set here is overwritten when run() restores or zeroes the score.
   */
  public static void setUserScore(int aUserScore) {
    currentNum = aUserScore;
  }
  public static int getUserHighScore() {
    return bestNum;
  }
  /**
   * True once the score has passed the stored best during this round; run() clears it unless a
   * saved bundle restores it.
   */
  public static boolean isBrokeNewRecord() {
    return brokeNewRecord;
  }
  public static boolean isGameFirstStarted() {
    return gameFirstStarted;
  }
  public static void setGameFirstStarted(boolean aIsStarted) {
    gameFirstStarted = aIsStarted;
  }
  
  /**
   * Horizontal gap between consecutive floating obstacles. run() resets it to 700, and the speed
   * timer subtracts 30 every 10 seconds of play.
   */
  private static int dist;

  /**
   * Pixels added to a wall's height each time it wraps around. It starts at 5 and becomes 0 once
   * state reaches 50, which stops the gap from narrowing.
   */
  private static int heightPlus;

  private static final boolean USE_ACCELERATION = false;

  /**
   * Starting leftward speed of every wall and obstacle in pixels per second. It is applied as -250
   * when play begins.
   */
  private static final int      COPTER_X_SPEED        = 250;
  /**
   * Applied as a constant vertical velocity, not an acceleration: -150 (upward) while the screen
   * is held and +150 (downward) after release.
   */
  private static final int      COPTER_Y_ACCELERATION = 150;
  
  /**
   * Builds a complete new round and returns it; Play Again calls this method again to restart.
   */
  public static Scene run() {

    final Scene scene = new Scene();
    MySprite sprite;

    /* Reset static variables */
    gameOver = false;
    gameStart = false;
    exploded = false;
    state = 0;
    
    /* Set game background */
    sprite = new MySprite(0, 0, CopterGamePanel.bgRegion);
    scene.setBackground(new SpriteBackground(sprite));

    /* Set helicopter */
    final AnimatedSprite copter;
    
    /* Load shared preferences, like user high score */
    SharedPreferences pref = copterGamePanel.getSharedPreferences();
    // Reads the same preference key that saveBestNum writes, defaulting to 0 when nothing has been
    // saved yet.
    bestNum = pref.getInt("user-high-score", 0);
    
    // A non-null bundle means a round is being resumed. The score and record flag come from it
    // here, and object positions are read from it further down. The bundle is cleared near the end
    // of this method, so later calls start fresh.
    if (copterGamePanel.getSavedInstanceState() != null) {
      /* Reload data now */
      currentNum = copterGamePanel.getSavedInstanceState().getInt("user-score");
      brokeNewRecord = copterGamePanel.getSavedInstanceState().getBoolean("user-broke-record");
    } else {
      currentNum = 0;
      brokeNewRecord = false;
    }
    
    if (copterGamePanel.getSavedInstanceState() != null) {
      copter =
          new AnimatedSprite(130, copterGamePanel.getSavedInstanceState()
              .getFloat("copter_Y"), CopterGamePanel.copterRegion);
    } else {
      // X is fixed at 130 for the whole round; the default Y of 240 is the vertical middle of the
      // 480-pixel-high world.
      copter = new AnimatedSprite(130, 240, CopterGamePanel.copterRegion);
    }
    // Cycles the copter's frames every 80 ms.
    copter.animate(80);
    copterToSave = copter;
    
    /* Setup Smoke Effect */
    final PointParticleEmitter ppe = new PointParticleEmitter(0, 0);
    final AnimatedSprite sprite2 = copter;
    
    // Spawns 20 smoke particles per second, with at most 50 alive at once.
    final ParticleSystem particleSystem =
        new ParticleSystem(ppe, 20, 20, 50, CopterGamePanel.particleRegion) {

          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            // The emitter is moved to the copter's tail before super spawns new particles, so the
            // smoke follows the copter. For a 37-pixel-tall sprite at y=240, the emitter sits at
            // y≈250.
            ppe.setCenter(sprite2.getX() + 2, sprite2.getY() + sprite2.getHeight() / 3.7f);
            super.onManagedUpdate(pSecondsElapsed);
          }
        };

    // Particles leave at 100–200 px/s to the left with a small random vertical drift. The +100 x
    // acceleration slows them, and they expire after 0.5 s.
    final VelocityInitializer initialv = new VelocityInitializer(-100, -200, -30, 30);
    particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    particleSystem.addParticleInitializer(initialv);
    particleSystem.addParticleInitializer(new AccelerationInitializer(100, 0));
    particleSystem.addParticleInitializer(new RotationInitializer(0, 360));
    particleSystem.addParticleModifier(new ScaleModifier(0.9f, 0.5f, 0, 1));
    particleSystem.addParticleModifier(new ExpireModifier(0.5f));
    particleSystem.addParticleModifier(new AlphaModifier(1, 0, 0.7f, 1));

    // The particle system is attached before the copter, so the smoke is drawn beneath it.
    scene.attachChild(particleSystem);

    scene.attachChild(copter);

    /* Collision rect */
    final Rectangle copterCollider =
        new Rectangle(copter.getX() + 10, copter.getY() + 8, copter.getWidth() - 13, copter
            .getHeight() - 8) {

          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            // Only the position follows the copter; the size stays as set at construction.
            setPosition(sprite2.getX() + 10, sprite2.getY() + 8);
            super.onManagedUpdate(pSecondsElapsed);
          }
        };
    copterCollider.setVisible(DBG);
    scene.attachChild(copterCollider);

    /* Helicopter Handler */
    copterHandler = new PhysicsHandler(copter);
    copter.registerUpdateHandler(copterHandler);

    /* Setup obstacles */
    clearRectsArrays();
    /*
     * We keep reference to all physics handlers to increase speed when game
     * progress
     */
    final ArrayList<PhysicsHandler> rectHandlers = new ArrayList<PhysicsHandler>();

    /* Obstacles up */
    float height_old = 30, x_old = 0;
    heightPlus = 5;
    
    // Left empty unless a bundle exists, and only indexed in that same case; a restored bundle
    // must supply 30 values per array.
    float[] copter_rects_up_x = new float[0];
    float[] copter_rects_up_y = new float[0];
    float[] copter_rects_up_w = new float[0];
    float[] copter_rects_up_h = new float[0];
    
    if (copterGamePanel.getSavedInstanceState() != null) {
      copter_rects_up_x = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_up_x");
      copter_rects_up_y = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_up_y");
      copter_rects_up_w = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_up_w");
      copter_rects_up_h = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_up_h");
    }

    for (int i = 0; i < 30; i++) {
      // Copied into a final variable so each anonymous wall knows its own index and its
      // predecessor's.
      final int num = i;
      Rectangle rect;
      if (copterGamePanel.getSavedInstanceState() != null) {
        rect =
            new Rectangle(copter_rects_up_x[i], copter_rects_up_y[i], copter_rects_up_w[i], copter_rects_up_h[i]) {

              @Override
              protected void onManagedUpdate(float pSecondsElapsed) {
                // Only the top walls check this, but heightPlus is shared, so bottom walls stop
                // growing as well.
                if (state == 50) {
                  heightPlus = 0;
                }
                // Once a wall is completely off the left edge, it grows and moves to the right end
                // of the wall before it, with wall 0 following wall 29, so the 30 walls form a
                // ring. For example, if wall 29 is at x=1679, wall 0 jumps to x=1739. Y is
                // unchanged because top walls hang from y=0 and grow downward.
                if (getX() + getWidth() < 0) {
                  setHeight(getHeight() + heightPlus);
                  if (num == 0) {
                    setPosition(rectsUp.get(29).getX() + rectsUp.get(29).getWidth(), getY());
                  } else {
                    setPosition(rectsUp.get(num - 1).getX() + rectsUp.get(num - 1).getWidth(), getY());
                  }
                }
                /* Collision effect */
                if (collidesWith(copterCollider) && !gameOver) {
                  onGameOver();
                }
                // super runs the registered PhysicsHandler, which moves the wall by its current
                // velocity.
                super.onManagedUpdate(pSecondsElapsed);
              }

            };
      } else {
        rect = new Rectangle(x_old, 0, 60, height_old) {

          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            if (state == 50) {
              heightPlus = 0;
            }
            if (getX() + getWidth() < 0) {
              setHeight(getHeight() + heightPlus);
              if (num == 0) {
                setPosition(rectsUp.get(29).getX() + rectsUp.get(29).getWidth(), getY());
              } else {
                setPosition(rectsUp.get(num - 1).getX() + rectsUp.get(num - 1).getWidth(), getY());
              }
            }
            /* Collision effect */
            if (collidesWith(copterCollider) && !gameOver) {
              onGameOver();
            }
            super.onManagedUpdate(pSecondsElapsed);
          }

        };
      }
      rect.setColor(obstacleColorRed / 255, obstacleColorGreen / 255, obstacleColorBlue / 255);
      scene.attachChild(rect);
      rectsUp.add(rect);

      final PhysicsHandler rectHandler = new PhysicsHandler(rect);
      rect.registerUpdateHandler(rectHandler);
      // Only top walls carry their handler as user data.
      rect.setUserData(rectHandler);
      rectHandlers.add(rectHandler);

      // Changes the height for the next wall, building the peak at index 15.
      if (i < 15) {
        height_old += 3;
      } else {
        height_old -= 3;
      }

      x_old += 60;
    }

    /* Obstacles down */
    float height_old2 = 75, x_old2 = 0, y_old2 = 480 - height_old2;
    
    float[] copter_rects_down_x = new float[0];
    float[] copter_rects_down_y = new float[0];
    float[] copter_rects_down_w = new float[0];
    float[] copter_rects_down_h = new float[0];
    
    if (copterGamePanel.getSavedInstanceState() != null) {
      copter_rects_down_x = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_down_x");
      copter_rects_down_y = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_down_y");
      copter_rects_down_w = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_down_w");
      copter_rects_down_h = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_down_h");
    }

    for (int i = 0; i < 30; i++) {
      final int num = i;
      Rectangle rect;
      if (copterGamePanel.getSavedInstanceState() != null) {
        rect =
            new Rectangle(copter_rects_down_x[i], copter_rects_down_y[i], copter_rects_down_w[i],
                copter_rects_down_h[i]) {

              @Override
              protected void onManagedUpdate(float pSecondsElapsed) {
                // On wrap-around, a bottom wall's y is recomputed as 480 minus its new height, so
                // it grows upward while its bottom edge stays on the screen edge.
                if (getX() + getWidth() < 0) {
                  setHeight(getHeight() + heightPlus);
                  if (num == 0) {
                    setPosition(rectsDown.get(29).getX() + rectsDown.get(29).getWidth(),
                        480 - getHeight());
                  } else {
                    setPosition(rectsDown.get(num - 1).getX() + rectsDown.get(num - 1).getWidth(),
                        480 - getHeight());
                  }
                }
                /* Collision effect */
                if (collidesWith(copterCollider) && !gameOver) {
                  onGameOver();
                }
                super.onManagedUpdate(pSecondsElapsed);
              }

            };
      } else {
        rect = new Rectangle(x_old2, y_old2, 60, height_old2) {

          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            if (getX() + getWidth() < 0) {
              setHeight(getHeight() + heightPlus);
              if (num == 0) {
                setPosition(rectsDown.get(29).getX() + rectsDown.get(29).getWidth(),
                    480 - getHeight());
              } else {
                setPosition(rectsDown.get(num - 1).getX() + rectsDown.get(num - 1).getWidth(),
                    480 - getHeight());
              }
            }
            /* Collision effect */
            if (collidesWith(copterCollider) && !gameOver) {
              onGameOver();
            }
            super.onManagedUpdate(pSecondsElapsed);
          }
        };        
      }
      rect.setColor(obstacleColorRed / 255, obstacleColorGreen / 255, obstacleColorBlue / 255);
      scene.attachChild(rect);
      rectsDown.add(rect);

      final PhysicsHandler rectHandler = new PhysicsHandler(rect);
      rect.registerUpdateHandler(rectHandler);
      rectHandlers.add(rectHandler);

      if (i < 15) {
        height_old2 -= 3;
      } else {
        height_old2 += 3;
      }

      x_old2 += 60;
      y_old2 = 480 - height_old2;
    }

    /* Create explode animated sprite */
    final AnimatedSprite explode =
        new AnimatedSprite(0, 0, CopterGamePanel.explosionRegion);
    // Hidden until game over, when it is centred on the copter and played once.
    explode.setVisible(false);
    scene.attachChild(explode);

    /* Obsticle */
    float x = 850;
    dist = 700;

    float[] copter_rects_obj_x = new float[0];
    float[] copter_rects_obj_y = new float[0];
    
    if (copterGamePanel.getSavedInstanceState() != null) {
      copter_rects_obj_x = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_obj_x");
      copter_rects_obj_y = copterGamePanel.getSavedInstanceState().getFloatArray("copter_rects_obj_y");
    }
    
    for (int i = 0; i < 3; i++) {
      final int num = i;
      // Random y is kept clear of the tallest top wall (index 15). With that wall 75 tall, y falls
      // between 85 and 295.
      float y =
          MathUtils.random(10 + rectsUp.get(15).getHeight(), 480
              - (rectsUp.get(15).getHeight() + 10) - 100);

      final MySprite rect;
      if (copterGamePanel.getSavedInstanceState() != null) {
        rect = new MySprite(copter_rects_obj_x[i], copter_rects_obj_y[i], CopterGamePanel.obstacleRegion.deepCopy()) {
          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            // A wrapping obstacle is placed dist pixels after its predecessor, with obstacle 0
            // following obstacle 2. Its new y uses the current height of top wall 15, so the
            // allowed band narrows as the walls grow.
            if (getX() + getWidth() < 0) {
              if (num == 0) {
                setPosition(rectObjects.get(2).getX() + dist, MathUtils.random(
                    rectsUp.get(15).getHeight() + 10,
                    480 - (rectsUp.get(15).getHeight() + 10) - 100));
              } else {
                setPosition(rectObjects.get(num - 1).getX() + dist, MathUtils.random(
                    rectsUp.get(15).getHeight() + 10,
                    480 - (rectsUp.get(15).getHeight() + 10) - 100));
              }
            }
            /* Collision effect */
            if (collidesWith(copterCollider) && !gameOver) {
              onGameOver();
            }
            super.onManagedUpdate(pSecondsElapsed);
          }
        };        
      } else {
        rect = new MySprite(x, y, CopterGamePanel.obstacleRegion.deepCopy()) {
          @Override
          protected void onManagedUpdate(float pSecondsElapsed) {
            if (getX() + getWidth() < 0) {
              if (num == 0) {
                setPosition(rectObjects.get(2).getX() + dist, MathUtils.random(
                    rectsUp.get(15).getHeight() + 10,
                    480 - (rectsUp.get(15).getHeight() + 10) - 100));
              } else {
                setPosition(rectObjects.get(num - 1).getX() + dist, MathUtils.random(
                    rectsUp.get(15).getHeight() + 10,
                    480 - (rectsUp.get(15).getHeight() + 10) - 100));
              }
            }
            /* Collision effect */
            if (collidesWith(copterCollider) && !gameOver) {
              onGameOver();
            }
            super.onManagedUpdate(pSecondsElapsed);
          }
        };        
      }

      rect.setColor(obstacleColorRed / 255, obstacleColorGreen / 255, obstacleColorBlue / 255);
      scene.attachChild(rect);
      rectObjects.add(rect);

      final PhysicsHandler rectHandler = new PhysicsHandler(rect);
      rect.registerUpdateHandler(rectHandler);
      rectHandlers.add(rectHandler);

      x += dist;
    }

    // Every restored value has been read by now; clearing the bundle makes the next run(), such as
    // Play Again, start a new round.
    copterGamePanel.clearSavedInstanceState();

    /* Speed up obstacles while the game progresses */
    final ITimerCallback speedTimerCallback = new ITimerCallback() {
      // Counts seconds of play for this round only; the timer removes itself after 10 ticks, which
      // is 50 seconds.
      int elapsed = 0;

      @Override
      public void onTimePassed(final TimerHandler pTimerHandler) {
        if (gameStart && !gameOver) {
          elapsed += 5;
          state += 5;
          // dist drops by 30 at 10, 20, … 50 seconds, ending at 550.
          if (state % 10 == 0) {
            dist -= 30;
          }
          for (int i = 0; i < rectHandlers.size(); i++) {
            // Each 5-second tick adds 10 px/s of leftward speed until it reaches -350, so -250
            // becomes -350 after 10 ticks.
            if (rectHandlers.get(i).getVelocityX() > -350) {
              rectHandlers.get(i).setVelocityX(rectHandlers.get(i).getVelocityX() - 10);
            }
          }
          if (elapsed == 50) {
            scene.unregisterUpdateHandler(pTimerHandler);
          }
        }
      }
    };

    // Fires every 5 seconds but does nothing until play starts, and stops counting after game
    // over.
    scene.registerUpdateHandler(new TimerHandler(5.0f, true, speedTimerCallback));

    /* 'Tap To Start' text */
    final Text btnPlay =
        new Text(0, 0, CopterGamePanel.mFont, "Tap To Start");
    // Centred on the 800×480 screen at (400,240).
    btnPlay.setPosition(400 - btnPlay.getWidth() / 2, 240 - btnPlay.getHeight() / 2);
    scene.attachChild(btnPlay);

    /* 'Play Again' text */
    final Text btnPlayAgain =
        new Text(0, 0, CopterGamePanel.mFont, "Play Again") {
          boolean down = false;

          @Override
          public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX,
              float pTouchAreaLocalY) {
            // Restarting requires a press followed by a release on this text; a lone release does
            // nothing.
            if (!down && event.isActionDown()) {
              /* Just pressed, do nothing */
              down = true;
            } else if (down && event.isActionUp()) {
              /* Released, restart the game */
              SceneManager.setScene(run());
              down = false;
            }
            return true;
          }
        };
    // Positioned from btnPlay's size rather than its own.
    btnPlayAgain.setPosition(400 - btnPlay.getWidth() / 2 + 100, 240 - btnPlay.getHeight() / 2 - 50);
    btnPlayAgain.setVisible(false);
    scene.attachChild(btnPlayAgain);

    /* 'Quit' text */
    final Text btnQuit =
        new Text(0, 0, CopterGamePanel.mFont, "Quit") {
          boolean down = false;

          @Override
          public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX,
              float pTouchAreaLocalY) {
            if (!down && event.isActionDown()) {
              /* Just pressed, do nothing */
              down = true;
            } else if (down && event.isActionUp()) {
              /* Released */
              down = false;
            }
            return true;
          }
        };
    btnQuit.setPosition(400 - btnPlay.getWidth() / 2 + 100, 240 - btnPlay.getHeight() / 2 + 60);
    btnQuit.setVisible(false);
    scene.attachChild(btnQuit);

    /* Current best position */
    final ChangeableText bestScore =
        new ChangeableText(0, 0, CopterGamePanel.mFontScore, "Best: " + bestNum, "Best: 0123456789".length());
    // Right-aligned with a 5-pixel margin.
    bestScore.setPosition(800 - bestScore.getWidth() - 5, 4);
    bestScore.setColor(0.0f, 0.0f, 0.0f);
    scene.attachChild(bestScore);

    /* Current score position */
    final ChangeableText currentScore =
        new ChangeableText(0, 0, CopterGamePanel.mFontScore, "Score: " + currentNum, "Score: 0123456789".length());

    currentScore.setText("0123456789");
    currentScore.setText("Score: " + currentNum);
    currentScore.setPosition(5, 4);
    currentScore.setColor(0.0f, 0.0f, 0.0f);
    scene.attachChild(currentScore);

    /* Update current score */
    final ITimerCallback scoreTimerCallback = new ITimerCallback() {
      @Override
      public void onTimePassed(final TimerHandler pTimerHandler) {
        if (gameStart && !gameOver) {
          currentNum++;
          currentScore.setText("Score: " + currentNum);
          if ( currentNum > bestNum ) {
            bestNum = currentNum;
            brokeNewRecord = true;
          }
        }
      }
    };

    scene.registerUpdateHandler(new TimerHandler(0.3f, true, scoreTimerCallback));

    /* Start game */
    scene.registerUpdateHandler(new IUpdateHandler() {
      // Ensures the start branch runs once per round: it starts the rotor sound and sets every
      // obstacle moving at -250 px/s.
      boolean move = false;
      @Override
      public void onUpdate(float secondsElapsed) {
        // Start game
        if (gameStart && !move) {
          
          if (CopterGamePanel.soundOn && CopterGamePanel.muteSound == false) {
            playCopterSound();
          }
          
          for (int i = 0; i < rectHandlers.size(); i++) {
            rectHandlers.get(i).setVelocityX(-COPTER_X_SPEED);
          }
          move = true;
        }

        // Runs one frame after onGameOver sets the flag. It stops the sound and all motion,
        // freezes and hides the copter, and plays the explosion.
        if (gameOver && !exploded) {
          
          exploded = true;
          
          pauseCopterSound();
          
          if (CopterGamePanel.soundOn && CopterGamePanel.muteSound == false) {
            CopterGamePanel.sExplode.play();
          }
          
          for (int i = 0; i < rectHandlers.size(); i++) {
            rectHandlers.get(i).setVelocityX(0);
          }

          // Clears both velocity axes, so the copter stops rising or falling.
          copterHandler.setVelocity(0);
          sprite2.stopAnimation(0);
          particleSystem.setParticlesSpawnEnabled(false);

          // Centres the explosion on the copter: the copter's centre minus half the explosion's
          // size.
          explode
              .setPosition(sprite2.getX() + sprite2.getWidth() / 2 - explode.getWidth() / 2,
                  sprite2.getY() + sprite2.getHeight() / 2 - explode.getHeight() / 2);
          explode.setVisible(true);
          // Plays each frame for 250 ms without looping, then hides the explosion.
          explode.animate(250, false, new AnimatedSprite.IAnimationListener() {

            @Override
            public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
              explode.setVisible(false);
            }
          });

          sprite2.setVisible(false);
          
          btnPlayAgain.setVisible(true);
          
          // The buttons accept touches only from this point, so they can't be triggered during
          // play.
          scene.registerTouchArea(btnPlayAgain);
          scene.registerTouchArea(btnQuit);
        }
      }

      @Override
      public void reset() {
      }
    });

    /* Setup game 'Tap To Start' */
    scene.setOnSceneTouchListener(new Scene.IOnSceneTouchListener() {

      private boolean down = false;

      @Override
      public boolean onSceneTouchEvent(Scene tScene, TouchEvent event) {
        if (!gameOver) {
          // The down flag turns repeated down or move events into one press and needs a press
          // before a release counts.
          if (!down && event.isActionDown()) {
            if(!gameStart) {
              gameStart = true;
              gameFirstStarted = true;
            }
            /* Just started pressing, fly up */
            down = true;

            // Negative y is upward on screen.
            copterHandler.setVelocityY(-COPTER_Y_ACCELERATION);
            
            btnPlay.setVisible(false);
          } else if (down && event.isActionUp()) {
            down = false;
            copterHandler.setVelocityY(COPTER_Y_ACCELERATION);
          }
        }
        // Returning false leaves the event unconsumed.
        return false;
      }
    });

    /* Create Sound On/Off buttons */
    final MySprite btnSoundOff = new MySprite(0, 0, CopterGamePanel.soundOffRegion);
    // Anchored 5 pixels from the bottom-left corner of the 480-high screen.
    btnSoundOff.setPosition(5, 480 - btnSoundOff.getHeight() - 5);
    final MySprite btnSoundOn = new MySprite(0, 0, CopterGamePanel.soundOnRegion) {
      boolean down = false;
      @Override
      public boolean onAreaTouched(TouchEvent event, float touchX, float touchY) {
        // A press greys the button to 70%. A release after a press toggles the global sound
        // setting, swaps which icon is visible and reapplies the sound state.
        if(event.isActionDown()) {
          /* Prepare for Click */
          down = true;
          setColor(0.7f, 0.7f, 0.7f);
        } else if(event.isActionUp() && down){
          /* Click occured, process event */
          down = false;
          setColor(1.0f, 1.0f, 1.0f);
          CopterGamePanel.soundOn = !CopterGamePanel.soundOn;
          setVisible(CopterGamePanel.soundOn);
          btnSoundOff.setVisible(!CopterGamePanel.soundOn);
          
          onSoundConfigurationChanged();
        }
        return true;
      }
    };  // BtnSoundOn
    // Aligns the on icon's bottom-right corner with the off icon's, so the two swap in place.
    btnSoundOn.setPosition(btnSoundOff.getX() + btnSoundOff.getWidth() - btnSoundOn.getWidth(),
        btnSoundOff.getY() + btnSoundOff.getHeight() - btnSoundOn.getHeight());
    if(CopterGamePanel.soundOn) {
      btnSoundOn.setVisible(true);
      btnSoundOff.setVisible(false);
    } else {
      btnSoundOn.setVisible(false);
      btnSoundOff.setVisible(true);
    }
    scene.attachChild(btnSoundOff);
    scene.attachChild(btnSoundOn);
    scene.registerTouchArea(btnSoundOn);

    // Keeps sending move and release events to the area that got the press, even if the finger
    // slides off, which the press-then-release buttons depend on.
    scene.setTouchAreaBindingEnabled(true);

    return scene;
  }
  
  /**
   * Plays the rotor loop only when sound is on, not muted and the round isn't over; in every other
   * case it pauses the loop.
   */
  public static void onSoundConfigurationChanged() {
    
    final boolean isSoundOn = (CopterGamePanel.soundOn && CopterGamePanel.muteSound == false);
    
    if (isSoundOn && gameOver == false) {
      playCopterSound();
    } else {
      pauseCopterSound();
    }
    
  }
  
  /**
   * Does nothing when the rotor sound isn't loaded.
   */
  private static void playCopterSound() {
    if (CopterGamePanel.sHeli != null)
      CopterGamePanel.sHeli.play();
  }
  
  /**
   * Pauses only a loop that is actually playing.
   */
  private static void pauseCopterSound() {
    if (CopterGamePanel.sHeli != null && CopterGamePanel.sHeli.isPlaying())
      CopterGamePanel.sHeli.pause();
  }
  
  /* Handle Game Over event */
  private static void onGameOver() {
    
    /* Save Higher score if user broke it */
    if(brokeNewRecord) {
      // Stores the best score before setting gameOver and notifying the panel, so the panel is
      // told only after the new record is saved.
      saveBestNum();
    }
    
    gameOver = true;
    
    // Passes the record flag so the panel knows whether this round set a new best.
    copterGamePanel.onGameOver(brokeNewRecord);
  }
  
  private static void saveBestNum() {
    SharedPreferences.Editor editor = copterGamePanel.getSharedPreferences().edit();
    editor.putInt("user-high-score", bestNum);
    // commit() writes the preference synchronously before returning.
    editor.commit();
  }
}

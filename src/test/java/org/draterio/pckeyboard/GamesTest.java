package org.draterio.pckeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.ginger.GamesGridPanel;
import com.evvofen.game.sliderpuzzle.GameBoardView;
import com.evvofen.game.sliderpuzzle.TileView;
import com.gallara.android_2048.GameLayout;
import com.yourname.copterclassic.CopterGamePanel;
import com.yourname.copterclassic.scenes.GameScene;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard's games, opened from the Ginger zone's games grid in their host panel. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private ImeHost host;

    @Before
    public void startKeyboard() throws Exception {
        host = ImeHost.start();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    private ViewGroup panelArea() {
        return (ViewGroup) LatinIME.getInstance().getInputView().getParent();
    }

    private View shown(int aId) {
        return ImeHost.findShown(panelArea(), aId);
    }

    private void openGame(int aGameCode) {
        LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Games);
        LatinIME.getInstance().switchToGingerZone(true, false);
        ImeHost.idle();
        host.tapGame(aGameCode);
    }

    private static void wait(int aMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMillis));
    }

    /** The grid's 2048 tile opens the game's start screen in the keyboard's place; play shows the board. */
    @Test
    public void gridOpensAGame() {
        openGame(GamesGridPanel.GAME_2048);
        assertNotNull(shown(R.id.imageGameTitle));
        shown(R.id.btnStartGame).performClick();
        wait(500);
        assertNotNull(shown(R.id.gameView));
        assertEquals(null, shown(R.id.btnStartGame));
    }

    /** Two 2s swiped together make a 4, which scores 4. */
    @Test
    public void twoThousandFortyEightMergesAndScores() {
        openGame(GamesGridPanel.GAME_2048);
        shown(R.id.btnStartGame).performClick();
        wait(500);
        GameLayout board = (GameLayout) shown(R.id.gameView);
        int[] cards = new int[16];
        cards[2] = 1;
        cards[3] = 1;
        board.setCardMapValue(cards);
        board.refreshView();
        swipe(board, -board.getWidth() / 3f);
        wait(1000);
        assertEquals("4", ((TextView) shown(R.id.correntScore)).getText().toString());
        assertEquals(2, board.getCardMapValue()[0]);
    }

    /** The snake sent right runs into the wall, and the game over screen follows. */
    @Test
    public void snakeDiesOnTheWall() {
        openGame(GamesGridPanel.GAME_SNAKE);
        shown(R.id.btnStartGame).performClick();
        wait(500);
        View joystick = shown(R.id.joystickView);
        long now = SystemClock.uptimeMillis();
        float x = joystick.getWidth() - 2;
        float y = joystick.getHeight() / 2f;
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(null, shown(R.id.btnStartGameAgin));
        wait(15000);
        assertNotNull(shown(R.id.btnStartGameAgin));
    }

    /** The last tile slid home completes the puzzle: the round ends with its steps, which Send puts into the editor. */
    @Test
    public void puzzleCompletes() {
        openGame(GamesGridPanel.GAME_PUZZLE);
        shown(R.id.btnStartGame).performClick();
        wait(500);
        GameBoardView board = (GameBoardView) shown(R.id.gameboard);
        // Solved, but for the empty place and tile 7 swapped (places go column by column).
        board.setTileOrder(new LinkedList<Integer>(Arrays.asList(0, 3, 6, 1, 4, 8, 2, 5, 7)));
        board.determineGameboardSizes();
        board.fillTiles();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (((TileView) board.getChildAt(i)).originalIndex == 7) {
                board.getChildAt(i).performClick();
            }
        }
        wait(2000);
        assertEquals("It took you 1 steps", ((TextView) shown(R.id.lblScore)).getText().toString());
        // Send puts the result into the editor.
        shown(R.id.btnShareAfterGameOver).performClick();
        ImeHost.idle();
        assertEquals("I put the 3x3 sliding puzzle together in 1 steps!", host.field.getText().toString());
    }

    /**
     * Simon's buttons lit one at a time are tapped back for three rounds, then a wrong one: Send puts the score
     * reached, 3, into the editor after the word typed before, and a second Send keeps the first text whole.
     */
    @Test
    public void simonSendsTheScoreReached() throws Exception {
        host.type("Hello");
        openGame(GamesGridPanel.GAME_SIMON);
        host.playSimon(3);
        String text = "I'm playing Simon game in #SmartKeyboard and my score is 3!\nTry to beat me! keyboard-app.example";
        shown(R.id.btnShareAfterGameOver).performClick();
        ImeHost.idle();
        assertEquals("Hello" + text, host.field.getText().toString());
        shown(R.id.btnShareAfterGameOver).performClick();
        ImeHost.idle();
        assertEquals("Hello" + text + text, host.field.getText().toString());
    }

    /** Held down, the copter climbs while its score rises, until it flies into the ceiling: the round ends with that score. */
    @Test
    public void copterClimbsScoresAndCrashes() throws Exception {
        View surface = startCopter();
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        // The engine's update thread flies it; the main looper (where the round is reset) waits.
        for (int i = 0; i < 1000 && GameScene.copterToSave.isVisible(); i++) {
            Thread.sleep(10);
        }
        int score = GameScene.getUserScore();
        assertTrue("score " + score, score >= 2);
        assertTrue(GameScene.copterToSave.getY() < 240);
        TestProcess.await("the game over screen", () -> shown(R.id.btnStartGameAgin) != null
                && ((TextView) shown(R.id.lblScore)).getText().length() > 0);
        assertEquals(String.valueOf(score), ((TextView) shown(R.id.lblScore)).getText().toString());
    }

    /** The copter's sound button, bottom left, switches the sound. */
    @Test
    public void copterSoundButtonTogglesTheSound() throws Exception {
        View surface = startCopter();
        boolean on = CopterGamePanel.soundOn;
        float x = surface.getWidth() * 20 / 800f;
        float y = surface.getHeight() * 460 / 480f;
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestProcess.await("the sound switched", () -> CopterGamePanel.soundOn != on);
    }

    /** Opens the copter game, starts a round and gives its game surface. */
    private View startCopter() {
        openGame(GamesGridPanel.GAME_COPTER);
        shown(R.id.btnStartGame).performClick();
        wait(500);
        return shown(com.yourname.copterclassic.R.id.xmllayoutexample_rendersurfaceview);
    }

    private static void swipe(View aView, float aDx) {
        long now = SystemClock.uptimeMillis();
        float x = aView.getWidth() / 2f;
        float y = aView.getHeight() / 2f;
        aView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        aView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + aDx, y, 0));
    }
}

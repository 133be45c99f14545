/*
 * Shows the Pong game panel as the activity's content at 40% of the screen height. It forwards
 * each lifecycle step and the instance-state save to that panel. An options menu offers new game,
 * resume and exit, acting directly on the panel's game thread. Three sample panels are also built
 * into a panel group.
 */
package renlevik.games.pong;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.samples.ColorPanelSample;
import com.evvofen.android.internal.panel.samples.GridPanelSample;

public class PongMainActivity extends Activity
  {
  private static final String TAG = "PongMainActivity";
  private static final boolean DBG = false;
  private Panel iPanel;
  private PanelGroup iPanelGroup;
  private PongGamePanel iPongGamePanel;

  private static final int MENU_NEW_GAME = Menu.FIRST;
  private static final int MENU_RESUME = Menu.FIRST + 1;
  private static final int MENU_EXIT = Menu.FIRST + 2;

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, MENU_NEW_GAME, Menu.NONE, R.string.menu_new_game);
    menu.add(Menu.NONE, MENU_RESUME, Menu.NONE, R.string.menu_resume);
    menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit);
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean r = true;
    // Menu items call the runner directly rather than PongGamePanel.pauseGame or resumeGame. As a
    // result no preferences are reloaded or saved and no game events are sent. Unknown ids return
    // false so other handlers can process them.
    PongThreadRunner thread = iPongGamePanel.getThreadRunner();

    switch (item.getItemId())
      {
      case MENU_NEW_GAME:
        thread.startNewGame(false);
        break;
      case MENU_RESUME:
        thread.unPause();
        break;
      case MENU_EXIT:
        finish();
        break;
      default:
        r = false;
        break;
      }
    return r;
    }

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    iPanelGroup = new PanelGroup(this);
    iPongGamePanel = new PongGamePanel(this);
    // Every game event callback is empty, so events reach this activity but change nothing.
    iPongGamePanel.setGamePanelEventsListener(new GamePanel.GamePanelEvents()
      {
      @Override
      public void onGameResumed(boolean aResumedByUser)
        {
        }

      @Override
      public void onGameWin(boolean onGameWin)
        {
        }

      @Override
      public void onGamePaused(boolean aPausedByUser)
        {
        }

      @Override
      public void onGameOver(boolean aBrokeNewRecord)
        {
        }
      });

    ColorPanelSample s1 = new ColorPanelSample(this);
    s1.setColor(Color.GREEN);
    s1.setName("Greeny");
    s1.setIcon(getResources().getDrawable(R.drawable.emoji_art_birthday));
    iPanelGroup.addPanel(s1);

    GridPanelSample s2 = new GridPanelSample(this);
    iPanelGroup.addPanel(s2);

    ColorPanelSample s3 = new ColorPanelSample(this);
    s3.setColor(Color.BLUE);
    s3.setName("Bluish");
    iPanelGroup.addPanel(s3);

    // The panel is created with the saved state before its view is read and installed as the
    // content.
    iPanel = iPongGamePanel;
    iPanel.doCreate(savedInstanceState);
    setContentView(iPanel.getView());
    View panelView = iPanel.getView();
    // For example, a 1920-pixel-high display gives 1920 * 0.4 = 768 pixels, and the int cast drops
    // any fraction.
    int panelHeight = (int) (getWindowHeight() * 0.4);
    panelView.getLayoutParams().height = panelHeight;
    }

  int getWindowHeight()
    {
    DisplayMetrics wm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(wm);
    int h = wm.heightPixels;
    return h;
    }

  @Override
  protected void onStart()
    {
    super.onStart();
    iPanel.doStart();
    }

  @Override
  protected void onResume()
    {
    super.onResume();
    // doResume is posted to the view's message queue, so it runs on the main thread after onResume
    // returns rather than inside it.
    iPanel.getView().post(new Runnable()
      {
      @Override
      public void run()
        {
        iPanel.doResume();
        }
      });
    }

  @Override
  protected void onPause()
    {
    super.onPause();
    iPanel.doPause();
    }

  @Override
  protected void onStop()
    {
    super.onStop();
    iPanel.doStop();
    }

  @Override
  protected void onDestroy()
    {
    super.onDestroy();
    iPanel.doDestroy();
    }

  @Override
  protected void onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    // Panel state is written into the same bundle after the activity's own saved state.
    iPanel.onSaveState(outState);
    }
  }

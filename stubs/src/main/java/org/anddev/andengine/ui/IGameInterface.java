// Stand-in for AndEngine (GLES1) org.anddev.andengine.ui.IGameInterface: the steps a game goes through, as its host calls them.
package org.anddev.andengine.ui;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;

public interface IGameInterface {
	Engine onLoadEngine();

	void onLoadResources();

	Scene onLoadScene();

	void onLoadComplete();

	void onUnloadResources();

	void onPauseGame();

	void onResumeGame();
}

package com.yourname.copterclassic.scenes;

import com.yourname.copterclassic.CopterGamePanel;

import org.anddev.andengine.entity.scene.Scene;

/**
 * Shows a scene in the copter panel's engine (set by init).
 */
public class SceneManager {

	private static CopterGamePanel sPanel;

	public static void init(CopterGamePanel aPanel) {
		sPanel = aPanel;
	}

	public static void setScene(Scene aScene) {
		sPanel.getEngine().setScene(aScene);
	}
}

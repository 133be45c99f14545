// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.scene.Scene: the root entity the engine updates and draws; hands touches to its touch areas, then to its listener.
package org.anddev.andengine.entity.scene;

import android.graphics.Canvas;

import java.util.ArrayList;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.input.touch.TouchEvent;

public class Scene extends Entity {

	public interface IOnSceneTouchListener {
		boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent);
	}

	private SpriteBackground mBackground;
	private final ArrayList<Shape> mTouchAreas = new ArrayList<Shape>();
	private IOnSceneTouchListener mOnSceneTouchListener;
	private boolean mTouchAreaBindingEnabled;
	private Shape mBoundTouchArea;

	public void setBackground(final SpriteBackground pBackground) {
		this.mBackground = pBackground;
	}

	public synchronized void registerTouchArea(final Shape pTouchArea) {
		this.mTouchAreas.add(pTouchArea);
	}

	public void setOnSceneTouchListener(final IOnSceneTouchListener pOnSceneTouchListener) {
		this.mOnSceneTouchListener = pOnSceneTouchListener;
	}

	/** With binding, an area that took the press also gets the moves and the release. */
	public void setTouchAreaBindingEnabled(final boolean pTouchAreaBindingEnabled) {
		this.mTouchAreaBindingEnabled = pTouchAreaBindingEnabled;
	}

	/** The topmost touch area under the touch goes first; the scene's listener gets the touch if no area took it. */
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final Shape bound = this.mBoundTouchArea;
		if(bound != null && !pSceneTouchEvent.isActionDown()) {
			if(pSceneTouchEvent.isActionUp()) {
				this.mBoundTouchArea = null;
			}
			return bound.onAreaTouched(pSceneTouchEvent, pSceneTouchEvent.getX() - bound.getX(), pSceneTouchEvent.getY() - bound.getY());
		}
		final Shape[] areas;
		synchronized(this) {
			areas = this.mTouchAreas.toArray(new Shape[this.mTouchAreas.size()]);
		}
		for(int i = areas.length - 1; i >= 0; i--) {
			final Shape area = areas[i];
			if(area.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())
					&& area.onAreaTouched(pSceneTouchEvent, pSceneTouchEvent.getX() - area.getX(), pSceneTouchEvent.getY() - area.getY())) {
				if(this.mTouchAreaBindingEnabled && pSceneTouchEvent.isActionDown()) {
					this.mBoundTouchArea = area;
				}
				return true;
			}
		}
		return this.mOnSceneTouchListener != null && this.mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
	}

	@Override
	public void onDraw(final Canvas pCanvas) {
		if(this.mBackground != null) {
			this.mBackground.onDraw(pCanvas);
		}
		super.onDraw(pCanvas);
	}
}

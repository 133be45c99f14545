// Stand-in for AndEngine (GLES1) org.anddev.andengine.opengl.view.RenderSurfaceView: the view the engine's scene is drawn in (on a Canvas here, not OpenGL) and that takes its touches.
package org.anddev.andengine.opengl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.engine.Engine;

public class RenderSurfaceView extends View {

	private Engine mEngine;
	private boolean mResumed;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	/** Drawing here needs no EGL configuration. */
	public void setEGLConfigChooser(final boolean pNeedDepth) {
	}

	public void setRenderer(final Engine pEngine) {
		this.mEngine = pEngine;
	}

	public void onResume() {
		this.mResumed = true;
		this.invalidate();
	}

	public void onPause() {
		this.mResumed = false;
	}

	@Override
	protected void onDraw(final Canvas pCanvas) {
		if(this.mEngine != null) {
			this.mEngine.onDrawFrame(pCanvas, this.getWidth(), this.getHeight());
		}
		// Redrawn each frame while the game runs.
		if(this.mResumed) {
			this.postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent) {
		return this.mEngine != null && this.mEngine.onTouch(pEvent, this.getWidth(), this.getHeight());
	}
}

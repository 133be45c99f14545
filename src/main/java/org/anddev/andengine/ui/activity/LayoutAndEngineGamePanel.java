/*
 * Replaces the base view setup. It inflates the subclass's layout into wholeLayoutView, which
 * onCreate returns, finds the RenderSurfaceView by ID and attaches the engine to it as the
 * renderer.
 */
package org.anddev.andengine.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;

import org.anddev.andengine.opengl.view.RenderSurfaceView;

public abstract class LayoutAndEngineGamePanel extends BaseAndEngineGamePanel {

	public LayoutAndEngineGamePanel(Context aContext) {
		super(aContext);
	}

	@Override
	protected void onSetContentView() {

		 
		LayoutInflater mInflater = this.getLayoutInflater();

		wholeLayoutView = mInflater.inflate(this.getLayoutID(), null);
 		this.mRenderSurfaceView = (RenderSurfaceView) wholeLayoutView.findViewById(this.getRenderSurfaceViewID());
		this.mRenderSurfaceView.setEGLConfigChooser(false);
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		
	}

	protected abstract int getLayoutID();

	protected abstract int getRenderSurfaceViewID();

}

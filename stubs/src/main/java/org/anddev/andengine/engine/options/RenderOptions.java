// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.options.RenderOptions: drawing here uses no vertex buffer objects, so turning them off changes nothing.
package org.anddev.andengine.engine.options;

public class RenderOptions {

	private boolean mDisableExtensionVertexBufferObjects;

	public RenderOptions disableExtensionVertexBufferObjects() {
		this.mDisableExtensionVertexBufferObjects = true;
		return this;
	}
}

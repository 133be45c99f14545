// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.Entity: a thing in the scene with a position, colour, visibility, update handlers and children; drawn as a plain shape.
package org.anddev.andengine.entity;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class Entity {

	protected float mX;
	protected float mY;
	protected boolean mVisible = true;
	protected float mRed = 1;
	protected float mGreen = 1;
	protected float mBlue = 1;
	protected float mAlpha = 1;
	private Object mUserData;
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Entity> mChildren = new ArrayList<Entity>();

	public Entity() {
	}

	public Entity(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	public float getX() {
		return this.mX;
	}

	public float getY() {
		return this.mY;
	}

	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	public boolean isVisible() {
		return this.mVisible;
	}

	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	public void setUserData(final Object pUserData) {
		this.mUserData = pUserData;
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized(this.mUpdateHandlers) {
			this.mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized(this.mUpdateHandlers) {
			return this.mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void attachChild(final Entity pEntity) {
		synchronized(this.mChildren) {
			this.mChildren.add(pEntity);
		}
	}

	/** Called by the engine's update loop; runs onManagedUpdate. */
	public final void onUpdate(final float pSecondsElapsed) {
		this.onManagedUpdate(pSecondsElapsed);
	}

	/** Runs the update handlers, then updates the children. Handlers may unregister themselves. */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final IUpdateHandler[] handlers;
		synchronized(this.mUpdateHandlers) {
			handlers = this.mUpdateHandlers.toArray(new IUpdateHandler[this.mUpdateHandlers.size()]);
		}
		for(final IUpdateHandler handler : handlers) {
			handler.onUpdate(pSecondsElapsed);
		}
		for(final Entity child : this.getChildren()) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	/** Draws this entity, then its children, unless it is hidden. */
	public void onDraw(final Canvas pCanvas) {
		if(this.mVisible) {
			this.drawSelf(pCanvas);
			// Children are drawn on the same canvas without being shifted by this entity's
			// position, unlike AndEngine, where a child's coordinates are relative to its parent.
			for(final Entity child : this.getChildren()) {
				child.onDraw(pCanvas);
			}
		}
	}

	protected void drawSelf(final Canvas pCanvas) {
	}

	protected int getColor() {
		return Color.argb(channel(this.mAlpha), channel(this.mRed), channel(this.mGreen), channel(this.mBlue));
	}

	private static int channel(final float pValue) {
		return Math.round(255 * Math.max(0, Math.min(1, pValue)));
	}

	private Entity[] getChildren() {
		synchronized(this.mChildren) {
			return this.mChildren.toArray(new Entity[this.mChildren.size()]);
		}
	}
}

package com.evvofen.android.app.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical axis through (centerX, centerY), from one angle to another.
 */
public class Flip3dAnimation extends Animation {

	private final float iFromDegrees;
	private final float iToDegrees;
	private final float iCenterX;
	private final float iCenterY;
	private Camera iCamera;

	public Flip3dAnimation(float aFromDegrees, float aToDegrees, float aCenterX, float aCenterY) {
		iFromDegrees = aFromDegrees;
		iToDegrees = aToDegrees;
		iCenterX = aCenterX;
		iCenterY = aCenterY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		iCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = iFromDegrees + (iToDegrees - iFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		iCamera.save();
		iCamera.rotateY(degrees);
		iCamera.getMatrix(matrix);
		iCamera.restore();
		matrix.preTranslate(-iCenterX, -iCenterY);
		matrix.postTranslate(iCenterX, iCenterY);
	}
}

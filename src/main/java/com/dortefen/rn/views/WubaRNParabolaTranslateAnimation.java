/*
 * Moves a view along a parabola: x grows linearly while y rises to a peak and falls back to zero.
 */
package com.dortefen.rn.views;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WubaRNParabolaTranslateAnimation extends Animation {
	private int xType = ABSOLUTE;
	private int yType = ABSOLUTE;

	private float xTop;
	private float yTop;

	private float translateX;
	private float translateY;

	public WubaRNParabolaTranslateAnimation(float top, float right) {
		xTop = top;
		yTop = right;
		xType = ABSOLUTE;
		yType = ABSOLUTE;
	}

	public WubaRNParabolaTranslateAnimation(int xType, float xFromValue, int yType, float yFromValue) {
		xTop = xFromValue;
		yTop = yFromValue;
		this.xType = xType;
		this.yType = yType;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With the ABSOLUTE offsets from createAnimationSet(-30, -55), t 0.25 gives (-15, -41.25),
		// the peak at t 0.5 is (-30, -55) and t 1 ends at (-60, 0).
		float x = 2 * translateX * (interpolatedTime);
		float y = 4 * translateY * (interpolatedTime) * (1 - interpolatedTime);

		Matrix matrix = t.getMatrix();
		matrix.setTranslate(x, y);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		// resolveSize returns ABSOLUTE values unchanged and scales the relative types by the view
		// or parent size.
		translateX = resolveSize(xType, xTop, width, parentWidth);
		translateY = resolveSize(yType, yTop, height, parentHeight);
	}
}

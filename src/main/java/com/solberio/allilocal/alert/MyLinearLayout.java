/*
 * Applies one uniform drawing scale to a layout's children. setScaleBoth stores it and invalidates
 * the view, and dispatchDraw wraps the children's drawing in a scaled canvas.
 */
package com.solberio.allilocal.alert;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws its children scaled about its centre. Only the drawing is scaled;
 * size, layout and touch areas stay as they are.
 */
public class MyLinearLayout extends LinearLayout {
	
	private float scale = 1.0f;
	
	public MyLinearLayout(Context context) {
		super(context);
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the same scale for both axes, 1.0 being the normal size.
	 */
	public void setScaleBoth(float scale) {
		this.scale = scale;
		invalidate();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// The pivot is the centre in whole pixels. At 0.9 in a 300x200 view, the children shrink
		// toward (150, 100).
		canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}

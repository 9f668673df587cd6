/*
 * Drives an ImageView through one matrix. fitImage resets it to the fitted scale whenever the
 * drawable, the view size or the centring changes. onTouchEvent adds pinch scaling through
 * scaleDetector and one-finger translation, and keepInView corrects the matrix after each change.
 * scale tracks the current factor so that zoom stays between fitScale and fitScale times MAX_ZOOM.
 */
package com.solberio.allilocal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that shows the whole image fitted to the view, zooms with two fingers (up to
 * MAX_ZOOM times the fitted size) and pans with one. With setCenterBoolean(true) an image smaller
 * than the view along an axis is kept centred on that axis; otherwise it keeps to the top/left.
 */
public class ViewTouchImage extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private boolean center;
	/**
	 * fitScale is the factor that fits the whole image. scale is the current factor, which is
	 * never below fitScale after a pinch.
	 */
	private float fitScale = 1f;
	private float scale = 1f;
	private float lastX, lastY;

	public ViewTouchImage(Context context) {
		super(context);
		init(context);
	}

	public ViewTouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new scale, then applies only the ratio to the matrix. With fitScale
				// 0.5 the limit is 2.0, so scale 1.8 times a factor of 1.5, which is 2.7, becomes
				// 2.0. The matrix then scales by 2.0/1.8, about 1.11, around the fingers' focus.
				float target = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
				float factor = target / scale;
				scale = target;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
		fitImage();
	}

	public void setCenterBoolean(boolean center) {
		this.center = center;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a drawable there is nothing to move, so touches get ImageView's default
		// handling.
		if (getDrawable() == null)
			return super.onTouchEvent(event);

		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch and with several fingers down. lastX and lastY
			// still update, so the next pan starts without a jump.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Carry on the pan from the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		}
		return true;
	}

	/**
	 * Scales the whole image into the view. Does nothing until both have a size.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// matrix is null if this runs from within the superclass constructor, before this class's
		// field initialisers.
		if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;

		// The smaller ratio fits both sides: a 2000x1000 image in a 1000x800 view gives min(0.5,
		// 0.8) = 0.5.
		fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		scale = fitScale;
		matrix.reset();
		matrix.postScale(scale, scale);
		keepInView();
	}

	/**
	 * Moves the image so no gap shows where it is larger than the view, and centres it (or keeps
	 * it top/left) where it is smaller.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);

		matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private float offset(float start, float end, int size) {
		float length = end - start;
		// Example along one axis of a 1000 px view: an image spanning 200..800 shifts by 0 when
		// centred and by -200 otherwise, and one spanning 50..1250 shifts by -50 to close the left
		// gap.
		if (length <= size)
			return (center ? (size - length) / 2 : 0) - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}

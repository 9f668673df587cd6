// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. It draws no
// map tiles: a plain grey sheet keeping the centre, zoom level and overlays, with child views
// pinned at GeoPoints, one-finger panning, taps handed to the overlays and optional +/- zoom
// buttons.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/**
	 * Places a child so that its alignment point (Gravity bits, CENTER by default) sits on point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int CENTER = Gravity.CENTER;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;

	/**
	 * These constructors need no API key, unlike the Maps library's MapView, which requires one.
	 */
	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
			addView(zoomControls, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = zoomLevel;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x, y;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
				LayoutParams mlp = (LayoutParams) lp;
				projection.toPixels(mlp.point, p);
				int hg = mlp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vg = mlp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x = hg == Gravity.LEFT ? p.x : hg == Gravity.RIGHT ? p.x - w : p.x - w / 2;
				y = vg == Gravity.TOP ? p.y : vg == Gravity.BOTTOM ? p.y - h : p.y - h / 2;
			} else {
				// Zoom controls and children without a point: bottom right.
				x = getWidth() - w;
				y = getHeight() - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDC));
		// Each overlay is drawn once with shadow false; the Maps library first draws every overlay
		// with shadow true, then again with false.
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pinch zoom, which the Maps library offers, is not handled; only single-pointer down,
		// move and up are used.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			Point c = projection.toPixels(center, null);
			GeoPoint moved = projection.fromPixels(c.x - (int) (event.getX() - lastX), c.y - (int) (event.getY() - lastY));
			lastX = event.getX();
			lastY = event.getY();
			moveTo(moved, zoom);
			return true;
		case MotionEvent.ACTION_UP:
			float slop = 10 * getResources().getDisplayMetrics().density;
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
				GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this))
						break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}

// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: something
// drawn on top of a MapView, in the order of MapView.getOverlays().
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called for a tap on the map; return true when handled.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

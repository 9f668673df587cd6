// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: moves and
// zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.zoom);
	}

	/**
	 * Levels run from 1 (whole world) to 21; returns the level now set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.center, Math.max(1, Math.min(21, zoomLevel)));
		return mapView.zoom;
	}

	/**
	 * Moves at once; this stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}

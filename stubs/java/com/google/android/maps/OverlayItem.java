// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: one marked
// point of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	/**
	 * Drops snippet, unlike Maps v1's OverlayItem, which keeps it.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}

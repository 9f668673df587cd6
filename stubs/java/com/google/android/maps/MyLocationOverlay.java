// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: draws the
// device's last known position (from LocationManager) as a blue dot. Updates stop when the map
// leaves the window.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
		// This stub stops updates itself when the map leaves the window; with the Maps library the
		// caller must call disableMyLocation.
		mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				locationManager.removeUpdates(MyLocationOverlay.this);
			}
		});
	}

	/**
	 * No compass is drawn by this stand-in, so it always answers false.
	 */
	public boolean enableCompass() {
		return false;
	}

	/**
	 * Starts location updates from every enabled provider; false when none could be started.
	 */
	public boolean enableMyLocation() {
		boolean started = false;
		for (String provider : locationManager.getProviders(true)) {
			try {
				locationManager.requestLocationUpdates(provider, 0, 0, this);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && myLocation == null)
					onLocationChanged(last);
				started = true;
			} catch (SecurityException e) {
				// No location permission for this provider.
			}
		}
		return started;
	}

	/**
	 * Stops the location updates that enableMyLocation started.
	 */
	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null)
			return;
		Point p = mapView.getProjection().toPixels(myLocation, null);
		// Only a fixed-size dot is drawn; the Maps library also draws an accuracy circle around
		// the position.
		canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}

	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.invalidate();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}

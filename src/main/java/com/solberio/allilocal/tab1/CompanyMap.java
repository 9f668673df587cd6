/*
 * Shows one company as a pin on a map, together with the device's own location and compass. The
 * pin's position, its title and the "type" extra come from the launching intent. Depending on how
 * many address parts are selected in ILocalSingleton, onCreate also finds an area centre and zoom,
 * either from saved preferences or from a local zip SQLite database. The "type" extra then decides
 * whether the map centres on the company (1, in setOverayFromList) or on that area (0, at the end
 * of onCreate).
 */
package com.solberio.allilocal.tab1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.OverlayCompany;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;

import java.util.List;

public class CompanyMap extends MapActivity {
	MapView map_view;
	OverlayCompany company_overlay;
	MyLocationOverlay my_loc;
	/**
	 * This is the MapView's own overlay list, so adding or removing entries here changes what is
	 * drawn.
	 */
	private List<Overlay> overlays;
	GeoPoint gp;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.company_map);
		
		map_view = (MapView)findViewById(R.id.company_map);
		map_view.setBuiltInZoomControls(true);
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		my_loc = new MyLocationOverlay(this, map_view);
		my_loc.enableCompass();
		my_loc.enableMyLocation();
		
		overlays = map_view.getOverlays();
		overlays.add(my_loc);
		
		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		company_overlay = new OverlayCompany(marker, this);
		
		// Runs before the area lookup, so when type is 1 the map is centred on the company at this
		// point.
		setOverayFromList();
		
		
		double targetLat = 0, targetLon = 0;
		GeoPoint gp;
		
		// The number of selected address parts picks the source of the centre: 0 uses the saved
		// location, while 1 to 3 look up the chosen sido, sigugun or umd row.
		int level = ILocalSingleton.getInstance().address_list.size();
		if (level == 0) {
			PreferencesManager pm = new PreferencesManager(this); 
			// GeoPoint takes whole microdegrees, so a saved latitude of 37.5 becomes 37500000; the
			// saved strings must parse as doubles, or parseDouble throws.
			gp = new GeoPoint((int)(Double.parseDouble(pm.getLat()) * 1000000), (int)(Double.parseDouble(pm.getLon()) * 1000000));
			map_view.getController().setZoom(18);
		} else {
			SQLiteDatabase sqldb = openOrCreateDatabase("iLocal_zip.sqlite", MODE_PRIVATE, null);
			Cursor zip_cs = null;

			// Sido and sigugun rows hold latitude and longitude in columns 3 and 4, and umd rows
			// hold them in 4 and 5. Finer levels zoom closer: 13, 14, then 17.
			if (level == 1) {
				zip_cs = sqldb.rawQuery("select * from t_sido where _id=" + ILocalSingleton.getInstance().selected_sido_id, null);
				zip_cs.moveToFirst();
				targetLat = zip_cs.getDouble(3);
				targetLon = zip_cs.getDouble(4);
				map_view.getController().setZoom(13);
			} else if (level == 2) {
				zip_cs = sqldb.rawQuery("select * from t_sigugun where _id=" + ILocalSingleton.getInstance().selected_gugun_id, null);
				zip_cs.moveToFirst();
				targetLat = zip_cs.getDouble(3);
				targetLon = zip_cs.getDouble(4);
				map_view.getController().setZoom(14);
			} else if (level == 3) {
				zip_cs = sqldb.rawQuery("select * from t_umd where _id=" + ILocalSingleton.getInstance().selected_dong_id, null);
				zip_cs.moveToFirst();
				targetLat = zip_cs.getDouble(4);
				targetLon = zip_cs.getDouble(5);
				map_view.getController().setZoom(17);
			}
			// Both are closed once the coordinates have been copied into targetLat and targetLon.
			zip_cs.close();
			sqldb.close();
		
			gp = new GeoPoint((int)(targetLat*1000000), (int)(targetLon*1000000));
		}

		// Type 0 centres on the area. Type 1 was already centred on the company in
		// setOverayFromList, and skipping this keeps that centre.
		if (getIntent().getExtras().getInt("type") == 0) {
			map_view.getController().setCenter(gp);
		}
	}
	
	/**
	 * Rebuilds the company layer from the intent's lat, lon and name and puts the name in the
	 * title bar. The old layer is removed first so the same overlay is never in the list twice.
	 */
	private void setOverayFromList() {
		company_overlay.clearOverlay();
		
		if(overlays.contains(company_overlay))
			overlays.remove(company_overlay);
		
		GeoPoint gp = new GeoPoint((int)(getIntent().getExtras().getDouble("lat") * 1000000), (int)(getIntent().getExtras().getDouble("lon") * 1000000));
		String company_name = getIntent().getExtras().getString("name");
		
		TextView titleName = (TextView)findViewById(R.id.common_title);
		titleName.setText(company_name);
		
		OverlayItem overlayItem = new OverlayItem(gp, company_name, null);
		company_overlay.addOverlay(overlayItem);
        overlays.add(company_overlay);
        
        
        if (getIntent().getExtras().getInt("type") == 1) {
            map_view.getController().setCenter(gp);
		}
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onDestroy() {	
		// Stops the compass and location updates started in onCreate so they don't keep running
		// after the screen is destroyed.
		my_loc.disableCompass();
		my_loc.disableMyLocation();
		super.onDestroy();
	}
	
}

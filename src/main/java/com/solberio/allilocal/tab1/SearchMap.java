/*
 * Loads every dong row from the local zip database in a background task, turning each into a
 * display label for the autocomplete field and an AddrInfo entry in addr_map under the same label.
 * Picking a suggestion stores its label in map_key, centers the map on that dong and drops a pin
 * there. The set button looks up map_key, writes the sido, gugun and dong names into the
 * ILocalSingleton address list, and works out the gugun and dong positions within sorted lists. It
 * saves these through setAddrLocation and returns RESULT_OK. Cancel and back return the same
 * result and extra without touching the singleton.
 */
package com.solberio.allilocal.tab1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMap extends MapActivity 
{
	AutoCompleteTextView search_field;
	SQLiteDatabase db = null;
	Cursor cs3=null;
	/**
	 * Labels in query order, used as the adapter's data; each is also a key in addr_map.
	 */
	ArrayList<String> dong = new ArrayList<String>();
	/**
	 * A repeated label keeps only the last row's AddrInfo here, while dong keeps every copy.
	 */
	HashMap<String, AddrInfo> addr_map =  new HashMap<String, AddrInfo>();

	MapView map_view;
	MyLocationOverlay my_loc;
	GeoPoint gp;
	/**
	 * Label of the last suggestion clicked; it stays null until then, so the set button only shows
	 * the toast.
	 */
	String map_key;
	
	/**
	 * Ids, coordinates and names of one t_umd row joined with its sigugun and sido.
	 */
	class AddrInfo {
		public int dong_id;
		public int sido_id;
		public int gugun_id;
		public double lat;
		public double lon;
		public String sido;
		public String gugun;
		public String dong;
		public AddrInfo(int dong_id, int sido_id, int gugun_id, double lat, double lon, String sido, String gugun, String dong) {
			this.dong_id = dong_id;
			this.sido_id = sido_id;
			this.gugun_id = gugun_id;
			this.lat = lat;
			this.lon = lon;
			this.sido = sido;
			this.gugun = gugun;
			this.dong = dong;
		}
	}
	
	/**
	 * Runs the query off the UI thread; onPostExecute runs on the UI thread, so suggestions appear
	 * only after the load finishes.
	 */
	private class AutoComplete extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... str) {
			db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
			
			cs3=db.rawQuery("select u._id, u.sido_id, u.sigugun_id, s.shortname, g.name, u.name, u.lat, u.lng from t_umd u, t_sigugun g, t_sido s where u.sigugun_id = g._id and g.sido_id = s._id",null);
			
			// Clearing first means a rerun replaces the lists rather than adding to them.
			dong.clear();
			addr_map.clear();
			if (cs3.moveToFirst()) {
				do {
					// Label is dong name, " -  " with two spaces, sido short name, a space, then
					// gugun name; for example "A", "B", "C" gives "A -  B C".
					dong.add(cs3.getString(5)+" -  "+cs3.getString(3)+" "+cs3.getString(4));
					addr_map.put(cs3.getString(5)+" -  "+cs3.getString(3)+" "+cs3.getString(4), 
							new AddrInfo(cs3.getInt(0), cs3.getInt(1), cs3.getInt(2), cs3.getDouble(6), cs3.getDouble(7), cs3.getString(3), cs3.getString(4), cs3.getString(5)));
					
				} while (cs3.moveToNext());
			}
			
			cs3.close();
			db.close();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setAddrAdapter();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);
		// search_field is assigned below, but onPostExecute is posted to the main thread, which is
		// still busy in onCreate, so the field is set by then.
		new AutoComplete().execute("init");
		
		search_field = (AutoCompleteTextView)findViewById(R.id.search_field);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search_field, InputMethodManager.SHOW_FORCED);
		map_view = (MapView)findViewById(R.id.search_map);
		map_view.setBuiltInZoomControls(true);
		map_view.getController().setZoom(17);
		
		my_loc = new MyLocationOverlay(this, map_view);
		my_loc.enableCompass();
		my_loc.enableMyLocation();
		map_view.getOverlays().add(my_loc);
		
		PreferencesManager pm = new PreferencesManager(this);
		// Stored coordinates are strings, scaled to the microdegrees GeoPoint takes; for example
		// 37.5 becomes 37500000.
		GeoPoint point = new GeoPoint((int) (Double.parseDouble(pm.getLat())* 1E6),
				(int) (Double.parseDouble(pm.getLon()) * 1E6));
		map_view.getController().setCenter(point);
		
		Button btn_set = (Button)findViewById(R.id.btn_set);
		Button btn_cancel = (Button)findViewById(R.id.common_left_button);
		btn_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An empty map means the load has not finished or returned no rows.
					if(addr_map==null || addr_map.isEmpty()){
						Toast.makeText(SearchMap.this.getApplicationContext(), "지역 설정을 해주시기 바랍니다.", Toast.LENGTH_SHORT).show();
					}else{
						AddrInfo addr_info = addr_map.get(map_key);
						if(addr_info==null){
							Toast.makeText(SearchMap.this.getApplicationContext(), "지역 설정을 해주시기 바랍니다.", Toast.LENGTH_SHORT).show();
						}else{
							ILocalSingleton iLocalSingleton = ILocalSingleton.getInstance();
							iLocalSingleton.address_list.clear();
							iLocalSingleton.address_list.add(addr_info.sido);
							iLocalSingleton.address_list.add(addr_info.gugun);
							iLocalSingleton.address_list.add(addr_info.dong);
							
							db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
							// Counts a 1-based position among this sido's guguns sorted by name; a
							// match on the third row gives 3, and no match gives row count plus
							// one.
							int gugun = 1;
							cs3=db.rawQuery("select * from t_sigugun where sido_id = "+addr_info.sido_id+" order by name asc",null);
							
							if(cs3.moveToFirst()){
								do{
									if(addr_info.gugun.compareTo(cs3.getString(2))==0)
										break;
									gugun++;
								}while(cs3.moveToNext());
							}
							cs3.close();
							
							int dong = 1;
							// Same counting for the dong among the gugun's dongs ordered by
							// chosung then _id, compared on column 3.
							cs3=db.rawQuery("select * from t_umd where sigugun_id = "+addr_info.gugun_id+" order by chosung asc, _id asc",null);
							
							if(cs3.moveToFirst()){
								do{
									if(addr_info.dong.compareTo(cs3.getString(3))==0)
										break;
									dong++;
								}while(cs3.moveToNext());
							}
							cs3.close();
							db.close();
							
							// sido_id fills both the id argument and the position argument.
							iLocalSingleton.setAddrLocation(addr_info.sido_id, addr_info.gugun_id, addr_info.dong_id, addr_info.sido_id, gugun, dong);
							Intent intent = getIntent();
							// Cancel and back send this same extra with RESULT_OK.
							intent.putExtra("is_dong_search", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				} catch (Exception e) {
					// A failure is only logged and the activity stays open.
					Log.i(getPackageName(), e.getMessage());
					e.printStackTrace();
				}
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = getIntent();
				intent.putExtra("is_dong_search", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
	}
	
	
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra("is_dong_search", true);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the compass and location updates enabled in onCreate.
		my_loc.disableCompass();
		my_loc.disableMyLocation();
		super.onDestroy();
	}

	private void setAddrAdapter(){
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, dong);
		search_field.setAdapter(adapter3);
		
		search_field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) 
			{
				// The clicked text is the exact addr_map key built in doInBackground.
				map_key = adapter.getItemAtPosition(position).toString();
				AddrInfo addr_info = addr_map.get(map_key);
				// Scaled to microdegrees as in onCreate.
				gp = new GeoPoint((int)(addr_info.lat * 1E6), (int)(addr_info.lon * 1E6));
				map_view.getController().animateTo(gp);
				// Each call adds another pin view, and earlier pins stay on the map.
				setIcon();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
			}
		});
	}
	
	public void setIcon(){
		// Pin is anchored at gp and centered on that point.
		MapView.LayoutParams map_params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT, gp, MapView.LayoutParams.CENTER);
		ImageView iv = new ImageView(getApplicationContext());
		iv.setImageResource(R.drawable.map_pin);
		map_view.addView(iv, map_params);
	}
	
	@Override
	protected boolean isRouteDisplayed(){
		// MapActivity requires this; no route is drawn.
		return false;
	}
}

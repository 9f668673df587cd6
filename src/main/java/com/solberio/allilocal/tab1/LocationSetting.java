/*
 * Lets the user pick a place in three chained spinners (sido, gugun, dong) filled from a read-only
 * SQLite file. The result is either returned as joined "address" text or stored in the shared
 * ILocalSingleton. onResume opens the database and fills the sido spinner, and each spinner's
 * selection listener queries the next table and rebuilds the spinner below it, so choices flow
 * top-down. Positions saved in the singleton restore the previous choice on first fill, while the
 * is_first flags and is_dong_search decide whether a lower spinner keeps that position or falls
 * back to the placeholder. While the screen is open, network location fixes are written to
 * preferences.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;

import java.util.ArrayList;

public class LocationSetting extends Activity {
	
	public static final int identity = 797979;

	/**
	 * Opened anew in each onResume and closed in onDestroy; every spinner query runs on it.
	 */
	SQLiteDatabase db = null;
	
	Cursor cs1 = null;
	Cursor cs2 = null;
	Cursor cs3 = null;
	
	/**
	 * Each name list runs parallel to its id list, so index i in one matches index i in the other;
	 * index 0 holds the placeholder with id -1.
	 */
	ArrayList<String> sido;
	ArrayList<Integer> sido_id;
	
	ArrayList<String> gugun;
	ArrayList<Integer> gugun_id;
	
	ArrayList<String> dong;
	ArrayList<Integer> dong_id;
	
	/**
	 * Restored from the singleton in onResume and updated by the listeners; setAddrLocation saves
	 * them back.
	 */
	int sido_position;
	int gugun_position;
	int dong_position;
	
	/**
	 * Zero means nothing is chosen at that level, as set when a placeholder is picked in the sido
	 * or gugun spinner.
	 */
	int selected_sido_id;
	int selected_gugun_id;
	int selected_dong_id;
	
	Spinner btn_sido;
	Spinner btn_gugun;
	Spinner btn_dong;
	
	/**
	 * Set from the SearchMap result; while true, a refill of gugun or dong keeps the restored
	 * position instead of resetting to the placeholder.
	 */
	Boolean is_dong_search = false;
	
	private PreferencesManager pm;
	private LocationManager manager;
	
	/**
	 * Cleared after the first fill of the gugun or dong list, so only that first fill applies the
	 * restored position.
	 */
	Boolean is_first_sido = true;
	Boolean is_first_gugun = true;
	Boolean is_first_dong = true;
	
	/**
	 * True when the caller asks for address text; the screen then returns a string instead of
	 * updating the singleton.
	 */
	boolean addressLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.location_setting);
		
		addressLock = getIntent().getBooleanExtra("address", false);
		
		ILocalSingleton.getInstance().is_tab1_back = true;
		
		sido = new ArrayList<String>();
		gugun = new ArrayList<String>();
		dong = new ArrayList<String>();
		
		sido_id = new ArrayList<Integer>();
		gugun_id = new ArrayList<Integer>();
		dong_id = new ArrayList<Integer>();
		
		LinearLayout btn_search_dong = (LinearLayout) findViewById(R.id.btn_search_dong);
		btn_sido = (Spinner) findViewById(R.id.btn_sido);
		btn_gugun = (Spinner) findViewById(R.id.btn_gugun);
		btn_dong = (Spinner) findViewById(R.id.btn_dong);
		Button btn_set = (Button) findViewById(R.id.btn_set);
		LinearLayout btn_init = (LinearLayout) findViewById(R.id.btn_init);
		
		// In address mode the init button is hidden, because it writes location state the caller
		// does not need.
		if(addressLock) {
			((TextView) findViewById(R.id.common_title)).setText("주소 찾기");
			btn_init.setVisibility(View.GONE);
		}
		
		pm = new PreferencesManager(this);
		
		manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			manager.getBestProvider(criteria, true);
		
			// Zero time and distance thresholds send every network fix to listener until onDestroy
			// removes it.
			manager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		}
		
		// 상단 공통 뒤로가기
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btn_sido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				sido_position = arg2;
				
				// The placeholder was chosen, so the gugun list shrinks to its own placeholder and
				// both ids reset.
				if(arg2 == 0) {
						selected_sido_id = 0;
						selected_gugun_id = 0;
						gugun.clear();
						gugun_id.clear();
						
						gugun.add("선택");
						gugun_id.add(-1);
						
						ArrayAdapter<String> adapter2 = new ArrayAdapter<String> (LocationSetting.this, android.R.layout.simple_spinner_item, gugun);
						adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						btn_gugun.setAdapter(adapter2);
				} else {
					selected_sido_id = sido_id.get(arg2);
					// When no rows match, gugun keeps only the placeholder.
					cs2 = db.rawQuery("select * from t_sigugun where sido_id=" + selected_sido_id + " order by name asc", null);
					
					gugun.clear();
					gugun_id.clear();
					
					gugun.add("선택");
					gugun_id.add(-1);
					if(cs2.moveToFirst()) {
						do {
							// Column 2 is read as the name and column 0 as the id.
							gugun.add(cs2.getString(2).trim());
							gugun_id.add(cs2.getInt(0));
						} while(cs2.moveToNext());
						
					}
					cs2.close();
					
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String> (LocationSetting.this, android.R.layout.simple_spinner_item, gugun);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					btn_gugun.setAdapter(adapter2);
					
					// Example: onResume restores sido 3 and gugun 5, so this first fill selects
					// gugun 5. If the user later picks another sido, gugun goes back to 0 unless a
					// dong search just returned.
					if(is_first_gugun) {
						btn_gugun.setSelection(gugun_position);
						is_first_gugun = false;
					} else {
						
						if(is_dong_search) {
							btn_gugun.setSelection(gugun_position);
						} else {
							
							gugun_position = 0;
							selected_gugun_id = 0;
							
							btn_gugun.setSelection(gugun_position);
						}
					}
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		btn_gugun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				gugun_position = arg2;
				
				if(arg2 == 0) {
						selected_gugun_id = 0;
						dong.clear();
						dong_id.clear();
						
						dong.add("선택");
						dong_id.add(-1);
						
						ArrayAdapter<String> adapter3 = new ArrayAdapter<String> (LocationSetting.this, android.R.layout.simple_spinner_item, dong);
						adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						btn_dong.setAdapter(adapter3);
				} else {
					selected_gugun_id = gugun_id.get(arg2);
					// Filters on both the chosen sido id and gugun id; rows sort by chosung and
					// then _id, and column 3 supplies the name.
					cs3 = db.rawQuery("select * from t_umd where sido_id=" + selected_sido_id + " and sigugun_id=" + selected_gugun_id + " order by chosung asc, _id asc", null);
					
					dong.clear();
					dong_id.clear();
					
					dong.add("선택");
					dong_id.add(-1);
					if(cs3.moveToFirst()) {
						do {
							dong.add(cs3.getString(3).trim());
							dong_id.add(cs3.getInt(0));
						} while(cs3.moveToNext());
						
					}
					cs3.close();
					
					ArrayAdapter<String> adapter3 = new ArrayAdapter<String> (LocationSetting.this, android.R.layout.simple_spinner_item, dong);
					adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					btn_dong.setAdapter(adapter3);
					
					if(is_first_dong) {
						
						btn_dong.setSelection(dong_position);
						is_first_dong = false;
						
					} else {
						
						if(is_dong_search) {
							btn_dong.setSelection(dong_position);
						} else {
							
							selected_dong_id = 0;
							dong_position = 0;
							btn_dong.setSelection(dong_position);
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});	
		
		btn_dong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				dong_position = arg2;
				// Picking the placeholder stores -1 here, not 0, because dong_id holds -1 at index
				// 0.
				selected_dong_id = dong_id.get(arg2);
				// Once a dong selection lands, the search flag is cleared, so later manual changes
				// reset the lower spinners again.
				is_dong_search = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});	
		
		btn_search_dong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent i = new Intent(LocationSetting.this, SearchMap.class);
			    // The result comes back through onActivityResult, which reads only the
			    // is_dong_search flag.
			    startActivityForResult(i,0);	
			}
		});
		
		btn_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only non-placeholder levels are joined, separated by spaces; for example, sido
				// at 2 with the others at 0 yields just that sido name.
				if(addressLock) {
					Intent intent = new Intent();
					StringBuffer address = new StringBuffer();
					if(btn_sido.getSelectedItemPosition() != 0)
						address.append(sido.get(btn_sido.getSelectedItemPosition()));
					if(btn_gugun.getSelectedItemPosition() != 0)
						address.append(" " + gugun.get(btn_gugun.getSelectedItemPosition()));
					if(btn_dong.getSelectedItemPosition() != 0)
						address.append(" " + dong.get(btn_dong.getSelectedItemPosition()));
					
					intent.putExtra("address", address.toString());
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Set to 1 here and to 0 by the init button.
					ILocalSingleton.getInstance().get_company_type = 1;
					// Saving the ids and positions lets a later onResume restore the same three
					// selections.
					ILocalSingleton.getInstance().setAddrLocation(selected_sido_id,selected_gugun_id,selected_dong_id,sido_position,gugun_position, dong_position);
					ILocalSingleton.getInstance().address_list.clear();
					
					if(btn_sido.getSelectedItemPosition() != 0)
						ILocalSingleton.getInstance().address_list.add(sido.get(btn_sido.getSelectedItemPosition()));
	
					if(btn_gugun.getSelectedItemPosition() != 0)
						ILocalSingleton.getInstance().address_list.add(gugun.get(btn_gugun.getSelectedItemPosition()));
	
					if(btn_dong.getSelectedItemPosition() != 0)
						ILocalSingleton.getInstance().address_list.add(dong.get(btn_dong.getSelectedItemPosition()));
					
					setResult(RESULT_OK);
					finish();
				}
		
			}
		});
	
		btn_init.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Init needs the network provider; without it a non-cancelable dialog offers the
				// system location settings, and this screen stays open.
				if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { 
					
					new AlertDialog.Builder(LocationSetting.this);
					
					AlertDialog.Builder builder;
					// The themed Builder constructor is used only above API level 10.
					if (Build.VERSION.SDK_INT > 10) {
					    builder = new AlertDialog.Builder(LocationSetting.this, AlertDialog.THEME_HOLO_LIGHT);
					} else {
					    builder = new AlertDialog.Builder(LocationSetting.this);
					}
						
						builder.setTitle(R.string.alert_gps_title)
						.setMessage(R.string.alert_gps)
						.setCancelable(false)
						.setPositiveButton(
								"확인",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent intent = new Intent(
												"android.settings.LOCATION_SOURCE_SETTINGS");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										startActivity(intent);
									}
								});

						AlertDialog alert2 = builder.create();
						alert2.show();
					
				} else {
				
					// Clears the chosen address and resets the singleton's location state before
					// closing.
					ILocalSingleton.getInstance().get_company_type = 0;
					ILocalSingleton.getInstance().address_list.clear();
					ILocalSingleton.getInstance().initLocation();
					
					setResult(RESULT_OK);
					finish();
				
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The extra is read only on RESULT_OK, and data is not null-checked in that case.
		if(resultCode==RESULT_OK)
		{
			// onActivityResult runs before onResume, so this flag is set before onResume reloads
			// the spinners from the singleton positions.
			is_dong_search = data.getBooleanExtra("is_dong_search", false);
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		ILocalSingleton singleton = ILocalSingleton.getInstance();
		
		sido_position = singleton.sido_position;
		gugun_position = singleton.gugun_position;
		dong_position = singleton.dong_position;
		
		// Drops the handle from an earlier resume before reopening, so only one connection stays
		// open.
		if(db != null)
			db.close();
		
		db = SQLiteDatabase.openDatabase(getDatabasePath("iLocal_zip.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		
		cs1 = db.rawQuery("select * from t_sido", null);
	
		sido.clear();
		sido_id.clear();
		
		// The placeholder is added only when t_sido has rows, so an empty table leaves the sido
		// list empty.
		if(cs1.moveToFirst()) {
			sido.add("선택");
			sido_id.add(-1);
			do {
				sido.add(cs1.getString(1).trim());
				sido_id.add(cs1.getInt(0));
			} while(cs1.moveToNext());
		}
		cs1.close();
		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String> (LocationSetting.this, android.R.layout.simple_spinner_item, sido);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btn_sido.setAdapter(adapter1);
		// Selecting the restored position fires the sido listener, which starts the gugun and then
		// dong refill chain.
		btn_sido.setSelection(sido_position);
	}
	@Override
	public void onBackPressed() {
		// Undoes the is_tab1_back flag that onCreate set, before the canceled result is returned.
		ILocalSingleton.getInstance().is_tab1_back = false;
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(cs1 != null) cs1.close();
		if(cs2 != null) cs2.close();
		if(cs3 != null) cs3.close();
		if(db != null) db.close();
		// Stops the updates requested in onCreate; manager is assumed non-null here.
		manager.removeUpdates(listener);
	}
	
	public final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location l) {
			try {
				// Both coordinates must have an integer part above 0; 37.5 truncates to 37 and
				// passes, but 0.5 or any negative value is skipped. Values are stored as strings,
				// and any exception is swallowed.
				if ((int) l.getLatitude() > 0 && (int) l.getLongitude() > 0) {
					pm.setLat("" + l.getLatitude());
					pm.setLon("" + l.getLongitude());
				}
			} catch (Exception e) {

			}
		}

		public void onProviderDisabled(String arg0) {

		}

		public void onProviderEnabled(String arg0) {

		}

		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

		}
	};
}

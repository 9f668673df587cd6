/*
 * Runs the launch sequence. It starts a version check over HTTP and a database copy on background
 * tasks, registers with GCM, stores the device ID in the singleton, and waits up to five seconds
 * for a network location. Each completion callback is posted to the main thread and calls the
 * synchronized goNextActivity, and the volatile flags are the only state those callbacks share.
 * When all conditions hold, getEventNumber fetches an event number for the stored latitude and
 * longitude and starts MainTab with it and passed_c_id.
 */
package com.solberio.allilocal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.BlueToothDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start screen. It opens MainTab only after three things finish: the version check passes, the zip
 * database is ready, and a location update arrives (or the wait for it ends). Each sets one flag,
 * and goNextActivity checks all three.
 */
public class MainActivity extends Activity {

	/**
	 * Kept as a field, not a local, so the dialog's click listener in getEventNumber can start it
	 * after that method has returned.
	 */
	Intent intent;
	
	private LocationManager manager;
	private PreferencesManager pm;
	/**
	 * Compared with the version saved in preferences. A saved value of 1 is below 2, so the copied
	 * database is deleted, 2 is saved, and DBSetting copies the asset again.
	 */
	final private int sqlLiteVersion = 2;
	/**
	 * Empty unless the activity was opened by an ACTION_VIEW intent, in which case it holds the
	 * URI host, trimmed; it is handed to MainTab as an extra.
	 */
	private String passed_c_id = "";
	/**
	 * Each flag is set on the main thread by one callback and read in goNextActivity; none is
	 * reset except is_end_receive, which getEventNumber clears.
	 */
	private volatile Boolean is_valid_version=false;
	private volatile Boolean is_end_receive=false;
	private volatile Boolean is_end_wait=false;
	private volatile Boolean is_end_db=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pm = new PreferencesManager(this);
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Started before the network check below. A failed request returns 100 and leaves
		// is_valid_version false, so MainTab never opens on that run.
		new NetworkGetVersion().execute("GetVersion");
		GCMinit();
		Intent intent = getIntent();
		// A push extra of 1 ends the whole process, after the version task and GCM setup have
		// already been started.
		int push = intent.getIntExtra("push", 0);
		if(push == 1){
			System.exit(0);
		}
		
		
		if(intent.getAction()!=null){
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)){
				Uri uri = intent.getData();
				passed_c_id = uri.getHost().trim();
			}
		}
		ConnectivityManager nw_manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = nw_manager.getActiveNetworkInfo();
		
		// With no usable network, a dialog whose only button finishes the activity is shown, but
		// setup below still runs.
		if (activeNetInfo == null || !(activeNetInfo.isAvailable())) {
			// network 설정창으로 유도

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_network_title)
					.setMessage(R.string.alert_network_stat)
					.setCancelable(false).setCancelable(false)
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									finish();

								}
							});

			AlertDialog alert = builder.create();
			alert.show();

		}
		new DBSetting().execute("DBSetting");
	
		ILocalSingleton.getInstance().init(this);
		
		// uuid 세팅
		TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		ILocalSingleton.getInstance().uuid = tManager.getDeviceId();
		Log.i("Rrr", "uuid : " +  ILocalSingleton.getInstance().uuid);
		
		// 네트워크 위치 제공자가 켜져 있는지 확인
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
			// 위치 설정화면으로 이동
			final Dialog dialog_gps = new BlueToothDialog(this);
			View view = getLayoutInflater().inflate(R.layout.bluetooth_popup_view, null);
			TextView textView = (TextView)view.findViewById(R.id.bluetooth_popup_text);
			textView.setText(R.string.alert_gps);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_gps.dismiss();
					if(v.getId()==R.id.bluetooth_popup_open_btn){
						Intent settingsIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivityForResult(settingsIntent, 0);
					}else{
						mHandler.sendEmptyMessage(100);
					}
				}
			};
			Button btn = (Button)view.findViewById(R.id.bluetooth_popup_close_btn);
			btn.setText("닫기");
			btn.setOnClickListener(clickListener);
			btn = (Button)view.findViewById(R.id.bluetooth_popup_open_btn);
			btn.setText("설정");
			btn.setOnClickListener(clickListener);
			dialog_gps.setContentView(view);
			dialog_gps.show();
		} else {
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.NO_REQUIREMENT);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setCostAllowed(true);
			c.setPowerRequirement(Criteria.POWER_LOW);

			// The provider this returns is discarded; updates are requested from the network
			// provider by name.
			manager.getBestProvider(c, true);

			// 위치 정보 업데이트 시
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
					0, listener);
						
			// If no location arrives within 5000 ms, the handler sets is_end_wait, so
			// goNextActivity can proceed without a fix.
			mHandler.sendEmptyMessageDelayed(100, 5000);
		}
		
	}
	@Override
	public void setContentView(int layoutResID) {
		 
        // Inflates with a null parent and passes the resulting View to the View overload of
        // setContentView.
        View wrapperView = LayoutInflater.from(this).inflate(layoutResID, null);
        
        this.setContentView(wrapperView);
         
 
    }
	/**
	 * Builds the event request from the saved coordinates, which are the fix stored by the
	 * listener or whatever was saved before. The email is URL-encoded and sent only when
	 * getLogin() returns 1. The HttpManager call runs on the calling thread, which is the main
	 * thread for every caller here.
	 */
	private void getEventNumber(boolean exceptionStart){
		Log.i("main", "exceptionStart = " + exceptionStart);
		is_end_receive = false;
		HashMap<String,String> params = new HashMap();
		params.put("os_type", "android");
		if(pm.getLogin() == 1){
			params.put("u_id", URLEncoder.encode(pm.getEmail()));
		}
		params.put("lat", pm.getLat());
		params.put("lng", pm.getLon());
		HttpManager m = new HttpManager(this);
		
		String eventNo = m.eventNumber(params);
		intent = new Intent(this, MainTab.class);
		Bundle bundle = new Bundle();
		bundle.putString("passed_c_id", passed_c_id);
		bundle.putString("eventNo", eventNo);
		intent.putExtras(bundle);
		// True when no location was received. MainTab then opens only after the user confirms the
		// region-setting notice.
		if(exceptionStart){
			final Dialog dialog = new BlueToothDialog(this);
			
			View v = getLayoutInflater().inflate(R.layout.bluetooth_popup_view, null);
			TextView t = (TextView)v.findViewById(R.id.bluetooth_popup_text);
			t.setText("현재 위치 정보를 가져오는데 실패했습니다. 지역설정을 해 주세요.");
			
			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The close button is hidden below, so the open button is the only way this
					// dialog starts MainTab.
					if(v.getId()==R.id.bluetooth_popup_open_btn){
						startActivity(intent);
						finish();
					}
					dialog.dismiss();
				}
			};
			Button btn = (Button)v.findViewById(R.id.bluetooth_popup_close_btn);
			btn.setVisibility(View.GONE);
			btn = (Button)v.findViewById(R.id.bluetooth_popup_open_btn);
			btn.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
			btn.setPadding(0, 20, 0, 20);
			btn.setText("확인");
			btn.setOnClickListener(ocl);
			dialog.setContentView(v);
			dialog.show();
		}else{
			startActivity(intent);
			finish();
		}
	}
	
	

	/**
	 * doInBackground yields 0 after storing the server's version, the server's positive err code,
	 * or 100 for any exception.
	 */
	private class NetworkGetVersion extends AsyncTask<String, String, Integer> {
		private String version;
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... params) {
			return getVersion();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any nonzero result leaves is_valid_version false. A server err of 100 cannot be told
			// apart from an exception and shows no toast.
			if (result.intValue() == 100) {
				// 네트워크 문제로 인한 실패
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0){
				String myVersion = "";
	            try {
	                // If the lookup throws, myVersion stays "" and is compared as is.
	                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	                myVersion = info.versionName;
	               Log.i("MY_TAG", myVersion);
	            } catch (PackageManager.NameNotFoundException e) {
	            }
				// Equal versions pass, and so does an installed "1.10" against a server "1.9".
				if(CommonUtil.compareVersion(myVersion, version) >= 0){
					is_valid_version = true;
					goNextActivity();
					
				}else{
					//버전이 맞지 않습니다. 마켓 페이지로 유도합니다.            		
	        		AlertDialog.Builder Alert = new AlertDialog.Builder(MainActivity.this);
	                Alert.setTitle(R.string.alert_version_title);
	                Alert.setMessage(R.string.alert_version_des).setCancelable(false).setPositiveButton("확인"
	                        ,new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int id)
	                            {
	                            	// Opens this app's store page and finishes, so startup does
	                            	// not continue after an outdated version.
	                            	Uri marketLaunch = Uri.parse("market://details?id=com.solberio.allilocal"); 
		                        	Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketLaunch);
		                        	
		                        	startActivity(marketIntent);
		                        	finish();
	                            }
	                        }
	                );
	  
	                 
	                AlertDialog alert = Alert.create();
	                alert.show();
				}
			}
		}

		/**
		 * POSTs platform=Android as a UTF-8 form and reads the whole body. A body such as
		 * {"err":0,"ret":[{"version":"1.9"}]} stores "1.9" and returns 0. A missing key or a
		 * non-JSON body throws and gives 100.
		 */
		private Integer getVersion() {
			try {
				int REQUEST_TIMEOUT = 10000;
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets only the connection timeout; no read timeout is set here.
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
				List<NameValuePair> name_value = new ArrayList();
				HttpResponse http_response;
				HttpPost http_post = new HttpPost(
						ILocalSingleton.svr_url
								+ "/api/get_appver.php");
				UrlEncodedFormEntity request;
				name_value.add(new BasicNameValuePair("platform", "Android"));

				request = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				
				http_post.setEntity(request);
				http_response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(http_response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				Log.i(getPackageName(),"app ver ; " + builder.toString());

				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}
				JSONArray jArray = jObject.getJSONArray("ret");
				jObject = jArray.getJSONObject(0);;
				this.version = jObject.getString("version");

			} catch (Exception e) {
				// 네트워크 오류
				Log.i("errr version", e+ "");
				return 100;
			}
			return 0;
		}
	}
	/**
	 * Returns 0 when the database opens or the asset copy succeeds, and 1 when the copy throws.
	 */
	private class DBSetting extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... params) {
			Boolean db_exist = checkDataBase();

			if (!db_exist) {
				try {
					initialize(MainActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
					return 1;
				}

			}
			return 0;
		}

		/**
		 * Check if the database already exist to avoid re-copying the file each
		 * time you open the application.
		 * 
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDataBase() {
			SQLiteDatabase checkDB = null;

			try {
				if(pm==null)pm = new PreferencesManager(MainActivity.this);
				String myPath = getDatabasePath("iLocal_zip.sqlite").getPath();
				// Runs before the open attempt, so an outdated file is gone and the open below
				// fails, which makes doInBackground copy a fresh one.
				if(pm.getSqlVersion() < sqlLiteVersion){
					File f = new File(myPath);
					
					if(f.isFile()){
						f.delete();
					}
					pm.setSqlVersion(sqlLiteVersion);
				}
				// A missing or unreadable file throws, and the empty catch leaves checkDB null, so
				// this returns false.
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);

			} catch (Exception e) {
			}

			if (checkDB != null) {
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}

		/**
		 * Copies the bundled asset over the database path in 1024-byte chunks until read returns 0
		 * or -1, replacing any existing file.
		 */
		private void initialize(Context ctx) throws IOException {
			InputStream myInput = ctx.getAssets().open("iLocal_zip.sqlite");
			String outFileName = getDatabasePath("iLocal_zip.sqlite").getPath();
			OutputStream myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			Log.i("file", "file ok");
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		@Override
		protected void onPostExecute(Integer result) {			
			// A copy that threw (1) leaves the flag unset, so MainTab does not open without the database.
			is_end_db = result == 0;
			goNextActivity(); 
		}
	}
	/**
	 * Called from four callbacks, and each of them may be the last to finish. getEventNumber runs
	 * only once all three flags are true, a location update or the end of its wait counting as one;
	 * without the update it shows the "location failed" dialog.
	 */
	private synchronized void goNextActivity(){
		if((is_end_receive || is_end_wait) && is_end_db && is_valid_version){
			getEventNumber(!is_end_receive);
		}
	}

	/**
	 * An empty registration ID starts GCM registration, whose result is handled outside this
	 * class. An existing ID that the app server does not yet have is sent with the device ID on a
	 * background task.
	 */
	private void GCMinit() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "sender@mail.example");
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				final Context context = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context,
								regId, ILocalSingleton.getInstance().uuid); //UDID 보내야지
																				
						// Registration with the app server failed, so
						// unregister the device from GCM; it registers again
						// on the next start.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clears the reference once the task ends, so the field is non-null only
						// while registration is running.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	/**
	 * Holds the in-flight server registration task, or null.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//gps 창 확인하고돌아왔을때
		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true){
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.NO_REQUIREMENT);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setCostAllowed(true);
			c.setPowerRequirement(Criteria.POWER_LOW);
			String pv = manager.getBestProvider(c, true); // return Provider
			
			// 위치 정보 업데이트 시
			manager.requestLocationUpdates(pv, 0, 0, listener);
			mHandler.sendEmptyMessageDelayed(100, 5000);
		}else{
			// With no provider enabled, the user goes to the region-setting dialog once the version
			// check and the database are done.
			mHandler.sendEmptyMessage(100);
			
		}
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending wait message and the listener, so neither calls goNextActivity after the
		// activity is destroyed.
		mHandler.removeMessages(100);
		manager.removeUpdates(listener);
	}

	Handler mHandler = new Handler() {
		// Any message ends the wait for a location. Only what = 100 is ever sent.
		public void handleMessage(Message msg) {
			is_end_wait = true;
			goNextActivity();
			
		}
	};

	public final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Set before the try, so an update counts as received even if storing it throws.
			is_end_receive = true;
			try {
				// Compares integer parts. Latitude 37.5 and longitude 127.0 give 37 and 127 and
				// are stored, while a latitude of 0.6 truncates to 0 and any negative coordinate
				// is skipped, leaving the earlier saved values.
				if ((int) location.getLatitude() >= 1
						&& (int) location.getLongitude() >= 1) {
					pm.setLat(location.getLatitude() + "");
					pm.setLon(location.getLongitude() + "");
				}
			} catch (Exception e) {

			}
			goNextActivity(); 
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
	
	@Override
	public void onBackPressed() {
		// Ends the whole process rather than only this activity.
		System.exit(0);
	}
	
}

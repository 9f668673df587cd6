/*
 * Scans for Bluetooth LE devices in repeating ten-second windows and turns the addresses it sees
 * into either a saved-place popup or a server lookup. onCreate checks for the feature, an adapter
 * and Bluetooth being on, clears today's stored beacons, starts a scan and starts a BeaconThread.
 * When a window ends, each address either matches the stored GPS company and raises the popup
 * through gpsHandler, or is queued in beacons. BeaconThread polls once a second, sends up to 30
 * queued addresses to the server, posts any results to gpsHandler, then asks it to start the next
 * window with message 100. mLock pauses collection while the popup is shown, and onDestroy stops
 * scanning and ends the thread's loop.
 */
package com.solberio.allilocal.beacon;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.alert.BeaconAlertActivity;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.db.DBAdapter;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.view.BlueToothDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconService {
 	
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Set by onDestroy so that a pending message 100 no longer starts a scan; onCreate clears it.
     */
    private boolean ServiceLock = false;
    /**
     * Length of one scan window in milliseconds.
     */
    private static final long SCAN_PERIOD = 10000;
    
    /**
     * Addresses waiting for BeaconThread; an address is added only when it is not already here and
     * today's database has no row for it.
     */
    private HashSet<String> beacons = new HashSet<String>();
    
    /**
     * Every address reported during the current window, repeats included; it is cleared when the
     * window ends.
     */
    private ArrayList<String> scanBeacon = new ArrayList<String>();
    private BeaconThread beaconThread = null;
    
    private Context context = null;
    
    private PreferencesManager pm = null;
    private DBAdapter adapter = null;
    
    private BlueToothDialog alertDialog;
    
    public BeaconService(Context con) {
    	Log.i("com.solberio.allilocal","BeaconService Create >> "+con);
    	this.context = con;
    	mHandler = new Handler();
    }
    
    /**
     * Each failed check ends in onDestroy, which leaves the service locked and not scanning.
     */
    public void onCreate() {
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			onDestroy();
		} else {
			// Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
	        // BluetoothAdapter through BluetoothManager.
	        final BluetoothManager bluetoothManager =
	                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	        
	        // Checks if Bluetooth is supported on the device.
	        if (mBluetoothAdapter == null) {
	            onDestroy();
	        }
	        else {
		        try {
		        	Thread.sleep(500);
		        } catch (Exception e) {
			    }
		        if (!mBluetoothAdapter.isEnabled()) {
		        	onDestroy();
		        }
		        else {
		        	Log.i(context.getPackageName(), "BeaconService Start");
					if(adapter == null)
						adapter = DBAdapter.openDatabase(context);
					adapter.delBeacons(CommonUtil.getYYYYMMDD());
					
					ServiceLock = false;
					mLock = false;
					scanLeDevice(true);
		        	// Any earlier thread leaves its loop at its next check once its RunnableLock
		        	// is false, so only the new thread keeps polling.
		        	if (beaconThread != null) beaconThread.RunnableLock = false;
					beaconThread = new BeaconThread();
					beaconThread.start();
		        }
	        }
		}
    }
    
    public void onDestroy() {
    	ServiceLock = true;
    	// onDestroy can run from onCreate's failure paths before an adapter exists, hence the null
    	// check.
    	if (mBluetoothAdapter != null) scanLeDevice(false);
    	beacons.clear();
    	if (beaconThread != null) beaconThread.RunnableLock = false;
    	Log.i(context.getPackageName(), "BeaconService Finish");
    }
    
    
    @SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
        if (enable) {
        	if(ServiceLock==false){
	            // End-of-window work runs on mHandler: stop the scan, sort the addresses seen,
	            // then let BeaconThread act.
	            mHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    mScanning = false;
	                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
	                    
	            		JSONObject gpsDevice = null;
	            		if(pm == null) pm = new PreferencesManager(context);
	    				if (pm.getGpsCompany() != null) {
	    					try {
	    						gpsDevice = new JSONObject(pm.getGpsCompany());
	    					} catch (Exception e) {}
	    				}
	                    
	    				
	    				// An address found in the stored GPS company's JSON text locks collection,
	    				// asks gpsHandler to show the popup, drops the queue and ends the loop;
	    				// any other address is queued once unless today's database already has it.
	    				for (int i = 0; i < scanBeacon.size(); i++) {
	    					String mac = scanBeacon.get(i);
	    					if(gpsDevice!=null&&gpsDevice.toString().indexOf(mac)>-1 ){
	    						mLock = true;
	    						gpsHandler.sendEmptyMessage(0);
	    						beacons.clear();
	    						break;
	    					}
	    					else{
	    						if(adapter == null)
	    							adapter = DBAdapter.openDatabase(context);
		    					Cursor c = adapter.selectBeacon(CommonUtil.getYYYYMMDD(), mac);
		    					if(!beacons.contains(mac) && c.getCount() == 0){
		    						beacons.add(mac);
		    					}
	    						c.close();
	    					}
	    				}
	    				
	    				scanBeacon.clear();
	                    // BeaconThread posts message 100 even when it finds nothing to send, so
	                    // this keeps the windows repeating.
	                    if(beaconThread!=null) beaconThread.setRunnableStart(true);
	                }
	            }, SCAN_PERIOD);
				if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
					onDestroy();
				} else mScanning = true;
        	}
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    
    /**
     * True while the GPS popup is shown; it stops onLeScan from collecting and BeaconThread from
     * sending. The popup's buttons or message 1 clear it.
     */
    private boolean mLock = false;
    @SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord){
			try {
				if(mLock == false){
					String mac = device.getAddress();
					scanBeacon.add(mac);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(context.getPackageName(),"onLeScan Exception : " + e.getMessage());
			}
		}
	};
	
	static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so 0x3A gives "3A" and the
	 * result is twice the input length.
	 */
	private static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	private View view = null;
	/**
	 * A message with a "result" bundle carries server results; empty messages are commands: 0
	 * shows the GPS popup, 1 releases mLock, 100 starts the next scan window.
	 */
	private Handler gpsHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			if (bundle != null && !bundle.isEmpty()) {
				String result = bundle.getString("result");
				// While firstView is true, results are appended to the static beaconArr and
				// announced by a notification; otherwise they go to the main screen's popup, whose
				// return value sets firstView.
				if (firstView) {
					try {
						JSONArray resultArr = new JSONArray(result);
						Log.i(context.getPackageName(), "beacon result >> "+resultArr.toString());
						for (int i = 0; i < resultArr.length(); i++) {
							beaconArr.put(resultArr.getJSONObject(i));
						}
						setNotification();
					} catch (Exception e) {}
				}
				else{
					setBeaconAlert(result);
				}
			}
			else if(msg.what == 0){
				mLock = setGpsView();
			}
			else if(msg.what == 1){
				mLock = false;
			}
			else if(msg.what == 100){
				scanLeDevice(true);
			}
		}
	};
	
	public static boolean firstView = false;
	/**
	 * Shared with other classes; this class only appends to it, so each notification carries every
	 * entry collected so far.
	 */
	public static JSONArray beaconArr = new JSONArray();
	
	/**
	 * Cancels the app's notifications and posts one that opens BeaconAlertActivity with flag
	 * "coupone" and the whole beaconArr as its "data" extra.
	 */
	private void setNotification(){
		
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();
		
		Notification noti = new Notification(R.drawable.ic_launcher, "스마트 타운", System.currentTimeMillis());         
		
        // defaults : 알림 유형 지정
        noti.defaults |= Notification.DEFAULT_LIGHTS; // 불빛 켜짐
        if(pm==null) pm = new PreferencesManager(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        // LED 를 빨간색으로 표시
        noti.ledARGB = 0xffff0000;
        noti.ledOffMS = 0;
        noti.ledOnMS = 1;                        
        // FLAG_ONLY_ALERT_ONCE 소리, 진동은 한 번만 울린다
        noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
        // FLAG_AUTO_CANCEL 사용자가 알림을 선택하면 알림이 사라진다
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_SHOW_LIGHTS 를 기준으로 led 를 표시할지 나타낸다
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Vibration is added unless the ringer is silent; sound is added only in normal ringer
        // mode.
        if(pm.getVibration() && audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT){
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if(pm.getSound() && audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL){
        	noti.defaults |= Notification.DEFAULT_SOUND;
        }

        noti.ledARGB = 0xffff0000;
        noti.ledOffMS = 0;
        noti.ledOnMS = 1;                        
        // FLAG_ONLY_ALERT_ONCE 소리, 진동은 한 번만 울린다
        noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
        // FLAG_AUTO_CANCEL 사용자가 알림을 선택하면 알림이 사라진다
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_SHOW_LIGHTS 를 기준으로 led 를 표시할지 나타낸다
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;


        Intent intent = new Intent(context, com.solberio.allilocal.alert.BeaconAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("flag", "coupone");
        intent.putExtra("data", beaconArr.toString());

        // 같은 요청코드로 만들어진 기존 PendingIntent 를 취소한다
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The request code comes from CommonUtil.getDDHHMMSS, so the string must parse as an int
        // or Integer.parseInt throws.
        PendingIntent pendingI = PendingIntent.getActivity(context, Integer.parseInt(CommonUtil.getDDHHMMSS()), intent, 0);
        
        // 알림 창 제목, 내용, 펜딩인텐트 등을 설정한다.
        noti.setLatestEventInfo(context, "쿠폰", "지금 바로 당신을 위한 특별한 혜택이 수신되었습니다.", pendingI);
          
        notiManager.notify(1061185, noti); // 같은 노티를 다시 사용할 때에는 이 아이디로 호출 해야 한다.

	}
	
	/**
	 * Polls once a second and skips a round unless a window has ended, addresses are queued, mLock
	 * is off, no scan is running, BeaconAlertActivity is not the top activity of any of the first
	 * 50 running tasks, advertising or coupons are enabled, no GPS company is stored and getLogin
	 * is not 0.
	 */
	class BeaconThread extends Thread {
		/**
		 * The loop runs while this is true; setting it false stops the thread after its current
		 * pass.
		 */
		private boolean RunnableLock = true;
		private boolean RunnableStart = false;
		
		public void setRunnableStart(boolean RunnableStart) {
			this.RunnableStart  = RunnableStart;
		}
		
		@Override
		public void run() {
			super.run();
			while(RunnableLock) {
				boolean next = false;
				if(RunnableStart == false){
					next = true;
				} else {					
					if (beacons.isEmpty() || mLock) {
						next = true;
					} else {
						if (mScanning) {
							next = true;
						} else { 
							ActivityManager activityManager = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);
							List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(50);
							for (int i=0; i<list.size(); i++) {        	 
								ActivityManager.RunningTaskInfo taskInfo = list.get(i);
								if(taskInfo.topActivity.getClassName().equals("com.solberio.allilocal.alert.BeaconAlertActivity")){
									next = true;
									Log.i(context.getPackageName(), "info.topActivity.getClassName().equals(BeaconAlertActivity)");
									break;
								}
							}
							if(pm==null) pm = new PreferencesManager(context);
							if(!pm.getAdvertise() && !pm.getCoupone()){
    							next = true;
    							Log.i(context.getPackageName(), "!pm.getAdvertise() && !pm.getCoupone()");
							}
							if(pm.getGpsCompany() != null){
								next = true;
								Log.i(context.getPackageName(), "pm.getGpsCompany() != null");
							}
							if(pm.getLogin() == 0){
								next = true;
							}
						}
					}
				}
				if (next) {
					// A window that ended with nothing to send starts the next one too.
					if (RunnableStart) {
						gpsHandler.sendEmptyMessage(100);
						RunnableStart = false;
					}
					try {
						Thread.sleep(1000);
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				
				// Copies and clears the shared set so that addresses queued later wait for the
				// next round; addresses past the first 30 are not kept for a later round.
				HashSet<String> beaconsArr = (HashSet<String>)beacons.clone();
				Log.i(context.getPackageName(), "beacons list >> "+beaconsArr.toString());
				beacons.clear();
	        	Iterator<String> beaconsIterator = beaconsArr.iterator();
				
	        	
	        	ArrayList<String> beaconArr = new ArrayList<String>();
	        	
	        	// 한 번에 최대 30개까지만 조회한다
	        	int beaconCnt = 0;
	        	while(beaconsIterator.hasNext()) {
	        		String beaconStr = beaconsIterator.next();
	        		if (beaconCnt < 30) {
	        			beaconArr.add(beaconStr);
	        			if(adapter == null)
	        				adapter = DBAdapter.openDatabase(context);
	        			// Each sent address is stored with today's date key and "N".
	        			adapter.addBeacon(CommonUtil.getYYYYMMDD(), beaconStr, "N");
	        		}
	        		beaconCnt++;
	        		
	        	}
	        	
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	// The list prints as "[m1, m2]"; removing the brackets leaves "m1, m2" as the
	        	// "mac" parameter.
	        	params.put("mac", CommonUtil.REPLACE(CommonUtil.REPLACE(beaconArr.toString(), "[", ""), "]", ""));
				HttpManager httpManager = new HttpManager(context);
				String result = httpManager.getBeaconDataList(params);
				if (result != null && result.length() > 0) {
					try {
						JSONObject obj = new JSONObject(result);
						JSONArray retArr = obj.getJSONArray("ret");
						// Only a non-empty "ret" array reaches the handler, as the "result" string
						// of a bundle.
						if (retArr.length() > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("result", obj.getJSONArray("ret").toString());
							Message message = gpsHandler.obtainMessage();
							message.setData(bundle);
							gpsHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The next scan window is requested whatever the server returned.
				gpsHandler.sendEmptyMessage(100);
				RunnableStart = false;
			}
		}
	};
	
	/**
	 * Does nothing when MainTab.mainTab is null; otherwise its return value decides whether later
	 * results go to notifications.
	 */
	private void setBeaconAlert(String result){
		if(MainTab.mainTab!=null)
			firstView = MainTab.mainTab.setPopBeaconView(result, gpsHandler);
	}
	
	/**
	 * Shows an overlay window with the stored GPS company, clears that stored value, cancels
	 * notifications, loads the company image in the background and plays sound or vibrates per
	 * preferences. Returns true so mLock stays set; if anything in the try block fails, it removes
	 * the overlay, clears the stored company and returns false.
	 */
	private boolean setGpsView(){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		view = inflater.inflate(R.layout.gps_popup_view, null);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT
		);
		
		final JSONObject obj;
		
		params.gravity = Gravity.TOP | Gravity.CENTER; 
		params.horizontalMargin = (float) 0.1;
		params.verticalMargin = (float) 0.1;
		
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(view, params);
		PreferencesManager pm = new PreferencesManager(context);
		try {
			obj = new JSONObject(pm.getGpsCompany());
			// Cleared right after parsing so that later window ends and BeaconThread no longer see
			// a stored company.
			pm.setGpsCompany(null);
			
			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancelAll();

			TextView com_name = (TextView) view
					.findViewById(R.id.com_name);
			TextView com_address = (TextView) view
					.findViewById(R.id.com_address);
			TextView com_tel = (TextView) view
					.findViewById(R.id.com_tel);
			com_name.setText(obj.getString("name"));
			com_address.setText(obj.getString("addr_s"));
			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The map button passes the company to CompanyDetail through ILocalSingleton,
					// or opens its "url" otherwise; both buttons remove the overlay and release
					// mLock.
					if (v.getId() == R.id.map_view_btn) {
						try {
							if (obj.getString("_id") != null) {
								ILocalSingleton.getInstance().company_detail = obj;
								Intent ii = new Intent(context, CompanyDetail.class);
								PendingIntent conIntent = PendingIntent.getActivity(context, 0, ii, PendingIntent.FLAG_CANCEL_CURRENT);
								try{
							        conIntent.send();
							    }catch(PendingIntent.CanceledException e){
							    	e.printStackTrace();
							        Log.e(context.getPackageName(), e.toString());
							    }
							} else {
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(obj.getString("url"))));
							}
						} catch (Exception e) {}
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(v.getRootView());
						mLock = false;
					} else if (v.getId() == R.id.gps_popup_view_right_btn) {
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(v.getRootView());
						mLock = false;
					}
				}
			};
			Button ibt = (Button) view.findViewById(R.id.map_view_btn);
			ibt.setOnClickListener(clickListener);
			ImageView view_close = (ImageView) view
					.findViewById(R.id.gps_popup_view_right_btn);
			view_close.setOnClickListener(clickListener);
			new GetDataDetailTask(obj).execute();

			AudioManager audioManager = (AudioManager) context.getSystemService(
					Context.AUDIO_SERVICE);
			if(pm.getSound() && audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL){
				try {
					Uri ringtoneUri = RingtoneManager
							.getActualDefaultRingtoneUri(context,
									RingtoneManager.TYPE_NOTIFICATION);
					Log.i(context.getPackageName(), "ringtoneUri : "+ringtoneUri);
					Ringtone ringtone = RingtoneManager.getRingtone(context,
							ringtoneUri);
					Log.i(context.getPackageName(), "ringtone : "+ringtone);
					ringtone.play();
				} catch (Exception e) {
					Log.e(context.getPackageName(), "Exception : "
							+ e.getMessage());
				}
			}
			if(pm.getVibration() && audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT){
				Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(500);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			wm.removeView(view);
			pm.setGpsCompany(null);
			return false;
		}
	
	}


	/**
	 * Downloads a thumbnail (type=t) from the image base URL chosen by img_type, "c" or "ci"; with
	 * any other type there is no request, and the error that follows is caught, so no image is
	 * shown.
	 */
	private class GetDataDetailTask extends AsyncTask<Integer, Void, String> {
		private Bitmap companyImage = null;
		private JSONObject obj;
		public GetDataDetailTask(JSONObject obj) {
			this.obj = obj;
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = null;
				String img_id = obj.getString("img_id");
				String img_type = obj.getString("img_type");
				if (img_type.equalsIgnoreCase("c")) {
					http_get = new HttpGet(ILocalSingleton.c_img_url + "?type=t&img_id="+img_id);
				} else if (img_type.equalsIgnoreCase("ci")) {
					http_get = new HttpGet(ILocalSingleton.ci_img_url + "?type=t&img_id="+img_id);
				}
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				InputStream ist = entityResponse.getContent();
				companyImage = BitmapFactory.decodeStream(ist);
				ist.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// view holds the most recent popup, so the image goes to whichever overlay was
			// inflated last.
			if (companyImage != null && view != null) {
				ImageView gps_popup_img = (ImageView) view
						.findViewById(R.id.gps_popup_img);
				gps_popup_img.setImageBitmap(companyImage);
			}
		}

	}
}

/*
 * Hosts the app's five-tab main screen, together with the shared header, bottom menu and popup
 * dialogs that tab activities reach through the static mainTab reference. onCreate fills in the
 * device ID and badge count and wires the header. It then calls initTab to build the tabs and menu
 * images, and chkBlueThooth to start BeaconService or ask the user to turn Bluetooth on. One
 * alertDialog field backs every popup, and setPopAlaram, setPopBeaconView and couponeDetailView
 * each dismiss a showing dialog before replacing it. Tab changes update broadCast, which
 * onActivityResult uses to reload the address after LocationSetting returns. BluetoothReceiver
 * re-runs chkBlueThooth when the adapter state changes, and finish and onDestroy undo the
 * registrations.
 */
package com.solberio.allilocal;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.alert.BeaconAlertActivity;
import com.solberio.allilocal.beacon.BeaconService;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.manager.ImageDownloader;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.manager.tabBraodcast;
import com.solberio.allilocal.tab1.LocationSetting;
import com.solberio.allilocal.tab1.Tab1;
import com.solberio.allilocal.tab2.Tab2;
import com.solberio.allilocal.tab3.Tab3;
import com.solberio.allilocal.tab4.Tab4;
import com.solberio.allilocal.tab5.MyStore;
import com.solberio.allilocal.tab5.MyStoreAdd;
import com.solberio.allilocal.tab5.Tab5;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.view.BlueToothDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainTab extends TabActivity {
	
	/**
	 * Set in initTab and cleared in finish and onDestroy. setPopAlaram inflates and builds its
	 * dialog through this reference, so it works only after initTab has run.
	 */
	public static MainTab mainTab = null;
	public static boolean isRelash = false;
	
	/**
	 * Caps arValue: once it holds 20 samples, the oldest is removed before each add.
	 */
	private static final int MAXCOUNT = 20; 

	private SensorManager mSm;

	/**
	 * Wall-clock milliseconds of the last detected shake. It starts at 0, so the first scan runs
	 * at once.
	 */
	private long mApplyTime;	
	/**
	 * mSenGap is the pause in ms after a shake before the next scan. mSenRange is the x-axis
	 * spread that counts as a shake. mSenSpeed is the window length in units of
	 * event.timestamp/100000, i.e. 0.1 ms, so 800 means 80 ms.
	 */
	private int mSenGap = 1000;
    private float mSenRange = 30f;
    private int mSenSpeed = 800;
	
	private TextView title = null;
	private ImageView titleImg = null;
	public Button leftBtn = null;
	public Button rightBtn = null;
	public ActivityGroup currentTab = null;
	
	private Dialog alertDialog = null;
	public static TabHost	tabHost	= null;
	TabHost.TabSpec		spec;
	
	/**
	 * Group that receives addrReload after a location change. It is set by the tab-change listener
	 * and is null while tab 4 or 5 is shown.
	 */
	public static tabBraodcast broadCast = null;
	public boolean isOverTouch = true;
	
	
	/**
	 * Stays null until chkBlueThooth(true) reaches the BLE branch. The null check there prevents a
	 * second registration, and finish and onDestroy unregister it only when set.
	 */
	private BluetoothReceiver bluetoothReceiver = null;
	private Typeface typeface = null;
	
	/**
	 * Created lazily by the enable-Bluetooth click handler in chkBlueThooth.
	 */
	private PreferencesManager pm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_tab);
	    
	    // The singleton is initialised before its uuid is read. When init leaves uuid null or
	    // empty, the telephony device ID fills it.
	    EventPopView.shakeLock = false;
	    ILocalSingleton.getInstance().init();
	    if (ILocalSingleton.getInstance().uuid == null || ILocalSingleton.getInstance().uuid.equals(""))
	    {
	    	TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    	ILocalSingleton.getInstance().uuid = tManager.getDeviceId(); 
	    }
	    BeaconService.firstView = false;
	    
	    mSm = (SensorManager) getSystemService(SENSOR_SERVICE);
	    // The listener stays registered until onDestroy, even while the date check makes it
	    // return at once.
	    mSm.registerListener(mSensorListener, mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	    
	    isRelash = true;
	    
	    // The eventNo extra is a JSON string whose "badge" value drives the news view. With "" the
	    // view is hidden. With "12" it is shown on the bad2 background with text 12. Any other
	    // value is shown as is. Any parse failure, including a missing extra or key, hides the
	    // view and sets its text to N.
	    Intent i = getIntent();
	    TextView news = (TextView)findViewById(R.id.news);
	    String event = i.getStringExtra("eventNo");
	    String no ="N";
	    
	    try{
	    	JSONObject json = new JSONObject(event);
	    	
	    	no = json.getString("badge");
	    	
	    	if (no.equals("")){
	    		news.setVisibility(View.INVISIBLE);
	    	}
		    else if (no.length() == 2)
		    	news.setBackgroundResource(R.drawable.bad2);
	    }
	    catch (Exception e){
	    	no = "N";
	    	news.setVisibility(View.INVISIBLE);
	    }
	    news.setText(no);
	    
	    title = (TextView)findViewById(R.id.common_title);
	    titleImg = (ImageView)findViewById(R.id.common_title_img);
	    
	    
	    findViewById(R.id.common_addr_layout).setOnClickListener(clickListener);
	    leftBtn = (Button)findViewById(R.id.common_left_button);
	    rightBtn = (Button)findViewById(R.id.common_right_button);
	    
	    leftBtn.setOnClickListener(clickListener);
	    rightBtn.setOnClickListener(clickListener);
	    
	    
	    // initTab sets mainTab and tabHost, which clickListener and setPopAlaram depend on.
	    initTab();
	   	    
	    chkBlueThooth(true);
	    
	}

	
	
	/**
	 * Shared by the address bar, both header buttons and the five menu images. Menu images carry
	 * Integer tags 0 to 4 from initTab, and the last branch casts that tag to the tab index, so
	 * any other view routed here must carry an Integer tag.
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.common_addr_layout)
			{
				Intent i = new Intent(MainTab.this, LocationSetting.class);
				// The result arrives in onActivityResult, which reloads the address on the current
				// tab's group.
				startActivityForResult(i, LocationSetting.identity);
			}
			else if (v.getId() == R.id.common_left_button)
			{
				// The header back button goes to the activity of the selected tab rather than to
				// this activity.
				getCurrentActivity().onBackPressed();
			}
			else if (v.getId() == R.id.common_right_button)
			{
				
			}
			else
			{
				isOverTouch = true;
				tabHost.setCurrentTab( (Integer)v.getTag());
			}
		}
	};
	
	/**
	 * Installs the adapter and listener, then calls performClick to open the choice list at once,
	 * so the spinner acts as an on-demand picker.
	 */
	public void setSpinner(ArrayAdapter<String> adapter, AdapterView.OnItemSelectedListener o){
		Spinner spinner = (Spinner) findViewById(R.id.main_Spinner);
		spinner.setPrompt("선택");
		spinner.setOnItemSelectedListener(o);
		spinner.setAdapter(adapter);
		spinner.performClick();
	}
	
	/**
	 * Type 10 only dismisses a showing dialog. Types 0 to 5 are variants of the store popup built
	 * on one layout. For any other type, the previous dialog is dismissed and replaced by a new
	 * dialog that is never shown. The listener argument is used only by types 1 and 3, so other
	 * callers may pass null.
	 */
	public void setPopAlaram(final int type, View.OnClickListener listener) {
		if (type == 10){
			if (alertDialog != null && alertDialog.isShowing())
				alertDialog.dismiss();
		}else{
			LayoutInflater inflater = (LayoutInflater) mainTab.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.store_manage_popview, null);

			// The call button dials, while every other button closes the dialog. If Tab5 is
			// showing MyStoreAdd, that screen is backed out and replaced by a fresh MyStore view.
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (v.getId() == R.id.popview_call) {
						Intent i = new Intent ("android.intent.action.CALL",Uri.parse("tel:02-0000-0000"));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 반드시 추가해 주어야함
						mainTab.startActivity(i); 
					} else {
						alertDialog.dismiss();
						
						if (Tab5.group.getLocalActivityManager().getCurrentActivity() != null)
						{
							if (Tab5.group.getLocalActivityManager().getCurrentActivity() instanceof MyStoreAdd)
							{
								Tab5.group.onBackPressed();
								Intent i = new Intent(Tab5.group, MyStore.class);
								// Starting under the id MyStore with CLEAR_TOP gives Tab5's group
								// a MyStore window, and its decor view replaces the displayed one.
								View view = Tab5.group.getLocalActivityManager().startActivity("MyStore", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
								view.setTag("내 매장 관리");
								Tab5.group.replaceView(view);
							}							
						}
					}
				}
			};
			
			OnClickListener dialCloseListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			};
			
			try {
				if (alertDialog != null && alertDialog.isShowing())
					alertDialog.dismiss();
				
				alertDialog = new BlueToothDialog(mainTab);
				
				// Type 0 keeps only a confirm button. Types 1 and 3 ask for confirmation, with the
				// caller's listener on apply and a plain close on cancel. Types 2, 4 and 5 show a
				// close button plus an active call button.
				if (type == 0) {
					view.findViewById(R.id.popview_item3).setVisibility(View.GONE);
					view.findViewById(R.id.popview_call).setVisibility(View.GONE);
					view.findViewById(R.id.popview_btn1).setVisibility(View.GONE);
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(clickListener);
					openButton.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
					openButton.setPadding(0, 20, 0, 20);
					openButton.setText("확인");
				} else if (type == 1) {
					((TextView) view.findViewById(R.id.popview_item1)).setText("매장 등록");
					((TextView) view.findViewById(R.id.popview_item2)).setText("매장 등록을 신청 하시겠습니까?");
				     
					view.findViewById(R.id.popview_item3).setVisibility(View.GONE);
					view.findViewById(R.id.popview_call).setVisibility(View.GONE);
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(listener);
					openButton.setText("신청");
					Button closeButton = (Button) view.findViewById(R.id.popview_btn1);
					closeButton.setOnClickListener(dialCloseListener);
					closeButton.setText("취소");
				} else if (type == 2) {
					view.findViewById(R.id.popview_btn1).setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.popview_item1)).setText(R.string.store_popview_str2);
					((TextView) view.findViewById(R.id.popview_item2)).setText(R.string.store_popview_str5);
					
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(clickListener);
					openButton.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
					openButton.setPadding(0, 20, 0, 20);
					openButton.setText("닫기");
					view.findViewById(R.id.popview_call).setOnClickListener(clickListener);
				} else if (type == 3) {
					((TextView) view.findViewById(R.id.popview_item1)).setText("수정 신청 안내");
					((TextView) view.findViewById(R.id.popview_item2)).setText(R.string.store_popview_str10);
				     
					view.findViewById(R.id.popview_item3).setVisibility(View.GONE);
					view.findViewById(R.id.popview_call).setVisibility(View.GONE);
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(listener);
					openButton.setText("신청");
					Button closeButton = (Button) view.findViewById(R.id.popview_btn1);
					closeButton.setOnClickListener(dialCloseListener);
					closeButton.setText("취소");
				} else if (type == 4) {
					view.findViewById(R.id.popview_btn1).setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.popview_item1)).setText("수정 신청 완료");
					((TextView) view.findViewById(R.id.popview_item2)).setText(R.string.store_popview_str5);
					
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(clickListener);
					openButton.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
					openButton.setPadding(0, 20, 0, 20);
					openButton.setText("닫기");
					view.findViewById(R.id.popview_call).setOnClickListener(clickListener);
				} else if (type == 5) {
					view.findViewById(R.id.popview_btn1).setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.popview_item1)).setText(R.string.store_popview_str3);
					((TextView) view.findViewById(R.id.popview_item2)).setText(R.string.store_popview_str8);
					
					Button openButton = (Button) view.findViewById(R.id.popview_btn2);
					openButton.setOnClickListener(clickListener);
					openButton.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
					openButton.setPadding(0, 20, 0, 20);
					openButton.setText("닫기");
					view.findViewById(R.id.popview_call).setOnClickListener(clickListener);
				} else
					return;

				alertDialog.setContentView(view);
				alertDialog.show();
			} catch (Exception e) {
				// Failures are only logged, so a caller gets no sign that the popup was not shown.
				Log.i(getPackageName(), "setPopAlaram Exception >> " + e.getMessage());
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns true only when the dialog reached show(); any exception while building it returns
	 * false. Both buttons send message 1 to the handler before dismissing, but only the open
	 * button starts BeaconAlertActivity with the result string as data.
	 */
	public boolean setPopBeaconView(final String result, final Handler handler) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.bluetooth_popup_view, null);
		PreferencesManager pm = new PreferencesManager(this);
		 boolean returnChk = false;
		try {
			if (alertDialog != null && alertDialog.isShowing())
				alertDialog.dismiss();
			
			alertDialog = new BlueToothDialog(this);
			
			TextView addrText = (TextView)view.findViewById(R.id.bluetooth_popup_text);
			addrText.setText("지금 바로 당신을 위한 특별한 혜택이 수신되었습니다. 확인하시겠습니까?");
			
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (v.getId() == R.id.bluetooth_popup_open_btn) 
					{
						Intent intent = new Intent(MainTab.this, BeaconAlertActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("flag", "coupone");
						intent.putExtra("data", result);
						startActivity(intent); 
					}
					handler.sendEmptyMessage(1);
					alertDialog.dismiss();
				}
			}; 
			
			Button closeButton = (Button) view.findViewById(R.id.bluetooth_popup_close_btn);
			closeButton.setText("아니요");
			closeButton.setOnClickListener(clickListener);
			Button openButton = (Button) view.findViewById(R.id.bluetooth_popup_open_btn);
			openButton.setText("수신받기");
			openButton.setOnClickListener(clickListener);
			
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    // Sound plays only when the sound preference is on and the ringer is in normal mode. A
		    // null ringtone throws inside the inner try and is only logged, so the popup still
		    // appears.
		    if (pm.getSound() && (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL)) { //소리를 설정하였고 기기가 벨소리 모드인경우
		    	try {
					Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri (this, RingtoneManager.TYPE_NOTIFICATION);  //알림 소리의 기본 설정값 Uri를 가져옵니다.
					Log.i(getPackageName(), "ringtoneUri : " + ringtoneUri);
					Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);  //기본 설정값의 Ringtone 객체를 가져옵니다.
					Log.i(getPackageName(), "ringtone : " + ringtone);
					
					ringtone.play();  //실행합니다.
		    	} catch (Exception e) {
		    		Log.e(getPackageName(), "Exception : " + e.getMessage());
		    	}
		    }
		    
		    // Vibration is allowed in both normal and vibrate ringer modes and blocked only in
		    // silent mode.
		    if (pm.getVibration() && (audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT)) { //진동을 설정하였고, 기기가 무음상태가 아닐경우
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE) ;
	    		vibe.vibrate(500);
		    }				    
			
			alertDialog.setContentView(view);
			alertDialog.show();
			returnChk = true;
		} catch (Exception e) {
			Log.i(getPackageName(), "beacon popView Exception >> " + e.getMessage());
			e.printStackTrace();
		}
		return returnChk;
	}
	
	/**
	 * Shows one coupon from obj in a dialog that is 50 px narrower than the screen. Each obj field
	 * is optional: a missing field leaves its part blank, hidden or at the layout default.
	 */
	public void couponeDetailView(final JSONObject obj, boolean useCoupon, final AsyncTask<String, String, Integer> asyncTask)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.beacon_popup_view, null);
		
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		
		alertDialog = new BlueToothDialog(this);
		
		alertDialog.setContentView(view,
		        new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels-50
		        		,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (v.getId() == R.id.beacon_popup_open_btn)
				{
					// The task receives obj's _id. An AsyncTask can execute only once, and the
					// resulting IllegalStateException, like a missing _id, is swallowed here.
					try {
						asyncTask.execute(obj.getString("_id"));
					}catch(Exception e) {}
				}
				if (alertDialog != null && alertDialog.isShowing())
					alertDialog.dismiss();
			}
		};
		
		Button closeButtn = (Button)view.findViewById(R.id.beacon_popup_home_btn);
		Button openeButtn = (Button)view.findViewById(R.id.beacon_popup_open_btn);
		closeButtn.setText("닫기");
		openeButtn.setText("쿠폰 사용하기");
		if (useCoupon)
			openeButtn.setVisibility(View.VISIBLE);
		else
			openeButtn.setVisibility(View.GONE);
		closeButtn.setOnClickListener(clickListener);
		openeButtn.setOnClickListener(clickListener);
		// The close icon, the close button and the open button share one handler, and every click
		// dismisses the dialog.
		view.findViewById(R.id.beacon_popup_close_btn).setOnClickListener(clickListener);
		
		
		TextView textView = (TextView)view.findViewById(R.id.beacon_popup_text);
		TextView content = (TextView)view.findViewById(R.id.beacon_popup_term);
		ImageView imageView = (ImageView)view.findViewById(R.id.beacon_popup_img);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		int width = getResources().getDisplayMetrics().widthPixels;
		// Keeps a 7:5 image box at full screen width. Multiplying before dividing keeps integer
		// precision: for 1080 px, 1080*500/700 = 771.
		int height = width * 500/700;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		imageView.setLayoutParams(layoutParams);
		
		try {
			// The category ID is element 1 of category_ids and is read first. If compinfo, the
			// array or that element is missing, the exception also skips the image download.
			String category_id = obj.getJSONObject("compinfo").getJSONArray("category_ids").getString(1);
			if (obj.getString("img_id") != null)
				ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=auto&img_id=" + obj.getString("img_id"), imageView);
			else
				setDefaultImage(imageView, category_id);
		}catch(Exception e) {}
		// Each part is optional: c_name "A" and name "B" give "A B", and a missing c_name gives
		// "B".
		String title = "";
		try {
			title += obj.getString("c_name") + " ";;
		}catch(Exception e) {}
		try {
			title += obj.getString("name");
		} catch(Exception e) {}
		
		textView.setText(title);
		
		// Shown as "s_date ~ e_date". If either date is missing, the whole line is hidden.
		try {
			content.setText(obj.getString("s_date") + " ~ " + obj.getString("e_date"));
		}catch(Exception e) {
			content.setVisibility(View.GONE);
		}
		
		
		
		alertDialog.show();
	}
	/**
	 * Reads the category's img_id from the local table t_comp_cat_sub. It then loads the drawable
	 * named after the trimmed img_id plus "_s" from the app's resources. Every matching row
	 * overwrites the image, so the last row wins.
	 */
	private void setDefaultImage(ImageView image, String category_id) {
		SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
		Cursor cs = db.rawQuery( "select img_id from t_comp_cat_sub where id = ?", new String[] { category_id });
		startManagingCursor(cs);
		if (cs.moveToFirst())
		{
			do {
				image.setImageBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(cs.getString(0).trim() +"_s",    "drawable",  "com.solberio.allilocal")));
			}while(cs.moveToNext());
		}
		cs.close();
		db.close();
	}
	
	/**
	 * Tab indicator: a vertical layout holding one TextView. The label is stored only as the
	 * TextView's tag, and no text is set on it.
	 */
	private class MyTabView extends LinearLayout 
	{
		public MyTabView(Context c, String label) 
		{
			super(c);
			
			TextView textView1 = new TextView(c);
			
			textView1.setTag(label);
			textView1.setGravity(Gravity.CENTER_HORIZONTAL);

			// 각각의 tab 의 layout(linearlayout) 에 TextView를 삽입 한다.
			this.setOrientation(LinearLayout.VERTICAL);	            
			this.addView(textView1);
			
		}
	}
	
	/**
	 * Only Tab1 receives the launching intent's extras, or an empty Bundle when there are none.
	 * The tab ids tab_1 to tab_5 must match the strings checked in the change listener.
	 */
	private void initTab()
	{
		mainTab = this;
		
		tabHost = getTabHost();
		
		Intent intent = new Intent().setClass(this, Tab1.class);
		if (getIntent().getExtras() != null)
		{
			intent.putExtras(getIntent().getExtras());
		}
		else intent.putExtras(new Bundle());
		spec= tabHost.newTabSpec("tab_1")
				.setIndicator(new MyTabView(this, (getResources().getString(R.string.t_tab1).toString())))
				.setContent(intent);
		tabHost.addTab(spec);
		
		intent= new Intent().setClass(this, Tab2.class);
		spec= tabHost.newTabSpec("tab_2")
		.setIndicator(new MyTabView(this, (getResources().getString(R.string.t_tab2).toString())))
				.setContent(intent);
		tabHost.addTab(spec);
		
		intent= new Intent().setClass(this, Tab3.class);
		spec= tabHost.newTabSpec("tab_3")
		.setIndicator(new MyTabView(this, (getResources().getString(R.string.t_tab3).toString())))
				.setContent(intent);
		tabHost.addTab(spec);
		
		intent= new Intent().setClass(this, Tab4.class);
		spec= tabHost.newTabSpec("tab_4")
		.setIndicator(new MyTabView(this, (getResources().getString(R.string.t_tab4).toString())))
				.setContent(intent);
		tabHost.addTab(spec);
		
		intent= new Intent().setClass(this, Tab5.class);
		spec= tabHost.newTabSpec("tab_5")
		.setIndicator(new MyTabView(this, (getResources().getString(R.string.t_tab5).toString())))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Hides the soft keyboard, clears the selected state of all five menu images and then
		// selects the one for tabId. broadCast points at the group of tabs 1 to 3 and is null for
		// tabs 4 and 5.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) 
			{
				isOverTouch = true;
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tabHost.getCurrentView().getWindowToken(), 0);
				
				ImageView menu1 = (ImageView)findViewById(R.id.menu1);
				ImageView menu2 = (ImageView)findViewById(R.id.menu2);
				ImageView menu3 = (ImageView)findViewById(R.id.menu3);
				ImageView menu4 = (ImageView)findViewById(R.id.menu4);
				ImageView menu5 = (ImageView)findViewById(R.id.menu5);
				menu1.setSelected(false);
				menu2.setSelected(false);
				menu3.setSelected(false);
				menu4.setSelected(false);
				menu5.setSelected(false);
				
			    if (tabId.equals("tab_1")){
			    	broadCast = Tab1.group;
			    	menu1.setSelected(true);
			    }
			    else if (tabId.equals("tab_2")){
			    	broadCast = Tab2.group;
			    	menu2.setSelected(true);
			    }
			    else if (tabId.equals("tab_3")){
			    	broadCast =Tab3.group;
			    	menu3.setSelected(true);
			    }
			    else if (tabId.equals("tab_4")){
			    	broadCast = null;
			    	menu4.setSelected(true);
			    }
			    else if (tabId.equals("tab_5")){
			    	broadCast = null;
			    	menu5.setSelected(true);
			    }
			}
		});
		
		ImageView menu1 = (ImageView)findViewById(R.id.menu1);
		ImageView menu2 = (ImageView)findViewById(R.id.menu2);
		ImageView menu3 = (ImageView)findViewById(R.id.menu3);
		ImageView menu4 = (ImageView)findViewById(R.id.menu4);
		ImageView menu5 = (ImageView)findViewById(R.id.menu5);
		menu1.setSelected(true);
		
		// The tags are the tab indexes that clickListener passes to setCurrentTab.
		menu1.setTag(0);
		menu2.setTag(1);
		menu3.setTag(2);
		menu4.setTag(3);
		menu5.setTag(4);
		
		menu1.setOnClickListener(clickListener);
		menu2.setOnClickListener(clickListener);
		menu3.setOnClickListener(clickListener);
		menu4.setOnClickListener(clickListener);
		menu5.setOnClickListener(clickListener);
		
		// The starting tab comes from the "tab" extra and defaults to 0. addTab has already made
		// tab 0 current, and TabHost skips a switch to the current index without firing the
		// listener, so the else branch sets broadCast itself.
		if (getIntent().getExtras() != null)
		{
			tabHost.setCurrentTab(getIntent().getExtras().getInt("tab", 0));
		}
		else
		{
			tabHost.setCurrentTab(0);
			broadCast = Tab1.group;
		}
		
	}
	
	/**
	 * A null or empty argument leaves that part of the header unchanged. The title "Smart Town"
	 * shows the title image instead of text. For the address, "gone" and "view" only toggle
	 * visibility; any other value is shown underlined through Html.fromHtml.
	 */
	public void setHeaderTitle(String titleStr, String addrStr)
	{
		if (titleStr != null && !titleStr.equals(""))
		{
			if (titleStr.equals("Smart Town"))
			{
				titleImg.setVisibility(View.VISIBLE);
				title.setText("");
			}
			else
			{
				titleImg.setVisibility(View.INVISIBLE);
				title.setText(titleStr);
			}
		}
		
		if (addrStr != null && !addrStr.equals(""))
		{
			LinearLayout layout = (LinearLayout)findViewById(R.id.common_addr_layout);
			
			if (addrStr.equals("gone"))
 				layout.setVisibility(View.GONE);
			else if (addrStr.equals("view"))
				layout.setVisibility(View.VISIBLE);
 			else
	 		{
	 			layout.setVisibility(View.VISIBLE);
	 			TextView addrText = (TextView)findViewById(R.id.common_addr_text);
	 			addrText.setText(Html.fromHtml("<u>" +addrStr+"</u>"));
	 		}	
		}
		
	}
	
	/**
	 * A null value hides the button and clears its text. Otherwise it is styled, shown and given
	 * this listener, which replaces the empty handler set in onCreate.
	 */
	public void setHeaderRightButton(String value, View.OnClickListener clickListener)
	{
		Button rightButton = (Button)findViewById(R.id.common_right_button);
		
		if (value == null)
		{
			rightButton.setText("");
			rightButton.setVisibility(View.GONE);
		}
		else
		{
			rightButton.setText(value);
			rightButton.setBackgroundResource(R.drawable.round_empty_text3);
			rightButton.setPadding(15, 10, 15, 10);
	        rightButton.setGravity(Gravity.CENTER);
	        rightButton.setOnClickListener(clickListener);
	        rightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * At most one instance is live, because each call with an enabled adapter destroys the
	 * previous instance before creating the next.
	 */
	private BeaconService beaconService = null;
	
	/**
	 * False, no BLE feature, or no adapter all stop a running BeaconService. With true, the
	 * receiver is registered on the first call only; later calls, including those made from
	 * BluetoothReceiver itself, reuse it.
	 */
	@SuppressLint("NewApi")
	public void chkBlueThooth(boolean value) {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (beaconService != null)
				beaconService.onDestroy();
		} else if (mBluetoothAdapter == null) {
			if (beaconService != null)
				beaconService.onDestroy();
		} else if (!value) {
			if (beaconService != null)
				beaconService.onDestroy();
		} else {
			// Four actions are registered, but BluetoothReceiver reacts only to
			// ACTION_STATE_CHANGED.
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			
			if (bluetoothReceiver ==null) {
				bluetoothReceiver = new BluetoothReceiver();
				registerReceiver(bluetoothReceiver, filter);
			}
			
			if (mBluetoothAdapter.isEnabled()) {
				if (beaconService != null)
					beaconService.onDestroy();
				
				beaconService = new BeaconService(this);
				beaconService.onCreate();
			} else {//Bluetooth Open
				// With the adapter off, a prompt offers to enable it. The open button also sends
				// the user to Login when getLogin() is 0. The resulting STATE_ON broadcast calls
				// chkBlueThooth(true) again, which starts BeaconService. This branch assigns
				// alertDialog without dismissing a dialog already showing.
				alertDialog = new BlueToothDialog(this);

				View view = getLayoutInflater().inflate(R.layout.bluetooth_popup_view, null);
				Button closeButton = (Button) view.findViewById(R.id.bluetooth_popup_close_btn);
				Button openButton = (Button) view.findViewById(R.id.bluetooth_popup_open_btn);

				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.bluetooth_popup_open_btn) {
							try {mBluetoothAdapter.enable();}catch(Exception e) {}
							
							if (pm == null)
								pm = new PreferencesManager(MainTab.this);
							
							if (pm.getLogin() == 0)
							{
								Intent i = new Intent(MainTab.this, Login.class);
								startActivity(i);
								Toast.makeText(MainTab.this, "로그인 해주시기 바랍니다.", Toast.LENGTH_SHORT).show();
							}
						}
						alertDialog.dismiss();
					}
				};
				closeButton.setOnClickListener(clickListener);
				openButton.setOnClickListener(clickListener);

				alertDialog.setContentView(view);
				alertDialog.show();
			}
		}
	}
	
	/**
	 * One accelerometer sample: the timestamp in 0.1 ms units and the x, y and z readings.
	 */
	class AccelValue 
	{
		long time;		
		float[] value = new float[3];
	}
	
	/**
	 * Rolling window of samples with the oldest at index 0, trimmed by MAXCOUNT.
	 */
	private ArrayList<AccelValue> arValue = new ArrayList<AccelValue>();
	
	private SensorEventListener mSensorListener = new SensorEventListener() 
	{
	  	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	  	{

		}
	  	
		// Each reading is appended to arValue, and at most once per mSenGap after a shake, the
		// window is scanned. The scan runs from newest to oldest and stops at the first sample
		// older than mSenSpeed relative to the newest. Per-axis min and max are built from bounds
		// of ±100, so readings are assumed to lie within that range. Only the x-axis spread is
		// tested: x readings of -12 and 20 give 32, which exceeds 30, so mApplyTime becomes now
		// and scans pause for 1000 ms. mApplyTime is the only state this updates.
		public void onSensorChanged(SensorEvent event) 
		{
			if (!CommonUtil.getYYYYMMDD().equals("20150214")) return;//2015년 2월 14일에만 작동한다.
			
			switch (event.sensor.getType()) 
			{
			case Sensor.TYPE_ACCELEROMETER:
	    		AccelValue av = new AccelValue();
	    		av.value[0] = event.values[0];
	    		av.value[1] = event.values[1];
	    		av.value[2] = event.values[2];
	    		av.time = event.timestamp / 100000;
	    		if (arValue.size() == MAXCOUNT)
	    			arValue.remove(0);
	    		arValue.add(av);
				long now = System.currentTimeMillis();
	    		if((now - mApplyTime) >= mSenGap){
	    			
	    			
	    			float[] min = { 100, 100, 100 };
	    			float[] max = { -100, -100, -100 };
	    			for(int i = arValue.size()-1; i >= 0; --i)
	    			{
	    				AccelValue v = arValue.get(i);
	    				if(av.time - v.time > mSenSpeed)
	    					break;
	    				for (int j = 0; j < 3; ++j)
	    				{
	    					min[j] = Math.min(min[j], v.value[j]);
	    					max[j] = Math.max(max[j], v.value[j]);
	    				}
	    			}
	    			float[] diff = new float[3];
	    			for (int j = 0; j < 3; ++j)
	    			{
	    				diff[j] = Math.abs(max[j] - min[j]);
	    			}
	    			if(diff[0] > mSenRange)
	    			{
	    				mApplyTime = now;
	    			}
	    			
	    		}
				break;
			}
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The address is reloaded only when LocationSetting returns RESULT_OK and the current tab
		// has a group. Tabs 4 and 5 set broadCast to null, so they skip the reload.
		if (requestCode == LocationSetting.identity)
		{
			if (resultCode == RESULT_OK)
			{
				if (broadCast != null)
				{
					broadCast.addrReload();
				}
			}
		}
	}
	
	@Override
	public void finish() 
	{
		// onDestroy unregisters the receiver again after finish, and the second call throws
		// IllegalArgumentException. The empty catch absorbs it, since bluetoothReceiver is not
		// cleared here.
		try {
			if (bluetoothReceiver != null)
				unregisterReceiver(bluetoothReceiver);
		}catch(Exception e) {}
		// Stops the service started for the action com.solberio.allilocal.beacon, separately from
		// the in-process beaconService instance.
		MainTab.this.stopService(new Intent("com.solberio.allilocal.beacon"));
		mainTab = null;
		super.finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Besides the receiver, this also detaches the accelerometer listener and shuts down the
		// in-process beaconService, then stops the beacon service and clears mainTab.
		try {
			if (bluetoothReceiver != null)
				unregisterReceiver(bluetoothReceiver);
		}catch(Exception e) {}
		try{
			if(mSm != null)
				mSm.unregisterListener(mSensorListener);
		}catch(Exception e) {}
		if (beaconService != null)
			beaconService.onDestroy();

		MainTab.this.stopService(new Intent("com.solberio.allilocal.beacon"));
		mainTab = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		Log.i(getPackageName(), "MainTab onBackPressed!!");
		super.onBackPressed();
	}
	
	/**
	 * STATE_OFF stops the beacon service through chkBlueThooth(false), and STATE_ON restarts it
	 * through chkBlueThooth(true). The transitional turning-on and turning-off states are ignored.
	 */
	private class BluetoothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
					chkBlueThooth(false);
				} else if (adapter.getState() == BluetoothAdapter.STATE_ON) {
					chkBlueThooth(true);
				}
			}
		}
	};
}

/*
 * Shows the result of one step of a four-step coupon event. onCreate records the step given by the
 * "index" extra as done in preferences, then starts a progress thread and a coupon request
 * together. The thread feeds the handler, which calls eventResultView at progress 100. In
 * parallel, NetworkGetCoupone posts the claim and, on err 0, HttpNetworkImage downloads the coupon
 * image and sets success. The result is therefore drawn once when the bar finishes and again if
 * the image arrives afterwards; the static flags shakeLock and myCouponeMenu are shared with other
 * screens, and finish clears shakeLock.
 */
package com.solberio.allilocal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class EventPopView extends Activity{
	
	private ImageView imageView;
	private ImageView topImage;
	/**
	 * Coupon ids sent with the claim, picked by index, so index is expected to be 0 to 3.
	 */
	private String coupone_code[] = {"54daa2ba140ba0d2ec305f8b","54db10e0140ba0bc57305f8b",
			"54db1121140ba0bc5c305f8a", "54db115c140ba01487305f8a"};	
	private int index = 0;
	private PreferencesManager pm = null;
	/**
	 * Static, so other screens read and set it; this screen clears it in finish.
	 */
	public static boolean shakeLock = false;
	/**
	 * Set when the user jumps to their coupons from here and read elsewhere as a static.
	 */
	public static boolean myCouponeMenu = false;
	private ProgressBar progressbar = null;
	private Bitmap c_image = null;
	private int width = 0;
	/**
	 * Written only on the UI thread after the coupon image loads; decides which result
	 * eventResultView draws.
	 */
	private boolean success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_2_14);
		
		// The step number defaults to 0 when the extra is missing.
		index = getIntent().getIntExtra("index", 0);
		if(pm == null) pm = new PreferencesManager(this);
		
		// Records this step as done right away, so a later step's result screen shows it checked.
		if(index == 0) pm.setEvent1(true);
		else if(index == 1) pm.setEvent2(true);
		else if(index == 2) pm.setEvent3(true);
		else if(index == 3) pm.setEvent4(true);
		
		topImage = (ImageView)findViewById(R.id.eventpop_topimage);
		progressbar = (ProgressBar)findViewById(R.id.evenpop_progress);
		progressbar.setProgress(0);
		
		// The image is the screen width less 100 px wide, and its height keeps a 700:410 ratio;
		// for a 1080 px screen, 980 * 410 / 700 = 574.
		width = getResources().getDisplayMetrics().widthPixels - 100;		
		imageView = (ImageView)findViewById(R.id.eventpop_c_image);          
		int height = width * 410/700;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Hidden until eventResultView finds success.
		imageView.setVisibility(View.GONE);
		
		// The step checklist stays hidden until the result is shown.
		findViewById(R.id.eventpop_bottom_chkLayout).setVisibility(View.GONE);
		
		findViewById(R.id.eventpop_mycoupone).setOnClickListener(clickListener);
		findViewById(R.id.eventpop_ok).setOnClickListener(clickListener);
		
		// Both start together; the result screen shows at progress 100 and is shown again as a
		// success if the coupon image arrives later.
		new ProgressThread().start();
		new NetworkGetCoupone().execute();
	}
	
	
	/**
	 * OK closes the screen; "my coupon" sets the static flag and, only when the main tab exists,
	 * closes this screen and switches the tab host to tab 4, otherwise just the flag is set.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.eventpop_ok) {
				finish();
			}else if(v.getId() == R.id.eventpop_mycoupone) {				
				myCouponeMenu = true;
				if(MainTab.mainTab != null) {
					finish(); //해당페이지 종료.
					MainTab.tabHost.setCurrentTab(4);
				}
			}
		} 
	};
	
	/**
	 * Created on the UI thread, so ProgressThread's messages are handled there and may touch
	 * views; -1 only fills the bar, other values are shown as progress, and exactly 100 shows the
	 * result.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			if(msg.what == -1) progressbar.setProgress(100);
			else {
				progressbar.setProgress(msg.what);				
				if(msg.what == 100) {
					eventResultView();					
				}
			}				
		}
	};
	
	/**
	 * Hiding the progress bar here is what later tells HttpNetworkImage the result is already on
	 * screen; the banner and coupon button follow success, then the four-step checklist is drawn.
	 */
	private void eventResultView() {
		progressbar.setVisibility(View.GONE);
		
		if(success) {
			topImage.setBackgroundResource(R.drawable.congratulation);
			imageView.setVisibility(View.VISIBLE);			
			findViewById(R.id.eventpop_mycoupone).setVisibility(View.VISIBLE);
		}else {
			topImage.setBackgroundResource(R.drawable.next_342);
			findViewById(R.id.eventpop_mycoupone).setVisibility(View.GONE);
		}
		findViewById(R.id.eventpop_bottom_btnLayout).setVisibility(View.VISIBLE);
		
		if(pm == null) pm = new PreferencesManager(this);
		RelativeLayout chkLayout1 = (RelativeLayout)findViewById(R.id.eventpop_chklayout1);
		RelativeLayout chkLayout2 = (RelativeLayout)findViewById(R.id.eventpop_chklayout2);
		RelativeLayout chkLayout3 = (RelativeLayout)findViewById(R.id.eventpop_chklayout3);
		RelativeLayout chkLayout4 = (RelativeLayout)findViewById(R.id.eventpop_chklayout4);
		
		chkLayout1.setPadding(10, 10, 10, 10);
		chkLayout2.setPadding(10, 10, 10, 10);
		chkLayout3.setPadding(10, 10, 10, 10);
		chkLayout4.setPadding(10, 10, 10, 10);
		
		// Only steps 1 to 3 are read, because step 4 is only ever the current step and never an
		// earlier one.
		boolean event1 = pm.getEvent1();
		boolean event2 = pm.getEvent2();
		boolean event3 = pm.getEvent3();		
		
		// The current step is drawn checked; each earlier step is checked if its preference is set
		// and gets the failed mark otherwise. For index 2 with only event1 set: step 3 checked,
		// step 2 failed, step 1 checked.
		if(index == 3) {
			chkLayout4.setBackgroundResource(R.drawable.wh_one);
			chkLayout4.getChildAt(0).setBackgroundResource(R.drawable.check);
			if(event3) {
				chkLayout3.setBackgroundResource(R.drawable.wh_one);
				chkLayout3.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout3.getChildAt(0).setBackgroundResource(R.drawable.faill);				
			}
			if(event2) {
				chkLayout2.setBackgroundResource(R.drawable.wh_one);
				chkLayout2.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout2.getChildAt(0).setBackgroundResource(R.drawable.faill);
			}
			if(event1) {
				chkLayout1.setBackgroundResource(R.drawable.wh_one);
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.faill);
			}
		}else if(index == 2) {
			chkLayout3.setBackgroundResource(R.drawable.wh_one);
			chkLayout3.getChildAt(0).setBackgroundResource(R.drawable.check);
			if(event2) {
				chkLayout2.setBackgroundResource(R.drawable.wh_one);
				chkLayout2.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout2.getChildAt(0).setBackgroundResource(R.drawable.faill);
			}
			if(event1) {
				chkLayout1.setBackgroundResource(R.drawable.wh_one);
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.faill);
			}
		}else if(index == 1) {
			chkLayout2.setBackgroundResource(R.drawable.wh_one);
			chkLayout2.getChildAt(0).setBackgroundResource(R.drawable.check);
			if(event1) {
				chkLayout1.setBackgroundResource(R.drawable.wh_one);
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.check);				
			}else {
				chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.faill);
			}
		}else if(index == 0) {
			chkLayout1.setBackgroundResource(R.drawable.wh_one);
			chkLayout1.getChildAt(0).setBackgroundResource(R.drawable.check);
		}
					
		findViewById(R.id.eventpop_bottom_chkLayout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the static lock on every close that goes through finish, including both buttons.
	 */
	@Override
	public void finish() {
		shakeLock = false;
		super.finish();
	}
	
	private class NetworkGetCoupone extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			return getCoupone();
		}

		/**
		 * Any parse failure, including an empty body from a failed request, is swallowed, so
		 * success stays false and the non-success banner is shown.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject resultObj = new JSONObject(result);
				if(resultObj.getInt("err") == 0) {
					// Only err 0 starts the image download, using the img_id from this response.
					new HttpNetworkImage().execute(resultObj.getString("img_id"));
				}				
			}catch(Exception e) {
			}
		}
		
		/**
		 * Posts the user's email, nickname and this step's coupon id as UTF-8 form fields with a
		 * 10 s connection timeout, and returns the body with each line ended by "\n"; on any
		 * exception it returns whatever was read so far, often an empty string.
		 */
		private String getCoupone( ) {
			StringBuilder builder = new StringBuilder();
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/take_coupon.php");
				
				if(pm == null) pm =  new PreferencesManager(EventPopView.this);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("u_name", pm.getNickName()));
				name_value.add(new BasicNameValuePair("coupon_id", coupone_code[index]));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value,"UTF-8");	
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),8);
				String line = null;
				while((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				
				Log.i(getPackageName(),"response >> " + builder.toString());
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Loads the coupon image named by the img_id the claim returned.
	 */
	private class HttpNetworkImage  extends AsyncTask<String, String, Boolean> {
		private String img_id;
		
		@Override
		protected void onPreExecute( ) {
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// success is set only here, on the UI thread, after c_image was assigned in the
			// background; a result already shown (progress bar gone) is shown again.
			if(result) {
				imageView.setImageBitmap(c_image);
				success = true;
				if(progressbar.getVisibility() == View.GONE) eventResultView();
			}
		}
		
		/**
		 * Stores the decoded bitmap in c_image on the background thread; only IO and URL errors
		 * return false, and onPostExecute reads c_image after this returns.
		 */
		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=auto&img_id=" + img_id);
				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				InputStream ist = entityResponse.getContent();
	
				c_image = BitmapFactory.decodeStream(ist);
				ist.close();
			}catch (MalformedURLException e) {
				return false;
			}catch (IOException e) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Sends 2, 4, ..., 100, 102 to the handler every 100 ms, about 5 s in all; the loop tests
	 * before adding 2, so one more message, 102, follows 100, and only the 100 message shows the
	 * result.
	 */
	private class ProgressThread extends Thread {
		@Override
		public void run() {
			super.run();
			int count = 0;
			
			while(count <= 100) {
				count++;
				count++;
				handler.sendEmptyMessage(count);
				try {
					Thread.sleep(100);
				}catch (Exception e) {
				}
			}
		}
	}
}

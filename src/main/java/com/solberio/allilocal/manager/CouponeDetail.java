/*
 * Shows one coupon's details from a JSON string passed in the launching Intent together with a
 * company name, and lets a logged-in user request that coupon from the server. onCreate parses the
 * JSON, fills the title, name, validity range and detail text, sizes the image to a quarter of the
 * screen width and starts its download. The issue button either opens the Login screen or starts
 * NetworkTakeCoupon, which posts the user's email, nickname and the coupon's _id on a background
 * thread and turns the server's err code into a toast on the UI thread.
 */
package com.solberio.allilocal.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.user.Login;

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
import org.json.JSONObject;

public class CouponeDetail extends Activity {
	/**
	 * Parsed coupon; stays null when the "item" extra is missing or is not valid JSON.
	 */
	private JSONObject data;
	private String c_name;
	private ImageView coupone_img;
	private PreferencesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupone_detail_view);
		
		pm = new PreferencesManager(this);
		
		c_name = getIntent().getStringExtra("c_name");
		String item = getIntent().getStringExtra("item");
		
		TextView title = (TextView)findViewById(R.id.common_title);
		title.setText(c_name + " 쿠폰");
		
		// A parse failure is swallowed so that data stays null and the check below ends setup.
		try{
			data = new JSONObject(item);
		}catch(Exception e){
			
		}
		
		// On a null or empty object onCreate returns with only the title set, so neither click
		// listener is attached and the other views keep their layout defaults.
		if(data == null || data.length() == 0){
			return;
		}
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CouponeDetail.this.onBackPressed();
			}
		});
		
		coupone_img = (ImageView)findViewById(R.id.coupone_img);
		TextView nameText = (TextView)findViewById(R.id.c_name);
		TextView name = (TextView)findViewById(R.id.name);
		TextView date = (TextView)findViewById(R.id.date);
		TextView detail = (TextView)findViewById(R.id.detail);
		
		findViewById(R.id.coupone_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				
				try{
					
					// A stored login value of 0 counts as logged out; the user is sent to Login
					// and must press the button again afterwards.
					if(pm.getLogin() == 0){
						Intent i = new Intent(CouponeDetail.this, Login.class);
						startActivity(i);
						Toast.makeText(CouponeDetail.this, "로그인 하셔야 쿠폰 발급이 가능합니다.", Toast.LENGTH_SHORT).show();
					}else{
						// If the coupon has no _id, getString throws, the catch below swallows it
						// and the click does nothing.
						new NetworkTakeCoupon().execute(data.getString("_id"));
					}
					
				}catch(Exception e){
					
				}
				
			}
		});
		
		nameText.setText("[" + c_name + "]");
		
		// Each field has its own try so a missing key leaves only that view unset.
		try{
			name.setText(data.getString("name"));
		}catch(Exception e){
			
		}
		
		try{
			date.setText(data.getString("s_date") + "~" + data.getString("e_date"));
		}catch(Exception e){
			
		}
		
		try{
			detail.setText(data.getString("detail"));
		}catch(Exception e){
			
		}
		
		// Square side is a quarter of the screen width, e.g. a 1080-pixel-wide screen gives a
		// 270x270 image.
		int with = getResources().getDisplayMetrics().widthPixels / 4;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(with, with);
		coupone_img.setLayoutParams(params);
		coupone_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		try{
			// A missing img_id throws before download is called, leaving the image view empty.
			ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=auto&img_id=" + data.getString("img_id"), coupone_img);
		}catch(Exception e){
			
		}
		
	}
	
	private class HttpNetworkUserImage extends AsyncTask<String, String, Boolean>{
		private BitmapDrawable image;
		private String img_id;
		protected void onPreExecute(){
			
		}
		protected Boolean doInBackground(String... params){
			img_id = params[0];
			return httpImageGet(img_id);
		}
		protected void onPostExecute(Boolean result){
			if(result){
				try{
					coupone_img.setBackgroundDrawable(image);
				}catch(Exception e){
					
				}
			}
		}
		private Boolean httpImageGet(String img_id) {
			try{ 
					HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
					HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=auto&img_id=" + img_id);
					HttpResponse response = http_client.execute(http_get);
	    	        HttpEntity entityResponse = response.getEntity();
	    	        InputStream ist = entityResponse.getContent();
	    	        image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
	    	        ist.close();
	    	}catch(MalformedURLException e){
	    		return false;
	    	}catch(IOException e){
	    		return false;
	    	}
	    	return true;
		}
	}
	
	/**
	 * Result codes: 0 means issued, 100 means any local exception (connection, reading or JSON
	 * parsing), and any other value is the server's positive err code.
	 */
	private class NetworkTakeCoupon extends AsyncTask<String, String, Integer>{
		private ProgressDialog dialog;
		private String coupon_id;
		/**
		 * Set only when the server reports err > 0; onPostExecute falls back to a generic text
		 * when it is still null.
		 */
		private String resultMsg = null;
		protected void onPreExecute(){
			// Indeterminate dialog shown on the UI thread before the request; onPostExecute
			// cancels it first in every case.
			dialog = ProgressDialog.show(CouponeDetail.this, "",
					"쿠폰 발급중입니다. 잠시만 기다리세요...", true);
		}
		protected Integer doInBackground(String... params){
			coupon_id = params[0];
			return takeCoupon();
		}
		protected void onPostExecute(Integer result){
			
			dialog.cancel();
			
			// Codes 100, 13, 11 and 12 have fixed messages, so a server err of 100 shows the same
			// text as a local failure; any other positive code shows the server's errMsg, e.g. err
			// 5 with errMsg "x" shows "x".
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}else if(result == 13){
				Toast toast = Toast.makeText(getApplicationContext(), "일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 11){
				Toast toast = Toast.makeText(getApplicationContext(), "기간이 지난 쿠폰이라 발급이 되지 않습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 12){
				Toast toast = Toast.makeText(getApplicationContext(), "발급 가능한 쿠폰이 모두 소진되었습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result > 0){
				if(resultMsg == null){
					resultMsg = "서버 오류가 발생하여 작업을 중단했습니다.";
				}
				Toast toast = Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0){
				Toast toast = Toast.makeText(getApplicationContext(), "쿠폰이 발급되었습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			
		}
		
		private Integer takeCoupon() {
	    	try{
	    			HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
	    			// Connection timeout of 10000 ms, i.e. ten seconds to connect before an
	    			// exception maps the result to 100.
	    			http_client.getParams().setParameter("http.connection.timeout", 10000); 
	    			
	    			HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/take_coupon.php");
	    			
	    			// Reads the stored email and nickname that identify the user in the form
	    			// fields.
	    			PreferencesManager pm = new PreferencesManager(CouponeDetail.this);
	    			List<NameValuePair> name_value = new ArrayList<NameValuePair>();
	    			name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
	    			name_value.add(new BasicNameValuePair("u_name", pm.getNickName()));
	    			name_value.add(new BasicNameValuePair("coupon_id", coupon_id));
	    			
	    			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
					http_post.setEntity(entityRequest);
					HttpResponse response = http_client.execute(http_post);
					
					BufferedReader reader = new BufferedReader(
			                new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
					
					StringBuilder builder = new StringBuilder();
					String line = null;
			        // Rejoins the body line by line so the whole response can be parsed as one
			        // JSON text.
			        while ((line = reader.readLine()) != null) {
			            builder.append(line).append("\n");
			        }
	  				Log.i(getPackageName(), "builder >> " + builder.toString());
	  				JSONObject jObject = new JSONObject(builder.toString());
	  				// A missing err key throws and yields 100; err of 0 or below falls through to
	  				// success.
	  				if(jObject.getInt("err") > 0){
	  					resultMsg = jObject.getString("errMsg");
	  					return jObject.getInt("err");
	  				}
	    	}catch(Exception e){
	    		return 100;
	    	}
	    	return 0;
		}
	}
	
}

/*
 * Shows whether posting to Twitter and Facebook is linked and lets the user turn each on or off,
 * as a child screen inside the Tab5 activity group. A button press records the wanted state and
 * runs NetworkCheckOauth, which asks the server whether the account is authorised. If the server
 * needs authorisation, SnsWebView is opened and, on return, onResume runs NetworkSetSNS. Otherwise
 * NetworkSetSNS runs at once. NetworkSetSNS saves the new state on the server, in the local SNS
 * table and in ILocalSingleton, then redraws the toggle and status text.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class SnsLink extends Activity{

	ToggleButton twt_toggle;
	ToggleButton face_toggle;
	
	TextView txt_twt;
	TextView txt_face;
	
	/**
	 * 0 for Twitter and 1 for Facebook; set on the background thread by NetworkCheckOauth and read
	 * afterwards by its onPostExecute and by onResume.
	 */
	private int oauth_type;
	/**
	 * True only while SnsWebView is open for authorisation, so that the next onResume finishes the
	 * setting and then clears it.
	 */
	Boolean go_setting = false; 
	
	/**
	 * The _ori values hold the state last confirmed by the singleton or the server, and the others
	 * hold the state the user asked for and that is sent to the server.
	 */
	String twitter_stat_ori = "N", twitter_stat = "N";
	String facebook_stat_ori = "N", facebook_stat = "N";
	private PreferencesManager pm;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.sns_link);
	    
	    pm = new PreferencesManager(this);
	    
	    twt_toggle = (ToggleButton)findViewById(R.id.toggleButton1);
	    face_toggle = (ToggleButton)findViewById(R.id.toggleButton2);
	    txt_twt = (TextView)findViewById(R.id.txt_twt);
	    txt_face = (TextView)findViewById(R.id.txt_face);
	    
	    Button btn_twitter = (Button)findViewById(R.id.button1);
	    Button btn_facebook = (Button)findViewById(R.id.button2);
	    
	    // The toggle's checked state is read as the user's request, and the visible state is not
	    // trusted until NetworkSetSNS succeeds.
	    btn_twitter.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// When Twitter is turned on, only the Facebook toggle is put back to its confirmed
	        	// state. The Twitter toggle stays checked while the check runs.
	        	if(twt_toggle.isChecked())
	        	{
	        		twitter_stat = "Y";
	        		if(facebook_stat_ori.equalsIgnoreCase("Y"))
	        		{
	                	face_toggle.setChecked(true);
    	    			txt_face.setText("연동 중입니다.");
	        		}
	        		else
	        		{
	        			face_toggle.setChecked(false);
    	    			txt_face.setText("연동 중이 아닙니다.");
	        		}
	        	}
	        	else
	        	{
	        		// When Twitter is turned off, its toggle snaps back to the confirmed state.
	        		// For example, with twitter_stat_ori "Y" it stays checked until the server
	        		// accepts "N".
	        		twitter_stat = "N";
	        		if(twitter_stat_ori.equalsIgnoreCase("Y"))
	        		{
	                	twt_toggle.setChecked(true);
    	    			txt_twt.setText("연동 중입니다.");
	        		}
	        		else
	        		{
	        			twt_toggle.setChecked(false);
    	    			txt_twt.setText("연동 중이 아닙니다.");
	        		}
	        	}
	        	
	        	new NetworkCheckOauth().execute("twitter");
	        	
	        }
	    });
	    
	    
	    
	    btn_facebook.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Mirrors the Twitter handler with the two services swapped.
	        	if(face_toggle.isChecked())
	        	{
	        		facebook_stat = "Y";
	        		if(twitter_stat_ori.equalsIgnoreCase("Y"))
	        		{
	        			twt_toggle.setChecked(true);
		    			txt_twt.setText("연동 중입니다.");
	        		}
	        		else
	        		{
	        			twt_toggle.setChecked(false);
		    			txt_twt.setText("연동 중이 아닙니다.");
	        		}
	        	}
	        	else
	        	{
	        		facebook_stat = "N";
	        		if(facebook_stat_ori.equalsIgnoreCase("Y"))
	        		{
	                	face_toggle.setChecked(true);
    	    			txt_face.setText("연동 중입니다.");
	        		}
	        		else
	        		{
	        			face_toggle.setChecked(false);
    	    			txt_face.setText("연동 중이 아닙니다.");
	        		}
	        	}
	        	
	        	new NetworkCheckOauth().execute("facebook");
	        	
	        }
	    });
	    
	    // The singleton value 1 means linked, 0 means not linked and -1 means no account is set;
	    // only 1 checks the toggle and marks the confirmed state "Y".
	    if(ILocalSingleton.getInstance().twt == 1)
		{
			twt_toggle.setChecked(true);
			twitter_stat_ori = "Y";
			txt_twt.setText("연동 중입니다.");
		}
		else if(ILocalSingleton.getInstance().twt == 0)
		{
			txt_twt.setText("연동 중이 아닙니다.");
		}
		else if(ILocalSingleton.getInstance().twt == -1)
		{
			txt_twt.setText("설정된 계정이 없습니다.");
		}
		
		if(ILocalSingleton.getInstance().face == 1)
		{
			face_toggle.setChecked(true);
			facebook_stat_ori = "Y";
			txt_face.setText("연동 중입니다.");
		}
		else if(ILocalSingleton.getInstance().face == 0)
		{
			txt_face.setText("연동 중이 아닙니다.");
		}
		else if(ILocalSingleton.getInstance().face == -1)
		{
			txt_face.setText("설정된 계정이 없습니다.");
		}
	   
	   
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Runs on returning from SnsWebView after a result of 5, using the oauth_type that the
		// check left behind.
		if(go_setting == true)
		{
			if(oauth_type == 0)
				new NetworkSetSNS().execute("twitter");
			else if(oauth_type == 1)
				new NetworkSetSNS().execute("facebook");
			
			go_setting = false;
		}
	}
	 /**
	  * Back is handed to the enclosing Tab5, which pops its own view history instead of finishing
	  * this activity.
	  */
	 public void onBackPressed() 
	  {
		  
		 Tab5 parent = (Tab5)this.getParent();
		 parent.onBackPressed();

	  }
	
	/**
	 * Asks the server whether the chosen service may be set, and routes to authorisation, an error
	 * toast or NetworkSetSNS.
	 */
	private class NetworkCheckOauth extends AsyncTask<String,String,Integer>
	{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			// The dialog uses the group activity as its context because this activity's window is
			// embedded in Tab5.
			dialog = ProgressDialog.show(Tab5.group, "", "연동 확인중.. 잠시만 기다리세요.", true);
			
		}
		@Override
		protected Integer doInBackground(String... params) {
			
			// Any value other than "twitter", in any letter case, is treated as Facebook.
			if(params[0].compareToIgnoreCase("twitter") == 0)
				oauth_type = 0;
			else
				oauth_type = 1;
			
			return checkOAuth();
		}
		@Override
		protected void onPostExecute(Integer result) {
			
			dialog.cancel();
			
			// checkOAuth returns 100 on any exception, the server's positive err code otherwise,
			// or 0.
			if(result == 100)
			{
				Toast toast = Toast.makeText(SnsLink.this.getApplicationContext(), 
						R.string.toast_network_err, 
						Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(result == 5)
			{
				// The flag is set before the web view starts, so that onResume on return runs
				// NetworkSetSNS. The return below skips the direct call to NetworkSetSNS.
				go_setting = true;
				if(oauth_type == 0)
				{
					Bundle bundle = new Bundle();
					bundle.putString("url", ILocalSingleton.svr_url+"/api/android_user_oauth_twitter.php?id="+pm.getEmail()+"&callback=y");
					
					Intent i = new Intent(SnsLink.this, SnsWebView.class);
					i.putExtras(bundle);
					startActivity(i);
					return;
				}
				else if(oauth_type == 1)
				{
					Bundle bundle = new Bundle();
					bundle.putString("url", ILocalSingleton.svr_url+"/api/android_user_oauth_facebook.php?id="+pm.getEmail()+"&callback=y");
					
					Intent i = new Intent(SnsLink.this, SnsWebView.class);
					i.putExtras(bundle);
					startActivity(i);
					return;
				}
			}
			else if(result > 0)
			{
				Toast toast = Toast.makeText(SnsLink.this.getApplicationContext(), 
						"서버에 문제가 있습니다.", 
						Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			
			// Reached only for result 0: the account is ready, so the setting is applied at once.
			if(oauth_type == 0)
				new NetworkSetSNS().execute("twitter");
			else
				new NetworkSetSNS().execute("facebook");
		}
		/**
		 * Posts the user's email and wanted state to the service's check endpoint, then reads the
		 * whole reply as JSON. An "err" above 0 is passed back as it is; 0 or a negative value
		 * gives 0. A network failure, bad JSON or a missing "err" key all give 100.
		 */
		private Integer checkOAuth()
		{
			try
			{
				HttpPost http_post;
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				if(oauth_type == 0)	//twitter
				{
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/check_oauth_twitter.php");
					name_value.add(new BasicNameValuePair("id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("twi", twitter_stat));

				}
				else//facebook
				{
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/check_oauth_facebook.php");
					name_value.add(new BasicNameValuePair("id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("fb", facebook_stat));

				}
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8); 
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				
				// The reader buffer is only 8 characters, so it reads in small chunks but still
				// gathers the full body.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8); 
				StringBuilder builder = new StringBuilder(); 
				for (String line = null; (line = reader.readLine()) != null;) { 
				  builder.append(line).append("\n"); 
				}
				
				Log.i("sns", "json : "+builder.toString());
				
				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");
				
			}catch(Exception e)
			{
				return 100;
			}
			return 0;
		}
	}//NetworkCheckOauth - 연동 확인
	
	/**
	 * Applies the requested link state on the server and, on success, stores it locally and
	 * updates the screen.
	 */
	private class NetworkSetSNS extends AsyncTask<String,String,Integer>
	{
		private ProgressDialog dialog;
		/**
		 * This field hides the activity's field of the same name, so this task keeps its own
		 * service choice.
		 */
		private int oauth_type;
		@Override
		protected void onPreExecute() {

			dialog = ProgressDialog.show(Tab5.group, "", "설정 중.. 잠시만 기다리세요.", true);
			
		}
		@Override
		protected Integer doInBackground(String... params) {
			
			if(params[0].compareToIgnoreCase("twitter") == 0)
				oauth_type = 0;
			else
				oauth_type = 1;
			
			return setSNS();
		}
		@Override
		protected void onPostExecute(Integer result) {
			
			// Codes match checkOAuth: 100 means failure, another positive value is a server error,
			// and 0 is success.
			if(result == 100)
			{
				dialog.cancel();
				Toast toast = Toast.makeText(SnsLink.this.getApplicationContext(), 
						R.string.toast_network_err, 
						Toast.LENGTH_SHORT);
				toast.show();
				
			}
			else if(result > 0)
			{
				dialog.cancel();
				Toast toast = Toast.makeText(SnsLink.this.getApplicationContext(), 
						"에러있다.", 
						Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				// Deleting by name before inserting leaves a single row per service in the local
				// SNS table.
				ContentResolver cr = getContentResolver();
				String where;
				ContentValues v;
				if(oauth_type == 0)
				{
					where = "name = 'twitter'";
					cr.delete(ILocalDB.CONTENT_SNS_URI, where, null);
					v = new ContentValues();
					v.put("name", "twitter");
					if(twitter_stat.equalsIgnoreCase("Y"))
					{
						v.put("value", 1);
						ILocalSingleton.getInstance().twt = 1;
					}
					else
					{
						v.put("value", 0);
						ILocalSingleton.getInstance().twt = 0;
					}
					
					cr.insert(ILocalDB.CONTENT_SNS_URI, v);
					
					// The confirmed _ori state is updated here, so later button presses restore
					// toggles to this value.
					if(twitter_stat.equalsIgnoreCase("Y"))
					{
						twt_toggle.setChecked(true);
						twitter_stat_ori = "Y";
						txt_twt.setText("연동 중입니다.");
					}
					else
					{
						twt_toggle.setChecked(false);
						twitter_stat_ori = "N";
						txt_twt.setText("연동 중이 아닙니다.");
					}
				}
				else 
				{
					where = "name = 'facebook'";
					cr.delete(ILocalDB.CONTENT_SNS_URI, where, null);
					v = new ContentValues();
					v.put("name", "facebook");
					if(facebook_stat.equalsIgnoreCase("Y"))
					{
						v.put("value", 1);
						ILocalSingleton.getInstance().face = 1;
					}
					else
					{
						v.put("value", 0);
						ILocalSingleton.getInstance().face = 0;
					}
					
					cr.insert(ILocalDB.CONTENT_SNS_URI, v);
					
					if(facebook_stat.equalsIgnoreCase("Y"))
					{
						face_toggle.setChecked(true);
						facebook_stat_ori = "Y";
						txt_face.setText("연동 중입니다.");
					}
					else
					{
						face_toggle.setChecked(false);
						facebook_stat_ori = "N";
						txt_face.setText("연동 중이 아닙니다.");
					}
					
				}
				dialog.cancel();
				Toast toast = Toast.makeText(SnsLink.this.getApplicationContext(), 
						"적용되었습니다.", 
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		/**
		 * Both services use the same endpoint and differ only by sending "twi" or "fb". Failures
		 * map to codes in the same way as checkOAuth.
		 */
		private Integer setSNS()
		{
			try
			{
				HttpPost http_post;
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				if(oauth_type == 0)	//twitter
				{
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_sns_posting.php");
					name_value.add(new BasicNameValuePair("id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("twi", twitter_stat));

				}
				else//facebook
				{
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_sns_posting.php");
					name_value.add(new BasicNameValuePair("id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("fb", facebook_stat));

				}
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8); 
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8); 
				StringBuilder builder = new StringBuilder(); 
				for (String line = null; (line = reader.readLine()) != null;) { 
				  builder.append(line).append("\n"); 
				}
				
				Log.i("sns", "json set: "+builder.toString());
				
				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");
				
			}catch(Exception e)
			{
				return 100;
			}
			return 0;
		}
	}

}

/*
 * Lays out the theme names from R.array.theme_array as grid buttons for the check-in whose c_id
 * arrives in the launching intent's extras. Tapping a theme starts NetworkSetTheme. It posts c_id
 * and the theme name to set_theme_checkin.php on the server while a progress dialog shows. The
 * task reads the JSON reply, toasts the outcome, and on success returns RESULT_OK and finishes.
 * The OK button returns RESULT_OK with the original intent without posting anything.
 */
package com.solberio.allilocal.tab3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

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
import org.json.JSONObject;

public class ThemeCheckin extends Activity {
	/**
	 * Read from the extras in onCreate and sent with every theme request.
	 */
	String c_id;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_checkin);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		c_id = bundle.getString("c_id");
		GridView theme_view = (GridView)findViewById(R.id.theme_grid);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
            	setResult(RESULT_OK, intent);
            	
            	finish();
			}
		});
		
		theme_view.setAdapter(new ThemeAdapter(this));
	}	
		
	
	/**
	 * Result codes: 0 for success, the server's positive err value for a rejection, and 100 for
	 * any exception during the request or parsing.
	 */
	private class NetworkSetTheme extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String theme_name;
		
		@Override
		protected void onPreExecute() {
			dialog =ProgressDialog.show(ThemeCheckin.this, "", "테마를 등록중입니다. 잠시만 기다리세요...", true);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// setTheme reads the theme from this field on the background thread.
			theme_name = params[0];
			
			return setTheme();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			
			// This check runs before the general positive case, so a server err of exactly 100
			// also shows the network toast.
			if (result == 100) {
				Toast toast =Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				
			}else if (result > 0){
				Toast toast =Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				
			}else if (result == 0) {
				Toast toast =Toast.makeText(getApplicationContext(), "등록되었습니다.", Toast.LENGTH_SHORT);
				toast.show();
				Intent intent = getIntent();
            	setResult(RESULT_OK, intent);
				finish();
			}
		}
				
		private Integer setTheme() {			
	        try {
	        	HttpClient httpClient = CustomHttpClient.getDefaultHttpClient();
	        	// Connection timeout in milliseconds, here ten seconds.
	        	httpClient.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost httpRequest =new HttpPost(ILocalSingleton.svr_url + "/api/set_theme_checkin.php");	        	
				List <NameValuePair> nameValuePairs =new ArrayList <NameValuePair>();
		    	nameValuePairs.add(new BasicNameValuePair("c_id", c_id));
				nameValuePairs.add(new BasicNameValuePair("theme", theme_name));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				
				httpRequest.setEntity(entityRequest);
				HttpResponse httpResponse = httpClient.execute(httpRequest);				
				
				// The whole body is joined line by line into one string for JSONObject.
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
		        for (String line = null; (line = reader.readLine()) != null;) {
		            builder.append(line).append("\n");
		        }		       
		        
		        JSONObject jObject = new JSONObject(builder.toString()); 
    			
				// The reply must carry an integer "err" or getInt throws, which yields 100. Zero
				// or a negative err counts as success.
				if (jObject.getInt("err")>0) {
					return jObject.getInt("err");
				}
				
				return 0;
				
			} catch (Exception e) {
				// Network, I/O and JSON failures all collapse into 100.
				return 100;
			}	 
	    }
	}	
	
	class ThemeAdapter extends BaseAdapter {
		private Context context;
		
		private ThemeAdapter(Context c) {
			context = c;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Looks up the name by position in the same array whose length getCount returns.
			final String theme_name = getResources().getStringArray(R.array.theme_array)[position];;
			View v = convertView;
			
			// Only fresh cells get a new Button; recycled ones are restyled below and get a
			// listener bound to this position's theme.
			if (v == null) {
				v = new Button(context);
				// Every cell is a fixed 105 by 70 pixels.
				v.setLayoutParams(new AbsListView.LayoutParams(105, 70));
				v.setPadding(10, 15, 10, 15);
			}		
			
			((Button)v).setText(theme_name);
			((Button)v).setBackgroundResource(R.drawable.btn_theme_off);
			((Button)v).setTextColor(Color.parseColor("#5b5b5b"));
			((Button)v).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 new NetworkSetTheme().execute(theme_name);
				}});
						
			return v;	
		}
		
		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.theme_array).length;
		}
		
		@Override
		public Object getItem(int arg0) {
			// getView reads names straight from the resource array, so getItem and getItemId
			// return placeholders.
			return null;
		}
		
		@Override
		public long getItemId(int arg0) {
			return 0;
		}

	}
}

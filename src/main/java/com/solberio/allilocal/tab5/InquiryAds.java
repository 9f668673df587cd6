/*
 * Collects a contact name, phone number and message, then posts them as a UTF-8 form to the
 * server's alliance-request endpoint, along with the stored user email. The submit button first
 * checks that all three trimmed fields are non-empty, then hides the keyboard and starts
 * NetworkSetOpinion. That task shows a progress dialog on the UI thread, then sends the request
 * and parses the JSON reply in the background. Its integer result picks a toast. On success the
 * message field is cleared and onBackPressed hands control to the Tab5 parent, or finishes the
 * activity when there is none.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class InquiryAds extends Activity {
	EditText content;
	EditText c_name;
	EditText c_phone;
	/**
	 * Built in onCreate and read in setOpinion for the u_id value, so onCreate must have run
	 * before any request is sent.
	 */
	private PreferencesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.inquiry_ads);
        
        pm = new PreferencesManager(this);
        
        c_name = (EditText)findViewById(R.id.edit_c_name);
        c_phone = (EditText)findViewById(R.id.edit_c_phone);
		content = (EditText)findViewById(R.id.edit_opinion);
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button btn_opinion = (Button)findViewById(R.id.btn_opinion);
		
		btn_opinion.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				// Each value is trimmed first, so whitespace-only input counts as empty: a name of
				// three spaces gives length 0 and shows the invalid-input toast instead of
				// sending.
				if(c_name.getText().toString().trim().length()==0 || c_phone.getText().toString().trim().length()==0 || content.getText().toString().trim().length()==0){
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_ads_invalid, Toast.LENGTH_SHORT);
					toast.show();
				}else{
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					new NetworkSetOpinion().execute("SetInquiryAds");
				}		
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The Handler is created on the main thread, so the runnable runs there 100 ms after
		// resume and requests the keyboard for the name field.
		final Handler handler = new Handler();
    	handler.postDelayed(new Runnable()
    	{
    		@Override
    		public void run() 
    		{		
    	    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			imm.showSoftInput(c_name, InputMethodManager.SHOW_FORCED);
    		}
    	}, 100);
	}

	@Override
	public void onBackPressed(){
		try{
			// Inside Tab5, back goes to the parent. Started on its own, the cast or null fails and
			// the activity finishes.
			Tab5 parent = (Tab5) getParent();
			parent.onBackPressed();
		}catch(Exception e){
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
    	// Hides the keyboard when the screen is left, using the name field's window token.
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(c_name.getWindowToken(), 0);
	}
		
	/**
	 * Result codes: 0 means the request was accepted, 100 means something threw while sending or
	 * parsing, and any other positive value is the server's err code.
	 */
	private class NetworkSetOpinion  extends AsyncTask<String, String, Integer>{
		private ProgressDialog dialog;
		
		@Override
		protected Integer doInBackground(String... params) 
		{
			return setOpinion();
		}
		
		protected void onPostExecute(Integer result) 
		{			
			dialog.cancel();
			
			// The 100 check comes before the general positive case, so the exception code gets the
			// network-error message rather than the generic error toast.
			if(result==100)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result>0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result==0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG);
				toast.show();
				// Only the success branch clears the message and leaves the screen; after an error
				// the typed text stays for another try.
				content.setText("");
				onBackPressed();
			}
		}

		@Override
		protected void onPreExecute() 
		{
			dialog = ProgressDialog.show(Tab5.group, "", "Setting data. Please wait...", true);				
		}
		
		private Integer setOpinion()
		{
			int err = 0;
			try
	        {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Uses the Apache HttpClient parameter name to limit connection setup to 10 000
				// ms.
				http_client.getParams().setParameter("http.connection.timeout", 10000); 
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/register_alliance_request.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("content", content.getText().toString().trim()));
				name_value.add(new BasicNameValuePair("c_nm", c_name.getText().toString().trim()));
				name_value.add(new BasicNameValuePair("c_phone", c_phone.getText().toString().trim()));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				
				http_post.setEntity(entityRequest);
				HttpResponse httpResponse = http_client.execute(http_post);
				// readLine drops line terminators, so each line gets "\n" appended back before the
				// whole body is parsed as one JSON object.
				BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), HTTP.UTF_8), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = br.readLine()) != null) 
		        {
		            sb.append(line+"\n");
		        }
		        
		        JSONObject jObject = new JSONObject(sb.toString());
				
				// Trace: a reply {"err":2} returns 2. {"err":0} or a negative value falls through
				// to return 0. A reply with no "err", or one that is not valid JSON, throws and
				// returns 100.
				if(jObject.getInt("err")>0)
					return jObject.getInt("err");
		        
	        } catch (Exception e) {
            	return 100;
            }
			
			return err;
		}
	}
}

/*
 * Lets the user write a free-text report about one company and submit it to the server. The
 * button's click handler trims the text, rejects empty input with a toast, and otherwise starts a
 * NetworkCompanyEdit task. That task posts the user's email, the text and the company id from the
 * intent extras. It turns the JSON reply into an integer code, which onPostExecute maps to a
 * toast; the screen closes only on success.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import org.json.JSONObject;

public class CompanyEdit extends Activity {
	/**
	 * Set on the UI thread by the click handler and read later on the background thread by
	 * companyEdit; each click overwrites it before a new task starts.
	 */
	private String content;
	private EditText edit_content;
	private PreferencesManager pm;
	/**
	 * Intent extras; companyEdit reads the company id from them under "c_id", and a null bundle
	 * fails inside its try block and comes back as result 100.
	 */
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_edit);
		
		pm = new PreferencesManager(this); 
		bundle = getIntent().getExtras();
		edit_content = (EditText) findViewById(R.id.edit_content);
		
		Button btn_next = (Button) findViewById(R.id.next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content = edit_content.getText().toString().trim();
				
				// Whitespace-only input trims to length zero, so it is rejected here without any
				// network call.
				if (content.length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_invalid_company_edit, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// A new task is built for each click because an AsyncTask instance can be
					// executed only once.
					new NetworkCompanyEdit().execute("Edit");
				}
			}
		});
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Runs the submit off the UI thread: onPreExecute shows a progress dialog, doInBackground
	 * posts the form, and onPostExecute closes the dialog and maps the code to a toast.
	 */
	private class NetworkCompanyEdit extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		
		@Override
		protected Integer doInBackground(String... params) {
			return companyEdit();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			// Codes come only from companyEdit: 100 for any exception, the server's positive err
			// value, or 0. A server err of exactly 100 therefore shows the same toast as a network
			// failure.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 7) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_invalid_company_edit2, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "로그인을 하셔야 이용할 수 있습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_valid_company_edit, Toast.LENGTH_SHORT);
				toast.show();
				// Only success closes the screen; after any error the typed text stays in place
				// for another try.
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(CompanyEdit.this, "", "잠시만 기다리세요...", true);
		}
		
		private Integer companyEdit() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				// Connection timeout of 10000 ms; a timeout throws and is reported as 100.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/set_report_company_detail.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("content", content));
				name_value.add(new BasicNameValuePair("c_id", bundle.getString("c_id")));   
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
		        http_post.setEntity(entityRequest);
		 
		        HttpResponse response = http_client.execute(http_post);
		        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
		        StringBuilder builder = new StringBuilder();
		        // Reads the whole body line by line. The newline added after each line does not
		        // change how the JSON parses.
		        for (String line = null; (line = in.readLine()) != null; ) {
		            builder.append(line).append("\n"); 
		        }
		        
		        JSONObject jObject = new JSONObject(builder.toString());
		        // A missing "err" key or a body that isn't JSON throws JSONException and becomes
		        // 100. An err of zero or below falls through and returns 0.
		        if (jObject.getInt("err") > 0) {
		        	return jObject.getInt("err");
		        }
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
}

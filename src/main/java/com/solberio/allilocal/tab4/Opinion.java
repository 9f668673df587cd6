/*
 * Lets the user type a free-text opinion and send it to the server along with the stored email.
 * The submit button rejects blank input with a toast, hides the keyboard and starts
 * NetworkSetOpinion. That task shows a progress dialog on Tab4.group, posts in the background and
 * turns the reply into a code: 0 for saved, a positive value for the server's err, and 100 for any
 * exception. onResume and onPause show and hide the soft keyboard for the text field.
 */
package com.solberio.allilocal.tab4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import org.json.JSONObject;

public class Opinion extends Activity {
	EditText content;
	private PreferencesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion);
		
		pm = new PreferencesManager(Opinion.this);
		content = (EditText) findViewById(R.id.edit_opinion);
		
		//종료 확인 팝업
		AlertDialog.Builder builder = new AlertDialog.Builder(Tab4.group);
		builder.setMessage(R.string.alert_exit)
		.setCancelable(false)
		.setCancelable(false)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				finish();
			}
		})
		.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		alert.cancel();
		
		Button btn_opinion = (Button) findViewById(R.id.btn_opinion);
	    btn_opinion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input made only of whitespace counts as empty; the text that is sent is trimmed
				// the same way.
				if(content.getText().toString().trim().length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_inquiry_invalid, Toast.LENGTH_SHORT);
					toast.show();
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);	
					
					new NetworkSetOpinion().execute("SetOpinion");
				}
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
	 
		Handler mHandler = new Handler();
		// Waits 100 ms after resume before forcing the keyboard open for the opinion field.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(content, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
		
    }
	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(content.getWindowToken(),0);
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the Tab4 host, with no fallback, so this activity must run inside
		// it.
		Tab4 parent = (Tab4) getParent();
		parent.onBackPressed();
	}
	
	private class NetworkSetOpinion extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
	   
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Tab4.group, "", "Setting data. Please wait...", true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return setOpinion();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			
			// A server err of exactly 100 can't be told apart from a failure and shows the network
			// toast. Negative values show nothing, and only 0 clears the field.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}else if(result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
			}else if(result == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "등록되었습니다.", Toast.LENGTH_SHORT);
				toast.show();
				content.setText("");
			}
		}
		
		private Integer setOpinion() {
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection attempts stop after 10 seconds; a timeout ends as an exception and so
				// as code 100.
				http_client.getParams().setParameter("http.connection.timeout", 10*1000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/register_etc_request.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
	    		name_value.add(new BasicNameValuePair("id", pm.getEmail()));
	    		name_value.add(new BasicNameValuePair("content", content.getText().toString().trim()));
	    		
	    		UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
	    		http_post.setEntity(entityRequest);
	    		
	    		HttpResponse response = http_client.execute(http_post);
	    		// The whole reply is read line by line before it is parsed as one JSON object.
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
	    		StringBuilder builder = new StringBuilder();
				
				while(true) {
					String line = reader.readLine();
					if (line == null) break;
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				
				// A missing or non-numeric err field throws, which also gives 100.
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}	
			}catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
}

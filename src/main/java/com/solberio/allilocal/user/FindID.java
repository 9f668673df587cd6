/*
 * Finds an account ID from a nickname. The next button trims and checks the nickname, then starts
 * a NetworkFind task that posts it to the server under a progress dialog. The task's find() runs
 * in the background, stores the server's error message and the returned ID in task fields, and
 * returns a status code. onPostExecute reads those fields on the main thread to show a toast or a
 * dialog with the ID, whose button closes the activity.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class FindID extends Activity  {
	
	/**
	 * Set by the click handler before the task starts and read by find() on the background thread.
	 */
	private String nickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_id);
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FindID.this.onBackPressed();
			}
		});

		final EditText edit_nickname = (EditText)findViewById(R.id.edit_nickname);
		Button btn_next = (Button)findViewById(R.id.next); 
	    btn_next.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 // Trimming makes a whitespace-only entry count as empty and fail validation.
				 nickname = edit_nickname.getText().toString().trim();
				 if (nickname.length() == 0) { // validation
					 Toast.makeText(getApplicationContext(), R.string.toast_invalid_find_nickname, Toast.LENGTH_SHORT).show();
				 } else {  // validateion 항목 통과		
					 // The progress dialog shown in onPreExecute is not cancelable, which keeps
					 // this button from being tapped again while a request is in flight.
					 new NetworkFind().execute("ID");		
				 }
			 }
		}); 
	}
	
	
	private class NetworkFind extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		/**
		 * Set only when the server answers with err 0; stays null otherwise.
		 */
		private String id_email;
		/**
		 * Default text, shown when the server supplies no errMsg.
		 */
		private String err_msg = "에러있다.";

		@Override
		protected Integer doInBackground(String... params) {
			return find();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Closing the dialog first covers every result path, including the exception code 100.
			dialog.cancel();
			if (result == 100) { // network_err
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
				toast.show();				
			} else if (result == 0) {
				if (id_email == null) {
					Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
					toast.show();
				} else {
					AlertDialog.Builder builder;
					// The themed Builder constructor needs API 11; GINGERBREAD_MR1 is API 10, so
					// "greater than" selects exactly API 11 and up.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						builder = new AlertDialog.Builder(FindID.this, AlertDialog.THEME_HOLO_LIGHT);
					} else {
						builder = new AlertDialog.Builder(FindID.this);	
					}
					// Because the dialog is not cancelable, its confirm button is the only way
					// out, and it finishes the activity.
					builder.setTitle(R.string.t_find_id_btn).setMessage(id_email + " 입니다.")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							FindID.this.finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; the four-argument show yields an
			// indeterminate, non-cancelable dialog.
			dialog = ProgressDialog.show(FindID.this, "", "아이디를 찾고있습니다. 잠시만 기다리세요...", true);
		}
		
		private Integer find() {
			try {
				//타임아웃
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpParams http_params = http_client.getParams();
				http_params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/find_uid.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				//서버로 데이터 전달 
				name_value.add(new BasicNameValuePair("nick_nm", nickname)); 
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post); 
				//Parsing
				BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = buf.readLine()) != null) {
					sb.append(line + "\n");
				}
				
				JSONObject jObject = new JSONObject(sb.toString());
				
				// errMsg is taken before err is checked, so a server message replaces the default
				// whenever present, even on success, where it is not shown.
				if (!jObject.isNull("errMsg")) { // 서버가 보낸 에러 메시지
					err_msg = jObject.getString("errMsg");
				}
				     
				int err = jObject.getInt("err");
				if (err > 0) { // 에러 있는경우
					return err;
				} else { // 성공인경우
					// Here ret is an object holding u_id; a missing ret or u_id throws and is
					// reported as 100.
					id_email = jObject.getJSONObject("ret").getString("u_id");
				}
				
				
			} catch(Exception e) {
				// Any failure, from connection to JSON parsing, is collapsed into code 100, the
				// network-error toast.
				return 100;
			}
			
			return 0;			
		}
	}
}

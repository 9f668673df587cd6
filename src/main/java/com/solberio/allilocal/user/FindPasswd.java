/*
 * Requests a temporary password for the entered email address. The next button trims and checks
 * the email, then runs a NetworkFind task that posts it to the server behind a progress dialog.
 * find() runs in the background and returns a status code, taking the server's error message when
 * one is present. onPostExecute shows either a toast or a dialog saying a temporary password was
 * issued to that email, and that dialog's button closes the activity.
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

public class FindPasswd extends Activity {
	
	/**
	 * Written by the click handler before the task starts; read by find() in the background and
	 * again in onPostExecute for the dialog text.
	 */
	private String email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_passwd);
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FindPasswd.this.onBackPressed();
			}
		});
		final EditText edit_email = (EditText)findViewById(R.id.edit_find_passwd);
		Button btn_next = (Button)findViewById(R.id.next); 
	    btn_next.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 // Trimming turns a whitespace-only entry into an empty one, which fails
				 // validation.
				 email = edit_email.getText().toString().trim();
				 if (email.length() == 0) { // validation
					 Toast.makeText(getApplicationContext(), R.string.toast_invalid_find_passwd, Toast.LENGTH_SHORT).show();
				 } else {  // validateion 항목 통과		
					 new NetworkFind().execute("Passwd");		
				 }
			 }
		}); 
	}
	
	private class NetworkFind extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		/**
		 * Default message for an email with no account, used when the server sends no errMsg.
		 */
		private String err_msg = "이 이메일로 가입한 정보가 없습니다. 가입한 이메일을 입력하세요.";
		private String new_passwd;
		@Override
		protected Integer doInBackground(String... params) {
			return find();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The progress dialog is closed before any branch, so every result code dismisses it.
			dialog.cancel();
			// Code 100 comes from any exception in find(), not from a server status.
			if (result == 100) { // network_err
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
				toast.show();				
			} else if (result == 0) {
				AlertDialog.Builder builder;
				// API 10 is GINGERBREAD_MR1, so the themed constructor, available from API 11, is
				// used only where it exists.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					builder = new AlertDialog.Builder(FindPasswd.this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					builder = new AlertDialog.Builder(FindPasswd.this);
				}
				// The message uses the email as entered, not anything returned by the server.
				builder.setTitle(R.string.t_find_passwd_btn).setMessage(email + " 이메일로 임시 비밀번호가 발급되었습니다. ")
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						FindPasswd.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before the request; it is indeterminate and cannot be
			// cancelled by the user.
			dialog = ProgressDialog.show(FindPasswd.this, "", "아이디 검색중입니다. 잠시만 기다리세요...", true);
		}

		private Integer find() {
			try {
				//타임아웃
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpParams http_params = http_client.getParams();
				http_params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/find_pwd.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				//서버로 데이터 전달
				name_value.add(new BasicNameValuePair("u_id", email));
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
				// Read before err, so any server-sent message overrides the default for the error
				// toast.
				if (!jObject.isNull("errMsg")) { // 서버가 보낸 에러 메시지
					err_msg = jObject.getString("errMsg");
				}
				
				int err = jObject.getInt("err");
				if (err > 0) { // 에러 있는경우
					return err;
				} else { // 성공인경우
					// Success does not depend on ret: a missing or null ret still returns 0 and
					// shows the dialog.
					if (!jObject.isNull("ret")) {
						new_passwd = jObject.getString("ret");
					}
				}

			} catch(Exception e) {
				// Every exception, including a missing err key, is reported as code 100.
				return 100;
			}

			return 0;			
		}
	}

}

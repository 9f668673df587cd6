/*
 * Runs the settings screen inside Tab5, with rows for changing the password, the push toggle,
 * logout and withdrawal. The password row chooses its target from the local user table and
 * pm.getLogin(): with no stored user it opens Register, when logged out it opens Login, and
 * otherwise it swaps ChangePasswd into Tab5.group. The push CheckBox is loaded from
 * get_push_setting on create and written through set_push_setting; both tasks set its checked
 * state from the server or sent value once they succeed. A confirm dialog handles logout by
 * rewriting the user row as logged out and clearing preferences, then switching MainTab to its
 * first tab.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;
import com.solberio.allilocal.view.BlueToothDialog;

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

public class SettingMgmt extends Activity {

	/**
	 * Package-private; the click listeners and both network tasks use this one instance, so it
	 * must be set before any of them run.
	 */
	PreferencesManager pm;
	private CheckBox pushCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_mgmt);

		pm = new PreferencesManager(this);
		LinearLayout btn_change_pw = (LinearLayout)findViewById(R.id.btn_change_pw);
		LinearLayout btn_push = (LinearLayout)findViewById(R.id.btn_push);
		LinearLayout btn_logout = (LinearLayout)findViewById(R.id.btn_logout);
		LinearLayout btn_out = (LinearLayout)findViewById(R.id.btn_out);
		pushCheck = (CheckBox)findViewById(R.id.push_chk);

		btn_change_pw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentResolver cr = getContentResolver();
				// The query asks for every column and uses only the row count; the cursor is
				// closed in both branches before navigation starts.
				final Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
				if (cursor.getCount() > 0) { // 저장된 사용자 정보 있음
					cursor.close();
					if (pm.getLogin() == 0) { // 로그아웃 상태면 로그인 화면으로
						Intent intent = new Intent(SettingMgmt.this, Login.class);
						SettingMgmt.this.startActivity(intent);
					} else {
						Intent intent = new Intent(SettingMgmt.this, ChangePasswd.class);
						// The child is started through Tab5.group's LocalActivityManager under the
						// id "ChangePasswd" with FLAG_ACTIVITY_CLEAR_TOP, and its decor view is
						// placed into the group rather than opened as a new activity window.
						View view = Tab5.group.getLocalActivityManager().startActivity("ChangePasswd", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						// The tag is set before replaceView, so Tab5.group gets the view with its
						// tag already attached.
						view.setTag("비밀번호 변경");
						Tab5.group.replaceView(view);
					}
				} else { // 저장된 사용자 정보 없음
					cursor.close();
					Intent intent = new Intent(SettingMgmt.this, Register.class);
					SettingMgmt.this.startActivity(intent);
				}
			}
		});

		// The row and the checkbox run the same toggle. flag is the state before the tap:
		// previously on sends "N", otherwise "Y".
		btn_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag = pushCheck.isChecked();
				// Only the selected state changes here; the checked state is left for
				// NetworkSetPush.onPostExecute to set after the server replies.
				pushCheck.setSelected(!flag);
				if (flag) {
					new NetworkSetPush().execute("N");
				} else {
					new NetworkSetPush().execute("Y");
				}
			}
		});

		pushCheck.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// CheckBox toggles its checked state before calling the click listener, so
				// negating isChecked() gives the state before the tap; for example, checked before
				// the tap means flag is true and "N" is sent, matching btn_push.
				boolean flag = !pushCheck.isChecked();
				pushCheck.setSelected(!flag);
				if (flag) {
					new NetworkSetPush().execute("N");
				} else {
					new NetworkSetPush().execute("Y");
				}
			}
		});

		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is built on Tab5.group; both popup buttons share popup_listener and
				// are told apart by view id.
				final Dialog dialog = new BlueToothDialog(Tab5.group);
				LayoutInflater li = getLayoutInflater();
				View popup = li.inflate(R.layout.bluetooth_popup_view, null);
				TextView tv = (TextView)popup.findViewById(R.id.bluetooth_popup_text);
				tv.setText("로그아웃 하시겠습니까?          ");

				View.OnClickListener popup_listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the yes button, bluetooth_popup_open_btn, logs out; any other id
						// just closes the dialog.
						if (v.getId() == R.id.bluetooth_popup_open_btn) {
							if (pm.getLogin() == 0) {
								Toast.makeText(getApplicationContext(), R.string.toast_logout, Toast.LENGTH_SHORT).show();
							} else {
								// 로그아웃 하기
								ContentResolver mCR = getContentResolver();
								Cursor cursor = mCR.query(ILocalDB.CONTENT_USER_URI, null, null,
										null, null);
								// All stored user rows are removed, then one row is inserted with
								// login 0, so the table holds a single logged-out user.
								if (cursor.getCount() > 0) {
									mCR.delete(ILocalDB.CONTENT_USER_URI, null, null);
								}
								cursor.close();
								ContentValues values = new ContentValues();
								// The email, name and user type are read from pm here, before
								// pm.setUserType and pm.setNickName clear them below; reversing
								// the order would store empty values.
								values.put("id_email", pm.getEmail());
								values.put("name", pm.getNickName());
								values.put("login", 0);
								values.put("user_type", pm.getUserType());
								mCR.insert(ILocalDB.CONTENT_USER_URI, values);
								// The email stays in preferences, so later requests still send the
								// same u_id.
								pm.setLogin(0);
								pm.setUserType("");
								pm.setNickName("");
								Toast.makeText(getApplicationContext(), R.string.toast_logout, Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								// 첫 번째 탭으로 이동
								MainTab.tabHost.setCurrentTab(0);
							}
						} else {
							dialog.dismiss();
						}
					}
				};

				Button btn = (Button)popup.findViewById(R.id.bluetooth_popup_close_btn);
				btn.setText("아니오");
				btn.setOnClickListener(popup_listener);
				btn = (Button)popup.findViewById(R.id.bluetooth_popup_open_btn);
				btn.setText("예");
				btn.setOnClickListener(popup_listener);
				dialog.setContentView(popup);
				dialog.show();

			}
		});

		btn_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A logged-out user gets only a toast; Unregister is started only while
				// pm.getLogin() is nonzero.
				if (pm.getLogin() == 0) {
					Toast.makeText(getApplicationContext(), "탈퇴 처리 되었습니다..", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(SettingMgmt.this, Unregister.class);
					SettingMgmt.this.startActivity(intent);
				}

			}
		});

		// The checkbox keeps its layout state until this request finishes.
		new NetworkCheckPush().execute("get_push_setting");
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the parent Tab5, which must host this activity for the cast to work.
		Tab5 ac = (Tab5) this.getParent();
		ac.onBackPressed();
	}

	/**
	 * Works like the lookup in PushMgmt but drives the CheckBox's checked state; current_stat is
	 * filled on the worker thread and read in onPostExecute.
	 */
	private class NetworkCheckPush extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String current_stat;

		protected Integer doInBackground(String... params) {
			return checkPush();
		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(Tab5.group, "", "설정 확인중.. 잠시만 기다리세요.", true);
		}

		protected void onPostExecute(Integer res) {
			dialog.cancel();
			// 0 means success, a positive server "err" is returned as is, and 100 covers any
			// exception.
			if ( res > 0 ) {
				Toast toast = Toast.makeText(getApplicationContext(), "서버에 문제가 있습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// The server result sets the checked state that the click handlers read.
				if (current_stat.equalsIgnoreCase("N"))
					pushCheck.setChecked(false);
				else
					pushCheck.setChecked(true);
			}
		}

		private Integer checkPush() {
			try {
				HttpClient httpclient = CustomHttpClient.getDefaultHttpClient();
		    	httpclient.getParams().setParameter("http.connection.timeout", 10000);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HttpPost httppost = new HttpPost(
						ILocalSingleton.svr_url + "/api/get_push_setting.php");
				nameValuePairs.add(new BasicNameValuePair("u_id", pm.getEmail()));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httppost.setEntity(entityRequest);
				HttpResponse response = httpclient.execute(httppost);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while (true) {
                    line = reader.readLine();
                    if (line == null)
                            break;
                    sb.append(line + "\n");
                }

				JSONObject jObject = new JSONObject(sb.toString());
				// An "err" of 0 or less counts as success and "ret" is read; a missing key throws
				// and becomes 100.
				if (jObject.getInt("err") > 0) return jObject.getInt("err");
				else current_stat = jObject.getString("ret");
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

	private class NetworkSetPush extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String current_stat;

		protected Integer doInBackground(String... params) {
			// params[0] is "Y" or "N", chosen from the pre-tap state in the click handlers.
			current_stat = params[0];
			return setPush();
		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(Tab5.group, "", "푸시 설정중.. 잠시만 기다리세요.", true);
		}

		protected void onPostExecute(Integer res) {
			dialog.cancel();
			if ( res > 0 ) {
				Toast toast = Toast.makeText(getApplicationContext(), "서버에 문제가 있습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// On success the checkbox is set to the value sent; on failure its checked state
				// is left as it was.
				if (current_stat.equalsIgnoreCase("N"))
					pushCheck.setChecked(false);
				else
					pushCheck.setChecked(true);
			}
		}

		private Integer setPush() {
			try {
				HttpClient httpclient = CustomHttpClient.getDefaultHttpClient();
		    	// The 10000 ms limit covers making the connection, not reading the response.
		    	httpclient.getParams().setParameter("http.connection.timeout", 10000);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HttpPost httppost = new HttpPost(ILocalSingleton.svr_url + "/api/set_push_setting.php");
				nameValuePairs.add(new BasicNameValuePair("u_id", pm.getEmail()));
				nameValuePairs.add(new BasicNameValuePair("push", current_stat));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httppost.setEntity(entityRequest);
				HttpResponse response = httpclient.execute(httppost);

				// The whole body is read into sb before parsing, with a read buffer of 8 chars.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while (true) {
                    line = reader.readLine();
                    if (line == null)
                            break;
                    sb.append(line + "\n");
                }

				JSONObject jObject = new JSONObject(sb.toString());
				// Only "err" decides the outcome; the request returns no push state.
				if (jObject.getInt("err") > 0) return jObject.getInt("err");
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

}

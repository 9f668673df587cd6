/*
 * Shows seven on/off icons, using each ImageView's selected state as the switch. Six of them are
 * read from and saved to PreferencesManager as soon as they are tapped. The fourth is held on the
 * server: onCreate starts NetworkCheckPush, which posts the user's email to get_push_setting and
 * selects the icon from the returned "ret". Tapping it starts NetworkSetPush, which posts "Y" or
 * "N" to set_push_setting and, on success, sets the icon to match the value sent. Each task shows
 * a progress dialog while it runs and shows a toast when its result code is nonzero.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

public class PushMgmt extends Activity {

	/**
	 * Selected means on; push_check4 has no local preference and takes its state only from the
	 * server tasks.
	 */
	private ImageView push_check1, push_check2, push_check3, push_check4, push_check5, push_check6, push_check7;
	private PreferencesManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_mgmt);

		// pm must exist before any listener fires and before the tasks call pm.getEmail() on their
		// worker threads.
		pm = new PreferencesManager(PushMgmt.this);

		push_check1 = (ImageView)findViewById(R.id.push_check1);
		push_check2 = (ImageView)findViewById(R.id.push_check2);
		push_check3 = (ImageView)findViewById(R.id.push_check3);
		push_check4 = (ImageView)findViewById(R.id.push_check4);
		push_check5 = (ImageView)findViewById(R.id.push_check5);
		push_check6 = (ImageView)findViewById(R.id.push_check6);
		push_check7 = (ImageView)findViewById(R.id.push_check7);

		push_check1.setOnClickListener(clickListener);
		push_check2.setOnClickListener(clickListener);
		push_check3.setOnClickListener(clickListener);
		push_check4.setOnClickListener(clickListener);
		push_check5.setOnClickListener(clickListener);
		push_check6.setOnClickListener(clickListener);
		push_check7.setOnClickListener(clickListener);

		if (pm == null)
			pm = new PreferencesManager(PushMgmt.this);

		// Each stored true value selects its icon; nothing here deselects, and push_check4 waits
		// for NetworkCheckPush.
		if (pm.getGps())
			push_check1.setSelected(true);
		if (pm.getAdvertise())
			push_check2.setSelected(true);
		if (pm.getCoupone())
			push_check3.setSelected(true);
		if (pm.getEtiquette())
			push_check5.setSelected(true);
		if (pm.getSound())
			push_check6.setSelected(true);
		if (pm.getVibration())
			push_check7.setSelected(true);

		// push_check4 keeps its layout state until this task's onPostExecute runs on the UI
		// thread.
		new NetworkCheckPush().execute("get_push_setting");
	}

	/**
	 * Each branch saves flag, the state before the tap, then flips the view and stores !flag, so
	 * tapping an unselected icon saves true.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pm == null)
				pm = new PreferencesManager(PushMgmt.this);

			if (v.getId() == R.id.push_check1) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setGps(!flag ? true : false);
			} else if (v.getId() == R.id.push_check2) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setAdvertise(!flag ? true : false);
			} else if (v.getId() == R.id.push_check3) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setCoupone(!flag ? true : false);
			} else if (v.getId() == R.id.push_check4) {
				// The icon flips at once; a previously selected icon sends "N", otherwise "Y", and
				// onPostExecute re-applies that value only on success.
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				if (flag) {
					new NetworkSetPush().execute("N");
				} else {
					new NetworkSetPush().execute("Y");
				}
			} else if (v.getId() == R.id.push_check5) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setEtiquette(!flag ? true : false);
			} else if (v.getId() == R.id.push_check6) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setSound(!flag ? true : false);
			} else if (v.getId() == R.id.push_check7) {
				boolean flag = v.isSelected();
				v.setSelected(!flag);
				pm.setVibration(!flag ? true : false);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back navigation is passed to the hosting Tab5; getParent() must be a Tab5, or the cast
		// throws ClassCastException.
		Tab5 ac = (Tab5) this.getParent();
		ac.onBackPressed();
	}

	/**
	 * current_stat is written by checkPush on the worker thread and read by onPostExecute
	 * afterwards on the UI thread.
	 */
	private class NetworkCheckPush extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String current_stat;

		protected Integer doInBackground(String... params) {
			return checkPush();
		}

		protected void onPreExecute() {
			// The dialog is attached to Tab5.group and is indeterminate; onPostExecute cancels it
			// whatever the result.
			dialog = ProgressDialog.show(Tab5.group, "", "설정 확인중.. 잠시만 기다리세요.", true);
		}

		protected void onPostExecute(Integer res) {
			dialog.cancel();
			// Result codes: 0 is success, a positive server "err" is passed through, and 100
			// stands for any exception; for example, a body of {"err":3} gives 3 and a toast.
			if ( res > 0 ) {
				Toast toast = Toast.makeText(getApplicationContext(), "서버에 문제가 있습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Any value other than "N" in any case, such as "Y" or "y", selects the icon.
				if (current_stat.equalsIgnoreCase("N"))
					push_check4.setSelected(false);
				else
					push_check4.setSelected(true);
			}
		}

		private Integer checkPush() {
			try {
				HttpClient httpclient = CustomHttpClient.getDefaultHttpClient();
		    	// The connection timeout is 10000 ms.
		    	httpclient.getParams().setParameter("http.connection.timeout", 10000);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HttpPost httppost = new HttpPost(ILocalSingleton.svr_url + "/api/get_push_setting.php");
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
                    // The body is rebuilt line by line with "\n" appended, which JSONObject
                    // accepts as whitespace.
                    sb.append(line + "\n");
                }
				
				JSONObject jObject = new JSONObject(sb.toString());
				// A missing "err" or "ret" key makes getInt or getString throw, which the catch
				// below turns into 100.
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
			// The value sent is kept so that onPostExecute can set push_check4 to match it.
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
				if (current_stat.equalsIgnoreCase("N"))
					push_check4.setSelected(false);
				else
					push_check4.setSelected(true);
			}
		}

		private Integer setPush() {
			try {
				HttpClient httpclient = CustomHttpClient.getDefaultHttpClient();
		    	httpclient.getParams().setParameter("http.connection.timeout", 10000);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HttpPost httppost = new HttpPost(
						ILocalSingleton.svr_url + "/api/set_push_setting.php");
				nameValuePairs.add(new BasicNameValuePair("u_id", pm.getEmail()));
				// "push" carries "Y" or "N" from the click handler.
				nameValuePairs.add(new BasicNameValuePair("push", current_stat));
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
				// Only "err" is checked here; the response carries no state back.
				if (jObject.getInt("err") > 0) return jObject.getInt("err");
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

}

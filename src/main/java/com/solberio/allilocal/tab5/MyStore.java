/*
 * Lists the shops registered to the stored user, reloading them from the server's shop endpoint
 * every time the activity resumes, and opens the add-shop screen from a button. A reload first
 * clears the list the adapter renders; a background task then posts the user's e-mail, a zero
 * offset and the stored latitude and longitude, and back on the UI thread appends each returned
 * shop object to that same list and toggles the empty-list view.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class MyStore extends Activity {
	private MyStoreAdapter adapter;
	/**
	 * Reset to 0 before every request, so each load asks for the first page only.
	 */
	private int offset;
	private PreferencesManager pm;
	/**
	 * The list the adapter currently renders; replaced on each reload and filled in place by the
	 * task.
	 */
	private ArrayList<JSONObject> arr;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_manage);
		
		pm = new PreferencesManager(getApplicationContext());
		
		findViewById(R.id.store_add_btn).setOnClickListener(clickListener);
		
		ListView listView = (ListView) findViewById(R.id.storeList);
		adapter = new MyStoreAdapter(this, new ArrayList<JSONObject>());
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
	}
	
	@Override
    public void onBackPressed() {
      // The cast assumes this activity runs inside Tab5.
      final Tab5 parent = (Tab5) getParent();
      parent.onBackPressed();
    }
	

	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.store_add_btn) {
				Intent i = new Intent(MyStore.this, MyStoreAdd.class);

				// Starts MyStoreAdd inside Tab5's shared group through its LocalActivityManager
				// and swaps that activity's window view into the group, so the add screen appears
				// within the tab; the tag is set on the view before the swap.
				View view = Tab5.group
						.getLocalActivityManager()
						.startActivity("MyStoreAdd",
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();

				view.setTag("매장 추가");
				Tab5.group.replaceView(view);
			}
			
		}
	};

	
	@Override
	protected void onResume() {
		super.onResume();

		Log.i(getPackageName(), "MyStore onResume!!");
		
		// Reloading on every resume makes a shop added in MyStoreAdd appear when this screen
		// returns.
		getStoreList();
	}

	
	public void getStoreList() {
		Log.i(getPackageName(), "MyStore getStoreList!!");

		// Starts a fresh list and hands it to the adapter before the request, so rows from an
		// earlier load are not shown twice. The list view is told at once, as its count changed.
		offset = 0;
		arr = new ArrayList<JSONObject>();
		adapter.setArr(arr);
		adapter.notifyDataSetChanged();
		new GetNetworkStores().execute();
	}

	private class GetNetworkStores extends AsyncTask<String, String, String> {
		private String err_msg = "네트워크 오류 발생하여 작업을 중단했습니다.";
		
		@Override
		protected String doInBackground(String... params) {
			// Stays null after any exception, and onPostExecute then fails to parse it.
			String result = null;

			try {
				HttpClient http_client = CustomHttpClient
						.getDefaultHttpClient();
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/get_my_shops.php");

				// pm is created in onCreate; this rebuilds it should it be null.
				if (pm == null)
					pm = new PreferencesManager(getApplicationContext());

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("offset", String
						.valueOf(offset)));
				name_value.add(new BasicNameValuePair("lat", pm.getLat()));
				name_value.add(new BasicNameValuePair("lon", pm.getLon()));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, "UTF-8");

				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					str.append(line + "\n");
				}
				result = str.toString();

				Log.i(getPackageName(), "result >> " + result.toString());

			} catch (Exception e) {
				Log.i(getPackageName(), "GetNetworkCategories Exception >> "
						+ e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// A null or non-JSON result makes this throw, landing in the catch below with the
				// list left empty.
				JSONObject resultObject = new JSONObject(result);

				int err = resultObject.getInt("err");
				// Code 100 gets the standard network toast and any other positive code the fixed
				// message; both return before the empty view and adapter are touched, leaving the
				// list that getStoreList cleared.
				if (err == 100) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.toast_network_err, Toast.LENGTH_LONG);
					toast.show();
					return;
				} else if (err > 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							err_msg, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				JSONArray resultArr = resultObject.getJSONArray("ret");
				
				
				// Objects go into arr, which the adapter already holds, so notifyDataSetChanged
				// below is enough to show them.
				for (int i = 0; i < resultArr.length(); i++) {
					arr.add(resultArr.getJSONObject(i));
				}


			} catch (Exception e) {
				Log.i(getPackageName(), "GetNetworkStores >> " + e.getMessage());
			}
			// Also runs after a parse failure, so a bad reply ends with the empty view shown.
			if(arr.size() > 0){
				findViewById(R.id.storeList_empty).setVisibility(View.GONE);
			}else{
				findViewById(R.id.storeList_empty).setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}
	}
}

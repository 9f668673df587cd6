/*
 * Looks up a short district name for the latitude and longitude stored in preferences and shows it
 * in the main tab header. doInBackground posts to the Google geocoding JSON API off the UI thread
 * and returns the raw body text. onPostExecute parses that text on the UI thread. If the status is
 * not "OK", or parsing throws, it starts the inner NetworkSubGetAddr, which asks the app's own
 * server instead and reads "ret" when "err" is "0".
 */
package com.solberio.allilocal.manager;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 현재지역 주소 값 가져오기 
 * 구글에서 값을 받지 못하면 서버에서 가져온다. 
 */
public class NetworkGetAddr extends AsyncTask<String, String, String> {
	
	/**
	 * Used to open preferences and, through getPackageName, as the log tag.
	 */
	private Context context;
	private LocationManager locationManager;
	private PreferencesManager pm;
		
	public NetworkGetAddr (Context c) {
		context = c;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String Result = null;
		HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
		PreferencesManager pre = new PreferencesManager(context);

		StringBuilder sb = new StringBuilder();

		try {
			// Sets a 10,000 ms connection timeout using the raw parameter name.
			http_client.getParams().setParameter( "http.connection.timeout", 10000);
			// The coordinates are read as strings from preferences and fall back to their defaults
			// if they were never set. language=ko asks for Korean names.
			HttpPost http_post = new HttpPost("http://maps.googleapis.com/maps/api/geocode/json?sensor=true_or_false&language=ko&latlng="+pre.getLat() + ","+pre.getLon());
			HttpResponse response = http_client.execute(http_post);

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Reassembles the body line by line. Because each line gets a "\n", the JSON text
				// stays parseable.
				sb.append(line + "\n");
			}
			 
		}	catch (Exception ex) {
			Log.i(context.getPackageName(), ex.getMessage());
		}

		// After an exception this returns whatever was read so far, often the empty string.
		// JSONObject then fails on it, and the fallback runs.
		Result = sb.toString();

		return Result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		String value = "";
		
		try {
			JSONObject jObject = new JSONObject(result);

			if (!jObject.getString("status").equals("OK")) {
				
				// Returns early, so the header is set by the fallback task rather than here.
				new NetworkSubGetAddr().execute();
				
				return;
			} else {
			
				// Only the first result is examined.
				JSONArray jArr = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
				for (int loop = 0; loop < jArr.length(); loop++) {
					JSONObject jAddress = jArr.getJSONObject(loop);
					// "types" holds a JSON array, and getString yields its text, so indexOf does a
					// substring search on text such as ["sublocality_level_2","political"].
					if (jAddress.getString("types").indexOf("sublocality_level_2")>-1) {
						value = jAddress.getString("short_name");
					}
					
					// Level 2 always wins, in either order. Suppose [level_1 "B", level_2 "A"]:
					// "B" is set, then overwritten by "A". Level 1 is used only when no level-2
					// entry exists. With neither, the value stays "".
					if (value.equals("") && jAddress.getString("types").indexOf("sublocality_level_1")>-1) {
						value = jAddress.getString("short_name");
					}
				}
				
				Log.i(context.getPackageName(), "address value = "+value);
			}

		} catch (Exception ex) {
			// After an exception the header below is still set, with value possibly "", and then
			// the fallback task sets it again when it finishes.
			new NetworkSubGetAddr().execute();
			Log.i( context.getPackageName(), ex.getMessage());
		}
		
		// The static tab reference may be null, for example before the main screen exists, in
		// which case no title is set.
		if (MainTab.mainTab != null)
			MainTab.mainTab.setHeaderTitle(null, value);
	}
	
	/**
	 * An inner, non-static class, so it can use the outer task's context.
	 */
	public class NetworkSubGetAddr extends AsyncTask<String, String, String> {				
		@Override
		protected String doInBackground(String... params) {
			String Result = null;
			HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			PreferencesManager pre = new PreferencesManager(context);

			StringBuilder sb = new StringBuilder();

			try {
				http_client.getParams().setParameter( "http.connection.timeout", 10000);
				// The server takes lat and lon as query parameters on the app's own base URL.
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_rgeocode.php?lat="+pre.getLat() + "&lon="+pre.getLon());
				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				 
			}	catch (Exception ex) {
				Log.i(context.getPackageName(), ex.getMessage());
			}

			Result = sb.toString();

			return Result;
		}
	
		@Override
		protected void onPostExecute(String result) {
			String value = "";
			
			try {
				JSONObject jObject = new JSONObject(result);
				Log.i(context.getPackageName(), "jObject >> "+jObject.toString());

				// An "err" of "0" is the only case treated as success here. Anything else leaves
				// value as "", which blanks the header address.
				if (jObject.getString("err").equals("0")) {
					value = jObject.getString("ret");
				}

				Log.i(context.getPackageName(), "address value = "+value);
			} catch (Exception ex) {				
				Log.i( context.getPackageName(), ex.getMessage());
			}
			
			if (MainTab.mainTab != null)
				MainTab.mainTab.setHeaderTitle(null, value);
		}
	}
}

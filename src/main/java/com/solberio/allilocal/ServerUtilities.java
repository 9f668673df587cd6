/*
 * Registers and unregisters the device's push id with the app server. register and unregister
 * build the form fields, and post sends them and reads the JSON reply. Only a reply with err 0
 * updates GCMRegistrar's registered-on-server flag, which both directions share.
 */
package com.solberio.allilocal;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Tells the app server about the device's push registration id. Runs network I/O, so it must be
 * called off the UI thread.
 */
final class ServerUtilities {

	/**
	 * Sends regId and the device uuid to the server. Returns true when the server answered err 0,
	 * and then marks the device as registered on the server.
	 */
	static boolean register(Context context, String regId, String uuid) {
		List<NameValuePair> name_value = new ArrayList<NameValuePair>();
		name_value.add(new BasicNameValuePair("regId", regId));
		// A null uuid is sent as an empty field rather than left out, so the server always
		// receives both keys.
		name_value.add(new BasicNameValuePair("uuid", uuid == null ? "" : uuid));

		boolean registered = post(ILocalSingleton.svr_url + "/api/register_gcm.php", name_value);
		if (registered)
			GCMRegistrar.setRegisteredOnServer(context, true);
		return registered;
	}

	/**
	 * Asks the server to forget regId; on success the device is no longer marked as registered
	 * on the server.
	 */
	static void unregister(Context context, String regId) {
		List<NameValuePair> name_value = new ArrayList<NameValuePair>();
		name_value.add(new BasicNameValuePair("regId", regId));

		if (post(ILocalSingleton.svr_url + "/api/unregister_gcm.php", name_value))
			GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(String url, List<NameValuePair> name_value) {
		try {
			HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			// This key is HttpClient's connection timeout, here 10000 ms. It limits only the
			// opening of the connection.
			http_client.getParams().setParameter("http.connection.timeout", 10000);

			HttpPost http_post = new HttpPost(url);
			http_post.setEntity(new UrlEncodedFormEntity(name_value, "UTF-8"));
			HttpResponse response = http_client.execute(http_post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");

			// Every failure lands in the catch and counts as false, which leaves the flag
			// unchanged: a network error, a body that is not JSON, or a reply without err. For
			// example, {"err":1} and {"ok":true} both give false.
			return new JSONObject(body).getInt("err") == 0;
		} catch (Exception e) {
			Log.i("ServerUtilities", "post failed: " + e);
			return false;
		}
	}
}

/*
 * Sends form posts and returns the raw body text. newJsonReturn turns a string map into a UTF-8
 * form entity and hands it to getJSONConnection, which does the POST on a fresh client. Neither
 * method parses JSON.
 */
package com.solberio.allilocal.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * POST helpers for HttpManager. Both return the response body as UTF-8 text and throw on any
 * network error.
 */
public class HttpHelper {

	/**
	 * POSTs values as a UTF-8 form. A null value is sent as an empty string.
	 */
	protected String newJsonReturn(String url, HashMap<String, String> values) throws Exception {
		ArrayList<NameValuePair> name_value = new ArrayList<NameValuePair>();
		// A null map sends an empty form. The field order follows HashMap iteration, so it is not
		// fixed.
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				name_value.add(new BasicNameValuePair(entry.getKey(), value));
			}
		}

		return getJSONConnection(url, new UrlEncodedFormEntity(name_value, "UTF-8"));
	}

	/**
	 * POSTs the given entity and returns the body.
	 */
	protected String getJSONConnection(String url, HttpEntity entity) throws Exception {
		HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
		// Only the connection timeout, 10 s, is set here.
		http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

		HttpPost http_post = new HttpPost(url);
		http_post.setEntity(entity);
		HttpResponse response = http_client.execute(http_post);

		// The body is returned whatever the HTTP status, so an error page comes back as text.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}

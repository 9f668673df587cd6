/*
 * Builds a new HTTP client with its own connection pool on every call. Nothing is kept between
 * calls, so one caller's settings never reach the next.
 */
package com.solberio.allilocal.manager;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Gives every caller its own client, so callers may change its params (timeouts) freely. The
 * pooling connection manager lets one client run several requests, even from several threads.
 */
public class CustomHttpClient {

	public static HttpClient getDefaultHttpClient() {
		return new DefaultHttpClient(new PoolingClientConnectionManager());
	}
}

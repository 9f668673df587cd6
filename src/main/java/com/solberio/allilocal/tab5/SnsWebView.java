/*
 * Loads one URL from the intent extras into a WebView with JavaScript on. Nothing is read back
 * from the page.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberio.allilocal.R;

/**
 * Opens the server's Twitter/Facebook OAuth page given in the "url" extra, keeping its
 * redirects inside this view. Back closes it; SnsLink then applies the setting in onResume.
 */
public class SnsWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_review);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Setting any WebViewClient, even the base class, is what stops links being handed to
		// another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getExtras().getString("url"));
	}
}

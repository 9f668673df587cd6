/*
 * Shows blog search results for the "keyword" extra in a WebView, using one of two mobile search
 * sites chosen by the "type" extra. Links the page follows are reloaded inside the same WebView
 * with that site's section anchor appended. The back key steps back through WebView history before
 * leaving the activity.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberio.allilocal.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DetailWebReview extends Activity{

	WebView webview;
	/**
	 * Read once in onCreate and reused by the WebViewClient when it rebuilds followed links.
	 */
	int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_review);

		Intent intent = getIntent();
		String keyword = intent.getExtras().getString("keyword");
		type = intent.getExtras().getInt("type");

		// Encode the keyword so characters like '&' or '#' stay inside the query value
		if(keyword != null) {
			try {
				keyword = URLEncoder.encode(keyword, "UTF-8");
			} catch(UnsupportedEncodingException e) {}
		}
		
		String url;
		
		// Only 0 selects the first site; any other value selects the second.
		if(type == 0) {
			url = "http://m.search.naver.com/search.naver?where=m_blog&query="+keyword+"&sm=mtp_hst.idx&qdt=0#nx_mn1";
		} else {
			url = "http://m.search.daum.net/search?w=blog&q="+keyword+"#blogColl";
		}
		
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webview.getSettings().setJavaScriptEnabled(true);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// 무조건 내포커스으로 읽어와주삼
				if(type == 0) {
					webview.getSettings().setJavaScriptEnabled(true);
					webview.loadUrl(url+"#nx_mn1");
				} else {
					webview.getSettings().setJavaScriptEnabled(true);
					webview.loadUrl(url+"#blogColl");
				}
				
				// Returning true stops the WebView's own load of url, so only the anchored copy
				// loads; with type 1, a link ".../post" loads as ".../post#blogColl".
				return true; 
			}
		});
		webview.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is consumed only while history exists; otherwise the default handling closes the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

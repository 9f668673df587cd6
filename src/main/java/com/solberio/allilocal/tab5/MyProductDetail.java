/*
 * Shows the server-rendered detail page for one of the user's products in a JavaScript-enabled
 * WebView. The URL is built from the stored email and the "product_id" intent extra, both
 * URI-encoded. Back presses step through the WebView's history before leaving the activity.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;

public class MyProductDetail extends Activity {
	private PreferencesManager pm;
	WebView webview;
	String product_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_review);
	
		pm = new PreferencesManager(this);
		
		Intent intent = getIntent();
		// Requires an extras bundle. Without one, getExtras returns null and this line throws.
		product_id = intent.getExtras().getString("product_id");

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(ILocalSingleton.svr_url + 
				"/api/get_my_product_detail.php?u_id=" + Uri.encode(pm.getEmail()) + "&p_id=" + Uri.encode(product_id));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // While the WebView has history, back returns to the previous page. Otherwise the default
	    // back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	        webview.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}

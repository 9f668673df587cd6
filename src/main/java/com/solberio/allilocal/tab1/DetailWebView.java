/*
 * Displays a title and an HTML fragment taken from intent extras. The title goes to a header text.
 * The fragment is escaped, wrapped in a full UTF-8 page and loaded into a zoomable WebView.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solberio.allilocal.R;

/**
 * Shows the "title" extra in the header and the "content" extra (an HTML fragment) as a page,
 * as tab4/EventDetail does, but back simply returns to the calling screen.
 */
public class DetailWebView extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_info_webview);
		
		Intent intent = getIntent();
		String title = intent.getExtras().getString("title");
		String content = intent.getExtras().getString("content");

		TextView textView = (TextView)findViewById(R.id.ex_group2);
		textView.setText(title);
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Behaves like the back key, so a subclass that changes onBackPressed changes this
				// button too.
				onBackPressed();
			}
		});

		WebView webview = (WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.setFocusable(false);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);

		// loadData treats its data as URL-encoded, so a bare % would start an escape; &#37; shows
		// a literal percent sign.
		content = content.replaceAll("%", "&#37;");
		// Line breaks in the text would otherwise collapse to spaces in HTML.
		content = content.replaceAll("\n", "<br/>");
		
		String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body width='100%'>" + content + "</body></html>";
		webview.loadData(html, "text/html; charset=UTF-8", null);
	}
}

/*
 * Opens a server web page in a WebView by posting the intent's c_id and u_id extras as a form
 * body. JavaScript is on, and the page reports its outcome through JavaScript alerts. The chrome
 * client watches for an alert from the point_act.php page, shows any error message it carries, and
 * closes the activity. Alerts from other pages are confirmed silently.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;

import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class CompanyPoint extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_point);

		Intent i = getIntent();
		WebView w = (WebView)findViewById(R.id.webView);
		
		WebView myWebView = (WebView) findViewById(R.id.webView);	
		
		myWebView.setWebViewClient(new IlocalWebClient());
		myWebView.getSettings().setJavaScriptEnabled(true);
		// Pages that declare no charset are decoded as euc-kr.
		myWebView.getSettings().setDefaultTextEncodingName("euc-kr");

		
		myWebView.setWebChromeClient(new WebChromeClient() {
		    // Alerts act as a result channel. On point_act.php the message is parsed as JSON, and
		    // an err other than "0" shows its msg. The screen closes either way.
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		    {			    	
		    	if( url.equals( ILocalSingleton.svr_url+"/web/point_act.php" )==true ){
		    		try{
		    			JSONObject json = new JSONObject(message);
		    			
		    			if( !(json.getString( "err") ).equals( "0" ) ){
		    				Toast.makeText(CompanyPoint.this, json.getString("msg"), 3000).show();
		    			}
		    		}catch( Exception e){
		    			// Alert text that won't parse shows a fixed Korean error message instead
		    			// of the server's msg.
		    			Toast.makeText(CompanyPoint.this, "오류가 발생하였습니다.", 3000).show();
		    		}
		    		finish();
		    	}
		    	
		        // Confirming lets the page's alert call return, and returning true suppresses the
		        // default alert dialog for every page.
		        result.confirm();
		        return true;
		    }
			});
		
		StringBuffer param = new StringBuffer();
		Log.i("crom", "c_id = "+ i.getStringExtra("c_id") ) ;
		Log.i("crom", "u_id = "+i.getStringExtra("u_id") ) ;
		// Both extras are URL-encoded into a c_id=...&u_id=... form body.
		param.append("c_id").append("=").append(URLEncoder.encode(i.getStringExtra("c_id")));
		param.append("&").append("u_id").append("=").append(URLEncoder.encode(i.getStringExtra("u_id")));		
		
		String params = param.toString();
		
		myWebView.postUrl("https://www.pointsite.example/web/point.php",EncodingUtils.getBytes(params, "BASE64"));		
	}

	/**
	 * Each override only passes through to WebViewClient, except onPageFinished, which does
	 * nothing. Having a WebViewClient at all keeps link navigation inside this WebView.
	 */
	class IlocalWebClient extends WebViewClient {
	
			
	       @Override
	  	    public void onLoadResource(WebView view, String url) {			   	    	
	    	   super.onLoadResource(view, url);
	       }
	       
	       @Override
	      	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      		return super.shouldOverrideUrlLoading(view, url);
	      	}


	       @Override
	       	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	     		super.onPageStarted(view, url, favicon);

	     	}

	        @Override
	        public void onPageFinished(WebView view, String url) {
	       }      
	}
}

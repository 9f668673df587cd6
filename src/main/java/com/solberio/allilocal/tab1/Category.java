/*
 * Shows the category browser as a server web page inside a WebView, and turns the page's
 * JavaScript alert() calls into app navigation. onJsAlert parses each alert message as JSON. On
 * the top-level page it records the chosen category in the shared bundle and the header title. On
 * sub pages it opens either a company list embedded in Tab1.group or the company detail screen.
 * IlocalWebClient adds the stored position to sub-page URLs and switches the top bars. A
 * background task fills the notice/event banner, and onCreate either jumps straight to a company
 * detail when launched with passed_c_id or shows the pending notice and terms dialogs.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.CategoryInfo;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends Activity {
	
	private WebView webView;
	private ProgressBar progress;
	/**
	 * Shared by every alert: a top-level alert writes the level-0 keys, and a sub-page alert
	 * rewrites both levels just before the bundle is handed to CompanyList.
	 */
	private Bundle bundle;
	/**
	 * Page URLs are compared against this exact string to tell the top-level page from sub pages,
	 * both in the alert handler and in the web client.
	 */
	private String mainURL = ILocalSingleton.svr_url+"/web/get_categories.php";

	private TextView btn_loc_sub;
	private TextView btn_loc;
	
	private LinearLayout subTopBar;
	private LinearLayout topBar;
	private LinearLayout eventBar;
	
	private TextView categoryTitle;
	/**
	 * Set by a top-level alert and shown as the sub-page title when the next non-main page starts
	 * loading.
	 */
	private String cName;

	/**
	 * Filled by setCategory with one entry per row of the local category table.
	 */
	private ArrayList<CategoryInfo> category_list = new ArrayList<CategoryInfo>();
	
	/**
	 * Last chosen top-level category name, written back into the header when back navigation
	 * leaves a sub page.
	 */
	private String mainCatogory;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category);
		bundle = new Bundle();
	
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		eventBar = (LinearLayout)findViewById(R.id.event_bar);
		
		// Runs in parallel with the rest of onCreate; the event bar views it fills are already
		// inflated by setContentView above.
		new NetworkGetInform().execute("GetInform");
		
		categoryTitle = (TextView)findViewById(R.id.category_title);
		
		webView = (WebView)findViewById(R.id.webView);
		
		webView.setWebViewClient(new IlocalWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Used only for pages that declare no charset of their own.
		webView.getSettings().setDefaultTextEncodingName("euc-kr");
		webView.setWebChromeClient(new WebChromeClient(){
			
			// The page uses alert() as a message channel, so no dialog is ever shown. Every path
			// confirms the result and returns true, including a message that is not valid JSON,
			// which is only logged.
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, JsResult result) {
				try {
					JSONObject json = new JSONObject(message);
					if (mainURL.equals(url)) { //Main Category
						cName = json.getString("cname");
						bundle.putString("category_id0", json.getString("cid"));
						bundle.putString("category0", json.getString("cname"));
						
						if (MainTab.mainTab != null) {
							mainCatogory = json.getString("cname");
							MainTab.mainTab.setHeaderTitle(mainCatogory, null);
						}
					}else { //Sub Category
						bundle.putString("category_id0", json.getString("cid"));
						bundle.putString("category0", json.getString("cname"));
						bundle.putString("category_id1", json.getString("sub_cid"));
						bundle.putString("category1", json.getString("sub_cname"));
						
						// Only the value "list" opens the list; any other type value falls through
						// to the detail screen.
						if (json.getString("type") != null && json.getString("type").equals("list")) { //Go to Company List view
							Log.i("alert", "===list===");
							Log.i("alert", "bundle >> "+bundle.toString());
							Intent i = new Intent(Category.this, CompanyList.class);
							i.putExtras(bundle);
							
							// A new filtered CompanyList is started only when none is alive in the
							// group's activity manager ("CompanyList" is the group's root list).
							if ((Tab1.group.getLocalActivityManager().getActivity("CompanyListSub") == null)) {
							    // Starting by id embeds the new activity's window inside the tab
							    // group instead of opening a separate screen.
							    View tab = Tab1.group.getLocalActivityManager().startActivity("CompanyListSub",	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
								String subName = json.getString("sub_cname");
								// An empty sub name is swapped for a fixed fallback label, so the
								// view tag, which the group may use as a title, is never blank.
								if (subName.equals("")) {
									subName = "전체";
								}
							    tab.setTag(subName);
							    Tab1.group.replaceView(tab);
							}else {
								// When a filtered list already exists, the alert is consumed with
								// no navigation at all.
								result.confirm();
								return true;
							}
							Log.i("alert", "===list end===");
						}else { //Go to Company Detail view
							// CompanyDetail reads the selected company from the singleton, so it
							// must be set before the activity starts.
							ILocalSingleton.getInstance().company_detail = json;
							Intent i = new Intent(Category.this, CompanyDetail.class);
							startActivity(i);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result.confirm();
				return true;
			}
		});
		
		// Loaded only after both clients are installed, so the first page's alerts and page events
		// already go through them.
		webView.loadUrl(mainURL);
		
		View.OnClickListener locEvent = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent( Category.this, LocationSetting.class);
				startActivity(i);
			}
		};
		
		subTopBar = (LinearLayout)findViewById(R.id.main_top_bar_sub);
		topBar = (LinearLayout)findViewById(R.id.main_top_bar);
		
		
		btn_loc_sub = (TextView)findViewById(R.id.loc_sub);
		btn_loc = (TextView)findViewById(R.id.loc);
		
		btn_loc_sub.setOnClickListener(locEvent);
		btn_loc.setOnClickListener(locEvent);
		
		setCategory();		
		
		// A non-empty passed_c_id marks a shared-link launch; the notice and terms dialogs in the
		// else branch are skipped in that case.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("passed_c_id") != null && !getIntent().getExtras().getString("passed_c_id").equals("")) {
			try {
				ILocalSingleton.getInstance().company_detail = new JSONObject();
				String host = getIntent().getExtras().getString("passed_c_id").trim();
				// Keeps everything after the first four characters of the trimmed value, e.g.
				// "abcd123" becomes "123". If the put fails, onCreate returns without opening the
				// detail.
				ILocalSingleton.getInstance().company_detail.put("_id", host.substring(4));
			} catch (JSONException e) {
				return;
			}
			
			// Counts running tasks whose top activity belongs to this package; CompanyDetail
			// receives the count as "task".
			int count = 0;
			ActivityManager mngr = (ActivityManager) getSystemService( ACTIVITY_SERVICE ); 
			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
			for(int i=0; i<taskList.size();i++){
				ActivityManager.RunningTaskInfo info = taskList.get(i);
				ComponentName compName = info.topActivity;
				if(compName.getPackageName().equals("com.solberio.allilocal")){
					count++;
				}
			}
			
			Intent i = new Intent( this, CompanyDetail.class);
			i.putExtra("task", count);
			i.putExtra("share", 1);
			startActivity(i);
			
			// Only with exactly two such tasks does this activity finish after handing off to the
			// detail screen.
			if (count == 2) {
				finish();
			}
				
		
		}else {
			
			showNotice();
			showTerms();
		}
	}
	
	/**
	 * Reads and clears the shared notice in one pass, so each notice is shown at most once. The
	 * dialog is built on Tab1.group because this activity lives inside that group.
	 */
	private void showNotice(){
		String message = ILocalSingleton.getInstance().notice;
		ILocalSingleton.getInstance().notice = null;
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Tab1.group);
					builder.setTitle(R.string.alert_notice)
					.setMessage( message ).setCancelable(false)
			           .setPositiveButton("확인", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			              	  dialog.dismiss();
			        }
			    });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
	
	/**
	 * Polls the shared terms field once per second on a new thread. The first non-empty value
	 * other than "OK" is posted to the UI thread as a dialog, and the field becomes "OK". The next
	 * poll sees "OK", resets the field to null and ends the thread. For example, text set before
	 * the first poll is shown at about 0 s and the thread ends at about 1 s. A null or empty field
	 * keeps it polling.
	 */
	private void showTerms(){
		
		// Created in onCreate, so it is bound to the main thread; that lets the polling thread
		// post dialog work back to the UI.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable(){
					public void run() {
						while (true) {
							final String message = ILocalSingleton.getInstance().terms;
							if (message != null && message.equals("OK")) {
								ILocalSingleton.getInstance().terms = null;
								return;
							}
							
							if (message != null && !message.equals("")) {
								ILocalSingleton.getInstance().terms = "OK";
								// terms 출력
								handler.post(new Runnable() {
					                  public void run() {
					        	  				AlertDialog.Builder builder = new AlertDialog.Builder(Tab1.group);
					        	  				builder.setTitle("위치기반서비스 이용약관")
												.setMessage( message ).setCancelable(false)
						        	           .setPositiveButton("확인", new DialogInterface.OnClickListener() {
						        	                   public void onClick(DialogInterface dialog, int id) {
						        	              	  dialog.dismiss();
						        	        }
						        	    });
						        	AlertDialog alert = builder.create();
						        	alert.show();
												
					                    }
					                  });
								
							}
							
							try {
								Thread.sleep(1000); //1초당 한번씩
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
		};
		  Thread t = new Thread(runnable);
		  t.start();
	}

	private void setCategory(){
		// Copies the first three columns of every table row into category_list; an empty table
		// leaves the list unchanged.
		SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", MODE_PRIVATE, null);
		Cursor cs = db.rawQuery("select * from t_comp_cat_main", null);
		if (cs.moveToFirst()) {
			do {
				CategoryInfo cate_info = new CategoryInfo(cs.getString(0), cs.getString(1), cs.getString(2));
				category_list.add(cate_info);
			} while (cs.moveToNext());
		}
		cs.close();
		db.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Shows the newest address, the last list entry. An empty list gives -1 here and falls
		// back to the default label.
		int last_index = ILocalSingleton.getInstance().address_list.size()-1;
		if (last_index >= 0) {
			btn_loc.setText(ILocalSingleton.getInstance().address_list.get(last_index));
			btn_loc_sub.setText(ILocalSingleton.getInstance().address_list.get(last_index));
		}else {
			btn_loc.setText(R.string.t_location_set);
			btn_loc_sub.setText(R.string.t_location_set);
		}
		
	}
	
	class IlocalWebClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every non-main URL is reloaded with the stored latitude and longitude joined by "&",
			// so sub-page links are expected to already carry a query string.
			if (!mainURL.equals(url)) { 
				PreferencesManager pm = new PreferencesManager(Category.this);
				url += "&lat="+pm.getLat()+"&lon="+pm.getLon();
				webView.loadUrl(url);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// The main top bar and event bar are shown only for the top-level page; sub pages get
			// the sub bar titled with the last top-level category name.
			if (mainURL.equals(url)) { 
				subTopBar.setVisibility(View.GONE);
				topBar.setVisibility(View.VISIBLE);
				eventBar.setVisibility(View.VISIBLE);
			}else {
				topBar.setVisibility(View.GONE);
				subTopBar.setVisibility(View.VISIBLE);
				eventBar.setVisibility(View.GONE);
				categoryTitle.setText(cName);
			}
			progress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The back key first steps back through WebView history and otherwise hands off to the parent
	 * Tab1. Every back press is consumed, while other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		Log.i("crom", "webView.canGoBack() = "+webView.canGoBack());
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
			webView.goBackOrForward(-1);
		}else {
			Tab1 parent = (Tab1)getParent();
			parent.onBackPressed(); 
		}
		
	    return true; 
	}
	
	@Override
	public void onBackPressed() {
		
		// Steps back one web page and restores the top-level header title, or leaves the group
		// when there is no web history; the default handling runs after either branch.
		if (webView != null && webView.canGoBack()) {
			webView.goBackOrForward(-1);
			if (MainTab.mainTab != null && mainCatogory != null) {
				MainTab.mainTab.setHeaderTitle(mainCatogory, null);
			}
		}else {
			Tab1.group.back();
		}
		super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			Log.i(getPackageName(), "Category onActivityResult");
			Log.i(getPackageName(), "resultCode >> "+resultCode);
			Log.i(getPackageName(), "Activity.RESULT_OK >> "+RESULT_OK);
		
	}
	
	/**
	 * The field values are fallback banner text, kept when the server reports no entries.
	 */
	private class NetworkGetInform extends AsyncTask<String, String, Integer>{
			
			private String title = "지금 체크인하면 공짜쿠폰이 우르르";
			private String content = "진짜 우르르 쏟아지는가.";
			private String type = "이벤트";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
				
			@Override
			protected Integer doInBackground(String... params) {
				
				return getInform();
			}
				
			@Override
			protected void onPostExecute(Integer result) {
				// 100 means a request or parse failure. Zero fills the banner. A positive server
				// error code other than 100 leaves the banner untouched; e.g. err 3 reaches
				// neither branch.
				if (100 == result) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
					toast.show();
				}else if (0 >= result) {
					TextView event_type = (TextView)findViewById(R.id.event_type);
					event_type.setText(type);
					
					TextView event = (TextView)findViewById(R.id.event);
					event.setText(title);
					event.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Bundle bundle = new Bundle();
							bundle.putString("title", title);
							bundle.putString("content", content);
							Intent i = new Intent(Category.this, DetailWebView.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					});
				}
				super.onPostExecute(result);
			}
				
			private Integer getInform(){
				try {
					HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
					// Ten-second connection timeout, in milliseconds.
					http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_main_inform.php");
					List<NameValuePair> name_value = new ArrayList<NameValuePair>();
					name_value.add(new BasicNameValuePair("os_type", "android"));
					UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
					http_post.setEntity(entityRequest);

					HttpResponse response = http_client.execute(http_post);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					JSONObject jObject = new JSONObject(builder.toString());
					// A positive server error is returned as is, so a server err of 100 looks the
					// same as a network failure.
					if (jObject.getInt("err") > 0) {
						return jObject.getInt("err");
					}
					
					// Only the first returned entry is used; type 0 picks one label, and any other
					// value picks the event label.
					if (!jObject.isNull("ret") && jObject.getJSONArray("ret").length() != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						title = ret.getJSONObject(0).getString("title");
						content = ret.getJSONObject(0).getString("content");
						
						if (ret.getJSONObject(0).getInt("type") == 0) {
							type = "공지";
						}else {
							type = "이벤트";
						}
					}
					
				} catch (Exception e) {
					// Any exception, including malformed JSON or a missing key, is reported as the
					// network error code.
					return 100; //NETWORK ERROR
				}
				return 0; //SUCCESS
			}
		}
}

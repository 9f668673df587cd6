/*
 * Shows one company's detail screen. setInfoInit takes the company id from
 * ILocalSingleton.company_detail, passes it to HttpManager.companyDetail and parses the reply into
 * the fields company_info, company_detail_info (tabs) and checkin_list. It then fills the header
 * (set_company_info) and wires every button (set_button_event). Next it fills fixed, numbered
 * check-in rows and starts image downloads that store drawables into checkin_list before updating
 * the matching row. Last it shows either a map or up to four tabs rendered in WebViews.
 * set_button_event must run before the tab section, because it assigns btn_detail, and
 * onActivityResult reruns the whole load.
 */
package com.solberio.allilocal.tab1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.solberio.allilocal.CompanyInfo;
import com.solberio.allilocal.ILocalImageView;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CallManager;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity so the layout's MapView can be hosted; isRouteDisplayed near the end is the
 * method that base class requires.
 */
public class CompanyDetailbackup extends MapActivity{
	/**
	 * Index into company_detail_info of the tab whose button was last clicked; it starts at 0 and
	 * is read by the btn_detail listener to pick which tab item to open.
	 */
	private int selected_detail_index;
	CheckinAdapter adapter;
	/**
	 * Holds the same object that setInfoInit stores in ILocalSingleton.company_detail, so both
	 * names refer to one JSONObject.
	 */
	JSONObject company_info;
	/**
	 * Tab items from "tab_list"; each is read for "title", "content", "type" and "items".
	 */
	JSONArray company_detail_info;
	/**
	 * Check-in items from "checkin_list"; the image tasks add "user_image" and "checkin_image"
	 * Drawable values into these objects from background threads.
	 */
	JSONArray checkin_list;
	/**
	 * Assigned inside set_button_event; setInfoInit calls setVisibility on it, so set_button_event
	 * has to run first.
	 */
	private Button btn_detail;
	private PreferencesManager pm;
    private RelativeLayout webViewLayout;
    /**
     * Parallel to webviews: slot k holds the WebView used for tab position k+1 in webViewInit.
     */
    private int webIds[] = {R.id.webview1, R.id.webview2, R.id.webview3, R.id.webview4};
    private WebView[] webviews = new WebView[4];
    
	/**
	 * Caches a row's child views in the row's tag so getView looks them up only once per inflated
	 * row.
	 */
	class ViewHolder {
    	TextView user_name;
    	TextView date;
    	TextView content;
    	RatingBar rating;
    	ImageView checkin_img;
    	ImageView user_img;
    	Button btn;
    }
    
    /**
     * Adapts a JSONArray of check-ins to checkin_list_row views; each missing field falls back to
     * empty text, a zero rating or no image.
     */
    class CheckinAdapter extends BaseAdapter {		
		private LayoutInflater mInflater;
		JSONArray company_list;

		public CheckinAdapter(Context context, JSONArray company_list) {
			mInflater = LayoutInflater.from(context);
			this.company_list = company_list;
		}

		public int getCount() {
			return company_list.length();
		}

		/**
		 * Returns null when the index does not hold a JSONObject, because the JSONException is
		 * swallowed.
		 */
		public Object getItem(int arg0) {
			JSONObject item = null;
			try {
				item = company_list.getJSONObject(arg0);
			} catch (JSONException e) {
			}
			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given and takes its ViewHolder from the tag; otherwise it
		 * inflates a new row and stores a new holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			JSONObject item;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.checkin_list_row, null);
				holder = new ViewHolder();
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
				holder.checkin_img = (ImageView) convertView.findViewById(R.id.checkin_img);
				holder.user_img = (ImageView) convertView.findViewById(R.id.user_img);
				holder.btn = (Button) convertView.findViewById(R.id.btn);	
				convertView.setTag(holder);		
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			try {
				item = company_list.getJSONObject(position);
			} catch (JSONException e) {
				// A position that is not a JSONObject yields a null view instead of a row.
				return null;
			}
			
			try {
				holder.user_name.setText(item.getJSONObject("user").getString("name"));
			} catch (JSONException e) {
				holder.user_name.setText("");
			}
			try {
				holder.date.setText(item.getString("date"));
			} catch (JSONException e) {
				holder.date.setText("");
			}
			try {
				holder.content.setText(item.getString("content"));
			} catch (JSONException e) {
				holder.content.setText("");
			}
			try {
				// The score is halved for the bar, so a score of 7 shows 3.5 stars and a score of
				// 8 shows 4.0.
				holder.rating.setRating(((float) item.getDouble("score")/2));
			} catch (JSONException e) {
				holder.rating.setRating(0);
			}
			try {
				holder.checkin_img.setVisibility(View.VISIBLE);
				// These keys hold Drawable objects placed by the download tasks, not JSON values;
				// item.get throws when the key is absent, which sends the row to the catch branch.
				holder.checkin_img.setImageDrawable((Drawable) item.get("checkin_image"));
			} catch (JSONException e) {
				holder.checkin_img.setImageDrawable(null);
			}
			try {
				holder.user_img.setVisibility(View.VISIBLE);
				holder.user_img.setImageDrawable((Drawable) item.get("user_image"));
			} catch (JSONException e) {
				// A check-in without a downloaded user image shows the empty-box placeholder
				// instead of nothing.
				holder.user_img.setImageResource(R.drawable.detail_box4_empty);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Downloads a user thumbnail off the UI thread. params[0] is the image id and params[1] is the
	 * row index as a decimal string. The image is stored into every check-in whose user has that
	 * image id, then the ImageView named "user_img" plus the index is updated.
	 */
	private class HttpNetworkUserImage extends AsyncTask<String, String, Boolean> {
		private BitmapDrawable image;
		private String img_id;
		private String r_user_img = "user_img";
		private int index;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			// The index arrives as text, so the caller passes ""+i; non-numeric text would make
			// parseInt throw.
			index = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// Finds the row's view by resource name, so index 2 resolves the id named
				// "user_img2" in the app package.
				ImageView user_img = (ImageView)findViewById(getResources().getIdentifier((r_user_img+index), "id", "com.solberio.allilocal"));
				JSONObject item;
				try {
					// The drawable is read back from checkin_list rather than from the image
					// field, so the row shows what httpImageGet stored for that index.
					item = checkin_list.getJSONObject(index);
				} catch (JSONException e1) {
					return;
				}
				try {
					user_img.setVisibility(View.VISIBLE);
					user_img.setImageDrawable((Drawable) item.get("user_image"));
				} catch (JSONException e) {
					user_img.setImageDrawable(null);
				}
			}
	   	}
		@Override
		protected void onPreExecute() {
		}
		
   		/**
   		 * Sends a GET to u_img_url with type=t and the image id, then decodes the body into a
   		 * BitmapDrawable. Only MalformedURLException or IOException make it return false.
   		 */
   		private Boolean httpImageGet(String img_id) {
   			try {
   				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
   				HttpGet http_get = new HttpGet(ILocalSingleton.u_img_url+"?type=t&img_id="+img_id);	   			
   				HttpResponse response = http_client.execute(http_get);
   				HttpEntity entityResponse = response.getEntity();
   				InputStream ist = entityResponse.getContent();
   				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
   				ist.close();
   			} catch (MalformedURLException e) {
   				return false;
   			} catch (IOException e) {
   				return false;
   			}
   			
   			// A finished download still counts as success when there is no list or an empty list
   			// to store it into.
   			if(checkin_list == null) return true;
			if(checkin_list.length() == 0) return true;
			
			// Every check-in with a matching user img_id receives the same drawable, so rows that
			// share one user image are all filled, even though each row also starts its own task.
			for (int i=0; i<checkin_list.length(); i++) {
				JSONObject element = null;
				try {
					element = checkin_list.getJSONObject(i);
				} catch (JSONException e) {
				}
				// Elements without a "user" object or an "img_id" throw here and are skipped by
				// the empty catch.
				try {
					if (element.getJSONObject("user").getString("img_id").equals(img_id)) {
						element.put("user_image", image);
					}
				} catch (JSONException e) {
				}
			}
   			
   			return true;
   		}
	}

	/**
	 * Downloads a check-in photo thumbnail the same way as the user task, but from ci_img_url. It
	 * matches the check-in's own "img_id" and stores the result under "checkin_image". On success
	 * it also makes the row's image open a full view.
	 */
	private class HttpNetworkCheckinImage extends AsyncTask<String, String, Boolean> {
		private BitmapDrawable image;
		private String img_id;
		private String r_checkin_img = "checkin_img";
		private int index;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			index = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// Index 0 resolves the view id named "checkin_img0".
				ImageView checkin_img = (ImageView)findViewById(getResources().getIdentifier((r_checkin_img+index), "id", "com.solberio.allilocal"));
				JSONObject item;
				try {
					item = checkin_list.getJSONObject(index);
				} catch (JSONException e1) {
					return;
				}
				try {
					checkin_img.setVisibility(View.VISIBLE);
					checkin_img.setImageDrawable((Drawable) item.get("checkin_image"));
					// The listener captures this task's img_id and hands it to ILocalImageView in
					// a Bundle under "img_id".
					checkin_img.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("img_id", img_id);
							Intent i = new Intent(CompanyDetailbackup.this, ILocalImageView.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					});
				} catch (JSONException e) {
					checkin_img.setImageDrawable(null);
				}
			}
	   	}
		@Override
		protected void onPreExecute() {
		}
		
   		private Boolean httpImageGet(String img_id) {
   			try {
   				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
   				HttpGet http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t&img_id="+img_id);	   			
   				HttpResponse response = http_client.execute(http_get);
   				HttpEntity entityResponse = response.getEntity();
   				InputStream ist = entityResponse.getContent();
   				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
   				ist.close();
   			} catch (MalformedURLException e) {
   				return false;
   			} catch (IOException e) {
   				return false;
   			}
   			
   			if(checkin_list == null) return true;
			if(checkin_list.length() == 0) return true;
			
			for (int i=0; i<checkin_list.length(); i++) {
				JSONObject element = null;
				try {
					element = checkin_list.getJSONObject(i);
				} catch (JSONException e) {
				}
				try {
					// Matches the top-level "img_id" of the check-in, not the user's, which is
					// where this differs from the user-image task.
					if (element.getString("img_id").equals(img_id)) {
						element.put("checkin_image", image);
					}
				} catch (JSONException e) {
				}
			}
   			
   			return true;
   		}
	}

	/**
	 * Loads the company's header image on a plain Thread. The constructor arguments are the image
	 * id and the image type, and set_company_info starts it only when the company has a non-empty
	 * img_id.
	 */
	public class HttpNetworkImage extends Thread {
		private BitmapDrawable image;
		private String img_id;
		private String img_type;
   		private String[] params;
		
		public HttpNetworkImage(String... paramStr) {
			params = paramStr;
		}
		
		/**
		 * The arguments are read when the thread runs, not when it is built, so the caller must
		 * pass at least two strings.
		 */
		public void run() {
   			img_id = params[0];
   			img_type = params[1];
   			boolean succ = httpImageGet(img_id, img_type);

			if(succ) {
				// The decoded image is applied through runOnUiThread because views may only be
				// changed on the main thread.
				runOnUiThread(new Runnable() {
				    public void run() {
						ImageView c_img = (ImageView)findViewById(R.id.c_img);
						c_img.setImageDrawable(image);
						c_img.setVisibility(View.VISIBLE);
				    }    
				});
			}
		}
		
   		private Boolean httpImageGet(String img_id, String img_type) {
   			try {
   				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
   				HttpGet http_get = null;
   				// The type picks the base URL case-insensitively: "c" uses c_img_url and "ci" uses
   				// ci_img_url.
   				if (img_type.equalsIgnoreCase("c")) {
   					http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=t&img_id="+img_id);	   			
   				} else if (img_type.equalsIgnoreCase("ci")) {
   					http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t&img_id="+img_id);	   			
   				}
   				HttpResponse response = http_client.execute(http_get);
   				HttpEntity entityResponse = response.getEntity();
   				InputStream ist = entityResponse.getContent();
   				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
   				ist.close();
   			} catch (MalformedURLException e) {
   				return false;
   			} catch (IOException e) {
   				return false;
   			}
   			
   			return true;
   		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_detail_backup);

		pm = new PreferencesManager(this);
		
        webViewLayout = (RelativeLayout) this.findViewById(R.id.webViewLayout);
        for(int i=0; i<webIds.length; i++) {
        	webviews[i] = (WebView) this.findViewById(webIds[i]);
        	// Each WebView gets UTF-8 as its default text encoding before any tab content is
        	// loaded into it.
        	webviews[i].getSettings().setDefaultTextEncodingName("utf-8");
        }
        
		setInfoInit();
	}

	/**
	 * Shows one tab's HTML. Positions 1 to 4 map to webviews[0] to webviews[3], and all four are
	 * hidden first so only the chosen one stays visible.
	 */
	private void webViewInit(int position, String html)  {
		WebView temp = null;
        for(int i=0; i<webIds.length; i++) {
        	webviews[i].setVisibility(View.GONE);
        }
        if(position == 1) {
        	temp = webviews[0];
        } else if(position == 2) {
        	temp = webviews[1];
        } else if(position == 3) {
        	temp = webviews[2];
        } else if(position == 4) {
        	temp = webviews[3];
        }
        // The chosen WebView is made non-focusable and zoomable before its content is loaded.
        temp.setVisibility(View.VISIBLE);
        temp.setFocusable(false);
        temp.getSettings().setSupportZoom(true);
        temp.getSettings().setBuiltInZoomControls(true);

        // The page is passed as a raw string with a null encoding argument, which is why every
        // caller first replaces '%' with &#37;.
        temp.loadData(html, "text/html; charset=UTF-8", null);
	}
	
	@Override
	public void onBackPressed() {
		Intent i = getIntent();
		int c = i.getIntExtra("share", 0);
		int t = i.getIntExtra("task", 0);
		
		if ((c==1) && (t==2)) {
			System.exit(0);
		}
		
		ILocalSingleton.getInstance().company_detail = null;
		ILocalSingleton.getInstance().initCheckin();
		super.onBackPressed();
	}

	/**
	 * Loads the detail data and builds the whole screen. Any exception while reading the id or
	 * parsing the reply shows a toast and finishes the activity before any view is filled.
	 */
	private void setInfoInit() {
		String id;
		try {
			try {
				// The id is taken from "_id", or from "c_id" when "_id" is absent. A null
				// company_detail throws here and reaches the outer catch.
				id = ILocalSingleton.getInstance().company_detail.getString("_id");
			} catch (JSONException e) {
				id = ILocalSingleton.getInstance().company_detail.getString("c_id");
			}
	    	HashMap<String, String> params = new HashMap<String, String>();
			params.put("c_id", id);
	    	HttpManager httpManager = new HttpManager(this);
			String result = httpManager.companyDetail(params);
			// The reply is expected to look like
			// {"ret":{"comp_info":{...},"tab_list":[...],"checkin_list":[...]}}; any missing part
			// throws and ends the screen.
			JSONObject root = new JSONObject(result);
			// The shared detail is replaced by the fresh comp_info, so a later rerun from
			// onActivityResult reads the id from this object.
			ILocalSingleton.getInstance().company_detail = root.getJSONObject("ret").getJSONObject("comp_info");
			company_info = ILocalSingleton.getInstance().company_detail;
			company_detail_info = root.getJSONObject("ret").getJSONArray("tab_list");
			checkin_list = root.getJSONObject("ret").getJSONArray("checkin_list");
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, "정보를 가져오지 못했습니다. 다시 시도해 주세요.", 3000);
			toast.show();
			finish();
			return;
		}
		
		// set_button_event must come before the tab section below, because that section uses
		// btn_detail, which set_button_event assigns.
		set_company_info();
		set_button_event();

		Integer i = 0;
		String r_user_name = "user_name";
		String r_date = "date";
		String r_content = "content";
		String r_rating = "rating";
		String r_checkin_img = "checkin_img";
		String r_user_img = "user_img";
		String r_btn = "btn";
		String r_layout = "r";
		String r_line = "checkin_line";
		
		int checkin_cnt = 0;
		TextView checkin_more = (TextView) findViewById(R.id.checkin_more);
		try {
			// A missing "cin_cnt" leaves the count at 0, so the screen shows the empty-state
			// branch.
			checkin_cnt = company_info.getInt("cin_cnt");
		} catch (JSONException e) {
		}
		TextView checkinText = (TextView) findViewById(R.id.checkinText);
		checkinText.setText("체크인("+checkin_cnt+")");
		TextView c_checkin_list_des = (TextView) findViewById(R.id.checkin_list_des);
		c_checkin_list_des.setText("체크인 정보 ("+checkin_cnt+")");

		// Three cases. A count of 0 shows the empty-state line and text and hides "more". Counts 1
		// to 5 hide all three. Anything above 5 shows "more": for example 7 check-ins show the
		// "more" link. The rows below follow checkin_list's length, not this count.
		if(checkin_cnt == 0) {
			ImageView checkin_line_des = (ImageView) findViewById(R.id.checkin_line_des);
			checkin_line_des.setVisibility(View.VISIBLE);
			TextView checkin_cnt_des = (TextView) findViewById(R.id.checkin_cnt_des);
			checkin_cnt_des.setVisibility(View.VISIBLE);
			checkin_more.setVisibility(View.GONE);
		} else if(checkin_cnt <= 5) {
			ImageView checkin_line_des = (ImageView) findViewById(R.id.checkin_line_des);
			checkin_line_des.setVisibility(View.GONE);
			TextView checkin_cnt_des = (TextView) findViewById(R.id.checkin_cnt_des);
			checkin_cnt_des.setVisibility(View.GONE);
			checkin_more.setVisibility(View.GONE);
		} else {
			ImageView checkin_line_des = (ImageView) findViewById(R.id.checkin_line_des);
			checkin_line_des.setVisibility(View.GONE);
			TextView checkin_cnt_des = (TextView) findViewById(R.id.checkin_cnt_des);
			checkin_cnt_des.setVisibility(View.GONE);
			checkin_more.setVisibility(View.VISIBLE);
		}
		
		// Rows are fixed views whose ids end in the row number, so row 3 uses "r3", "user_name3",
		// "rating3" and so on. Each row's images are reset first, so a rerun does not keep the
		// previous images.
		for (i=0; i<checkin_list.length(); i++) {
			RelativeLayout layout = (RelativeLayout)findViewById(getResources().getIdentifier((r_layout+i), "id", "com.solberio.allilocal")); 
			layout.setVisibility(View.VISIBLE);
			TextView user_name = (TextView)findViewById(getResources().getIdentifier((r_user_name+i), "id", "com.solberio.allilocal"));
			TextView date = (TextView)findViewById(getResources().getIdentifier((r_date+i), "id", "com.solberio.allilocal"));
			TextView content = (TextView)findViewById(getResources().getIdentifier((r_content+i), "id", "com.solberio.allilocal"));
			RatingBar rating = (RatingBar)findViewById(getResources().getIdentifier((r_rating+i), "id", "com.solberio.allilocal"));
			ImageView user_img = (ImageView)findViewById(getResources().getIdentifier((r_user_img+i), "id", "com.solberio.allilocal"));
			user_img.setImageResource(R.drawable.detail_box4_empty);
			ImageView checkin_img = (ImageView)findViewById(getResources().getIdentifier((r_checkin_img+i), "id", "com.solberio.allilocal"));
			checkin_img.setImageDrawable(null);
			ImageView checkin_line = (ImageView)findViewById(getResources().getIdentifier((r_line+i), "id", "com.solberio.allilocal"));
			checkin_line.setVisibility(View.VISIBLE);
			// The report control for row i is looked up by the name "btn" plus i.
			ImageView btn = (ImageView)findViewById(getResources().getIdentifier((r_btn+i), "id", "com.solberio.allilocal"));

			JSONObject item;
			try {
				item = checkin_list.getJSONObject(i);
			} catch (JSONException e1) {
				// A non-object entry stops the loop, leaving that row and every later row without
				// text.
				break;
			}
			try {
				user_name.setText(item.getJSONObject("user").getString("name"));
			} catch (JSONException e) {
				user_name.setText("");
			}
			try {
				date.setText(item.getString("date"));
			} catch (JSONException e) {
				date.setText("");
			}
			try {
				content.setText(item.getString("content"));
			} catch (JSONException e) {
				content.setText("");
			}
			try {
				rating.setRating(((float) item.getDouble("score")/2));
			} catch (JSONException e) {
				rating.setRating(0);
			}
			
			// The row index is stored as the view's tag so the listener can find which check-in
			// was tapped, and it reads that check-in's "_id".
			btn.setTag(i);
			btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	final Integer i = (Integer) v.getTag();
	            	String cin_id;
	            	try {
						cin_id = checkin_list.getJSONObject(i).getString("_id");
					} catch (JSONException e) {
						return;
					}
	            	// The first element "0" makes NetworkReport use the check-in report endpoint
	            	// with cin_id.
	            	final String[] params = new String[]{"0",cin_id};
	            	AlertDialog.Builder builder = new AlertDialog.Builder(CompanyDetailbackup.this);
	        		// The dialog cannot be dismissed by back. The positive button starts the
	        		// report, and the negative button only closes the dialog.
	        		builder.setTitle(R.string.alert_report_checkin).setMessage(R.string.alert_report_checkin_des)
	        		.setCancelable(false)
	        		.setPositiveButton("신고", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				new NetworkReport().execute(params);
	        			}
	        		})
	        		.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        				dialog.cancel();
	        			}
	        		});
	        		AlertDialog alert = builder.create();
	        		alert.show();
	            }
		    });
		}

		// Photo downloads start only for check-ins with a non-empty "img_id"; when the key is
		// missing, the loop continues to the next check-in.
		for (i=0; i<checkin_list.length(); i++) {
			String checkin_img_id;
			try {
				checkin_img_id = checkin_list.getJSONObject(i).getString("img_id");
			} catch (JSONException e) {
				continue;
			}

			if(checkin_img_id.compareTo("") != 0) {
				new HttpNetworkCheckinImage().execute(checkin_img_id,""+i);
			}
		}

		// User image downloads start only when "user"."img_id" exists and is non-empty, one task
		// per row, even when several rows share an id.
		for (i=0; i<checkin_list.length(); i++) {
			String user_img_id;
			try {
				user_img_id = checkin_list.getJSONObject(i).getJSONObject("user").getString("img_id");
			} catch (JSONException e) {
				continue;
			}

			if(user_img_id.compareTo("") != 0) {
				new HttpNetworkUserImage().execute(user_img_id,""+i);
			}
		}
		
		// With no tabs, the tab bar is hidden and the map is shown instead, centred on the company
		// with a marker.
		if(company_detail_info.length() == 0) {
			LinearLayout menu_layout = (LinearLayout)findViewById(R.id.menu_layout);
			menu_layout.setVisibility(View.GONE);

			MapView map_view = (MapView)findViewById(R.id.map);
			map_view.setVisibility(View.VISIBLE);
			map_view.setBuiltInZoomControls(false);
			GeoPoint point;
			try {
				// GeoPoint takes microdegrees, so a latitude of 12.5 becomes 12500000.
				point = new GeoPoint((int)(company_info.getDouble("lat")*1E6), (int)(company_info.getDouble("lon")*1E6));
				MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.CENTER);
				ImageView iv = new ImageView(getApplicationContext());
				iv.setImageResource(R.drawable.map_marker);
				map_view.getController().setZoom(17);
				map_view.getController().setCenter(point);
				map_view.addView(iv, mapParams);
			} catch (JSONException e) {
				// If either coordinate is missing, the map is hidden again.
				map_view.setVisibility(View.GONE);
			}
		} else {
			// Only the first four tab items get buttons: item k binds btn_menuk, and any later
			// items are ignored. A tab without a "title" keeps its button hidden and gets no
			// listener.
			final LinearLayout menu_layout = (LinearLayout)findViewById(R.id.menu_layout);

			final TextView btn_menu0 = (TextView)findViewById(R.id.btn_menu0);
			final TextView btn_menu1 = (TextView)findViewById(R.id.btn_menu1);
			final TextView btn_menu2 = (TextView)findViewById(R.id.btn_menu2);
			final TextView btn_menu3 = (TextView)findViewById(R.id.btn_menu3);

			for (i=0; i<company_detail_info.length(); i++) {
				String title;
				if(i == 0) {
					try {
						title = company_detail_info.getJSONObject(0).getString("title");
						btn_menu0.setText(title);
						btn_menu0.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						continue;
					}
					
					// Records tab 0 as selected, switches the bar background, highlights this
					// button's text and greys out the other three, then renders the tab's content
					// in WebView 1.
					btn_menu0.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
							selected_detail_index = 0;
							menu_layout.setBackgroundResource(R.drawable.detail_tab1);
							btn_menu0.setTextColor(Color.parseColor("#232423"));
							btn_menu1.setTextColor(Color.parseColor("#707070"));
							btn_menu2.setTextColor(Color.parseColor("#707070"));
							btn_menu3.setTextColor(Color.parseColor("#707070"));
							
				        	try {
								String content = company_detail_info.getJSONObject(0).getString("content");
								// WebView.loadData treats '%' as the start of a URL escape, so
								// each literal percent sign is turned into the HTML entity &#37;
								// before the page is built. For example, "50% off" becomes
								// "50&#37; off" and still shows as "50% off".
								content = content.replaceAll("%", "&#37;");
								
								// Only the tab-0 page built here carries the viewport meta that
								// fixes the scale to the device width.
								String html = "<!DOCTYPE html><head><meta name='viewport' content='user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, width=device-width' http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+content+"</body></html>";
		
								webViewInit(1, html);
								Log.i("crom", "tab1");
							} catch (JSONException e) {
								Log.i("crom", "tab1 exception = "+e.toString());
							}

				        }
				    });
					
				} else if(i == 1) {
					try {
						title = company_detail_info.getJSONObject(1).getString("title");
						btn_menu1.setText(title);
						btn_menu1.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						continue;
					}
					
					// Same pattern as tab 0, for index 1, background detail_tab2 and WebView 2.
					btn_menu1.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
							selected_detail_index = 1;
							menu_layout.setBackgroundResource(R.drawable.detail_tab2);
							btn_menu0.setTextColor(Color.parseColor("#707070"));
							btn_menu1.setTextColor(Color.parseColor("#232423"));
							btn_menu2.setTextColor(Color.parseColor("#707070"));
							btn_menu3.setTextColor(Color.parseColor("#707070"));
							
				        	try {
								String content = company_detail_info.getJSONObject(1).getString("content");
								content = content.replaceAll("%", "&#37;");
								String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+content+"</body></html>";

					            webViewInit(2, html);
								Log.i("crom", "tab2");
							} catch (JSONException e) {
								Log.i("crom", "tab2 exception = "+e.toString());
							}
				        }
				    });
					
				} else if(i == 2) {
					try {
						title = company_detail_info.getJSONObject(2).getString("title");
						btn_menu2.setText(title);
						btn_menu2.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						continue;
					}
					// Same pattern for index 2, background detail_tab3 and WebView 3.
					btn_menu2.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
							selected_detail_index = 2;
							menu_layout.setBackgroundResource(R.drawable.detail_tab3);
							btn_menu0.setTextColor(Color.parseColor("#707070"));
							btn_menu1.setTextColor(Color.parseColor("#707070"));
							btn_menu2.setTextColor(Color.parseColor("#232423"));
							btn_menu3.setTextColor(Color.parseColor("#707070"));
							
				        	try {
								String content = company_detail_info.getJSONObject(2).getString("content");
								content = content.replaceAll("%", "&#37;");
								String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+content+"</body></html>";

					            webViewInit(3, html);
								Log.i("crom", "tab3");
							} catch (JSONException e) {
								Log.i("crom", "tab3 exception = "+e.toString());
							}
				        }
				    });
				} else if(i == 3) {
					try {
						title = company_detail_info.getJSONObject(3).getString("title");
						btn_menu3.setText(title);
						btn_menu3.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						continue;
					}
					// Same pattern for index 3, background detail_tab4 and WebView 4.
					btn_menu3.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
							selected_detail_index = 3;
							menu_layout.setBackgroundResource(R.drawable.detail_tab4);
							btn_menu0.setTextColor(Color.parseColor("#707070"));
							btn_menu1.setTextColor(Color.parseColor("#707070"));
							btn_menu2.setTextColor(Color.parseColor("#707070"));
							btn_menu3.setTextColor(Color.parseColor("#232423"));
							
				        	try {
								String content = company_detail_info.getJSONObject(3).getString("content");
								content = content.replaceAll("%", "&#37;");
								String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+content+"</body></html>";

					            webViewInit(4, html);
								Log.i("crom", "tab4");
							} catch (JSONException e) {
								Log.i("crom", "tab4 exception = "+e.toString());
							}
				        }
				    });
				}
			}
			// The initial state shows tab 1's background, the detail button and the WebView area,
			// and loads the first item's content without clicking a button. A missing first
			// content leaves the WebViews as they were.
			menu_layout.setBackgroundResource(R.drawable.detail_tab1);
            btn_detail.setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.VISIBLE);
			try {
				String content = company_detail_info.getJSONObject(0).getString("content");
				content = content.replaceAll("%", "&#37;");
				String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+content+"</body></html>";

	            webViewInit(1, html);
			} catch (JSONException e) {
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setInfoInit();
	}
	
	/**
	 * Returning false tells MapActivity that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fills the header views from company_info. Each field is in its own try block, so a missing
	 * key only leaves its own view unchanged or hidden.
	 */
	private void set_company_info() {
		TextView c_name = (TextView) findViewById(R.id.c_name);
		RatingBar c_rating = (RatingBar) findViewById(R.id.c_rating);
		TextView c_score = (TextView) findViewById(R.id.c_score);
		TextView c_addr = (TextView) findViewById(R.id.c_addr);
		TextView c_src = (TextView) findViewById(R.id.c_src);
		TextView c_visit = (TextView) findViewById(R.id.c_visit);
		ImageView des_img1 = (ImageView) findViewById(R.id.des_img1);
		TextView c_des_addr = (TextView) findViewById(R.id.c_des_addr);
		ImageView des_img2 = (ImageView) findViewById(R.id.des_img2);
		TextView c_date = (TextView) findViewById(R.id.c_date);
		TextView c_checkin_list_des = (TextView) findViewById(R.id.checkin_list_des);
		TextView desText1 = (TextView) findViewById(R.id.desText1);
		TextView desText2 = (TextView) findViewById(R.id.desText2);
		ImageView desImg1 = (ImageView) findViewById(R.id.desImg1);
		ImageView desImg2 = (ImageView) findViewById(R.id.desImg2);
		TextView saving = (TextView) findViewById(R.id.saving);

		try {
			c_checkin_list_des.setText("체크인 정보 ("+company_info.getInt("cin_cnt")+")");
		} catch (JSONException e) {
			c_checkin_list_des.setText("체크인 정보 (0)");
		}

		String category_id = null;
		try {
			// The second element of "category_ids" is the category used for the fallback icon; a
			// missing array or a short array leaves it null.
			category_id = company_info.getJSONArray("category_ids").getString(1);
		} catch (JSONException e) {
		}
		
		// A present, non-empty img_id starts the header image thread. A missing "img_id" or
		// "img_type" throws and falls back to the category icon. A present but empty img_id does
		// neither.
		try {
			String img_id = company_info.getString("img_id");
			if(!img_id.equals("")) {
				new HttpNetworkImage(company_info.getString("img_id"), company_info.getString("img_type")).start();
			}
		} catch (JSONException e) {
			ImageView c_img = (ImageView) findViewById(R.id.c_img);
			if(category_id != null) {
				// The fallback icon comes from the local SQLite table t_comp_cat_sub, looked up
				// with the category id as a bound parameter.
				SQLiteDatabase db = this.openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
				Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[]{category_id});
				startManagingCursor(cs);
			    if (cs.moveToFirst()) {
				  // The drawable name is the row's trimmed img_id plus "_s", so "cafe" resolves
				  // "cafe_s". If several rows match, the last one's background wins.
				  do {
					  c_img.setBackgroundResource(getResources().getIdentifier((cs.getString(0).trim()+"_s"), "drawable", "com.solberio.allilocal"));  
				  } while (cs.moveToNext());
			    }
			    cs.close();
				db.close();
		    } else {
		    	c_img.setBackgroundDrawable(null);
		    }
		}
		
		try {
			// Both descriptions are read before either is shown, so a missing "desc2" skips the
			// whole block, desc1 included.
			String desc1 = company_info.getJSONObject("desc").getString("desc1");
			String desc2 = company_info.getJSONObject("desc").getString("desc2");
			if(desc1 != null && desc1.length() > 0) {
				LinearLayout root1 = (LinearLayout) findViewById(R.id.descRoot1);
				root1.setVisibility(View.VISIBLE);
				desText1.setText(desc1);
			}
			if(desc2 != null && desc2.length() > 0) {
				LinearLayout root2 = (LinearLayout) findViewById(R.id.descRoot2);
				root2.setVisibility(View.VISIBLE);
				desText2.setText(desc2);
			}
		} catch (JSONException e) {
		}

		try {
			// A view count of "" or "0" hides the label; a missing key does too, through the
			// catch.
			if(company_info.getString("view_cnt").equals("") || company_info.getString("view_cnt").equals("0")) {
				c_visit.setVisibility(View.INVISIBLE);
			} else {
				c_visit.setVisibility(View.VISIBLE);
				c_visit.setText("방문"+company_info.getString("view_cnt"));
			}
		} catch (Exception e) {
			c_visit.setVisibility(View.INVISIBLE);
		}

		try {
			// The icon name is the text between the first "_" and the next ".", so "x_hot.png"
			// gives "hot". A value without "_" throws and leaves both icon and text colour
			// unchanged.
			String file = company_info.getString("desc1_icon").split("_")[1];
			String name = file.split("\\.")[0];
			Log.i("crom", "name1 = " + name);
			// Only "basic" and "hot" have their own icons; every other name uses exp_new.
			if(name.equals("basic")) {
				desImg1.setBackgroundResource(R.drawable.exp_basic);
			} else if(name.equals("hot")) {
				desImg1.setBackgroundResource(R.drawable.exp_hot);
			} else {
				desImg1.setBackgroundResource(R.drawable.exp_new);
			}
			// Color.parseColor throws on text it cannot read, which is also caught and leaves the
			// default colour.
			desText1.setTextColor(Color.parseColor(company_info.getString("desc1_color")));
		} catch (Exception e) {
		}
		try {
			String file = company_info.getString("desc2_icon").split("_")[1];
			String name = file.split("\\.")[0];
			Log.i("crom", "name2 = " + name);
			if(name.equals("basic")) {
				desImg2.setBackgroundResource(R.drawable.exp_basic);
			} else if(name.equals("hot")) {
				desImg2.setBackgroundResource(R.drawable.exp_hot);
			} else {
				desImg2.setBackgroundResource(R.drawable.exp_new);
			}
			desText2.setTextColor(Color.parseColor(company_info.getString("desc2_color")));
		} catch (Exception e) {
		}
		
		try {
			c_name.setText(company_info.getString("name").trim());
		} catch (JSONException e) {
		}
		try {
			// The "##.#" pattern keeps at most one decimal, so 7.26 shows "7.3" and 8.0 shows "8";
			// the text then reads "7.3 / 12명" for 12 raters, while the bar shows half the score.
			NumberFormat score = new DecimalFormat("##.#");
			c_score.setText(score.format(company_info.getDouble("score"))+ " / " + company_info.getInt("score_cnt") + "명");
			c_rating.setRating(((float) company_info.getDouble("score")/2));
		} catch (JSONException e) {
			c_score.setText("0");
			c_rating.setRating(0);
		}
		try {
			c_addr.setText(company_info.getString("addr_s").trim());
		} catch (JSONException e) {
		}
		// A source name with no URL is shown as plain text, and a name with a URL becomes a
		// clickable link through LinkMovementMethod. An empty name or a missing key hides the
		// label.
		try {
			String src = company_info.getString("source_name").trim();
			String src_url = company_info.getString("source_url").trim();
			if(src.length() != 0 && src_url.length() == 0) {
				c_src.setVisibility(View.VISIBLE);
				c_src.setText(Html.fromHtml("출처 : "+src));
			}
			else if(src.length() != 0 && src_url.length() != 0) {
				c_src.setVisibility(View.VISIBLE);
				c_src.setText(Html.fromHtml("출처 : <a href = \""+src_url+"\">"+src+"</a>"));
				c_src.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else if(src.length() == 0) {
				c_src.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			c_src.setVisibility(View.GONE);
		}
		// The festival and performance blocks write into the same views, and performance runs
		// later, so when both exist the performance place and dates are shown.
		try {
			String src = company_info.getJSONObject("festival").getString("place").trim();
			c_des_addr.setText(src);
			LinearLayout des1 = (LinearLayout) findViewById(R.id.des1);
			des1.setVisibility(View.VISIBLE);
			c_des_addr.setVisibility(View.VISIBLE);
			des_img1.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}
		try {
			String date = company_info.getJSONObject("festival").getString("date_start").trim();
			date = date + " ~ " + company_info.getJSONObject("festival").getString("date_end").trim();
			c_date.setText(date);
			LinearLayout des2 = (LinearLayout) findViewById(R.id.des2);
			des2.setVisibility(View.VISIBLE);
			c_date.setVisibility(View.VISIBLE);
			des_img2.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}
		try {
			String src = company_info.getJSONObject("performance").getString("place").trim();
			c_des_addr.setText(src);
			LinearLayout des1 = (LinearLayout) findViewById(R.id.des1);
			des1.setVisibility(View.VISIBLE);
			c_des_addr.setVisibility(View.VISIBLE);
			des_img1.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}
		try {
			String date = company_info.getJSONObject("performance").getString("date_start").trim();
			date = date + " ~ " + company_info.getJSONObject("performance").getString("date_end").trim();
			c_date.setText(date);
			LinearLayout des2 = (LinearLayout) findViewById(R.id.des2);
			des2.setVisibility(View.VISIBLE);
			c_date.setVisibility(View.VISIBLE);
			des_img2.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}

		try {
			String product = "";
			// A non-empty reward is shown as the reward text followed by " 적립"; empty or missing
			// clears the label.
			if(company_info.getString("reward").length() > 0) {
				product = product + company_info.getString("reward") + " 적립";
				saving.setText(product);
			} else {
				saving.setText("");
			}
		} catch (Exception e) {
			saving.setText("");
		}
	}

	/**
	 * Finds the action views, attaches each listener and sets the coupon and check-in counts and
	 * the reward button state. Listeners read company_info when clicked, so they see whatever the
	 * latest setInfoInit stored.
	 */
	private void set_button_event() {
		ImageView company_edit = (ImageView)findViewById(R.id.company_edit);
		ImageButton btn_checkin = (ImageButton)findViewById(R.id.btn_checkin);
		ImageButton btn_point = (ImageButton)findViewById(R.id.btn_point);
		LinearLayout btn_phone = (LinearLayout)findViewById(R.id.c_call);
		ImageView btn_map = (ImageView)findViewById(R.id.btn_c_map);
		ImageView btn_favorite = (ImageView)findViewById(R.id.btn_c_favorite);
		ImageView btn_share = (ImageView)findViewById(R.id.btn_c_share);
		ImageButton btn_naver = (ImageButton)findViewById(R.id.btn_naver);
		ImageButton btn_daum = (ImageButton)findViewById(R.id.btn_daum);
		final LinearLayout btn_coupon = (LinearLayout)findViewById(R.id.btn_c_coupon);
		LinearLayout btn_checkin_list = (LinearLayout)findViewById(R.id.btn_checkin_list);
		TextView btn_checkin_more = (TextView)findViewById(R.id.checkin_more);
		TextView couponText = (TextView)findViewById(R.id.couponText);
		TextView checkinText = (TextView) findViewById(R.id.checkinText);


		btn_detail = (Button)findViewById(R.id.btn_detail);
		// Opens the selected tab in a full screen chosen by its "type": "0" or "2" sends title and
		// percent-escaped content to DetailWebView, "1" hands the item list to DetailMenu, and "3"
		// hands it to DetailGallery. A missing or other type does nothing.
		btn_detail.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Log.e("LDS","onClick");
	        	JSONObject item;
	        	String menu_title;
				try {
					item = company_detail_info.getJSONObject(selected_detail_index);
					menu_title = item.getString("title").trim();
				} catch (JSONException e1) {
					return;
				}
				
	        	String menu_type = "";
	        	try {
	        		menu_type = item.getString("type");
				} catch (JSONException e1) {
				}

	        	//html 타입인 경우
	        	if(menu_type.equalsIgnoreCase("0") || menu_type.equalsIgnoreCase("2")) {
					String content;
					try {
						content = item.getString("content");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					content = content.replaceAll("%", "&#37;");

					Bundle bundle = new Bundle();
					bundle.putString("title", menu_title);
					bundle.putString("content", content);
					
					Intent intent = new Intent(CompanyDetailbackup.this, DetailWebView.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				//메뉴 타입인 경우
				else if (menu_type.equalsIgnoreCase("1")) {
					// isNull is true both for an absent "items" key and for a JSON null, and
					// either stops the menu from opening.
					if(item.isNull("items")) return;
					try {
						// The menu items go into the shared singleton, not into the Intent; only
						// c_id travels in the Bundle.
						ILocalSingleton.getInstance().menu_title_list = item.getJSONArray("items");
					} catch (JSONException e) {
						return;
					}
					
					Bundle bundle = new Bundle();
					try {
						bundle.putString("c_id", company_info.getString("_id"));
					} catch (JSONException e) {
						return;
					}
					
					Intent intent = new Intent(CompanyDetailbackup.this, DetailMenu.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				//갤러리 타입인 경우
				else if (menu_type.equalsIgnoreCase("3")) {
					try {
						// Gallery items are likewise passed only through the singleton, and the
						// Intent carries no extras.
						ILocalSingleton.getInstance().gallery_list = item.getJSONArray("items");
					} catch (JSONException e) {
						return;
					}
					
					Intent intent = new Intent(CompanyDetailbackup.this, DetailGallery.class);
					startActivity(intent);
				}
	        }
	    });

		// Opens CompanyEdit with the trimmed company id; a missing "_id" makes the click do
		// nothing.
		company_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("c_id", company_info.getString("_id").trim());
					Intent intent = new Intent(CompanyDetailbackup.this, CompanyEdit.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (JSONException e) {
				}
			}
		});
		// Builds a CompanyInfo from _id, lat, lon, the last category id and name, stores it in the
		// singleton and starts DetailCheckin for result, so returning reloads the screen. Any
		// missing field shows the "please wait" toast instead.
		btn_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				try {
					// The last category is used: for ["a","b","c"] the index is 2. An empty array
					// gives -1, which makes getString throw and leads to the toast.
					int category_ids_index = (company_info.getJSONArray("category_ids")).length()-1;
					CompanyInfo c_info = new CompanyInfo(company_info.getString("_id"), company_info.getDouble("lat"), company_info.getDouble("lon"), (company_info.getJSONArray("category_ids")).getString(category_ids_index).trim(), company_info.getString("name"));
					ILocalSingleton.getInstance().checkin_company = c_info;
					Intent i = new Intent(CompanyDetailbackup.this, DetailCheckin.class);
					startActivityForResult(i, 0);
				} catch (Exception e) {
		            Toast.makeText(getApplicationContext(), "업체 정보를 가져오는 중입니다. 잠시만 기다리세요.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// A non-empty reward shows the point button. An empty one disables it and shows the off
		// image. A missing key makes it invisible. The click listener below is attached in every
		// case.
		try {
			if(company_info.getString("reward").length() > 0) {
				btn_point.setVisibility(View.VISIBLE);
			} else {
				btn_point.setEnabled(false);
				btn_point.setBackgroundResource(R.drawable.view_point_off);
			}
		} catch (Exception e) {
			btn_point.setVisibility(View.INVISIBLE);
		}
		btn_point.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(CompanyDetailbackup.this, CompanyPoint.class);
				try {
					// If "_id" is missing, the throw happens before u_id is added, so CompanyPoint
					// starts with neither extra.
					i.putExtra("c_id", company_info.getString("_id"));
					i.putExtra("u_id", pm.getEmail());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(i);
			}
		});
		
		// CallManager receives the whole company object; any exception it throws shows a
		// communication error toast.
		btn_phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					CallManager call = new CallManager(CompanyDetailbackup.this);
					call.call(company_info);
				} catch (Exception e) {
					Toast toast = Toast.makeText(CompanyDetailbackup.this, "통신오류 입니다 다시 시도해주세요.", 3000);
					toast.show();
				}
			}
		});
		// Passes type 1 with lat, lon and name to CompanyMap; a missing coordinate or name shows
		// the no-map toast instead.
		btn_map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putDouble("lat", company_info.getDouble("lat"));
					bundle.putDouble("lon", company_info.getDouble("lon"));
					bundle.putString("name", company_info.getString("name"));
					
					Intent i = new Intent(CompanyDetailbackup.this, CompanyMap.class);
					i.putExtras(bundle);
					startActivity(i);
				} catch (JSONException e) {
		            Toast.makeText(getApplicationContext(), R.string.toast_no_map, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Adding a favourite requires a non-empty stored email; otherwise a login toast is shown
		// and no request is sent.
		btn_favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(pm.getEmail() == null || pm.getEmail().equalsIgnoreCase("")) {
					Toast toast = Toast.makeText(getApplicationContext(), "로그인을 하셔야 이용할 수 있습니다.", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					new NetworkSetFavorite().execute("SetFavorite");
				}
			}
		});
		// Shares the server-provided "share_text" as plain text through the system chooser; a
		// missing key only logs the stack trace.
		btn_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "아이로컬");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, company_info.getString("share_text"));
					CompanyDetailbackup.this.startActivity(Intent.createChooser(intent,"아이로컬 공유하기"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Both review buttons open DetailWebReview with the company name as keyword and differ
		// only in type: 0 here and 1 below. A missing name leaves the keyword out.
		btn_naver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				try {
					bundle.putString("keyword", company_info.getString("name"));
				} catch (JSONException e) {
				}
				bundle.putInt("type", 0);
				Intent intent = new Intent(CompanyDetailbackup.this, DetailWebReview.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btn_daum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				try {
					bundle.putString("keyword", company_info.getString("name"));
				} catch (JSONException e) {
				}
				bundle.putInt("type", 1);
				Intent intent = new Intent(CompanyDetailbackup.this, DetailWebReview.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		try {
			// The coupon label shows the count from "coupon_cnt", or 0 when the key is missing.
			couponText.setText("쿠폰("+company_info.getInt("coupon_cnt")+")");
		} catch (JSONException e) {
			couponText.setText("쿠폰(0)");
		}
		// Opens DetailCoupon for result only when coupon_cnt is at least 1 and "_id" exists; a
		// count below 1 or a missing count shows the no-coupon toast.
		btn_coupon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(company_info.getInt("coupon_cnt") < 1) {
						Toast.makeText(getApplicationContext(), R.string.toast_no_coupon, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_coupon, Toast.LENGTH_SHORT).show();
					return;
				}

				Bundle bundle = new Bundle();
				try {
					bundle.putString("c_id", company_info.getString("_id"));
				} catch (JSONException e) {
					return;
				}
				
				Intent intent = new Intent(CompanyDetailbackup.this, DetailCoupon.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});

		try {
			checkinText.setText("체크인("+company_info.getInt("cin_cnt")+")");
		} catch (JSONException e) {
			checkinText.setText("체크인(0)");
		}
		// Requires both cin_cnt of at least 1 and a non-empty checkin_list. It then stores the
		// same CompanyInfo as the check-in button and opens DetailCheckinList for result with
		// cin_cnt.
		btn_checkin_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(company_info.getInt("cin_cnt") < 1) {
						Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
					return;
				}

				if(checkin_list.length() < 1) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
					return;
				} else {
					try {
						int category_ids_index = (company_info.getJSONArray("category_ids")).length()-1;
						CompanyInfo c_info = new CompanyInfo(company_info.getString("_id"), company_info.getDouble("lat"), company_info.getDouble("lon"), (company_info.getJSONArray("category_ids")).getString(category_ids_index).trim(), company_info.getString("name"));
						ILocalSingleton.getInstance().checkin_company = c_info;
					} catch (JSONException e) {
						return;
					}
	
					Bundle bundle = new Bundle();
					try {
						bundle.putInt("cin_cnt", company_info.getInt("cin_cnt"));
					} catch (JSONException e) {
						return;
					}
					
					Intent intent = new Intent(CompanyDetailbackup.this, DetailCheckinList.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
			}
		});
		// Same as the check-in list button except that checkin_list's length is not checked, only
		// cin_cnt.
		btn_checkin_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(company_info.getInt("cin_cnt") < 1) {
						Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					int category_ids_index = (company_info.getJSONArray("category_ids")).length()-1;
					CompanyInfo c_info = new CompanyInfo(company_info.getString("_id"), company_info.getDouble("lat"), company_info.getDouble("lon"), (company_info.getJSONArray("category_ids")).getString(category_ids_index).trim(), company_info.getString("name"));
					ILocalSingleton.getInstance().checkin_company = c_info;
				} catch (JSONException e) {
					return;
				}
				
				Bundle bundle = new Bundle();
				try {
					bundle.putInt("cin_cnt", company_info.getInt("cin_cnt"));
				} catch (JSONException e) {
					return;
				}
				
				Intent intent = new Intent(CompanyDetailbackup.this, DetailCheckinList.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Adds the company to the user's favourites off the UI thread. setFavorite returns 0 on
	 * success, the server's positive "err" value on refusal, and 100 on any exception.
	 * onPostExecute maps these codes to toasts.
	 */
	private class NetworkSetFavorite extends AsyncTask<String, String, Integer> {	
		/**
		 * The default message is replaced by the server's "errMsg" when the reply carries one.
		 */
		private String err_msg = "네트워크에 문제가 있습니다. 잠시 후 다시 시도하세요.";
		
		protected Integer doInBackground(String... par) {
			return setFavorite();
		}

		protected void onPostExecute(Integer err) {
			// 100 is tested before the general positive case, so a failed request shows the
			// network-error resource, not err_msg. A negative code shows no toast.
			if(err == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			} else if(err==1) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(err > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(err == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "추가 되었습니다.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		protected void onPreExecute() {
			Toast toast = Toast.makeText(getApplicationContext(), "단골업체로 추가합니다.", Toast.LENGTH_SHORT);
			toast.show();
		}

		private Integer setFavorite() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets a 10000 ms connection timeout through the client's parameter key before
				// posting.
				http_client.getParams().setParameter("http.connection.timeout", 10000);

				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_user_favorite.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				// The stored email is sent as u_id together with the trimmed company id,
				// form-encoded as UTF-8.
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("c_id", company_info.getString("_id").trim()));
				
				UrlEncodedFormEntity entityRequest;

				entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);	
				HttpResponse response = http_client.execute(http_post);
				// Reads the whole reply as UTF-8 lines joined with "\n" and parses it as one JSON
				// object. A missing "err" key throws and returns 100.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				if (jObject.getInt("err") > 0) {
					if(!jObject.isNull("errMsg")) err_msg = jObject.getString("errMsg");
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			
			return 0;
		}		
	}

	/**
	 * Sends a report off the UI thread. par[0] is the type and par[1] the id. Type 0 reports a
	 * check-in by cin_id, and any other type reports the company with the text in par[2] as
	 * content.
	 */
	private class NetworkReport extends AsyncTask<String, String, Integer> {
		private int type;
		private String id;
		private String content;
		protected Integer doInBackground(String... par) {
			type = Integer.parseInt(par[0]);
			id = par[1];
			// Only type 1 reads par[2], so a type-0 call needs just two strings.
			if(type == 1) {
				content = par[2];
			}
			return reportCheckin();
		}

		protected void onPostExecute(Integer err) {
			// Success (0) and exceptions (100) show nothing; only other positive server codes show
			// the failure toast.
			if(err==100) {
			} else if(err==0) {
			} else if(err>0) {
				Toast toast = Toast.makeText(CompanyDetailbackup.this.getApplicationContext(), "네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		protected void onPreExecute() {
		}

		private Integer reportCheckin() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Same 10000 ms connection timeout as the favourite request.
				http_client.getParams().setParameter("http.connection.timeout", 10000);

				HttpPost http_post;

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				if(type == 0) {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_checkin.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("cin_id", id));
				} else {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_company_detail.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("c_id", id));
					name_value.add(new BasicNameValuePair("content", content));
				}
				
				UrlEncodedFormEntity entityRequest;
				entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);	
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				// A positive "err" from the server is returned as is, 0 means the report was
				// accepted, and any parse or network exception ends in the catch with 100.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			
			return 0;
		}		
	}
}

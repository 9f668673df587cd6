/*
 * Shows a paged list of events from the server and switches between current and expired events
 * with a two-button segment. getEventList runs each request on a worker thread, appends the
 * returned rows to a copy of event_list and posts that copy to mHandler, which installs it in
 * EventAdapter on the main thread. Paging depends on offset, which grows by each page's cnt, and
 * on the isNotAddList and is_scroll flags that the scroll listener checks. Each row's picture is
 * fetched by its own HttpNetworkCheckinImage, which stores the bitmap in the row object under
 * "img" and refreshes the adapter.
 */
package com.solberio.allilocal.tab4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.DialogView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class Event extends Activity {
	private EventAdapter adapter;
	/**
	 * Rows shown so far, one JSON object per event; the code replaces this whole list on a segment
	 * switch and on each handler message, and never appends to it in place.
	 */
	private ArrayList<JSONObject> event_list = new ArrayList<JSONObject>();
	private PreferencesManager pm;
	/**
	 * Count of rows already fetched for the current segment, sent as the next page's offset; 0
	 * means nothing has loaded yet.
	 */
	private int offset;
	/**
	 * true selects current events and false selects expired ones; every load passes it to
	 * getEventList.
	 */
	private boolean available = false;
	
	private ListView list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		
		pm = new PreferencesManager(Event.this);
	    list = (ListView) findViewById(R.id.list);
		adapter = new EventAdapter(Event.this);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only when the last row is visible, a first page has arrived
				// (offset nonzero), the last page was full and no request is running. is_scroll
				// stays true until mHandler runs, so repeated scroll callbacks start just one
				// request.
				if((firstVisibleItem + visibleItemCount >= totalItemCount) && !isNotAddList && offset != 0 && !is_scroll) {
					is_scroll = true;
					getEventList(available);
				}
				
			}
		});
		
		list.setDividerHeight(0); 
		list.setAdapter(adapter);		  
	    
	    
		RadioGroup group = (RadioGroup) findViewById(R.id.segment_text);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A switch clears the end-of-list flag and restarts from offset 0 with a fresh
				// list, so rows from the other segment are dropped.
				isNotAddList = false;
				if (checkedId == R.id.button_one){
					offset = 0;
					available = true;
					event_list = new ArrayList<JSONObject>();
					getEventList(available);
				}else if (checkedId == R.id.button_two){
					offset = 0;
					available = false;
					event_list = new ArrayList<JSONObject>();
					getEventList(available);
				} 
				
			}
		});
		
		offset= 0;
		available = true;
		getEventList(available);
	}
	
	/**
	 * Set when a page returns fewer than 15 rows, which stops the scroll listener from asking for
	 * more.
	 */
	private boolean isNotAddList;
	private boolean is_scroll;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogView.progressDialogClose();
			is_scroll = false;
			// The worker thread advances offset before it posts, so offset is still 0 here only
			// when no row has loaded, and that shows the empty view.
			if(offset == 0) {
				findViewById(R.id.event_empty).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.event_empty).setVisibility(View.GONE);
			}
			
			// 0 reports an error and only closes the dialog and clears is_scroll. 200 (first page)
			// and 100 (later page) both install the new list. 1 only redraws.
			switch(msg.what) {
				case 0:
					break;
				case 200:
				case 100:
					event_list = (ArrayList<JSONObject>) msg.obj;
					adapter.setArr(event_list);
					adapter.notifyDataSetChanged();
					break;
				case 1:
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
	
	/**
	 * Shows the progress dialog on the hosting activity, or on this one if that throws, then
	 * fetches one page for the current offset on a new thread; value picks the current (true) or
	 * expired (false) list.
	 */
	private synchronized void getEventList(final boolean value) {
		try{
			DialogView.progressDialogShow(getParent());
		}catch (Exception e) {
			DialogView.progressDialogShow(Event.this);
		}
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("os_type", "android");
				// u_id is sent only for a logged-in user, where getLogin() returns 1.
				if(pm.getLogin() == 1) {
					params.put("u_id", pm.getEmail());
				}
				params.put("lat", pm.getLat());
				params.put("lng", pm.getLon());
				params.put("offset", offset + "");
				
				String result;
				if(value) {
					HttpManager http = new HttpManager(Event.this);
					result = http.eventList(params);
				}else{
					HttpManager http = new HttpManager(Event.this);
					result = http.eventExpiredList(params);
				}
				try {
					JSONObject jObject = new JSONObject(result);
					
					if(jObject.getInt("err") > 0) {
						mHandler.sendEmptyMessage(0);
					}
					
					// Example: a first page with cnt 15 moves offset from 0 to 15 and leaves
					// paging open; a later page with cnt 7 moves it to 22 and sets isNotAddList,
					// which ends paging.
					offset += jObject.getInt("cnt");
					if(jObject.getInt("cnt")<15) {
						isNotAddList = true;
					}
					
					// An empty list here marks the first page, which is reported with code 200
					// instead of 100.
					boolean init = false;
					if(event_list.size() == 0) {
						init = true;
					}
					JSONArray ret = jObject.getJSONArray("ret");
					// rows go to a copy; on the main thread the handler makes it event_list and
					// hands it to the adapter
					ArrayList<JSONObject> rows = (ArrayList<JSONObject>) event_list.clone();
					for (int i = 0; i < ret.length(); i++) {
						JSONObject detailObj = ret.getJSONObject(i);
						// In org.json, putting null removes the key, so a row has no "img" entry
						// until its download succeeds.
						detailObj.put("img", null);
						// The task keeps the row object itself, and both the copy and event_list
						// share it because ArrayList.clone copies only references.
						new HttpNetworkCheckinImage(detailObj).execute(detailObj.getString("img_id"));
						rows.add(detailObj);
					}
					
					if(init) {
						mHandler.sendMessage(mHandler.obtainMessage(200, rows));
					}else{
						mHandler.sendMessage(mHandler.obtainMessage(100, rows));
					}
					
				}catch (Exception e) {
					// Any failure, such as a missing field or a reply that won't parse, is
					// reported as code 0.
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		// Inside the tab host, Tab4 handles back; without such a parent the cast or the call
		// throws and this activity finishes instead.
		try {
			Tab4 parent = (Tab4) getParent();
			parent.onBackPressed();
		}catch (Exception e) {
			Event.this.finish();
		}
	}
	
	/**
	 * Draws each event as one full-width image that opens EventDetail when tapped; arr is the list
	 * last installed by mHandler or HttpNetworkCheckinImage.
	 */
	public class EventAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	    private int width;
	    
	    public EventAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	        width = context.getResources().getDisplayMetrics().widthPixels - 20;
		}
	    
	    public void setArr(ArrayList<JSONObject> arr) {
			this.arr = arr;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	    	View v = convertView;
	        if (convertView == null) {
	            v= mInflater.inflate(R.layout.event_list_row, parent, false);
	        
	            // creates a ViewHolder and stores a reference to the image view
	            holder = new ViewHolder();
	            holder.fullImg = (ImageView) v.findViewById(R.id.fullImg);

	            v.setTag(holder);
	        }else{
	        	holder = (ViewHolder) v.getTag();
	        }
	        
			
			// The image starts at height 0, so a row without a bitmap takes no space.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, 0);
			holder.fullImg.setLayoutParams(layoutParams);
			
			JSONObject item =arr.get(position);
			try {
				// item.get throws when the row has no "img" key; the catch below then hides the
				// image view.
				if(item.get("img") != null) {
					Bitmap image  = (Bitmap) item.get("img");
					if(image != null) {
						// Keeps a 700:410 shape. With width 700 the height is 410; with width 1060
						// it is 434600/700, truncated to 620.
						int height = width*410/700;
					    layoutParams = new LinearLayout.LayoutParams(width, height);
					    
						holder.fullImg.setLayoutParams(layoutParams);
						holder.fullImg.setScaleType(ImageView.ScaleType.FIT_XY);
						holder.fullImg.setVisibility(View.VISIBLE);
						holder.fullImg.setImageBitmap(image);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.fullImg.setVisibility(View.GONE);
			}
			
			// Views are reused for other rows, so the position is stored on the view and read back
			// when it is clicked.
			holder.fullImg.setTag(position);
			holder.fullImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int position = (Integer) arg0.getTag();
					try {
						JSONObject item = arr.get(position);

						Bundle bundle = new Bundle();
						bundle.putString("title", item.getString("title"));
						bundle.putString("content", item.getString("content"));
						
						Intent i = new Intent(Event.this, EventDetail.class);
						i.putExtras(bundle);
						
						startActivity(i);
					}catch (Exception e) {}
				}
			});
	        
	        return v;
	    }
	    
	    class ViewHolder {
	        ImageView fullImg;
	    }

		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns null rather than throwing for an out-of-range index.
			JSONObject item = null;
			try {
				item = arr.get(arg0);
			}catch (Exception e) {}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	
	class HttpNetworkCheckinImage extends AsyncTask<String, String, Boolean> {
		private String img_id;
		private Bitmap image;
		// the row the picture is for: a segment switch replaces event_list, not the row
		private JSONObject item;
		HttpNetworkCheckinImage(JSONObject item) {
			this.item = item;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			
			// Returns false only on a URL or I/O error; decodeStream can still give a null bitmap,
			// and that counts as success.
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(getPackageName(), "result >> " + result);
			Log.i(getPackageName(), "image >> " + image);
			if(result) {
				
				try {
					// A null image removes the key again, so the row stays without a picture.
					item.put("img", image);
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Installs event_list again so the adapter shows the current segment's rows with
				// any bitmaps now stored in them.
				adapter.setArr(event_list);
				adapter.notifyDataSetChanged();
			}
			
		}
		
		private Boolean httpImageGet(String img_id) {
			try {
				/* 
				 * image download
				 * */
				Log.i(getPackageName(), "img download >> " + img_id);
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();								// http client 선언
				HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=auto&img_id=" + img_id);			// get 방식, url to string
				HttpResponse response = http_client.execute(http_get);															// http 통신 시작
				
				HttpEntity entityResponse = response.getEntity();
				InputStream ist = entityResponse.getContent();
				image  = BitmapFactory.decodeStream(ist);
				ist.close();
			}catch(MalformedURLException ex) {
				ex.printStackTrace();
				return false;
			}catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	
	}
}

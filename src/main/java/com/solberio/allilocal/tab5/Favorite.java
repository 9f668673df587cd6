/*
 * Shows two lists on one screen, switched by a segmented control: the user's favorite companies,
 * fetched from the server page by page on a worker thread, and rows read from a local content
 * provider through a cursor. Favorite pages travel from getCompanyList's thread to mHandler, which
 * alone appends to company_list and advances offset on the main thread; FavoriteAdapter then shows
 * offset rows. Scrolling to the end asks for the next page unless one is pending or the last page
 * has arrived. Deleting a favorite reloads the whole list from the start, and tapping a row passes
 * the company on through a shared singleton.
 */
package com.solberio.allilocal.tab5;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.view.DialogView;
import com.solberio.segmented.SegmentedText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorite extends ListActivity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Rebuilt by initMember on every reload; its row count comes from offset, not from
	 * company_list.size().
	 */
	private FavoriteAdapter adapter;
	private ProgressBar pro_bar;	
	private SegmentedText segmentText;
	/**
	 * Cursor behind the second tab's list; it is opened on each switch to that tab and closed on
	 * back and in onDestroy.
	 */
	private Cursor cs;
	/**
	 * Set once a page with fewer than 15 rows arrives; onScroll requests nothing more until
	 * initMember clears it.
	 */
	private boolean isNotAddList;
	/**
	 * True while a favorites page request is in flight; mHandler clears it on any reply, failures
	 * included.
	 */
	private boolean isScroll;
	
	
	Boolean is_scroll;
	int view_row;		
	
	PreferencesManager pm;
	ArrayList<JSONObject> company_list = new ArrayList<JSONObject>();
	/**
	 * Rows the server has reported so far; it is sent as the next request's offset and used as the
	 * adapter's count, e.g. 15 after one full page.
	 */
	int offset=0;	
	int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		
		// The segmented control is a RadioGroup, so its tab switches arrive in onCheckedChanged
		// below.
		this.segmentText = (SegmentedText)findViewById(R.id.segment_text);
		this.segmentText.setOnCheckedChangeListener(this);
		
		pm = new PreferencesManager(this);
		
		// initMember must run first so the adapter exists and offset is 0, which also makes
		// getCompanyList show the blocking dialog.
		initMember();
		getCompanyList();
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the list is reached
				if ((firstVisibleItem+visibleItemCount)==totalItemCount && (totalItemCount!=0) && isScroll == false && isNotAddList == false) {
					getCompanyList();
					
					// Set after a request so no further onScroll call starts a second one. mHandler
					// clears it once the page has arrived.
					isScroll = true;
				}
			}
		});
	} 
	
	/**
	 * Resets paging so the next getCompanyList starts at offset 0 and installs a fresh adapter;
	 * callers clear company_list themselves.
	 */
	private void initMember() {
		isNotAddList = false;
		isScroll = false;
		offset = 0;
		adapter = new FavoriteAdapter(this);
		getListView().setDividerHeight(0);
		setListAdapter(adapter);
	}	
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == this.segmentText) {
			switch(checkedId) {
			case R.id.f_button_one:				
				type=0;
				company_list.clear();
				initMember();
				getCompanyList();
				break;
			case R.id.f_button_two:							
				type=1;
				
				ContentResolver cr = getContentResolver();		
				// Newest rows first by _id; the empty view is toggled from the cursor's row count
				// because mHandler, which normally toggles it, takes no part in this tab.
				cs = cr.query(ILocalDB.CONTENT_CALL_URI, null, null, null, "_id DESC");
				if (cs.getCount() == 0) {
					findViewById(R.id.favorite_empty).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.favorite_empty).setVisibility(View.GONE);
				}
				
				startManagingCursor(cs);					
				ListAdapter adapter =  new SimpleCursorAdapter(this,
						R.layout.call_list_row, 
						cs,
						new String[]{"name", "category", "addr", "phone"}, 
						new int[]{R.id.c_name, R.id.c_category, R.id.c_addr, R.id.c_phone});
				if (pro_bar != null) {
					pro_bar.setVisibility(View.GONE);	
				}
				// Replaces FavoriteAdapter; switching back to the first tab installs a new one
				// through initMember.
				setListAdapter(adapter);
				break;
			}
		}						
	}		
	
	/**
	 * Starts one background request for the page at the current offset and reports back only
	 * through mHandler messages, so list and view changes stay on the main thread; the dialog
	 * appears only for the first page.
	 */
	private void getCompanyList(){	
		if (offset==0) {
			DialogView.progressDialogShow(getParent());
		}
		
		new Thread(new Runnable() {
			
			public void run() {				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("u_id", pm.getEmail());
				params.put("lat", pm.getLat());
				params.put("lon", pm.getLon());				
				params.put("offset", Integer.toString(offset));					

				try {
					// Blocking network call, hence the worker thread; any exception, such as
					// malformed JSON or a missing key, ends in message 0.
					String result = new HttpManager(Favorite.this).userFavorite(params);									
					JSONObject jObject = new JSONObject(result);					
										
					if (jObject.getInt("err") > 0) {
						mHandler.sendEmptyMessage(0);
					}
					// A cnt below 15 marks the last page.
					if (jObject.getInt("cnt") < 15) {
						isNotAddList = true;
					}
					JSONArray ret = jObject.getJSONArray("ret");					
					ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
					for (int i=0; i<ret.length(); i++) {
						rows.add((JSONObject)ret.get(i));
					}						
					
					// the rows and their count reach company_list and offset in mHandler
					mHandler.sendMessage(mHandler.obtainMessage(100, jObject.getInt("cnt"), 0, rows));
				} catch (Exception e) {
					mHandler.sendEmptyMessage(0);
				}				
			}
		}).start();	
	}
	
	/**
	 * Message codes: 0 is a failure and only closes the dialog and updates the empty view. 1 and
	 * 100 refresh the list, 100 after adding a page's rows (obj) and advancing offset by the page
	 * size the server reports (arg1), e.g. 0, then 15, then 30. 200 follows a delete and reloads
	 * from offset 0. The empty view shows whenever no rows have been received yet.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {		
			// Runs for every message code, so the dialog opened by getCompanyList or by a delete
			// click is always closed.
			DialogView.progressDialogClose();				
			isScroll = false;
			if (msg.what == 100) {
				company_list.addAll((ArrayList<JSONObject>) msg.obj);
				offset += msg.arg1;
			}
			
			if (offset==0){
				findViewById(R.id.favorite_empty).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.favorite_empty).setVisibility(View.GONE);
			}
			
			switch(msg.what) {				
			case 1:
				adapter.notifyDataSetChanged();		
				break;
			case 100:				
				adapter.notifyDataSetChanged();
				break;
			case 200:
				// Full reload: the list, paging flags and adapter are reset, and since offset is
				// back to 0 the first page is requested again with the dialog.
				company_list.clear();
				getListView().setAdapter(null);
				initMember();
				getCompanyList();
				break;
			}
		}
	};
	
	class FavoriteAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public FavoriteAdapter(Context context) {			
			mInflater = LayoutInflater.from(context);			
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;	
									
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.favorite_list_row, parent, false);
				
				holder = new ViewHolder();
				
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.addr = (TextView)convertView.findViewById(R.id.addr);		
				holder.delete = (LinearLayout)convertView.findViewById(R.id.delete);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
								
			// Final so the listeners below can capture it; they are set again on every bind, so a
			// recycled row always acts on its current item.
			final JSONObject item = company_list.get(position);
												
			try {
				holder.title.setText(item.getString("name"));
			} catch (JSONException e) {
				holder.title.setText("");
			}
			try {	
				holder.addr.setText(item.getString("addr_s"));	
			} catch (JSONException e) {
				holder.addr.setText("");
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The company is handed to the detail screen through the singleton field, not
					// through Intent extras.
					ILocalSingleton.getInstance().company_detail = item;
					Intent i = new Intent(Favorite.this,CompanyDetail.class);
					startActivity(i);
				}				
			});
			
			final int deleteIndex = position;
			
			// Deletes this company on the server from a worker thread; success sends 200 so
			// mHandler reloads from offset 0, and an error sends 0, which only closes the dialog.
			holder.delete.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					try {
						DialogView.progressDialogShow(getParent());				
						new Thread(new Runnable() {
							public void run() {
								try {
									HashMap<String, String> params = new HashMap<String,String>();
									params.put("u_id", pm.getEmail());
									params.put("c_id", item.getString("_id"));																		
									
									String result = new HttpManager(Favorite.this).userFavoriteDelete(params);
									JSONObject jObject = new JSONObject(result);
									
									if (jObject.getInt("err") > 0) {
										mHandler.sendEmptyMessage(0);
									}
									else {						
										Message m = Message.obtain();
										m.what = 200;
										m.obj = deleteIndex;							
										mHandler.sendMessage(m);
									}
								} catch (Exception e) {
									mHandler.sendEmptyMessage(0);
								}						
							}
						}).start();
					} catch (Exception e) {
					}
				}				
			});
			
			return convertView;
		}
		
		/**
		 * getView indexes company_list by position, so this count relies on offset matching the
		 * rows added, which holds while each page's cnt equals its ret length.
		 */
		public final int getCount() {					
			return offset;
		}

		/**
		 * Returns null instead of throwing when position is outside company_list.
		 */
		public Object getItem(int position) {
			JSONObject item = null;
			try {
				item = company_list.get(position);
			} catch (Exception e) {}
			
			return item;
					
		}
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			LinearLayout main;
			TextView title;
			TextView addr;
			LinearLayout delete;
		}
	}
	
	@Override
	public void onBackPressed() {			
		// Releases the second tab's cursor, then hands back navigation to the parent, which the
		// cast requires to be Tab5.
		if (cs != null) {
			cs.close();
		}
		Tab5 parent = (Tab5)this.getParent();
		parent.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cs != null) {
			cs.close();
		}		
	}
}

/*
 * Shows a paged list of companies near a location, filtered by a main category tab and an optional
 * subcategory, and sorted by one of two toggle buttons. onCreate starts
 * GetNetworkCategories("main"), and its onPostExecute builds the tab strip and clicks a tab. That
 * click sets the category fields, calls initData (which resets paging and calls getCompanyList)
 * and starts a "sub" fetch that fills the subcategory grid. getCompanyList posts the filters to
 * the server on a worker thread and appends the rows to a cloned list; mHandler then hands that
 * list to the adapter on the UI thread. The scroll listener, the sort buttons, the subcategory
 * clicks and onActivityResult all load through getCompanyList, and they share offset,
 * next_distance, isNotAddList and is_scroll.
 */
package com.solberio.allilocal.tab1;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CompanyListAdapter;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HeadBanner;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.DialogView;
import com.solberio.allilocal.view.MyHorizontalScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside a tab group: the progress dialog is shown on getParent(), and back presses fall
 * through to Tab1.group.
 */
public class CompanyList extends ListActivity {
	
	private PreferencesManager pm;
	private CompanyListAdapter adapter;
	private ViewFlipper header;
	private SubCategoryAdapter subCategoryAdapter;
	
	/**
	 * Sort code sent as the "type" parameter: 0 while the address button is selected, 2 while the
	 * famous button is selected.
	 */
	private int get_type = 0;
	
	/**
	 * Replaced rather than edited by the worker thread, which appends to a clone; the adapter only
	 * sees the new list when mHandler passes it to setDataList.
	 */
	private ArrayList<JSONObject> company_list = new ArrayList<JSONObject>();
	
	/**
	 * Rows are {id, name}; row 0 is an added "all" entry with an empty id, and the server rows
	 * follow it.
	 */
	private ArrayList<String[]> mainCategory = new ArrayList<String[]>();
	private ArrayList<String[]> subCategory = new ArrayList<String[]>();
	
	/**
	 * Set when a page brings fewer than 15 rows, which stops scroll loading until initData clears
	 * it.
	 */
	private boolean isNotAddList;
	/**
	 * Count of rows received so far, sent as the paging offset; 0 also means nothing is loaded, so
	 * the empty view shows and scroll paging stays off.
	 */
	private int offset = 0;
	/**
	 * Sent as "dist"; it starts at 1 and is replaced by the server's "dist" whenever the reply
	 * carries one.
	 */
	private double next_distance = 1;
	private String category0 = "";
	private String category1 = "";
	private String category_id0 = "";
	private String category_id1 = "";
	/**
	 * Drawable id built from the subcategory's img_id plus "_s"; getIdentifier gives 0 when no
	 * such drawable exists.
	 */
	private int category_img = 0;
	// The subcategory the list was opened with; only the first tab click keeps it.
	private String[] open_sub;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.company_list);
		
		pm = new PreferencesManager(this);
		
		// 배너
		HeadBanner banner = new HeadBanner(this);
		// The banner view becomes a list header only when the banner calls addView;
		// initCompanyList removes it if it is already attached.
		header = banner.getBannerView();
		banner.setBroadcast(new HeadBanner.Broadcast() {
			@Override
			public void addView() {
				getListView().addHeaderView(header);
			}
		});
		
		ILocalSingleton.getInstance().is_tab1_back = false;

		
		// intent data
		Intent intent = getIntent();
		category_id0 = intent.getExtras().getString("category_id0");
		category_id1 = intent.getExtras().getString("category_id1");
		category0 = intent.getExtras().getString("category0");
		category1 = intent.getExtras().getString("category1");
		intent.getExtras().clear();

		// Turning nulls into empty strings lets the later equals calls, the request parameters and
		// open_sub work without null checks.
		if ( category_id0== null) category_id0 = "";
		if ( category_id1== null) category_id1 = "";
		if ( category0== null) category0 = "";
		if ( category1== null) category1 = "";
		open_sub = new String[] { category_id1, category1 };
		
		// A shared link: MainActivity passes the URI host on, four characters and the company id.
		String passed_c_id = intent.getExtras().getString("passed_c_id");
		// The length check keeps substring(4) from throwing and leaves at least one character; for
		// example, "abcd42" opens CompanyDetail with _id "42".
		if (passed_c_id != null && passed_c_id.length() > 4)
			startActivity(new Intent(this, CompanyDetail.class).putExtra("_id", passed_c_id.substring(4)));
		
		findViewById(R.id.search_btn).setOnClickListener(clickListener);
		findViewById(R.id.company_list_addr_btn).setOnClickListener(clickListener);
		findViewById(R.id.company_list_famous_btn).setOnClickListener(clickListener);
		findViewById(R.id.category_main).setOnClickListener(clickListener);
		// The open subcategory panel closes itself when tapped, and code also closes it through
		// performClick.
		findViewById(R.id.subcategory_layout).setOnClickListener(clickListener);
		findViewById(R.id.subcategory_layout).setVisibility(View.GONE);
		findViewById(R.id.horizontal_scrollview).setHorizontalScrollBarEnabled(false);
		
		// No company load starts here; the first one comes from the tab click in
		// GetNetworkCategories.onPostExecute.
		new GetNetworkCategories().execute("main");
		
		// Runs only when a subcategory was passed in; when the query returns several rows, the
		// last row sets category_img.
		if( !category_id1.equalsIgnoreCase("")){
			SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
			Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[] { category_id1 });
			startManagingCursor(cs);
			if(cs.moveToFirst()) {
				do { 
					category_img= getResources().getIdentifier(cs.getString(0).trim()+"_s", "drawable", "com.solberio.allilocal");
				} while(cs.moveToNext());
			}
			cs.close();
			db.close();
		}
		
		getListView().setDrawingCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last row is visible, but only after at least one page has loaded
				// (offset != 0), while more pages may exist and while no load is in flight.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if ( !isNotAddList && offset != 0 && !is_scroll) { 
						is_scroll = true;
						getCompanyList();
					}
				}
			}
		});
		
		// The adapter must exist before any tab click calls initData; onPostExecute runs on the UI
		// thread after onCreate returns, so this later call still comes first.
		initCompanyList();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Selects the address sort, binds the adapter to the current list and builds
	 * subCategoryAdapter over the subCategory field itself, so later clear and add calls on that
	 * list show up after notifyDataSetChanged.
	 */
	private void initCompanyList() {
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.company_list_addr_btn);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.company_list_famous_btn);
		// Child 0 of each button carries the selected state and child 1 is the label whose color
		// marks the active sort.
		layout1.getChildAt(0).setSelected(true); 	((TextView) layout1.getChildAt(1)).setTextColor( Color.parseColor("#e25041") );
		layout2.getChildAt(0).setSelected(false); ((TextView) layout2.getChildAt(1)).setTextColor( Color.parseColor("#bebebe") );
		get_type = 0;
		
		adapter = new CompanyListAdapter(this,company_list);
		if(getListView().getHeaderViewsCount() > 0){
			getListView().removeHeaderView(header);	
		}

		getListView().setDividerHeight(0);
		setListAdapter(adapter);
		subCategoryAdapter = new SubCategoryAdapter(subCategory);
		
	}
	
	
	/**
	 * 초기화시작
	 */
	public void initData() {
		// Clears paging, hands the adapter an empty list so the old rows vanish at once, then
		// loads the first page for the current filters and sort.
		offset = 0;
		isNotAddList = false;
		next_distance = 1;
		company_list = new ArrayList<JSONObject>();
		adapter.setDataList(company_list,offset);
		adapter.notifyDataSetChanged();
		getCompanyList();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.search_btn) {
				// The search button only switches the host TabHost to tab index 2.
				MainTab.tabHost.setCurrentTab(2);
				
			}else if(view.getId() == R.id.company_list_addr_btn){
				LinearLayout layout1 = (LinearLayout) findViewById(R.id.company_list_addr_btn);
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.company_list_famous_btn);

				layout1.getChildAt(0).setSelected(true); 	((TextView) layout1.getChildAt(1)).setTextColor( Color.parseColor("#e25041") );
				layout2.getChildAt(0).setSelected(false); ((TextView) layout2.getChildAt(1)).setTextColor( Color.parseColor("#bebebe") );
				get_type = 0;
				// Each sort toggle changes get_type and reloads from offset 0.
				initData();
				
			}else if(view.getId() == R.id.company_list_famous_btn){
				LinearLayout layout1 = (LinearLayout) findViewById(R.id.company_list_addr_btn);
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.company_list_famous_btn);

				layout1.getChildAt(0).setSelected(false); ((TextView) layout1.getChildAt(1)).setTextColor( Color.parseColor("#bebebe") );
				layout2.getChildAt(0).setSelected(true); 	((TextView) layout2.getChildAt(1)).setTextColor( Color.parseColor("#e25041") );
				
				get_type = 2;
				initData();
				
			}else if(view.getId() == R.id.category_main){
				// The panel toggles only while a main category with an id is selected; the "all"
				// tab has an empty id, so this button does nothing there.
				if( category_id0 != null && !category_id0.equals("")){
					LinearLayout layout = (LinearLayout) view;
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.subcategory_layout);
					if( layout2.getVisibility() == View.VISIBLE){
						((TextView) layout.getChildAt(0)).setTextColor( Color.parseColor("#000000") );
						layout.getChildAt(1).setSelected(false);
						layout2.setVisibility(View.GONE);
					}else {
						((TextView) layout.getChildAt(0)).setTextColor( Color.parseColor("#e25041") );
						layout.getChildAt(1).setSelected(true);
						layout2.setVisibility(View.VISIBLE);
					}
				}
				
			}else if (view.getId() == R.id.subcategory_layout) {
				// Closes the panel and returns the category header to black text and an unselected
				// arrow.
				LinearLayout layout = (LinearLayout) findViewById(R.id.category_main);
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.subcategory_layout);
				((TextView) layout.getChildAt(0)).setTextColor( Color.parseColor("#000000") );
				layout.getChildAt(1).setSelected(false);
				layout2.setVisibility(View.GONE);
				
			}

		}
	};

	/**
	 * True while a load is in flight; mHandler clears it after every message.
	 */
	private boolean is_scroll = false;
	/**
	 * Sent when the server reports an error or the request throws; the handler then only closes
	 * the dialog and updates the empty view.
	 */
	final private int handlerDefault = 0;
	final private int handlerList = 100;
	
	/**
	 * Created in a field initializer of the activity, so it binds to the main looper and
	 * handleMessage runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			DialogView.progressDialogClose();

			// After a fresh load, offset 0 means the server returned no rows, so the empty view is
			// shown.
			if( offset == 0 ){
				findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.list_empty).setVisibility(View.GONE);				
			}

			
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;

			case handlerList:
				// Passes the new list reference built by the worker, together with the updated
				// offset.
				adapter.setDataList(company_list,offset);
				adapter.notifyDataSetChanged();
				break;

			}
			
			is_scroll = false;
		}
	};
	
	/**
	 * Runs the request on a worker thread. Results are appended to a copy of company_list there and
	 * shown only after mHandler gets the message on the UI thread.
	 */
	private synchronized void getCompanyList() {

		// The dialog is attached to the parent activity of the tab group.
		DialogView.progressDialogShow(getParent());
		is_scroll = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> parmas = new HashMap<String, String>();

				parmas.put("dist", "" + next_distance );
				parmas.put("cate_id0", category_id0);
				parmas.put("cate_id1", category_id1);
				parmas.put("offset", Integer.toString(offset));
				parmas.put("type", "" + get_type);
				
				Log.i(getPackageName(),"ILocalSingleton.getInstance().get_company_type >> "+ILocalSingleton.getInstance().get_company_type);
				// Mode 0 sends the stored coordinates as they are; any other mode parses them and
				// may replace them with the centre of a selected region.
				if( ILocalSingleton.getInstance().get_company_type == 0 ){	// 내위치
					parmas.put("lat", pm.getLat());
					parmas.put("lon", pm.getLon());
				} else {	// 지역
					double lat = Double.parseDouble(pm.getLat());
					double lon = Double.parseDouble(pm.getLon());
					
					// Region levels are checked from broad to narrow and each match overwrites
					// lat/lon, so the narrowest one wins; for example, sido 1, gugun 5 and dong 0
					// send gugun 5's coordinates.
					if( ILocalSingleton.getInstance().selected_sido_id > 0 ){
						SQLiteDatabase db1 = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs1 = db1.rawQuery("select lat, lng from t_sido where _id="+ ILocalSingleton.getInstance().selected_sido_id, null);
						cs1.moveToFirst();
						lat = cs1.getDouble(0);
						lon = cs1.getDouble(1);
						cs1.close();
						db1.close();
					} 
					
					if( ILocalSingleton.getInstance().selected_gugun_id > 0 ){
						SQLiteDatabase db2 = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs2 = db2.rawQuery("select lat, lng from t_sigugun where _id="+ ILocalSingleton.getInstance().selected_gugun_id, null);
						cs2.moveToFirst();
						lat = cs2.getDouble(0);
						lon = cs2.getDouble(1);
						cs2.close();
						db2.close();
					} 
					
					if( ILocalSingleton.getInstance().selected_dong_id > 0 ){
						SQLiteDatabase db3 = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs3 = db3.rawQuery("select lat, lng from t_umd where _id="+ ILocalSingleton.getInstance().selected_dong_id, null);
						cs3.moveToFirst();
						lat = cs3.getDouble(0);
						lon = cs3.getDouble(1);
						cs3.close();
						db3.close();
					} 
					parmas.put("lat", lat+"");
					parmas.put("lon", lon+"");
				} 
				

				try {
					String result = new HttpManager(CompanyList.this).companyList(parmas);
					JSONObject jObject = new JSONObject(result);

					if( jObject.getInt("err") > 0 ) {
						mHandler.sendEmptyMessage(handlerDefault);						
					}

					// offset grows by the page size the server reports; for example, offset 30 and
					// cnt 7 give offset 37, and since 7 < 15, no further pages are requested.
					offset += jObject.getInt("cnt");
					if( jObject.getInt("cnt") < 15 ) {
						isNotAddList = true;
					}
					
					// A null "dist" keeps the previous next_distance.
					if( !jObject.isNull("dist") )
						next_distance = jObject.getDouble("dist");

					JSONArray ret = jObject.getJSONArray("ret");
					// rows go to a copy; the handler hands it to the adapter on the main thread
					company_list = (ArrayList<JSONObject>) company_list.clone();
					for (int i = 0; i < ret.length(); i++) {
						company_list.add((JSONObject) ret.get(i));
					}
					mHandler.sendEmptyMessage(handlerList);
					
				} catch (Exception e) {
					// Any failure still posts a message, so the dialog closes and is_scroll is
					// cleared.
					e.printStackTrace();
					mHandler.sendEmptyMessage(handlerDefault);
				}
			}
		}).start();
	}

	
	/**
	 * Fetches main categories ("main") or the subcategories of category_id0 ("sub");
	 * doInBackground returns the raw body, or null if the request throws.
	 */
	private class GetNetworkCategories extends AsyncTask<String, String, String> {
		private String index;
		/**
		 * Shown for positive error codes other than 100.
		 */
		private String err_msg = "네트워크 오류 발생하여 작업을 중단했습니다.";
				
		@Override
		protected String doInBackground(String... idx) {
			index = idx[0];
			String result = null;
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets a 10-second connection timeout on the shared client.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = null;
				
				if( index.equals("main") ){
					http_post = new HttpPost( ILocalSingleton.svr_url+"/api/get_categories.php");
				} else if( index.equals("sub") ) {
					http_post = new HttpPost( ILocalSingleton.svr_url+"/api/get_categories_sub.php");
					List<NameValuePair> name_value = new ArrayList<NameValuePair>();
					// category_id0 is read when the task runs, so the request uses the main
					// category set by the tab click that started it.
					name_value.add(new BasicNameValuePair("cid", category_id0));
					UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
					http_post.setEntity(entityRequest);
				}

				
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity()
						.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				// Joins the body's lines with "\n" before parsing it as JSON.
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				result = builder.toString();

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(getPackageName(), "GetNetworkCategories Exception >> " + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// If parsing throws, the catch below lets the view building run with whatever the
				// lists already hold.
				JSONObject resultObject = new JSONObject(result);
				int err = resultObject.getInt("err");

				// 100이면 네트워크 오류, 0보다 크면 기타 오류
				if (err == 100) { 
					// Error 100 shows the network-error string and any other positive code shows
					// err_msg; both return before the lists or views change.
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.toast_network_err, Toast.LENGTH_LONG);
					toast.show();
					return;
					
				} else if (err > 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							err_msg, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				
				// 성공시 배열에 담는다.
				
				String[] categorys;
				
				// The added first row has an empty id: for main it is the "all menu" tab, and for
				// sub its label is the main category name plus " 전체".
				if( index.equals("main") ){
					mainCategory.clear();
					categorys = new String[] {"", "전체메뉴"};
					mainCategory.add(categorys);
					
				} else {
					subCategory.clear();
					categorys = new String[] { "", category0+" 전체" };
					subCategory.add(categorys);

				}
				
				// 카테고리에 담는다.
				JSONArray categoryArr = resultObject.getJSONArray("ret");
				for (int i = 0; i < categoryArr.length(); i++) {
					JSONObject category = categoryArr.getJSONObject(i);
					// Each server row needs "_id" and "name"; a missing key throws and ends the
					// loop, keeping the rows added before it.
					categorys = new String[] { category.getString("_id"), category.getString("name") };
					
					if( index.equals("main") ){
						mainCategory.add(categorys);
						
					} else {
						subCategory.add(categorys);
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if( index.equals("main") && mainCategory != null ){

				// Rebuilds the tab strip with one TextView per main category, each tagged with its
				// id so tabs can be found and highlighted by tag.
				LinearLayout layout = (LinearLayout) findViewById(R.id.horizontal_listView);
				layout.removeAllViews();

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				for( int i=0; i<mainCategory.size(); i++ ){
					String[] item = mainCategory.get(i);
					TextView tv = new TextView(CompanyList.this);
					tv.setLayoutParams(layoutParams);
					tv.setPadding(25, 20, 25, 20);
					tv.setTextSize(18);
					tv.setTextColor(Color.WHITE);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundColor(Color.parseColor("#a2291f"));
					tv.setTag( item[0] );
					tv.setText( item[1] );
					tv.setOnClickListener(mainCateCickListener);
					layout.addView( tv );
				}

				if( layout.getChildAt(0) != null ){
					// Clicking the tab of the category the list was opened with (else the first tab)
					// selects it and triggers the first company list load.
					View tab = layout.findViewWithTag(category_id0);
					(tab != null ? tab : layout.getChildAt(0)).performClick();
				}
				
			} else if( index.equals("sub") && subCategory != null ){

				// Each "sub" reply puts a fresh two-column GridView in the panel, backed by the
				// shared subCategoryAdapter.
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.subcategory_gridview);
				layout.removeAllViews();
				
				GridView gridView = new GridView( CompanyList.this );
				gridView.setNumColumns(2);
				gridView.setBackgroundColor(Color.parseColor("#f6f6f6"));
				gridView.setSelector( getResources().getDrawable(R.drawable.listselector) );
				gridView.setAdapter(subCategoryAdapter);
				layout.addView(gridView);
				subCategoryAdapter.notifyDataSetChanged();
				
			}

				
		}
	}
	
	/**
	 * Centres the clicked tab, switches to its category and reloads both the list and the
	 * subcategories.
	 */
	private View.OnClickListener mainCateCickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/*
	         * scroll 이동
	         */
	        int[] lo = new int[2];

	        v.getLocationOnScreen(lo);
	        int posX = lo[0];

	        // Scroll distance is tab centre minus screen centre; for example, a tab at x=600 with
	        // width 200 on a 1080-pixel screen gives 600+100-540=160 pixels to the right.
	        int unit = (int)(v.getWidth()*0.5f);
	        
			Display display = ((WindowManager)CompanyList.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        int screenWith = display.getWidth();
	        int screenUnit = (int)(screenWith*0.5f);
	        
	        
	        final MyHorizontalScrollView horizontalView = (MyHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
	        final int scroll = posX+unit-screenUnit;
	        
	        horizontalView.post(new Runnable() {
	            public void run() { horizontalView.smoothScrollBy(scroll, 0); } });

	        // 카테고리 분류 변경
			category_id0 = (String) v.getTag();
			// The first click takes the subcategory from open_sub and blanks it, so every later
			// tab click starts at that category's "all" subcategory.
			category_id1 = open_sub[0];
			
			category0 = ((TextView) v).getText().toString();
			category1 = open_sub[1];
			open_sub = new String[] { "", "" };
			
			
			// Closes the panel if it is open and resets the header styling.
			findViewById(R.id.subcategory_layout).performClick();
			((TextView)((LinearLayout) findViewById(R.id.category_main)).getChildAt(0)).setText(category1.equals("") ? "전체" : category1);
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.horizontal_listView);
			// Highlights only the tab whose tag equals the new category_id0 and restores the
			// others to the default colors.
			if( layout != null && layout.getChildCount() > 0 ){
				for( int i=0; i<layout.getChildCount(); i++ ){
					TextView tv = (TextView) layout.getChildAt(i);
					if( tv.getTag().equals( category_id0 ) ){
						tv.setBackgroundColor(Color.WHITE);
						tv.setTextColor(Color.parseColor("#e25041"));
					} else {
						tv.setBackgroundColor(Color.parseColor("#a2291f") );
						tv.setTextColor(Color.WHITE);
					}
						
				}
			}
			
			// initData runs after the category fields change, so the first page already uses the
			// new filters.
			initData();

			// Emptied at once so the panel shows no stale entries; the "all" tab has an empty id
			// and fetches nothing, so the list stays empty.
			subCategory.clear();
			if( category_id0 != null && !category_id0.equals("")){
				new CompanyList.GetNetworkCategories().execute("sub");
			}

		
		}
	};

	/**
	 * Holds the same list object as the subCategory field.
	 */
	class SubCategoryAdapter extends BaseAdapter { 
		private ArrayList<String[]> subArr; 
	    
		public SubCategoryAdapter ( ArrayList<String[]> subArr ) {
			this.subArr = subArr;
		}
		@Override
		public int getCount() { return subArr.size(); }
		@Override
		public Object getItem(int position) { return subArr.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Reuses row views and their Holder to avoid inflating and looking up views again;
			// only item1 is filled.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(CompanyList.this).inflate(R.layout.subcategory_item, null); 
				
				holder.item1 = (TextView)convertView.findViewById(R.id.subcategory_item1);
				holder.item2 = (TextView)convertView.findViewById(R.id.subcategory_item2);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			String[] item = subArr.get(position);
			
			holder.item1.setText(item[1]);
			holder.item1.setTag(item[0]);
			// The current subcategory is shown bold; an empty category_id1 matches the added "all"
			// row.
			if( category_id1.equals(item[0])){
				holder.item1.setTextAppearance(getApplicationContext(),R.style.boldText);
			}else{
				holder.item1.setTextAppearance(getApplicationContext(),R.style.normalText);
			}
			
			// The row position is stored as the view id so the shared click listener can find the
			// row in subArr.
			convertView.setId(position);
			convertView.setOnClickListener(onClickListener);

			return convertView;
		}
		class Holder{ 
			TextView item1, item2; 
		}
		private View.OnClickListener onClickListener = new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				int position = v.getId();

				String[] item = subArr.get(position);
				
				// Picking another subcategory updates the header and reloads; picking the current
				// one only closes the panel.
				if( !category_id1.equals( item[0] ) ){
					category_id1 = item[0];
					category1 = item[1];
					
					if( category1 != null && !category1.equals("")){
						LinearLayout layout = (LinearLayout) findViewById(R.id.category_main);
						// Labels containing "전체", such as the added first row, set the header to
						// "전체" instead of the full label.
						if( category1.indexOf("전체") > -1 ){
							((TextView)layout.getChildAt(0)).setText("전체");
						} else {
							((TextView)layout.getChildAt(0)).setText(category1);
						}
					}
					initData();
				}
				
				findViewById(R.id.subcategory_layout).performClick();
			} 
		};
	}
	
	@Override
	public void onBackPressed() {
		// An open subcategory panel is closed first, and only then does back go to the tab group.
		if( findViewById(R.id.subcategory_layout).getVisibility() == View.VISIBLE ){
			findViewById(R.id.subcategory_layout).performClick();
		} else {
			Tab1.group.back();
		}
		
	}
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // On RESULT_OK from LocationSetting this calls getCompanyList directly, so offset and the
	    // loaded rows are kept and the reply is appended.
	    if (requestCode == LocationSetting.identity) {
			if (resultCode == RESULT_OK) {
				getCompanyList();
			}
		}
		
	}
}

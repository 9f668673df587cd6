/*
 * Shows the signed-in user's coupons in a paged list, switching between coupons still held (type
 * 0) and coupons already used (type 1) with a two-button segment control. Each page is fetched off
 * the main thread by NetworkGetList and appended to couponArr on the main thread. The list adapter
 * reads couponArr by reference, so later pages only need a data-set change. Redeeming a coupon
 * runs NetworkUseCoupon, which on success resets the screen to the held list and reloads it from
 * offset 0. The expandable adapter and the image tasks read page-grouped data from coupon_list
 * instead.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.ImageDownloader;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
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
 * The activity is its own segment listener, so onCheckedChanged must compare the group before
 * acting. Paging state lives in package-private fields that the inner tasks and adapters read and
 * write directly.
 */
public class CouponMgmt extends ListActivity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Passed to the detail view on row clicks; true while the held list (type 0) is selected,
	 * false for the used list.
	 */
	private boolean useCoupon = true;

	/**
	 * Rebuilt by showList whenever couponArr is replaced, because the adapter keeps a reference to
	 * the list it was created with.
	 */
	private BaseAdapter adapter;
	/**
	 * Pages of rows, one JSONArray per page; read by the expandable adapter and image tasks
	 * through page index and row index.
	 */
	ArrayList<JSONArray> coupon_list = new ArrayList<JSONArray>();
	/**
	 * Flat list of every loaded row in server order. NetworkGetList appends to it only on the main
	 * thread, and the list adapter reads it by reference.
	 */
	ArrayList<JSONObject> couponArr = new ArrayList<JSONObject>();
	private PreferencesManager pm;
	/**
	 * Count of rows loaded so far; sent to the server as the starting offset of the next page.
	 */
	int offset = 0;
    /**
     * Pages loaded since the last reset. NetworkGetList uses it to choose between building a new
     * adapter (first page) and notifying the existing one.
     */
    int page = 0;
    /**
     * First visible row, recorded on every scroll so HttpNetworkImage can restore the position
     * after rebuilding the adapter.
     */
    int view_row;
    /**
     * Expected page size. A running offset that is not a multiple of it means the last page came
     * back short, so paging stops; for example 15 keeps going and 22 stops.
     */
    int row_cnt = 15;
    int coupon_type = 0;
    /**
     * Number of rows in the most recent page; 0 stops further scroll loads.
     */
    int count;
    /**
     * Gate that allows only one scroll-triggered load at a time. It is cleared before a load and
     * set again in every NetworkGetList result branch.
     */
    Boolean is_scroll;
    
    /**
     * Wires the scroll listener and segment control, resets paging state and loads the first page
     * of held coupons (coupon_type starts at 0).
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coupon_list);
		
		pm = new PreferencesManager(this);
		
		// Zero divider height so rows draw directly against each other.
		getListView().setDividerHeight(0);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

			public void onScroll(AbsListView v, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Saved on every scroll event, not just at the bottom, so a later rebuild can
				// return to the same spot.
				view_row = firstVisibleItem;
				// load the next page once the last row becomes visible
				if(firstVisibleItem+visibleItemCount==totalItemCount){
					// An empty last page means the server has nothing more to give.
					if(count==0)return;
					// Example with row_cnt 15: offset 30 passes, offset 37 returns because the
					// previous page held only 7 rows.
					if(offset%row_cnt!=0)return;
					// Without this gate every scroll event at the bottom would start another
					// request for the same offset.
					if(is_scroll){
						is_scroll = false;
						getList();
					}
				}
			}

			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
        });
        segmentText = (RadioGroup) findViewById(R.id.segment_text);
        segmentText.setOnCheckedChangeListener(this);
        // initMember must run before the first getList so offset, page and is_scroll start from
        // zero and true.
        initMember();
		getList();
		
	}
    
    private RadioGroup segmentText;
	/**
	 * The same handler serves both segment buttons; each branch clears paging state and shows an
	 * empty adapter, then loads page 0 of the chosen type.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group==segmentText){
			findViewById(R.id.coupon_empty).setVisibility(View.GONE);
			// A fresh list rather than clear(), so showList gives the new adapter its own empty
			// list.
			couponArr = new ArrayList<JSONObject>();
			switch (checkedId) {
			case R.id.button_one:
				useCoupon = true;
				initMember();
				showList();
				// coupon_type is read by the background request, so it has to be set before
				// getList and not after.
				coupon_type = 0;
				getList();
				break;
			case R.id.button_two:
				useCoupon = false;
				initMember();
				showList();
				coupon_type = 1;
				getList();
				break;
			}
		}
	}

    /**
     * Resets paging to the first page. It does not touch couponArr; callers that need an empty
     * list replace it themselves.
     */
    private void initMember(){
    	offset = 0;
		count = 0;
		coupon_list.clear();
		page = 0;
		view_row = 0;
		is_scroll=true;
	}
	
	/**
	 * Binds a new CouponListApapter to the current couponArr; needed after couponArr is replaced
	 * and on the first page of a load.
	 */
	private void showList(){
		adapter = new CouponListApapter(this, couponArr, offset, row_cnt);
		setListAdapter(adapter);
	}
	

	private NetworkGetList network;
	/**
	 * Starts one NetworkGetList for the current coupon_type and offset. A task cancelled through
	 * AsyncTask.cancel never gets onPostExecute, so its rows are never merged.
	 */
	private void getList(){
		// a load still running for the other list, or before a coupon was used, is dropped
		if(network!=null) network.cancel(false);
		network = new NetworkGetList();
    	network.execute("GetCouponList");
	}
	
	@Override
	public void onBackPressed() {
		// Back presses go to the hosting Tab5 activity; this activity has to run with a Tab5
		// parent or the cast throws.
		Tab5 parent = (Tab5) getParent();
		parent.onBackPressed();
	}
	
	
	/**
	 * Flat adapter over couponArr. Each row shows company, coupon name, short address, date range
	 * and an image, and a click on a row opens the coupon detail through MainTab.
	 */
	public class CouponListApapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private int offset;
		private int row_cnt;
		private Context mContext;
		/**
		 * Resource id of a fixed category icon; while it is 0, setDefaultImage looks the icon up
		 * in the local database.
		 */
		private int category_img = 0;
		
		/**
		 * One listener shared by every row. It does nothing when MainTab.mainTab is null, and
		 * otherwise passes the row's JSON, the current useCoupon flag and a new NetworkUseCoupon
		 * task to couponeDetailView.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// the row view id holds the item position
				int position = v.getId();
				if (MainTab.mainTab != null) {
					MainTab.mainTab.couponeDetailView(arr.get(position), useCoupon, new NetworkUseCoupon());
				}
			}
		};
		private ArrayList<JSONObject> arr;
		
		/**
		 * arr is kept by reference, so rows appended to the caller's list appear after
		 * notifyDataSetChanged.
		 */
		public CouponListApapter(Context context, ArrayList<JSONObject> arr, int offset, int row_cnt) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.arr = arr;
		}
		
		public int getCount() {
			return arr.size();
		}

		public Object getItem(int position) {
			return arr.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycles rows through CouponHolder, fills text from the row's JSON and chooses either a
		 * server image or a category icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        CouponHolder holder;
	        
	        if (convertView == null) {
	        	holder = new CouponHolder();
	        	
	        	convertView = mInflater.inflate(R.layout.coupon_list_item, null);
	        	
	        	holder.company = (TextView) convertView.findViewById(R.id.coupon_list_item_company);
	        	holder.content = (TextView) convertView.findViewById(R.id.coupon_list_item_content);
	        	holder.address = (TextView) convertView.findViewById(R.id.coupon_list_item_address);
	        	holder.date = (TextView) convertView.findViewById(R.id.coupon_list_item_date);
	        	holder.img = (ImageView) convertView.findViewById(R.id.coupon_list_item_img);
	        	
	        	// The image is a square a quarter of the screen wide; on a 1080-pixel-wide screen
	        	// it is 270 by 270.
	        	int size = mContext.getResources().getDisplayMetrics().widthPixels / 4;
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
	            holder.img.setLayoutParams(params);
	            holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			    convertView.setTag(holder);
			    
	        }else{
	        	holder = (CouponHolder)convertView.getTag();
	        }
	        
			// All rows reach this point, whether the view was freshly inflated or recycled, so
			// every field below is reset for the new position.
			JSONObject object = arr.get(position);

			holder.img.setVisibility(View.VISIBLE);
			
			try {
				String category_id = null;
				holder.company.setText(object.getString("c_name"));
				holder.content.setText(object.getString("name"));
				holder.address.setText(object.getJSONObject("compinfo").getString("addr_s"));
				holder.date.setText(object.getString("s_date") + " ~ " + object.getString("e_date"));
				try {
					// Takes the second category id. A missing compinfo, a missing category_ids or
					// a list with fewer than two entries throws and falls back to the default
					// image.
					category_id = object.getJSONObject("compinfo").getJSONArray("category_ids").getString(1);
					
					// A missing img_id makes getString throw, which also leads to the default
					// image in the catch below.
					if(object.getString("img_id")!=null){
						ImageDownloader.download(ILocalSingleton.svr_url+"/images/uc/get_c_image.php?type=auto&img_id="+object.getString("img_id"), holder.img);
					}else{
						setDefaultImage(holder.img, category_id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setDefaultImage(holder.img, category_id);
				}
			} catch (JSONException e) {
				Log.i(getPackageName(), "Exception >> " + e.getMessage());
				e.printStackTrace();
			}
		
			// Stores the position in the view id so the shared clickListener can find the row; the
			// id has to be reset on every bind because views are recycled.
			convertView.setId(position);
			convertView.setOnClickListener(clickListener);
			return convertView;
		}

		
		/**
		 * Opens the local iLocal_zip.sqlite database and reads img_id for the category from
		 * t_comp_cat_sub. It then loads the drawable named after that value with an "_s" suffix,
		 * so a value x loads drawable x_s.
		 */
		private void setDefaultImage(ImageView image, String category_id) {
			if(category_img!=0){
				image.setBackgroundResource(category_img);
			}else{
				
				SQLiteDatabase db = mContext.openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
				Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[]{String.valueOf(category_id)});
				((Activity) mContext).startManagingCursor(cs); 
		        if(cs.moveToFirst()) { 
		            do { 
		            	// When several rows match, each one replaces the bitmap, so the last row
		            	// wins.
		            	image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), 
		            			mContext.getResources().getIdentifier(cs.getString(0).trim()+"_s", "drawable", "com.solberio.allilocal")));
		            } while (cs.moveToNext()); 
		        } 
		        ((Activity) mContext).stopManagingCursor(cs);
		        // The cursor is unmanaged before being closed so the activity does not try to
		        // manage a closed cursor.
		        cs.close();
				db.close();
			
			
			}
		}
		class CouponHolder {
			TextView company;
			TextView content;
			TextView address;
			TextView date;
			ImageView img;
		}
	}
	
	
	
	  /**
	   * Loads one page of the user's coupons. The background step returns 0 on success, the
	   * server's positive err code on a server-reported error, or 100 on any exception, including
	   * network, read and JSON failures.
	   */
	  private class NetworkGetList extends AsyncTask<String, String, Integer> { 
			private ProgressBar pro_bar;
			private int page_num;
			private int cnt;
			private ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
			
			@Override
			protected void onPostExecute(Integer result) {
				// The progress bar is hidden whatever the result, since onPreExecute always shows
				// it.
				pro_bar.setVisibility(View.GONE);
				// On both failure branches is_scroll is set back to true, so scrolling to the
				// bottom retries the same offset.
				if(result==100){
		    		Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
		    		toast.show();
		    		is_scroll=true;
		    	}else if(result>0){
		    		Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
		    		toast.show();
		    		is_scroll=true;
		    	}else{
		    		// the page reaches the list the adapter reads here, on the main thread
		    		count = cnt;
		    		// offset moves by the size of this page; for example, a first page of 15 makes
		    		// the next request start at 15.
		    		offset += count;
		    		// rows were filled in the background but are merged only here, so couponArr is
		    		// only ever modified on the main thread.
		    		couponArr.addAll(rows);
		    		page++;
		    		page_num=page;
					
		    		// The empty message depends on coupon_type, with one text for held coupons and
		    		// one for used coupons.
		    		if(couponArr.size()==0){
		    			TextView text = (TextView) findViewById(R.id.coupon_empty_text);
			    		if(coupon_type==0)
			    			text.setText(R.string.t_empty_have_coupon);
			    		else
			    			text.setText(R.string.t_empty_end_coupon);
		    			findViewById(R.id.coupon_empty).setVisibility(View.VISIBLE);
		    		}
		    		else{
		    			findViewById(R.id.coupon_empty).setVisibility(View.GONE);
		    		}
		    		
		    		// Only the first page needs a new adapter; later pages are already visible
		    		// through the shared couponArr reference.
		    		if(page>1)
		    			adapter.notifyDataSetChanged();
		    		else
		    			showList();
		    		
		    		is_scroll=true;
		    	}
			}


			

			@Override
			protected void onPreExecute() {
				// The progress bar is looked up on each run because a new task object is created
				// for every page.
				pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
				pro_bar.setVisibility(View.VISIBLE);

			}


			@Override
			protected Integer doInBackground(String... params) {
				return getCouponList();
			}

			
			/**
			 * Posts u_id, type and offset as a UTF-8 form to get_user_coupon_list.php and parses
			 * the whole reply as one JSON object holding err, cnt and ret.
			 */
			private Integer getCouponList(){
				try{
			        HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			        // Connection timeout of 10000 milliseconds (10 seconds), set on the client
			        // returned by CustomHttpClient.
			        http_client.getParams().setParameter("http.connection.timeout", 10000);
			        HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_user_coupon_list.php");
			        List<NameValuePair> name_value = new ArrayList<NameValuePair>();
		            // The user is identified by the e-mail saved in PreferencesManager.
		            name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
		            name_value.add(new BasicNameValuePair("type", Integer.toString(coupon_type)));
		            name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));
		            
		            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
		            http_post.setEntity(entityRequest);
		            HttpResponse response = http_client.execute(http_post);

		            // The body is read line by line and rejoined with newlines before parsing, so
		            // a reply split across lines still parses as one JSON object.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),8);
	
	               
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null; ) {
					    builder.append(line).append("\n");
					}
					JSONObject jObject = new JSONObject(builder.toString());
					Log.i(getPackageName(), "response >> " + jObject.toString());
					// When err is positive the method returns before cnt and rows are touched, so
					// an error leaves the paging state unchanged.
					int err = jObject.getInt("err");
					if( err > 0 )return err;
					
					// cnt becomes the page size that onScroll checks; ret holds the row objects.
					cnt = jObject.getInt("cnt");
					
					JSONArray ret = jObject.getJSONArray("ret");
					for (int i=0; i<ret.length(); i++) {
						rows.add(ret.getJSONObject(i));
					}
				}catch(Exception e){
					return 100;
				}
				return 0;
			}


	 }

	/**
	 * Downloads a thumbnail and attaches it to couponArr[index] under the key image. The params
	 * are img_id, index as a decimal string, and a type of c or ci.
	 */
	private class HttpNetCompanyImage extends AsyncTask<String , String ,Boolean>{
		private String img_id;
		private String img_type;
		private BitmapDrawable image;
		private int index;
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Integer.parseInt throws on a non-numeric index; the exception is not caught here.
			img_id = params[0];
			index = Integer.parseInt(params[1]);
			img_type = params[2];
			return httpImageGet(img_id, img_type);
		}
		
		private Boolean httpImageGet(String img_id, String img_type){
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = null;
				// The type chooses the base URL, c_img_url or ci_img_url, case-insensitively. Any
				// other value leaves http_get null.
				if(img_type.equalsIgnoreCase("c")){
					http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=t&img_id="+img_id);
				}else if(img_type.equalsIgnoreCase("ci")){
					http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t&img_id="+img_id);
				}
				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				final InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			}catch(MalformedURLException e){
				return false;
			}catch(IOException e){
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				try{
					// Any failure while storing is ignored, including an index beyond the list
					// after couponArr was replaced.
					couponArr.get(index).put("image", image);
				}catch(Exception e){
					
				}
			}
		}

	}
	
	/**
	 * Downloads a thumbnail and sets it as image on the compinfo of every row in page working_page
	 * of coupon_list whose compinfo img_id matches. The params are img_id, page and type.
	 */
	private class HttpNetworkCompanyImage extends AsyncTask<String , String ,Boolean>{
		private String img_id;
		private String img_type;
		private BitmapDrawable image;
		private int working_page;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			img_type = params[2];
			return httpImageGet(img_id, img_type);
		}
		
		private Boolean httpImageGet(String img_id, String img_type){
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = null;
				if(img_type.equalsIgnoreCase("c")){
					http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=t&img_id="+img_id);
				}else if(img_type.equalsIgnoreCase("ci")){
					http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t&img_id="+img_id);
				}
				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				final InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			}catch(MalformedURLException e){
				return false;
			}catch(IOException e){
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Does nothing unless the download succeeded and coupon_list holds at least one page.
			if(result && coupon_list!=null && coupon_list.size()!=0){
				for(int i=0; i<coupon_list.get(working_page).length(); i++){
					JSONObject element = null;
			    	try {
						element = coupon_list.get(working_page).getJSONObject(i);
					} catch (JSONException e) {
					}
					
			    	try{
						// Several rows of the same company share one img_id, so every matching row
						// receives the same drawable.
						if(element.getJSONObject("compinfo").getString("img_id").equals(img_id)){
							element.getJSONObject("compinfo").put("image", image);
						}
			    	}catch(JSONException e){
			    		
			    	}
				}
			}
		}

	}
	
	/**
	 * Downloads a thumbnail from c_img_url and sets it as image on every matching row of page
	 * working_page in coupon_list, then rebuilds the list. A failure shows the network error
	 * toast.
	 */
	private class HttpNetworkImage extends AsyncTask<String , String ,Boolean>{
		private String img_id;
		private BitmapDrawable image;
		private int working_page;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}
		
		private Boolean httpImageGet(String img_id){
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Always uses the c image URL; this task has no type parameter.
				HttpGet http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=t&img_id="+img_id);
				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				final InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			}catch(MalformedURLException e){
				return false;
			}catch(IOException e){
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
		    	Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				// The lookup is skipped when coupon_list holds no pages, but the list is still
				// rebuilt below.
				if(coupon_list.size()!=0){
					for(int i=0; i<coupon_list.get(working_page).length(); i++){
						JSONObject element = null;
				    	try {
							element = coupon_list.get(working_page).getJSONObject(i);
						} catch (JSONException e1) {
						}
						
				    	try{
							if(element.getString("img_id").equals(img_id)){
								element.put("image", image);
							}
				    	}catch(JSONException e){
				    		
				    	}
					}
				}
				// A rebuilt adapter starts scrolled to the top, so the position saved in view_row
				// is restored right after.
				showList();
				getListView().setSelection(view_row);
			}
		}

	}
	
	
	
	  /**
	   * Marks one coupon as used on the server. On success it switches back to the held list and
	   * reloads it from offset 0; failures show a toast and leave the list unchanged.
	   */
	  private class NetworkUseCoupon extends AsyncTask<String, String, Integer> { 
			private ProgressDialog dialog;
			private String coupon_id;
			@Override
			protected void onPostExecute(Integer result) {
				// The dialog opened in onPreExecute is closed before the result is checked, so it
				// also closes on failure.
				dialog.cancel();
				
				if(result==100){
		    		Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
		    		toast.show();
		    	}else if(result>0){
		    		Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_LONG);
		    		toast.show();
		    	}else if(result==0){
		    		Toast toast = Toast.makeText(getApplicationContext(), "사용되었습니다.", Toast.LENGTH_LONG);
		    		toast.show();
		    		
		    		// Same reset sequence as choosing the first segment button: a new empty list,
		    		// held type, state reset, empty adapter, then a reload.
		    		couponArr = new ArrayList<JSONObject>();
		    		useCoupon = true;
					initMember();
					showList();
					coupon_type = 0;
		    		
		    		getList();
		    	}
			}

			@Override
			protected void onPreExecute() {
				// The dialog is created on Tab5.group, not on this activity.
				dialog = ProgressDialog.show(Tab5.group, "", 
		                "Setting data. Please wait...", true);

			}


			@Override
			protected Integer doInBackground(String... params) {
				coupon_id = params[0];
				return useCoupon();
			}
			
			/**
			 * useCoupon() here is the method; the boolean field of the same name is a separate
			 * member. Posts my_coupon_id to use_coupon.php and maps the reply the same way as
			 * getCouponList: 0, the server's err, or 100.
			 */
			private Integer useCoupon(){
				try{
			        HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			        http_client.getParams().setParameter("http.connection.timeout", 10000);
			        HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/use_coupon.php");
			        List<NameValuePair> name_value = new ArrayList<NameValuePair>();
		            name_value.add(new BasicNameValuePair("my_coupon_id", coupon_id));
		            
		            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
		            http_post.setEntity(entityRequest);
		            HttpResponse response = http_client.execute(http_post);

		            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),8);
	
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null; ) {
					    builder.append(line).append("\n");
					}
					JSONObject jObject = new JSONObject(builder.toString());
					int err = jObject.getInt("err");
					// A reply with err 0 or a negative err falls through to return 0 and counts as
					// success.
					if( err > 0 )return err;
				}catch(Exception e){
					return 100;
				}
				return 0;
			}


	 }
	
	
	  
	  /**
	   * Expandable view over the pages in src_list. Each group is one coupon with its name,
	   * prices, date range and status badge, and its single child holds company details, use rules
	   * and the redeem button.
	   */
	  public class CouponExpandableApapter extends BaseExpandableListAdapter{
		  private LayoutInflater mInflater;
		  private int offset;
		  private int row_cnt;
		  ArrayList<JSONArray> src_list;
		  /**
		   * offset fixes the group count when the adapter is created, so rows loaded afterwards
		   * need a new adapter to appear.
		   */
		  public CouponExpandableApapter(Context context, ArrayList<JSONArray> src_list, int offset, int row_cnt) {
			  mInflater = LayoutInflater.from(context);
			  this.offset = offset;
			  this.row_cnt = row_cnt;
			  this.src_list = src_list;
		  }

			
			/**
			 * Maps the group to its page and row. For example, groupPosition 17 with row_cnt 15
			 * gives page 1, row 2; returns null if that row cannot be read.
			 */
			public Object getChild(int groupPosition, int childPosition) {
				JSONObject object = null;
				// groups are stored page by page, row_cnt items per page
				int page_num = groupPosition/row_cnt;
				int index = groupPosition % row_cnt;
				
				try {
					object = src_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					
				}
				
				return object;
			}

			public long getChildId(int arg0, int arg1) {
				return 0;
			}
            class ChildViewHolder{
            	RelativeLayout company_detail;
            	TextView c_name, c_addr, c_distance, c_score, c_score_cnt, pin, ex_date, ex_child1, ex_child2, ex_child3, ex_child10;
            	ImageView c_img, ex_child4;
            	RatingBar c_rating;
            	Button button1;
            	
            }
            
			/**
			 * Binds the child of one coupon. What it shows depends on the outer coupon_type at
			 * bind time; returns null if the row cannot be read.
			 */
			public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
					View convertView, ViewGroup parent) {

				final ChildViewHolder holder;
				if(convertView == null){
					holder = new ChildViewHolder();
					convertView = mInflater.inflate(R.layout.coupon_my_list_child, null);
					holder.company_detail = (RelativeLayout) convertView.findViewById(R.id.company_detail);
					holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
					holder.c_distance = (TextView) convertView.findViewById(R.id.c_distance);
					holder.c_addr = (TextView) convertView.findViewById(R.id.c_addr);
					holder.c_score = (TextView) convertView.findViewById(R.id.c_score);
					holder.c_score_cnt = (TextView) convertView.findViewById(R.id.c_score_cnt);
					holder.c_rating = (RatingBar) convertView.findViewById(R.id.c_rating);
					holder.c_img = (ImageView) convertView.findViewById(R.id.c_img);

					holder.button1 = (Button) convertView.findViewById(R.id.button1);
					
					holder.ex_date = (TextView) convertView.findViewById(R.id.date);
					holder.ex_child1 = (TextView) convertView.findViewById(R.id.ex_child1);
					holder.ex_child2 = (TextView) convertView.findViewById(R.id.ex_child2);
					holder.pin = (TextView) convertView.findViewById(R.id.pin);
					
					holder.ex_child3 = (TextView) convertView.findViewById(R.id.ex_child3);
					holder.ex_child4 = (ImageView) convertView.findViewById(R.id.ex_child4);
					holder.ex_child10 = (TextView) convertView.findViewById(R.id.ex_child10);
					convertView.setTag(holder);
				}else{
					holder = (ChildViewHolder) convertView.getTag();
				}

				final JSONObject item;
				// Same mapping as getChild; page_num and index are captured by the click handlers
				// below, which read coupon_list and not src_list.
				int page_num = groupPosition/row_cnt;
				int index = groupPosition % row_cnt;
				try {
					item = src_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					return null;
				}
				
				// Held coupons get a redeem button, PIN, usable hours and per-person limit; used
				// coupons hide those views.
				if(coupon_type==0){
					
					String password = null;
					try {
						password = item.getString("password");
					} catch (JSONException e1) {
					}
					// A missing or empty password means redeeming needs only a confirmation
					// dialog; otherwise the password typed by the user must match.
					if(password==null || password.length()==0){
						holder.button1.setOnClickListener(new View.OnClickListener(){
						    /**
						     * 아이코포사용처리를 온클릭시에 처리해준다.
						     */
							public void onClick(View v) {

								AlertDialog.Builder builder = new AlertDialog.Builder(Tab5.group);
								builder.setTitle(R.string.alert_take_coupon_title).setMessage(R.string.alert_take_coupon_body)
										   .setCancelable(false)
										   .setPositiveButton("확인", new DialogInterface.OnClickListener() {
										       public void onClick(DialogInterface dialog, int id) {
										    	   try {
									    		    	// The coupon id is read from coupon_list at click
									    		    	// time, using the position captured when the view
									    		    	// was bound.
									    		    	NetworkUseCoupon network = new NetworkUseCoupon();
													    network.execute(coupon_list.get(page_num).getJSONObject(index).getString("_id"));
												    } catch (JSONException e) {
												    }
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
					}else{
						/**
						 * 비밀번호 처리
						 */
						holder.button1.setTag(password);
						// The password travels in the button's tag, so the listener reads whatever
						// password was bound to this view most recently.
						holder.button1.setOnClickListener(new View.OnClickListener(){

							public void onClick(View v) {
								String password = (String) v.getTag();
								
								Context mContext = Tab5.group;
								
								LayoutInflater inflater                 = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
								View            layout                  = inflater.inflate(R.layout.use_coupon_dialog, (ViewGroup)findViewById(R.id.layout_root));

								final EditText edit1 = (EditText) layout.findViewById(R.id.edit1);
								
								
								final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setView(layout);
								builder.setTitle(R.string.alert_take_coupon)
										   .setPositiveButton("확인", new DialogInterface.OnClickListener() {
											       public void onClick(DialogInterface dialog, int id) {
											    	   // The typed text is trimmed and compared ignoring
											    	   // case. Empty input and a mismatch each show a
											    	   // toast, leave the dialog and send nothing.
											    	   if(edit1.getText().toString().trim().length()==0)
												    		Toast.makeText(getApplicationContext(), "비밀번호를 입력하세요.", Toast.LENGTH_SHORT).show();
												    	else if(!edit1.getText().toString().trim().equalsIgnoreCase(password))
												    		Toast.makeText(getApplicationContext(), "비밀번호가 틀립니다. 정확히 입력하세요.", Toast.LENGTH_SHORT).show();
												    	else{
											    		   try {
													    		    	NetworkUseCoupon network = new NetworkUseCoupon();
																    network.execute(coupon_list.get(page_num).getJSONObject(index).getString("_id"));
																    
												   			} catch (JSONException e) {
												   				
												   			}
											    	   }
												   }
											   })
										   .setNegativeButton("취소", new DialogInterface.OnClickListener() {
										       public void onClick(DialogInterface dialog, int id) {
										       }
										   });
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								
							}
						});
					}
						
					try {
						holder.pin.setText("핀번호  : " + item.getString("pin"));
					} catch (JSONException e) {
						holder.pin.setVisibility(View.GONE);
					}

					try {
						holder.ex_date.setText("사용가능 시간 : " + item.getString("s_time") + " ~ " + item.getString("e_time"));
					} catch (JSONException e) {
						holder.ex_date.setText("");
					}
					try {
						// A negative cnt_person shows the unlimited text; otherwise the count is
						// shown with its unit.
						int cnt = item.getInt("cnt_person");
						if(cnt<0)
							holder.ex_child1.setText("1인당 발급가능 쿠폰 수 :  무제한");
						else
							holder.ex_child1.setText("1인당 발급가능 쿠폰 수 : "+cnt+"장");
					} catch (JSONException e) {
						holder.ex_child1.setText("");
					}
				}else if(coupon_type==1){

					// These views are hidden for used coupons; the held branch above never sets
					// them visible again.
					holder.ex_date.setVisibility(View.GONE);
					holder.button1.setVisibility(View.GONE);
					holder.ex_child1.setVisibility(View.GONE);
				}
					
				
				
				try {
					holder.c_name.setText(item.getJSONObject("compinfo").getString("name"));	
				} catch (JSONException e) {
					holder.c_name.setText("");
				}
				try{
					// Below 1000 the value is shown in metres, e.g. 850 gives "(850m)". Otherwise
					// it is divided by 1000 and formatted with one decimal, e.g. 1234 gives
					// "(1.2km)".
					int distance = item.getJSONObject("compinfo").getInt("distance");
					if(distance<1000){
						holder.c_distance.setText("("+distance+"m)");	
					}else{
						NumberFormat km = new DecimalFormat("###.#");
						holder.c_distance.setText("("+km.format((float)distance/1000)+"km)");
					}
					
				}catch (JSONException e) {
					holder.c_distance.setText("");
				}
				try{
					holder.c_addr.setText(item.getJSONObject("compinfo").getString("addr_s"));
				}catch (JSONException e) {
					holder.c_addr.setText("");
				}
				
				try{
					// The score is shown with at most one decimal, and the rating bar gets half of
					// it; a score of 8.6 shows 4.3 stars.
					NumberFormat score = new DecimalFormat("##.#");
					holder.c_score.setText(""+score.format(item.getJSONObject("compinfo").getDouble("score")));	
					holder.c_rating.setRating((float)item.getJSONObject("compinfo").getDouble("score")/2);
				}catch (JSONException e) {
					holder.c_score.setText("0");
					holder.c_rating.setRating(0);
				}
				
				try{
					holder.c_score_cnt.setText("/"+item.getJSONObject("compinfo").getInt("cin_cnt")+"명");
				}catch (JSONException e) {
					holder.c_score_cnt.setText("/0명");
				}
				
				
				String category_id = null;
				try {
					category_id = item.getJSONObject("compinfo").getJSONArray("category_ids").getString(1);
					// Uses the downloaded drawable when compinfo carries a non-null image.
					// Otherwise the category icon from the local database is set as the
					// background.
					if(item.getJSONObject("compinfo").getString("img_id")!=null && !item.getJSONObject("compinfo").isNull("image")){
						holder.c_img.setVisibility(View.VISIBLE);
						holder.c_img.setBackgroundDrawable((Drawable) item.getJSONObject("compinfo").get("image"));
					}else{
						// Same lookup as setDefaultImage: img_id from t_comp_cat_sub, with the
						// drawable named by that value plus "_s".
						SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						
						Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[]{String.valueOf(category_id)});
						startManagingCursor(cs); 
						if(cs.moveToFirst()) { 
							do { 
								holder.c_img.setBackgroundResource(getResources().getIdentifier(cs.getString(0).trim()+"_s", "drawable", "com.solberio.allilocal"));
								
							} while (cs.moveToNext()); // false: 데이타 읽기 끝 
						} 
	
						stopManagingCursor(cs);
						cs.close();
						db.close();
						
					}
				} catch (JSONException e) {
					SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
					
					Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[]{String.valueOf(category_id)});
					startManagingCursor(cs); 
					if(cs.moveToFirst()) { 
						do { 
							holder.c_img.setBackgroundResource(getResources().getIdentifier(cs.getString(0).trim()+"_s", "drawable", "com.solberio.allilocal"));
							
						} while (cs.moveToNext()); // false: 데이타 읽기 끝 
					} 
					
					stopManagingCursor(cs);
					cs.close();
					db.close();
				}
				
				// Any failure reading the company leaves the screen as is. Otherwise the company
				// is stored on the ILocalSingleton instance for CompanyDetail to pick up when the
				// activity starts.
				holder.company_detail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						    try {
						    	ILocalSingleton.getInstance().company_detail = coupon_list.get(page_num).getJSONObject(index).getJSONObject("compinfo");
							} catch (Exception e) {
								return;
							}
							Intent i = new Intent(CouponMgmt.this, CompanyDetail.class);
							startActivity(i);
						}
				});
				
				try {
					holder.ex_child2.setText(item.getString("detail"));
				} catch (JSONException e) {
					holder.ex_child2.setText("");
				}
				
				try {
					holder.ex_child3.setText(item.getString("attention"));
				} catch (JSONException e) {
					holder.ex_child3.setText("");
				}
				
				try {
					
					// A row without an image key makes get throw, which hides the image and
					// ex_child10 together.
					holder.ex_child4.setImageDrawable((Drawable) item.get("image"));
					holder.ex_child4.setVisibility(View.VISIBLE);
					holder.ex_child10.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					holder.ex_child4.setImageDrawable(null);
					holder.ex_child4.setVisibility(View.GONE);
					holder.ex_child10.setVisibility(View.GONE);
				}
				
				
				return convertView;
			}
			
			/**
			 * Every coupon has exactly one child, the detail panel.
			 */
			public int getChildrenCount(int arg0) {
				return 1;
			}
			
			
			/**
			 * Same page and row mapping as getChild; returns null for an unreadable row.
			 */
			public Object getGroup(int groupPosition) {
				
				JSONObject object = null;
				int page_num = groupPosition/row_cnt;
				int index = groupPosition % row_cnt;
				
				try {
					object = src_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					
				}
			
				return object;
			}
			
			/**
			 * The group count is the offset passed when the adapter was created, not the current
			 * size of src_list.
			 */
			public int getGroupCount() {
				return offset;
			}
			
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			
			class GroupViewHolder{
				TextView ex_group1, ex_group2, ex_group3, ex_group4, price_text, ex_group6, ex_group11;
				
				ImageView ex_group5;
            	
            }

			/**
			 * Binds the coupon header: arrow state, name, prices, date range and a status badge
			 * chosen by the outer coupon_type.
			 */
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				GroupViewHolder holder;
				
                
				if(convertView == null){
					holder = new GroupViewHolder();
					convertView = mInflater.inflate(R.layout.detail_coupon_list_group, null);
					
					holder.ex_group1 = (TextView) convertView.findViewById(R.id.ex_group1);
					holder.ex_group2 = (TextView) convertView.findViewById(R.id.ex_group2);
					holder.ex_group3 = (TextView) convertView.findViewById(R.id.ex_group3);
					holder.ex_group4 = (TextView) convertView.findViewById(R.id.ex_group4);
					holder.ex_group5 = (ImageView) convertView.findViewById(R.id.ex_group5);
					holder.ex_group6 = (TextView) convertView.findViewById(R.id.ex_group6);
					holder.price_text = (TextView) convertView.findViewById(R.id.price_text);
					holder.ex_group11 = (TextView) convertView.findViewById(R.id.ex_group11);
					convertView.setTag(holder);
				}else{
					holder = (GroupViewHolder) convertView.getTag();
				}
			
				// The arrow shows the expansion state and is set on every bind because the view
				// may be recycled.
				if(isExpanded){
					holder.ex_group5.setImageResource(R.drawable.arrow_up);
				}else{
					holder.ex_group5.setImageResource(R.drawable.arrow_down);
				}
				
				JSONObject item;
				int page_num = groupPosition/row_cnt;
				int index = groupPosition % row_cnt;
				
				try {
					item = src_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					return null;
				}
			
				try {
					holder.ex_group1.setText(item.getString("name"));
				} catch (JSONException e) {
					holder.ex_group1.setText("");
				}
				
				
				try {
					// Prices are shown only when old_price is positive. The old price is struck
					// through and both use "#,###", so 15000 shows as "15,000" followed by the
					// unit.
					if(item.getInt("old_price")>0){
						holder.price_text.setVisibility(View.VISIBLE);
						DecimalFormat df = new DecimalFormat("#,###");
						String price = df.format(item.getInt("old_price"));
						// The strike-through flag is added to the existing paint flags without
						// clearing anything else.
						holder.ex_group2.setPaintFlags(holder.ex_group2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						holder.ex_group2.setText(price + "원");
						holder.ex_group2.setVisibility(View.VISIBLE);
						
						DecimalFormat df2 = new DecimalFormat("#,###");
						String price2 = " " + df2.format(item.getInt("new_price"));
						holder.ex_group6.setText(price2 + "원");
						holder.ex_group6.setVisibility(View.VISIBLE);
					}else{
						holder.ex_group2.setVisibility(View.INVISIBLE);
						holder.ex_group6.setVisibility(View.INVISIBLE);
						holder.price_text.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					holder.ex_group2.setVisibility(View.INVISIBLE);
					holder.ex_group6.setVisibility(View.INVISIBLE);
					holder.price_text.setVisibility(View.INVISIBLE);
				}
				
				try {
					holder.ex_group3.setText("기간 : " + item.getString("s_date") + " ~ " + item.getString("e_date"));
				} catch (JSONException e) {
					holder.ex_group3.setText("");
				}

				
				
				
				// Held coupons show their days value on the badge; used coupons show a fixed used
				// label.
				if(coupon_type==0){
					try {
							holder.ex_group4.setBackgroundResource(R.drawable.coupon_state);
							holder.ex_group4.setText(item.getString("days")+"일");
						} catch (JSONException e) {
							holder.ex_group4.setBackgroundResource(R.drawable.coupon_state);
							holder.ex_group4.setText("");
						}
				}else if(coupon_type==1){
					holder.ex_group4.setBackgroundResource(R.drawable.coupon_state);
					holder.ex_group4.setText("사용완료");
				}
				
				return convertView;
			}

			/**
			 * Ids are group positions, which stay stable only while rows are appended and never
			 * reordered.
			 */
			public boolean hasStableIds() {
				return true;
			}
			/**
			 * Children are not selectable as list items; taps are handled by the listeners on the
			 * redeem button and the company panel.
			 */
			public boolean isChildSelectable(int arg0, int arg1) {
				return false;
 			}
		  

    }
}

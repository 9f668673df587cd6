/*
 * Shows the stored user's product entries as an endlessly scrolling list, loaded page by page from
 * the server's point-list endpoint. Each reply is kept as one JSONArray in product_list, so a
 * position maps to a page by dividing by row_cnt and to a row by the remainder; this holds while
 * every page but the last has exactly row_cnt rows. offset counts loaded rows, is sent as the next
 * request's offset and sizes the adapter, which adds a loader row while offset is a whole number
 * of pages. Reaching that row fetches the next page, then per-row image downloads fill in
 * thumbnails, each rebuilding the adapter.
 */
package com.solberio.allilocal.tab5;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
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
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProductList extends ListActivity {
	private PreferencesManager pm;
	
	/**
	 * Row count of the most recently fetched page, taken from the reply's "cnt"; while it is 0 the
	 * scroll listener requests nothing more.
	 */
	int count;

	/**
	 * One JSONArray per fetched page, in request order; the adapter holds this same list object,
	 * not a copy.
	 */
	ArrayList<JSONArray> product_list = new ArrayList<JSONArray>();
	
	/**
	 * Rows loaded so far, summed from each page's count. A value that is not a multiple of row_cnt
	 * means the last page was short, so no further page is requested.
	 */
	int offset = 0;
	int page = 0;
	/**
	 * Page size that all position arithmetic assumes.
	 */
	int row_cnt = 15;
	/**
	 * First visible row, recorded on every scroll so it can be restored after showList swaps in a
	 * new adapter.
	 */
	int view_row;
	
	/**
	 * Gate against a second fetch while one is running: cleared when a fetch starts and set back
	 * to true in every branch of its onPostExecute.
	 */
	Boolean is_scroll;

	private ProductAdapter adapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_product_list);
		
		pm = new PreferencesManager(this);
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Fires when the last row, the loader row, is in view and the previous page was
				// full. With offset 30 and count 15 there are 31 rows, so seeing row 30 starts
				// exactly one request.
				if ( (firstVisibleItem + visibleItemCount) == totalItemCount && count != 0 && offset%row_cnt == 0 && is_scroll) {
					is_scroll = false;
					getProductList();
				}

			}
		});
		
		// initMember must run before showList so the adapter is built over the cleared list and a
		// zero offset; the first fetch then fills page 0.
		initMember();
		showList();
		getProductList();
	}
	
	private void initMember() {
		TextView tv = (TextView) findViewById(android.R.id.empty);
		tv.setText("상품 리스트를 가져오는 중입니다.");
		
		offset = 0;
		count = 0;
		product_list.clear();
		page = 0;
		view_row = 0;
		is_scroll = true;
	}

	/**
	 * A new adapter is built each time because ProductAdapter copies offset when constructed;
	 * notifyDataSetChanged alone would keep the old row count.
	 */
	private void showList() {
		adapter = new ProductAdapter(MyProductList.this, product_list, offset, row_cnt);
		setListAdapter(adapter);
	}

	private void getProductList() {
		NetworkGetProductList nGetProductList = new NetworkGetProductList();
		// The string argument is not read by doInBackground.
		nGetProductList.execute("GetCompanyList");
	}
	
	@Override
	public void onBackPressed() {
		// The cast throws when the parent is not a Tab5 and the call throws when there is no
		// parent; in either case the activity simply finishes.
		try {
			final Tab5 parent = (Tab5) getParent();
            parent.onBackPressed();
        } catch (Exception e) {
            finish();
        }    
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Same page and row arithmetic as the adapter: position 31 gives page 2, row 1.
		int page_num = position/row_cnt;
		int index = position%row_cnt;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("product_id", product_list.get(page_num).getJSONObject(index).getString("_id"));
			
			Intent i = new Intent(MyProductList.this, MyProductDetail.class);
			i.putExtras(bundle);

			startActivity(i);
		} catch (Exception e) {
			// the loader row maps to a page not yet fetched: the tap is ignored
		}
	}
	
	/**
	 * Downloads one thumbnail. params are the URL held in a row's "image" field and the page index
	 * as a string; on success the drawable is stored under "get_image" in every row of that page
	 * with the same URL, where getView reads it.
	 */
	private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {
		private String img_id;
		private BitmapDrawable image;
		private int working_page;
		
		@Override
		protected void onPreExecute() {}
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0]; //img_id
			working_page = Integer.parseInt(params[1]); //page_num
			return httpImageGet(img_id);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A failed download changes nothing, so the row stays without an image.
			if ( result ) {
				if ( product_list!=null && product_list.size() != 0 ) {
					for ( int i=0; i<product_list.get(working_page).length(); i++ ) {
						JSONObject p_obj = null;
						try { p_obj = product_list.get(working_page).getJSONObject(i); } catch (JSONException e) {}
						
						try {
							if ( p_obj.getString("image").equals(img_id) ) {
								p_obj.put("get_image", image);
							}
						} catch (JSONException e) {}
					}
				}
				
				// Rebuilding the adapter redraws rows with the new drawable; setSelection returns
				// to the row that was on top, since a new adapter would reset the scroll.
				showList();
				getListView().setSelection(view_row);
			}
		}
		
		private Boolean httpImageGet(String img_id) {
			Boolean _r = true;
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// The image id is used directly as the request URL.
				HttpGet http_get = new HttpGet(img_id);

				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				InputStream stream = entityResponse.getContent();
				
				image = new BitmapDrawable(BitmapFactory.decodeStream(stream));
				stream.close();
			} catch (MalformedURLException e) {
				_r = false;
			} catch (IOException e) {
				_r = false;
			}
			
			return _r;
		}
	}

	/**
	 * Fetches the page at the current offset. doInBackground returns 0 on success, the server's
	 * "err" when it is positive, or 100 for any exception; on success it has already appended the
	 * page and recorded its index in page_num.
	 */
	private class NetworkGetProductList extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		private int page_num;
		
		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
			// The spinner is used only for the first page; later pages show the adapter's loader
			// row instead.
			if ( offset == 0 ) pro_bar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return getProductList();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			TextView tv = (TextView) findViewById(android.R.id.empty);
			// Switches the empty text from the loading message to the no-rows message; the list
			// shows it only while the adapter has no rows.
			tv.setText(R.string.t_no_row);
			tv.setVisibility(View.VISIBLE);
			pro_bar.setVisibility(View.GONE);
			
			if ( result == 100 ) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
				
			} else if ( result > 0 ) {
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
				
			} else {
				// offset grows by this page's count before showList so the new adapter sizes
				// itself from it: a first page of 15 gives 15 rows plus a loader row, one of 7
				// gives 7 rows and none.
				offset = offset+count;
				showList();
				getListView().setSelection(view_row);
				
				// One image task per row of the new page with a non-empty "image"; rows lacking
				// the field are skipped.
				for ( int i=0; i<product_list.get(page_num).length(); i++ ) {
					String img_id;
					try { img_id = product_list.get(page_num).getJSONObject(i).getString("image"); }
					catch (JSONException e) { continue; }
					
					if ( img_id.compareTo("") != 0 ) new HttpNetworkImage().execute(img_id, page_num+"");
				}
				is_scroll = true;
			}
		}
		
		private Integer getProductList() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Ten-second connection timeout; a timeout surfaces as an exception and therefore
				// as code 100.
				http_client.getParams().setParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, 10000 );
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_my_point_list.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				// type is fixed at "1" for this list.
				name_value.add(new BasicNameValuePair("type", "1"));
				name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));
				
				UrlEncodedFormEntity entityRequest;
				entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) { str.append(line + "\n"); }

				JSONObject jObject = new JSONObject(str.toString());
				
				// A positive "err" is passed back as the result; a missing field or malformed JSON
				// throws and becomes 100.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				} else {
					// These writes happen on the worker thread; onPostExecute reads them only
					// after doInBackground has returned.
					count = jObject.getInt("cnt");
					JSONArray ret = jObject.getJSONObject("ret").getJSONArray("list");
					product_list.add(ret);
					
					// page_num records which page this call added, so onPostExecute starts image
					// tasks for that page only.
					page = product_list.size()-1;
					page_num = page;
				}
			} catch (Exception e) {
				return 100;
			}
			
			return 0;
		}
	}

	/**
	 * Renders rows from the activity's page list. offset and row_cnt are fixed at construction, so
	 * the activity replaces the adapter whenever offset changes, while pages appended to the
	 * shared list are visible at once.
	 */
	class ProductAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int offset, row_cnt;
		ArrayList<JSONArray> product_list;
		
		public ProductAdapter(Context context, ArrayList<JSONArray> product_list, int offset, int row_cnt) {
			mInflater = (LayoutInflater.from(context));
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.product_list = product_list;
		}

		class ViewHolder {
			TextView c_date;
			TextView c_name;
			TextView c_title;
			TextView c_price;
			ImageView c_img;
			
			ProgressBar c_progress;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_product_list_row, null);

				holder = new ViewHolder();
				holder.c_date = (TextView) convertView.findViewById(R.id.c_date);
				holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
				holder.c_title = (TextView) convertView.findViewById(R.id.c_title);
				holder.c_price = (TextView) convertView.findViewById(R.id.c_price);
				holder.c_img = (ImageView) convertView.findViewById(R.id.c_img);
				
				holder.c_progress = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// the last row shows a loading indicator while more pages remain
			if ( getCount() != 0 && offset != getCount() && position == getCount()-1 ) {
				holder.c_date.setVisibility(View.GONE);
				holder.c_name.setVisibility(View.GONE);
				holder.c_title.setVisibility(View.GONE);
				holder.c_price.setVisibility(View.GONE);
				holder.c_img.setVisibility(View.GONE);
				
				holder.c_progress.setVisibility(View.VISIBLE);
				
			} else {
				// Position 20 with 15 rows per page reads page 1, row 5.
				int page_num = position/row_cnt;
				int index = position%row_cnt;
				
				JSONObject p_obj;
				// When the row cannot be read the method returns null instead of a view.
				try { p_obj = product_list.get(page_num).getJSONObject(index); }
				catch (JSONException e1) { return null; }
				
				// Until the row's image task finishes there is no "get_image", and the null
				// background clears any thumbnail left on a recycled view.
				try { holder.c_img.setBackgroundDrawable( (Drawable) p_obj.get("get_image") ); }
				catch (JSONException e) { holder.c_img.setBackgroundDrawable(null); }

				// Each field falls back to a fixed text, so a recycled view never keeps another
				// row's value.
				try { holder.c_date.setText(p_obj.getString("date")); }
				catch (JSONException e) { holder.c_date.setText(""); }
				
				try { holder.c_name.setText(p_obj.getString("desc")); }
				catch (JSONException e) { holder.c_name.setText(""); }
				
				try { holder.c_title.setText(p_obj.getString("title")); }
				catch (JSONException e) { holder.c_title.setText("상품구입"); }
				
				try { holder.c_price.setText("상품 " + p_obj.getString("point") + "원"); }
				catch (JSONException e) { holder.c_price.setText("0원"); }
				
				// Made visible again because a recycled view may have been the loader row, which
				// hid them.
				holder.c_date.setVisibility(View.VISIBLE);
				holder.c_name.setVisibility(View.VISIBLE);
				holder.c_title.setVisibility(View.VISIBLE);
				holder.c_price.setVisibility(View.VISIBLE);
				holder.c_img.setVisibility(View.VISIBLE);
				
				holder.c_progress.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		@Override
		public int getCount() {
			// Zero rows before any data; when offset is not a multiple of row_cnt the last page
			// was short and every row is real; otherwise one loader row is added. Offsets 0, 22
			// and 30 give 0, 22 and 31.
			if ( offset == 0 ) return 0;
			else if ( offset%row_cnt != 0 ) return offset;
			else return offset+1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the page has no row at that index.
			int page = position/row_cnt;
			int index = position%row_cnt;
			
			JSONObject p_obj = null;
			try { p_obj = product_list.get(page).getJSONObject(index); }
			catch (JSONException e) {}
			
			return p_obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}

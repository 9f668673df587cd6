/*
 * Shows a paged product list with the user's point balance and opens TakeProduct for a tapped
 * item. Each server reply adds one JSONArray page to product_list, and offset counts the items
 * loaded so far; it is both sent to the server as the next start position and used by the adapter
 * to size the list. Reaching the bottom of a full page triggers the next fetch, guarded by
 * is_scroll so only one fetch runs at a time. After a page arrives, one HttpNetworkImage task is
 * started per item image. Each task stores its drawable into the matching JSON objects under
 * "image" and rebuilds the adapter, restoring the scroll position from view_row.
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
import java.text.DecimalFormat;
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

public class ProductList extends ListActivity {
	private ProductAdapter adapter;
	private PreferencesManager pm;
	/**
	 * One JSONArray per fetched page, appended on the background thread. Position p maps to page p
	 * / row_cnt and index p % row_cnt, which holds while every page but the last has exactly
	 * row_cnt items.
	 */
	ArrayList<JSONArray> product_list = new ArrayList<JSONArray>();
	/**
	 * offset is the total number of rows loaded so far, grown by count after each successful
	 * fetch; my_point is the balance from the latest reply.
	 */
	int offset = 0,my_point;
	/**
	 * view_row is the first visible row recorded by the scroll listener and restored after each
	 * adapter rebuild; count is the item count of the last reply and stays 0 until the first reply
	 * arrives.
	 */
	int page = 0,view_row,count;
	/**
	 * Page size; it must match the server's page length for the position-to-page arithmetic to
	 * line up.
	 */
	int row_cnt = 15;
	private TextView my_point_view;
	/**
	 * Cleared when a fetch starts and set true again in onPostExecute on every outcome, so a
	 * scroll cannot start a second concurrent fetch.
	 */
	Boolean is_scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		pm = new PreferencesManager(this);

		my_point_view = (TextView) findViewById(R.id.my_point);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				view_row = firstVisibleItem;
				// Fetches only at the very bottom, after at least one reply, and when offset is a
				// whole number of pages. For example, offset 30 gives 30 % 15 == 0 and fetches,
				// while offset 37 means the last page was partial and paging stops.
				if(firstVisibleItem+visibleItemCount==totalItemCount && count != 0) {
					if(offset%row_cnt==0){
						if(is_scroll){
							is_scroll = false;
							getList();
						}
					}
				}
			}
		});
		
		// initMember runs first so the first adapter is built with offset 0, and its count of 0
		// shows the searching text in the empty view.
		initMember();
		showList();
		getList();
	}
	
	private void initMember(){
		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText("상품 검색 중입니다.");
		offset = 0;
		count = 0;
		product_list.clear();
		page = 0;
		view_row = 0;
		is_scroll = true;
	}

	private void showList() {
		adapter = new ProductAdapter(this,product_list,offset,row_cnt);
		setListAdapter(adapter);
	}

	private void getList() {
		new NetworkGetList().execute("GetProductList");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// For example, position 17 maps to page 1, index 2.
		int page_num = position / row_cnt;
		int index = position % row_cnt;
		// The trailing loading row at position offset points into a page not yet fetched, so the
		// lookup throws and the empty catch ignores the click; the same happens if a key is
		// missing.
		try {
			JSONObject item = product_list.get(page_num).getJSONObject(index);
			
			Bundle bundle = new Bundle();
			bundle.putInt("my_point",my_point);
			bundle.putString("product_id",item.getString("_id"));
			bundle.putString("where",item.getString("affiliate"));
			bundle.putString("name",item.getString("goods_nm"));
			bundle.putString("img_id",item.getString("goods_img"));			
			bundle.putInt("price",item.getInt("total_price"));			
			bundle.putString("des",item.getString("desc"));
			
			Intent i = new Intent(ProductList.this,TakeProduct.class);
			i.putExtras(bundle);
			startActivity(i);
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed to the hosting Tab5 activity.
		Tab5 parent = (Tab5) getParent();
		parent.onBackPressed();
	}

	/**
	 * Caches a row's child views in the recycled view's tag so getView avoids repeated
	 * findViewById calls.
	 */
	class ViewHolder {
		TextView c_where;
		TextView c_name;
		TextView c_price;
		ImageView c_img;
		ProgressBar c_progress;
	}

	/**
	 * Captures offset when constructed, so the activity builds a new adapter through showList
	 * whenever offset grows or an image arrives; it shares the activity's product_list by
	 * reference.
	 */
	public class ProductAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ArrayList<JSONArray> product_list;
		private int offset,row_cnt;

		public ProductAdapter(Context context,ArrayList<JSONArray> product_list,int offset,int row_cnt) {
			this.mInflater = LayoutInflater.from(context);
			this.offset=offset;
			this.row_cnt=row_cnt;
			this.product_list = product_list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.product_list_row, null);
				holder = new ViewHolder();
				holder.c_where = (TextView) convertView.findViewById(R.id.where);
				holder.c_name= (TextView) convertView.findViewById(R.id.name);
				holder.c_price = (TextView)convertView.findViewById(R.id.price);
				holder.c_img = (ImageView)convertView.findViewById(R.id.img);
				holder.c_progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// last row of a full page shows the loading indicator
			if (getCount() != 0 && offset != getCount() && position == getCount()-1) {
				holder.c_where.setVisibility(View.GONE);
				holder.c_name.setVisibility(View.GONE);
				holder.c_price.setVisibility(View.GONE);
				holder.c_img.setVisibility(View.GONE);
				holder.c_progress.setVisibility(View.VISIBLE);
			} else {
				
				int page_num = position / row_cnt;
				int index = position % row_cnt;

				JSONObject item = null;
				try {
					item = product_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					convertView=null;
					return convertView;
				}
				
				try {
					holder.c_where.setText(item.getString("affiliate"));
				} catch (JSONException e) {
					holder.c_where.setText("");
				}
				
				try {
					holder.c_name.setText(item.getString("goods_nm"));
				} catch (JSONException e) {
					holder.c_name.setText("");
				}
				
				try {
					DecimalFormat df = new DecimalFormat("#,###");
					holder.c_price.setText(df.format(item.getInt("total_price"))+"원");
				} catch (JSONException e) {
					holder.c_price.setText("");
				}
				
				try {
					// The drawable comes from the "image" key added by HttpNetworkImage. Before
					// the download finishes, that key is absent, get throws, and the image is
					// cleared.
					if(item.getString("goods_img") != null){
						holder.c_img.setVisibility(View.VISIBLE);
						holder.c_img.setImageDrawable((Drawable) item.get("image"));
					}
				} catch (JSONException e) {
					holder.c_img.setImageDrawable(null);
				}
				holder.c_where.setVisibility(View.VISIBLE);
				holder.c_name.setVisibility(View.VISIBLE);
				holder.c_price.setVisibility(View.VISIBLE);
				holder.c_progress.setVisibility(View.GONE);

			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Examples: offset 0 gives 0 rows, offset 22 gives 22 rows, and offset 30 gives 31
			// rows including the loading row.
			if(offset == 0){
				return 0;
			}
			else if(offset%row_cnt != 0){
				return offset;
			}
			return offset+1;
		}

		@Override
		public Object getItem(int arg0) {
			// Uses the same page and index mapping as getView; a JSONException yields null.
			int page = arg0 / row_cnt;
			int index = arg0 % row_cnt;

			JSONObject item = null;
			try {
				item = product_list.get(page).getJSONObject(index);
			} catch (JSONException e) {
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private class NetworkGetList extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		/**
		 * Index of the page appended by this task, set in the background and used in onPostExecute
		 * to download images only for that page.
		 */
		private int page_num;

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
			// The full-screen spinner appears only for the first page; later pages rely on the
			// adapter's loading row.
			if(offset == 0){
				pro_bar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
				return getProductList();
		}

		@Override
		protected void onPostExecute(Integer result) {
			TextView empty = (TextView)findViewById(android.R.id.empty);
			empty.setText(R.string.t_no_row);
			pro_bar.setVisibility(View.GONE);
			// Both failure branches leave offset unchanged and re-enable scrolling, so the next
			// scroll to the bottom requests the same offset again.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(),R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(),"에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}else{
				DecimalFormat df = new DecimalFormat("#,###");
				my_point_view.setText(" " + df.format(my_point) + "P");

				// offset must grow before showList so the new adapter counts the new rows. For
				// example, 15 + 15 = 30 gives 31 rows.
				offset+=count;
				showList();
				getListView().setSelection(view_row);
				
				if(product_list.size() != 0 ){
					for(int i=0;i<product_list.get(page_num).length();i++){
						String img_id = "";
						try {
							img_id = product_list.get(page_num).getJSONObject(i).getString("goods_img");
						} catch (JSONException e) {	continue;}
	
						// Skips empty ids and the literal text "null"; each remaining id starts
						// its own download tagged with this page's index.
						if(img_id.compareTo("")!=0 && !img_id.equalsIgnoreCase("null")){
							new HttpNetworkImage().execute(img_id,""+page_num);
						}
					}
				}
				is_scroll = true;
			}
		}

		private Integer getProductList() {
			try {
				HttpClient http_client = CustomHttpClient
						.getDefaultHttpClient();
				http_client.getParams().setParameter(
						"http.connection.timeout", 10000); // timeout

				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/get_product_list.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				name_value
						.add(new BasicNameValuePair("u_id", pm.getEmail()));
				// offset is the number of items already held, so the server returns the page that
				// follows them.
				name_value.add(new BasicNameValuePair("offset",Integer.toString(offset)));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, "UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);

				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}
				// These activity fields and product_list are updated on the background thread and
				// are read on the UI thread only after onPostExecute.
				count = jObject.getInt("cnt");
				my_point = jObject.getInt("point");
				JSONArray ret = jObject.getJSONArray("ret");
				product_list.add(ret);
				page = product_list.size()-1;
				page_num = page;
				
				
			
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

	/**
	 * Expects params[0] to be the goods_img value, which is fetched as a URL, and params[1] to be
	 * the page index in decimal form.
	 */
	private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {
		private String img_id;
		private int working_page;
		private BitmapDrawable image;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				if(product_list != null){
					if(product_list.size() != 0){
						// Every item on that page whose goods_img equals this URL gets the
						// drawable, so duplicate image ids share one download. The adapter is then
						// rebuilt and the saved row reselected.
						for(int i=0;i<product_list.get(working_page).length();i++){
							JSONObject e = null;
							try {
								e = product_list.get(working_page).getJSONObject(i);
							} catch (JSONException e1) {}
							
							try {
								if(e.getString("goods_img").equals(img_id)){
									e.put("image", image);
								}
							} catch (JSONException e1) {}
						}
					}
				}
				
				showList();
				getListView().setSelection(view_row);
			}
		}

		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient
						.getDefaultHttpClient();
								
				// The goods_img value is used directly as the request URI.
				HttpGet http_get = new HttpGet(img_id);
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
			    
			    InputStream ist = entityResponse.getContent();
			    image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
			    // On an IOException the task returns false, and onPostExecute then leaves the list
			    // unchanged.
			    ist.close();
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}
}

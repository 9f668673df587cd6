/*
 * Lists the subcategories of the category passed in the intent extras, fetched as a JSON array
 * with a GET request, and loads each row's icon separately. onCreate sets the title and a location
 * label that opens LocationSetting, then runs NetworkGetCategory. On success that task stores the
 * array in category_list, binds a new adapter and starts one HttpNetworkImage per non-empty icon
 * path. Each image task stores its decoded drawable under "image" in the matching JSON elements
 * and refreshes the adapter, and getView reads that key. onResume shows the most recent saved
 * address in the loc labels.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySubOld extends ListActivity {
	String category_id;
	String category0;
	/**
	 * This stays null until a fetch succeeds, and the adapter is only built after that, because
	 * getCount calls length() on it.
	 */
	JSONArray category_list;
	int view_row = 0;

	private CategoryAdapter adapter;
	TextView btn_loc;

	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.category_sub_list);

		Intent intent = getIntent();
		category_id   = intent.getExtras().getString("category_id");
		category0   = intent.getExtras().getString("category_name");

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		TextView category_title = (TextView)findViewById(R.id.category_title);
		category_title.setText(category0);
		category_title.setGravity(Gravity.CENTER);

		// The location label opens LocationSetting as an ordinary activity, not through the Tab1
		// group.
		btn_loc = (TextView)findViewById(R.id.loc);
		btn_loc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(CategorySubOld.this, LocationSetting.class);
				startActivity(i);
			}
		});


		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
			}
		});
		initMember();
		getCategory();
	}

	private void initMember()
	{
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText("카테고리를 가져오고 있습니다.");
		// Reset to null, so showList must not run before NetworkGetCategory assigns the array.
		category_list = null;

		view_row = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also updates the loc label of the parent's "Category" activity, when there is one, so both
		// screens show the same text.
		Tab1 parent = (Tab1)getParent();
		Activity category = parent == null ? null : parent.getLocalActivityManager().getActivity("Category");
		// The cast assumes any parent is a Tab1.
		TextView loc = (TextView)(category == null ? this : category).findViewById(R.id.loc);

		btn_loc = (TextView)findViewById(R.id.loc);

		// The last address is the newest. With three addresses, index 2 is shown; with none,
		// last_index is -1 and both labels get t_location_set.
		int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
		if (last_index >= 0) {
			btn_loc.setText(ILocalSingleton.getInstance().address_list.get(last_index));
			loc.setText(ILocalSingleton.getInstance().address_list.get(last_index));
		} else {
			btn_loc.setText(R.string.t_location_set);
			loc.setText(R.string.t_location_set);
		}

	}

	@Override
	public void onBackPressed()
	{
		Tab1 parent = (Tab1)getParent();
		// This requires a Tab1 parent; getParent() returning null would throw here.
		parent.onBackPressed();
	}

	/**
	 * Every call builds a new adapter over the current array and rebinds the whole list.
	 */
	private void showList() {
		adapter = new CategoryAdapter(this, category_list);
		setListAdapter(adapter);
	}

	private void getCategory()
	{
		// The string argument is ignored by doInBackground, which reads category_id from the
		// activity.
		String category = "GetCategorySub";
		new NetworkGetCategory().execute(category);
	}

	class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		JSONArray category_list;

		public CategoryAdapter(Context context, JSONArray category_list) {
			mInflater = LayoutInflater.from(context);
			this.category_list = category_list;
		}

		public int getCount() {
			return category_list.length();
		}

		/**
		 * Returns the element as a JSONObject, or null when it is not an object.
		 */
		public Object getItem(int position) {
			JSONObject item = null;
			try {
				item = category_list.getJSONObject(position);
			} catch (JSONException e) {
				item = null;
			}

			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.category_sub_list_row, null);
				holder = new ViewHolder();
				holder.c_category = (TextView)convertView.findViewById(R.id.c_sub_category);
				holder.c_img = (ImageView)convertView.findViewById(R.id.c_sub_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			JSONObject item;
			try {
				item = category_list.getJSONObject(position);
			}
			catch(JSONException e) {
				// The recycled row is returned unchanged, so it may still show an earlier item.
				return convertView;
			}

			try {
				holder.c_category.setText(item.getString("name"));
			}
			catch(JSONException e) {
				holder.c_category.setText("");
			}
			try {
				if(item.getString("icon") != null || item.getString("icon").compareTo("") != 0)
				{
					// "image" only exists after HttpNetworkImage has finished for this icon. Until
					// then get("image") throws JSONException, and the icon is cleared below.
					holder.c_img.setImageDrawable((Drawable)item.get("image"));
				}
			} catch(JSONException e) {
				holder.c_img.setImageDrawable(null);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView c_category;
			ImageView c_img;
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Every tap vibrates for 100 ms, even when the tap is then ignored.
		vibrator.vibrate(100);

		JSONObject item;
		try {
			item = category_list.getJSONObject(position);
		}
		catch(JSONException e) {
			return;
		}

		Bundle bundle = new Bundle();

		bundle.putString("category0", category0);
		try {
			// A row without a name is ignored, so no activity is started.
			bundle.putString("category1", item.getString("name"));
		}
		catch(JSONException e) {
			return;
		}

		Intent i = new Intent(this, CompanyList.class);
		i.putExtras(bundle);

		// Only category names are passed on, not ids. The activity starts under the fixed id
		// "CompanyList" with CLEAR_TOP, and its decor view replaces the group's content.
		View view = Tab1.group.getLocalActivityManager().startActivity("CompanyList", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Tab1.group.replaceView(view);
	}


	private class NetworkGetCategory extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar = null;

		@Override
		protected Integer doInBackground(String... params) {
			// Returns 0 on success, the server's err code when it is above 0, or 100 for any
			// exception, including timeouts and JSON errors.
			return getCategory();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// pro_bar was looked up in onPreExecute, which runs on the UI thread before this.
			pro_bar.setVisibility(View.GONE);

			// A server err of 100 and a local exception both arrive as 100, so both show the
			// network toast.
			if(result == 100)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(result > 0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				showList();

				// Icons repeated across rows start one download each, and every finished download
				// updates all elements with that icon.
				for (int i = 0; i < category_list.length(); i++) {
					try {
						JSONObject item = category_list.getJSONObject(i);

						if(item.getString("icon").compareTo("") != 0)
						{
							String img_id = item.getString("icon");
							new HttpNetworkImage().execute(img_id);
						}
					} catch (JSONException e) {
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar1);
			pro_bar.setVisibility(View.VISIBLE);
		}

		private Integer getCategory()
		{
			try
			{
				// 전송을 위한 http 클라이언트 생성
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// 연결 타임 아웃을 위한 설정
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				// http 메세지 생성
				HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/api/get_categories_sub.php?cid=" + category_id);
				// 전송
				HttpResponse http_response = http_client.execute(http_get);
				// 결과 저장
				BufferedReader in = new BufferedReader(new InputStreamReader(http_response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while((line = in.readLine()) != null) {
					str.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(str.toString());
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");

				// category_list is assigned on the background thread, and the UI thread reads it
				// only in onPostExecute, which runs after this returns.
				category_list = null;
				JSONArray ret = jObject.getJSONArray("ret");
				category_list = ret;
			} catch (Exception e) {
				return 100;
			}

			return 0;
		}
	}

	private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {
		private BitmapDrawable image;
		private String img_id;

		@Override
		protected Boolean doInBackground(String... params) {
			// img_id is kept in a field so onPostExecute can match elements by icon path.
			img_id = params[0];
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
			{
				JSONObject element = null;
				// Every element whose icon equals img_id gets the same drawable instance.
				for (int i = 0; i < category_list.length(); i++) {
					try {
						element = category_list.getJSONObject(i);
					} catch (JSONException e) {
					}
					try {
						if(element.getString("icon").compareTo(img_id) == 0)
						{
							element.put("image", image);
						}
					} catch (JSONException e) {
					}
				}
				// Each successful image triggers its own full list refresh.
				adapter.notifyDataSetChanged();
			}
			else
			{
				// Each failed image shows its own network toast.
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {}


		private Boolean httpImageGet(String img_id)
		{
			try {
				// 전송을 위한 http 클라이언트 생성
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// url 생성
				HttpGet http_get = new HttpGet("http://www.shopguide.example" + img_id);
				// 전송
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				InputStream ist = entityResponse.getContent();
				// BitmapFactory.decodeStream returns null for data it cannot decode, and the
				// drawable is still created around that null.
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			}
			catch(MalformedURLException e) {
				// Only MalformedURLException and IOException are turned into false, which makes
				// onPostExecute show the failure toast.
				return false;
			}
			catch(IOException e) {
				return false;
			}

			return true;
		}
	}
}

/*
 * Shows the subcategories of the category named in the intent extras as a list, each row with a
 * count in parentheses. onCreate reads the id and name, binds a CategoryAdapter over the
 * still-empty shared category_list, and then starts GetSubCategoryCount. That task posts the id to
 * the server, parses the JSON reply and appends a leading entry followed by one entry per
 * subcategory, then refreshes the adapter. The adapter holds the same list object the task appends
 * to, which is how the new rows reach the screen. Tapping a row opens CompanyList inside the Tab1
 * group with both category levels in its extras.
 */
package com.solberio.allilocal.tab1;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.CategoryInfo;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.manager.CustomHttpClient;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class CategorySub extends ListActivity {
	/**
	 * Parent category id from the "category_id" extra; sent as cid to the server and passed on as
	 * category_id0.
	 */
	String category_id;
	String category0;
	/**
	 * Index of the first visible row, rewritten on every scroll event and reset to 0 in
	 * initMember.
	 */
	int view_row = 0;
	/**
	 * Shared with the adapter by reference; only GetSubCategoryCount.onPostExecute adds to it.
	 */
	ArrayList<CategoryInfo> category_list = new ArrayList<CategoryInfo>();

	private CategoryAdapter adapter;
	TextView btn_loc;

	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.category_sub_list);
		
		Intent intent = getIntent();
		// The starting intent must carry extras, because getExtras() returns null otherwise and
		// this line would throw.
		category_id   = intent.getExtras().getString("category_id");
		category0   = intent.getExtras().getString("category_name");

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		TextView category_title = (TextView)findViewById(R.id.category_title);
		category_title.setText(category0);
		category_title.setGravity(Gravity.CENTER);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
			}
		});
		
		// The order matters: the list is cleared before the adapter binds to it, and the adapter
		// exists before the task starts, so onPostExecute can call notifyDataSetChanged on it.
		initMember();
		setCategory();
		showList();
		new GetSubCategoryCount().execute();
	}

	private void setCategory()
	{
	}

	private void initMember()
	{
		// ListActivity shows this view while the adapter count is 0, so the text stays visible if
		// the request fails or returns an error.
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText("카테고리를 가져오고 있습니다.");
		category_list.clear();

		view_row = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Navigation is delegated to the hosting group instead of finishing this activity, because
		// the screen lives inside Tab1's group.
		Tab1.group.back();
	}

	private void showList() {
		adapter = new CategoryAdapter(this, category_list);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Bundle bundle = new Bundle();
		
		// Positions index category_list directly, so position 0 is the synthetic entry with an
		// empty id added first by onPostExecute.
		CategoryInfo item = category_list.get(position);

		Log.i("crom", "category_id = " + category_id);
		Log.i("crom", "item.category_id = " + item.category_id);
		Log.i("crom", "category0 = " + category0);
		Log.i("crom", "item.name = " + item.name);
		
		bundle.putString("category_id0", category_id);
		bundle.putString("category_id1", item.category_id);
		bundle.putString("category0", category0);
		bundle.putString("category1", item.name);
		// The filtered CompanyList is opened only if the group has no activity under that id yet
		// ("CompanyList" is the group's root list). Otherwise the tap does nothing.
		if (Tab1.group.getLocalActivityManager().getActivity("CompanyListSub") == null)
		{
			// Server rows with an empty name get the same label as the synthetic first entry, so
			// the tag set on the view is never empty.
			String subName = item.name;
			if(subName.equals(""))
				subName = "전체";

			Intent i = new Intent(this, CompanyList.class);
			i.putExtras(bundle);
			// The decor view of the started activity becomes the group's content, and its tag
			// carries the label computed above.
			View view = Tab1.group.getLocalActivityManager().startActivity("CompanyListSub", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			view.setTag(subName);
			Tab1.group.replaceView(view);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		ArrayList<CategoryInfo> category_list;

		/**
		 * Keeps the caller's list reference, so entries added later appear after
		 * notifyDataSetChanged.
		 */
		public CategoryAdapter(Context context, ArrayList<CategoryInfo> category_list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.category_list = category_list;
		}

		public int getCount() {
			return category_list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled: a new row is inflated only when convertView is null, and its
		 * ViewHolder is cached in the view tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.category_sub_list_row, null);
				holder = new ViewHolder();
				holder.c_category = (TextView)convertView.findViewById(R.id.c_sub_category);
				holder.c_count	 = (TextView)convertView.findViewById(R.id.c_sub_count);
				holder.c_img = (ImageView)convertView.findViewById(R.id.c_sub_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			CategoryInfo item = category_list.get(position);

			try {
				// A non-empty having value is wrapped in parentheses, so "12" becomes "(12)".
				// Empty, null or failing values blank the count, which clears stale text on
				// recycled rows.
				if(item.having != null && !item.having.equals(""))
					holder.c_count.setText("(" + CommonUtil.TrimNull(item.having) + ")");
				else
					holder.c_count.setText("");
			}
			catch(Exception e) {
				holder.c_count.setText("");
			}

			
			// Text and icon depend on position. The first row gets t_all and the "all" icon, and
			// the last row gets the etc icon; the others get none. With a single row, position 0 wins.
			if(position == 0)
			{
				holder.c_category.setText(R.string.t_all);
				holder.c_img.setImageResource(R.drawable.cate_all);
			}
			else if(position == category_list.size() - 1)
			{
				holder.c_category.setText(item.name);
				holder.c_img.setImageResource(R.drawable.cate_etc);
			}
			else
			{
				holder.c_category.setText(item.name);
				holder.c_img.setImageDrawable(null);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView c_category;
			TextView c_count;
			ImageView c_img;
		}
	}
	

	/**
	 * 카테고리 서브 개수를 가져오는 작업
	 */
	private class GetSubCategoryCount extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// The task takes no parameters and reads category_id from the enclosing activity.
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();

				// 연결 타임 아웃을 위한 설정
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				
				// http 메세지 생성
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_category_count.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("cid", category_id));
				// The body is the form field cid=<category_id>, encoded as UTF-8.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				// 전송
				HttpResponse http_response = http_client.execute(http_post);
				// 결과 저장
				BufferedReader in = new BufferedReader(new InputStreamReader(http_response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while((line = in.readLine()) != null) {
					str.append(line + "\n");
				}
				result = str.toString();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (result == null)
				return;

			try {
				JSONObject jObject = new JSONObject(result);
				
				// An err above 0 means failure. Code 100 shows the generic network toast, and
				// other codes show the server's errMsg, which may be null. Each path returns
				// before the list is touched.
				int err = jObject.getInt("err");
				if(err > 0)
				{
					String err_msg = null;
					if(!jObject.isNull("errMsg"))
						err_msg = jObject.getString("errMsg");

					if(err == 100)
					{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					else if(err == 1)
					{
						Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					else if(err > 0)
					{
						Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
				}
				// ret is a JSON object keyed by index strings, not an array. With cnt = 3 the loop
				// reads keys "0", "1" and "2".
				int cnt = jObject.getInt("cnt");

				JSONObject dataArr = jObject.getJSONObject("ret");

				Log.i(getPackageName(), "Sub Category Result >> " + jObject.toString());
				
				// The synthetic first entry has an empty id and carries total_having as its count.
				// The adapter shows it with t_all text regardless of its name.
				CategoryInfo cate = new CategoryInfo("", "전체", null, dataArr.getString("total_having"));
				category_list.add(cate);
				
				for(int i=0; i<cnt; i++)
				{
					JSONObject data = dataArr.getJSONObject(i + "");
					cate = new CategoryInfo(data.getString("_id"), data.getString("name"), null, data.getString("having"));
					category_list.add(cate);
				}

				// The adapter is notified once after all entries are added. A parse exception
				// skips this call, even if some entries were already appended.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				 e.printStackTrace();
			 }
		}
	}

}

/*
 * Shows a paged list of notices fetched from the server by an AsyncTask, one POST per page of up
 * to 15 rows. Each reply's row array is stored whole as one entry of inform_list and offset grows
 * by the reported count; a position maps to its row as page = position / 15 and index = position %
 * 15, so every page but the last must hold exactly 15 rows. After each successful load a new
 * adapter is built from the current offset, the earlier scroll position is restored, and a full
 * last page adds a trailing loading row. Tapping a notice opens the detail screen with its date,
 * title and content.
 */
package com.solberio.allilocal.tab5;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inform extends ListActivity {
	private InformAdapter adapter;
	
	/**
	 * True when no page request is pending; the scroll listener clears it before requesting and
	 * every onPostExecute branch sets it again.
	 */
	Boolean is_scroll;
	/**
	 * First visible position at the last scroll event, restored after the adapter is rebuilt.
	 */
	int view_row;
	
	/**
	 * One JSONArray per fetched page, in request order.
	 */
	ArrayList<JSONArray> inform_list = new ArrayList<JSONArray>();
	/**
	 * Rows received so far, which is also the next request's offset.
	 */
	int offset=0;	
	int page=0;
	/**
	 * Page size assumed by the index math and by the full-page checks.
	 */
	int row_cnt=15;
	/**
	 * Row count of the latest reply; 0 stops further scroll-triggered requests.
	 */
	int count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inform_list);
		
		getListView().setDrawingCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;							
				// Requests more only when the list bottom is visible, the last page was non-empty
				// and full (offset a multiple of 15, e.g. 30 but not 37), and no request is
				// pending.
				if ((firstVisibleItem+visibleItemCount)==totalItemCount && (count!=0) && (offset%row_cnt==0) && (is_scroll==true)) {					
					is_scroll = false;					
					getList();					
				}				
			}
		});
		
		// Order matters: state is reset, an empty adapter (offset 0, count 0) is installed, then
		// the first page is requested.
		initMember();
		showList();
		getList();
	} 
		
	private void initMember() {
		offset = 0;
		count=0;
		inform_list.clear();
		page=0;
		view_row = 0;
		is_scroll = true;
	}
	
	private void showList() {		
		// The adapter copies offset when built, so it must be rebuilt after each load for its
		// count to grow; it shares inform_list itself.
		adapter = new InformAdapter(this, inform_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	
	private void getList() {
		(new NetworkGetList()).execute("GetInformList");		
	}
	
	private class NetworkGetList extends AsyncTask<String, String, Integer> {
		
		private ProgressBar pro_bar;
		
		@Override
		protected Integer doInBackground(String... params) {
			return getInformList();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			
			// 100 is this class's code for an exception during the request or parsing; other
			// positive values are the server's err code.
			if (result==100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}
			else if (result>0) {
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}
			else {				
				// Rebuilds the adapter with the new offset, then jumps back to the recorded first
				// visible row so the list does not return to the top.
				showList();				
				getListView().setSelection(view_row);
				is_scroll = true;
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			// Shown only for the first page, when the list has no loading row yet; onPostExecute
			// hides it whatever the result.
			pro_bar = (ProgressBar)findViewById(R.id.progressBar2);			
			if (offset==0) {
				pro_bar.setVisibility(View.VISIBLE);
			}			
		}
		
		/**
		 * Runs on the worker thread: posts the current offset, reads the whole body as UTF-8 text
		 * and parses it. Returns 0 on success, the server's err when positive, or 100 when
		 * anything throws.
		 */
		private Integer getInformList() {
			try {					
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// The connection timeout is in milliseconds, so 10 seconds.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				//POST 방식으로 연동
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_inform.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));

				//전송할 데이터들을 urlencoding을 이용해 인코딩한다.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);        	
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {	        	    
					builder.append(line).append("\n");					
				} 
					
				JSONObject jObject = new JSONObject(builder.toString());
				
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");					
				}
				else {
					// E.g. from offset 15 a reply with cnt 15 makes offset 30 and adds a second
					// page, so the next adapter shows 31 rows with the loading row.
					count = jObject.getInt("cnt");		
					offset += count;
					
					JSONArray ret = jObject.getJSONArray("ret");
					inform_list.add(ret);					
					page = inform_list.size()-1;
				}
				
			} catch (Exception e) {					
				return 100;
			}
			
			return 0;			
		}
	}			
	
	class InformAdapter extends BaseAdapter {		
		private LayoutInflater mInflater;
		/**
		 * Copy of the activity's offset at construction; it shadows the outer field.
		 */
		private int offset = 0;
		private int row_cnt = 0;
		ArrayList<JSONArray> inform_list;
		
		public InformAdapter(Context context, ArrayList<JSONArray> inform_list, int offset, int row_cnt) {			
			mInflater = LayoutInflater.from(context);			
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.inform_list = inform_list;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;									
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.inform_list_row, null);
				
				holder = new ViewHolder();				
				holder.ex_group1 = (TextView)convertView.findViewById(R.id.ex_group1);
				holder.ex_group2 = (TextView)convertView.findViewById(R.id.ex_group2);
				holder.c_progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The loading row exists only when the count exceeds offset by one, after a full page,
			// and only at the last position: offset 30 gives 31 rows and position 30 shows the
			// spinner.
			if (getCount() != 0 && offset != getCount() && position == (getCount()-1)) {
				holder.ex_group1.setVisibility(View.GONE);
				holder.ex_group2.setVisibility(View.GONE);
				holder.c_progress.setVisibility(View.VISIBLE);
			}
			else {
				// Maps the flat position to a page and a row within it, e.g. position 17 is page
				// 1, index 2.
				int page = position / row_cnt;
				int index = position % row_cnt;
				JSONObject item = null;
				try {
					item = inform_list.get(page).getJSONObject(index);
				} catch (JSONException e) {												
					return null;
				}
				
				try {
					holder.ex_group1.setText(item.getString("date"));
				} catch (JSONException e) {
					holder.ex_group1.setText("");
				}
				try {	
					holder.ex_group2.setText(item.getString("title"));
				} catch (JSONException e) {
					holder.ex_group2.setText("");
				}
				
				holder.ex_group1.setVisibility(View.VISIBLE);
				holder.ex_group2.setVisibility(View.VISIBLE);
				holder.c_progress.setVisibility(View.GONE);
				// Shading alternates by position parity and is set on every bind because rows are
				// recycled.
				if ((position%2)==0) {	
					convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
				}else {
					convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				}
			}
						
			return convertView;
		}
		
		// A full last page gets one extra row for the loading indicator
		public final int getCount() {
			// E.g. offset 37 returns 37, while offset 30 returns 31.
			if (offset==0) return 0;
			else{
				if ((offset%row_cnt)!=0) return offset;
				else return (offset+1);
			}				
		}
		
		/**
		 * Uses the same page and index mapping as getView; a JSON error yields null.
		 */
		public Object getItem(int position) {			
			int page = position / row_cnt;
			int index = position % row_cnt;
			JSONObject item = null;
			try {
				item = inform_list.get(page).getJSONObject(index);
			} catch (JSONException e) {}
			return item;			
		}

		
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			TextView ex_group1;			
			TextView ex_group2;
			ProgressBar c_progress;
		}		
	}			
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int page_num = position/row_cnt;
		int index = position%row_cnt;
		JSONObject item = null;
		try {
			item = inform_list.get(page_num).getJSONObject(index);
		} catch (Exception e1) {
			// the loader row maps to a page not yet fetched: the tap is ignored
			return ;
		}
		
		// Missing fields become empty strings, so InformDetail always receives all three keys.
		Bundle bundle = new Bundle();
		try {
			bundle.putString("date", item.getString("date"));
		} catch (JSONException e) {
			bundle.putString("date", "");
		}
		try {
			bundle.putString("title", item.getString("title"));
		} catch (JSONException e) {
			bundle.putString("title", "");
		}
		try {
			bundle.putString("content", item.getString("content"));
		} catch (JSONException e) {
			bundle.putString("content", "");
		}
		
		Intent i = new Intent(this, InformDetail.class);
		i.putExtras(bundle);
		startActivity(i);
	}
	
	@Override
	public void onBackPressed() {		
		// Back navigation goes to the parent, which the cast requires to be Tab5.
		Tab5 parent = (Tab5)this.getParent();
		parent.onBackPressed();
	}


}

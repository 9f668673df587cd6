/*
 * Shows the user's point history as an expandable list loaded page by page from a server, with
 * type 0 for points the user spent and type 1 for a store's earnings. NetworkGetList posts the
 * email, type and offset off the main thread, and onPostExecute appends the returned page to
 * point_list, advances offset, shows the point total and rebuilds PointAdapter. Reaching the
 * bottom of the list loads the next page only if the last page was full, and switching tabs clears
 * everything through initMember before loading again. PointAdapter maps each flat row to a page
 * and an index, and gives a row one child when it has a suspend_reason.
 */
package com.solberio.allilocal.tab5;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.segmented.SegmentedText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointList extends ExpandableListActivity  implements RadioGroup.OnCheckedChangeListener {
	private PointAdapter adapter;
	private TextView my_point_view;
	 
	/**
	 * One JSONArray per fetched page, in fetch order; the adapter finds a row by dividing by
	 * row_cnt, so every page but the last must hold exactly row_cnt entries.
	 */
	ArrayList<JSONArray> point_list = new ArrayList<JSONArray>();
	
	/**
	 * Total rows loaded so far; sent to the server as the next start and used as the adapter's
	 * group count.
	 */
	int offset = 0;
	/**
	 * First visible row, remembered so the list can return to it after showList replaces the
	 * adapter.
	 */
	int view_row;
	
	//페이징 관련
	int page = 0;
	/**
	 * Size of the last page received; 0, as after initMember, stops scrolling from loading more.
	 */
	int count;
	/**
	 * Page size the adapter and the scroll check assume the server uses.
	 */
	int row_cnt = 15;
	
	private SegmentedText segmentText;
	private PreferencesManager pm;
	
	/**
	 * Lets only one scroll-triggered load run: cleared when the load starts and set again in every
	 * branch of onPostExecute.
	 */
	Boolean is_scroll;
	
	int point_type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.point_list);
		pm = new PreferencesManager(this);
		getExpandableListView().setGroupIndicator(null);
		
		getExpandableListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Example: after a full first page offset is 15, and 15 % 15 == 0 loads the next
				// page; if that page has 7 rows offset becomes 22, and 22 % 15 == 7 stops further
				// loads.
				if(firstVisibleItem + visibleItemCount == totalItemCount){
					if(count != 0){
						if(offset % row_cnt == 0){
							if(is_scroll){
								is_scroll = false;
								getList();
							}
						}
					}
				}
			}
		});
		
		segmentText = (SegmentedText) findViewById(R.id.segment_text);
		segmentText.setOnCheckedChangeListener(this);		
		my_point_view = (TextView) findViewById(R.id.my_point);
		initMember();
		getList();
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab clears the rows and shows an empty adapter first, then sets point_type before
		// getList, because the request reads point_type when it runs.
		if(group == segmentText){
			switch (checkedId) {
				case R.id.button_one: //내가 사용한 내역  
					initMember();
					showList();
					point_type = 0;
					getList();
					break;
				case R.id.button_two://업소의 수입 내역
					initMember();
					showList();
					point_type = 1;
					getList();
					break;
			}
		}
	}
	/**
	 * Shows a loading message in the empty view and resets paging so the next load starts at
	 * offset 0.
	 */
	private void initMember(){
		((TextView)findViewById(android.R.id.empty)).setText("포인트 리스트를 가져오고 있습니다.");
		offset = 0;
		count =0;
		point_list.clear();
		page = 0;
		view_row = 0;
		is_scroll = true;
	}

	private void showList() {
		// The adapter copies offset as its group count when built, so a new adapter is needed
		// after every page to show the added rows.
		adapter = new PointAdapter(this, point_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	private NetworkGetList task_list;
	private void getList(){
		// a load still running for the other point type is dropped
		if(task_list != null) task_list.cancel(false);
		task_list = new NetworkGetList();
		task_list.execute("GetPointList");
	}
	
	@Override
	public void onBackPressed(){
		try{
			Tab5 parent = (Tab5) getParent();
			parent.onBackPressed();
		}catch(Exception e){
			finish();
		}
	}
	private class NetworkGetList extends AsyncTask<String, String, Integer>{
		private ProgressBar pro_bar;
		/**
		 * These three fields are filled by the background request and read only in onPostExecute.
		 */
		private int my_point;
		private int cnt;
		private JSONArray ret;
		@Override
		protected Integer doInBackground(String... arg0) {
			return getPointList();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			((TextView)findViewById(android.R.id.empty)).setText(R.string.t_no_row);
			pro_bar.setVisibility(View.GONE);
			// 100 means the request or parsing threw; any other positive value is the server's err
			// code; 0 means the page arrived.
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}else{
				TextView point_des = (TextView)findViewById(R.id.point_des);
				DecimalFormat df = new DecimalFormat("#,###");
				// the page reaches point_list and offset here, on the main thread
				count = cnt;
				offset += count;
				point_list.add(ret);
				// Index of the newest page in point_list.
				page = point_list.size() - 1;
				if(point_type == 0){
					point_des.setText(getResources().getString(R.string.t_point_des1).toString());
					my_point_view.setText(" "+df.format(my_point)+"P");
				}else{
					point_des.setText(getResources().getString(R.string.t_point_des2).toString());
					my_point_view.setText(" "+df.format(my_point)+"P");
				}
				
				
				showList();
				// Brings back the row that was first on screen before the adapter was replaced.
				getExpandableListView().setSelection(view_row);
				is_scroll = true;
			}
		}
		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
			pro_bar.setVisibility(View.VISIBLE);
		}
		/**
		 * Returns 0 on success, the server's err when it is positive, or 100 when any step throws;
		 * the response must hold err, cnt and ret with t_point and list.
		 */
		private Integer getPointList(){
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection timeout of 10000 ms, set on the shared client's parameters.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_my_point_list.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("type", Integer.toString(point_type)));
				name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				
				//json파싱
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				
				// Reads the whole body line by line before it is parsed as a single JSON object.
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				JSONObject jObject = new JSONObject(builder.toString());
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}else{
					cnt = jObject.getInt("cnt");
					my_point = jObject.getJSONObject("ret").getInt("t_point");
					ret = jObject.getJSONObject("ret").getJSONArray("list");
				}
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
	}

	/**
	 * Shows each loaded entry as a group; a flat position is split by row_cnt, e.g. with 15 per
	 * page group 22 is page 1, index 7.
	 */
	public class PointAdapter extends BaseExpandableListAdapter{
		ArrayList<JSONArray> src_list;
		private LayoutInflater mInflater;
        private int offset;
        private int row_cnt;
        public PointAdapter(Context context, ArrayList<JSONArray> src_list, int offset, int row_cnt){
        	this.mInflater = LayoutInflater.from(context);
        	this.offset = offset;
        	this.row_cnt = row_cnt;
        	this.src_list = src_list;
        }
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the entry's suspend_reason, or null when the entry is missing or the reason
			// is empty or the text "null".
			int page_num = groupPosition / row_cnt;
			int index = groupPosition % row_cnt;
			JSONObject json;
			String des = null;
			try{
				json = src_list.get(page_num).getJSONObject(index);
			} catch (JSONException e) {
				return des;	
			}
			try {
				des = json.getString("suspend_reason");
				if(des.compareTo("null") == 0 || des == null ||  des.compareTo("") == 0){
					des = null;
				}
			} catch (JSONException e) {
			}
			return des;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Each group has at most one child, so a fixed child id is enough.
			return 0;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			 ChildViewHolder childHolder;
             if (convertView == null) {
                 convertView = mInflater.inflate(R.layout.point_list_child, null);
                 childHolder = new ChildViewHolder();
                 childHolder.ex_child = (TextView) convertView.findViewById(R.id.ex_child);
                 convertView.setTag(childHolder);
             } else {
            	 childHolder = (ChildViewHolder) convertView.getTag();
             }
             int page_num = groupPosition / row_cnt;		//몇페이지 인지 알려준다
 			int index = groupPosition % row_cnt;
 			JSONObject json;
 			try{
 				json = src_list.get(page_num).getJSONObject(index);
 			} catch (JSONException e) {
 				return null;	
 			}
	 		try {
	 			childHolder.ex_child.setText(json.getString("suspend_reason"));
	 		} catch (JSONException e) {
	 			childHolder.ex_child.setText("");
	 		}
	 		
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			 int page_num = groupPosition / row_cnt;		//몇페이지 인지 알려준다
	 		 int index = groupPosition % row_cnt;
	 		 JSONObject json;
	 		 try {
					json = src_list.get(page_num).getJSONObject(index);
					String des = json.getString("suspend_reason");
					if(des != null && des.compareTo("")  != 0 && des.compareTo("null") != 0){
						return 1;
					}else{
						return 0;
					}
				} catch (JSONException e) {
					return 0;
				}
		}
		@Override
		public Object getGroup(int groupPosition) {
			 int page_num = groupPosition / row_cnt;		//몇페이지 인지 알려준다
	 		 int index = groupPosition % row_cnt;
	 		 JSONObject temp = null;
	 		 try {
					temp = src_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					
				}
			return temp;
		}
		@Override
		public int getGroupCount() {
			// Row count fixed when this adapter was built; new pages need a new adapter.
			return offset;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			GroupViewHolder groupHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.point_list_group, null);
                groupHolder = new GroupViewHolder();
                groupHolder.ex_group1 = (TextView) convertView.findViewById(R.id.ex_group1);
                groupHolder.ex_group2 = (TextView) convertView.findViewById(R.id.ex_group2);
                groupHolder.ex_group3 = (TextView) convertView.findViewById(R.id.ex_group3);
                groupHolder.ex_group4 = (TextView) convertView.findViewById(R.id.ex_group4);
                groupHolder.ex_des = (TextView) convertView.findViewById(R.id.ex_des);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) convertView.getTag();
            }
            int page_num = groupPosition / row_cnt;		//몇페이지 인지 알려준다
 			int index = groupPosition % row_cnt;
 			JSONObject json;
 			try{
 				json = src_list.get(page_num).getJSONObject(index);
 			} catch (JSONException e) {
 				return null;	
 			}
	 		try {
	 			groupHolder.ex_group1.setText(json.getString("date"));
	 		} catch (JSONException e) {
	 			groupHolder.ex_group1.setText("");
	 		}
	 		try {
	 			groupHolder.ex_group2.setText(json.getString("title"));
	 		} catch (JSONException e) {
	 			groupHolder.ex_group2.setText("");
	 		}
	 		try {
	 			groupHolder.ex_des.setText(json.getString("desc"));
	 		} catch (JSONException e) {
	 			groupHolder.ex_des.setText("");
	 		}
	 		try {
	 			groupHolder.ex_group3.setText(json.getString("point")+"P");
	 		} catch (JSONException e) {
	 			groupHolder.ex_group3.setText("");
	 		}
	 		
	 		// The status column is filled only for type 0: stat 0 and 1 set a label with no
	 		// background, stat 2 also sets the point_btn1 background, and other values leave the
	 		// column as it was.
	 		if(point_type == 0){
	 			try {
		 			if(json.getInt("stat") == 0){
		 				
		 				groupHolder.ex_group4.setText("대기");
		 				groupHolder.ex_group4.setBackgroundDrawable(null);
		 			}else if(json.getInt("stat") == 1){
		 				groupHolder.ex_group4.setText("승인");
		 				groupHolder.ex_group4.setBackgroundDrawable(null);
		 			}else if(json.getInt("stat") == 2){
		 				groupHolder.ex_group4.setText("보류");
		 				groupHolder.ex_group4.setBackgroundResource(R.drawable.point_btn1);
		 			}
		 		} catch (JSONException e) {
		 			groupHolder.ex_group4.setText("");
		 		}	
	 		}

			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			// Ids are positions, which stay tied to the same entries because new pages are only
			// appended.
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows only show the reason and cannot be selected.
			return false;
		}
		class GroupViewHolder {
			TextView ex_group1;
			TextView ex_group2;
			TextView ex_group3;
			TextView ex_group4;
			TextView ex_des;
		}
		class ChildViewHolder {
			TextView ex_child;
		}
	}
}

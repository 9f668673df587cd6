/*
 * Fetches the signed-in user's inquiries and their replies from the server and shows them as an
 * expandable list. onCreate resets the shared paging fields and starts NetworkGetList. Its
 * background step posts the stored email, parses the JSON response, appends the "ret" array to
 * inquiry_reply_list and sets offset to that array's length. On success, onPostExecute builds a
 * new ReplyExpandableApapter over the list, using offset as the group count, and switches between
 * the list and the no-result view. The adapter reads each group from the first array held in
 * inquiry_reply_list.
 */
package com.solberio.allilocal.tab5;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's inquiries as expandable groups, one per inquiry, with the reply comment as the
 * only child. It must be hosted inside Tab5, because back presses are cast to that parent.
 */
public class InquiryReply extends ExpandableListActivity {
	/**
	 * offset is the length of the last fetched array and also serves as the adapter's group count.
	 * page is the index of the last appended array. view_row is the row selected after a
	 * successful load.
	 */
	int offset = 0, count, page = 0, view_row;
	int row_cnt = 15;
	/**
	 * Holds one JSONArray per successful fetch. The background task appends to it and the adapter
	 * reads from it on the UI thread.
	 */
	ArrayList<JSONArray> inquiry_reply_list = new ArrayList<JSONArray>();
	private ReplyExpandableApapter adapter;
	private PreferencesManager pm;
	private LinearLayout noResult;
	/**
	 * initMember sets this to true, and each branch of onPostExecute sets it to true again.
	 */
	Boolean is_scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.expandable_list);
	    
	    pm = new PreferencesManager(this);
	    
	    TextView title = (TextView)findViewById(R.id.e_list_des);
	    title.setText(R.string.t_inquiry_reply);
	 
	    noResult = (LinearLayout)findViewById(R.id.noResult);
	    
	    // Passing null removes the default expand/collapse arrow from every group row.
	    getExpandableListView().setGroupIndicator(null);
	    
	    initMember();
	    
		getList();
	}
	
	/**
	 * Empties the list and zeroes the counters before the first load, so the fetched array lands
	 * at index 0, which is where the adapter reads from.
	 */
	private void initMember(){
		offset = 0;		count = 0;
		inquiry_reply_list.clear();
		page = 0; 
		view_row = 0;
		is_scroll = true;
	}
	
	/**
	 * Chooses what is visible from offset. A response with 3 inquiries gives offset 3, so the list
	 * shows 3 groups; an empty "ret" array gives 0, so noResult is shown instead. A new adapter is
	 * built on every call.
	 */
	private void showList(){
		if(offset > 0){
			getExpandableListView().setVisibility(View.VISIBLE);
			noResult.setVisibility(View.INVISIBLE);
		}
		else {
			getExpandableListView().setVisibility(View.INVISIBLE);
			noResult.setVisibility(View.VISIBLE);
		}
		adapter = new ReplyExpandableApapter(this, inquiry_reply_list, offset, row_cnt);		
		setListAdapter(adapter);
	}
	
	private void getList(){
		// Runs the request off the UI thread. The result code arrives in onPostExecute.
		new NetworkGetList().execute("getReplyList");
	}
	
	@Override
	public void onBackPressed() {
		// This throws ClassCastException if the activity is hosted anywhere other than Tab5.
		Tab5 parent = (Tab5)(this.getParent());
		parent.onBackPressed();
	}
	
	/**
	 * Maps each group position to the JSON object at that index in the first array of src_list.
	 * Each group has at most one child, the reply comment.
	 */
	private class ReplyExpandableApapter extends BaseExpandableListAdapter {
		 
	    private LayoutInflater mInflater;
	    private int offset;
	    private int row_cnt;
	    ArrayList<JSONArray> src_list;
		
		/**
		 * offset is copied when the adapter is built, so the group count stays fixed until
		 * showList creates a new adapter.
		 */
		public ReplyExpandableApapter(Context context, ArrayList<JSONArray> src_list, int offset, int row_cnt) {
			mInflater = LayoutInflater.from(context);
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.src_list = src_list;
		}
		
		/**
		 * Returns the reply's "comment" string. It returns null when the index is out of range or
		 * when "reply" or "comment" is missing, because the JSONException is swallowed.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			int page = groupPosition / row_cnt;
			int row = groupPosition % row_cnt;
			String ret = null;
			
			try {
				ret = ((src_list.get(0)).getJSONObject(groupPosition)).
					getJSONObject("reply").getString("comment");
			} catch (JSONException e) {
			}
			
			return ret;
		}
		
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
	 
		
		/**
		 * Reuses the holder stored on convertView when a view is recycled. A missing comment shows
		 * empty text, and an index the array lacks makes the method return null.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			int page = groupPosition / row_cnt;
			int row = groupPosition % row_cnt;
			
		    if (convertView == null) {
		        convertView = mInflater.inflate(R.layout.expandable_list_child, null);
		 
		        holder = new ChildViewHolder();
		        holder.ex_child = (TextView) convertView.findViewById(R.id.ex_child);
		 
		        convertView.setTag(holder);
		    } else {
		        holder = (ChildViewHolder) convertView.getTag();
		    }
		    
			try {
				JSONObject temp = (src_list.get(0)).getJSONObject(groupPosition);
				try {
					holder.ex_child.setText(temp.getJSONObject("reply").
							getString("comment"));
				} catch (JSONException e) {
					holder.ex_child.setText("");
				}
				
			} catch (JSONException e) {
				return null;
			}
		 
		    convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		 
		    return convertView;
		}
	 
		class ChildViewHolder {
			TextView ex_child;
		}
		
		/**
		 * getJSONObject throws when "reply" is absent or is not an object; it does not return
		 * null. The catch therefore yields 0 children for an unanswered inquiry, and an inquiry
		 * with a reply object yields 1.
		 */
		public int getChildrenCount(int groupPosition) {
			int page = groupPosition / row_cnt;
			int row = groupPosition % row_cnt;
			int ret = 0;
			
			try {
				if((src_list.get(0)).getJSONObject(groupPosition).
						getJSONObject("reply") != null){
					ret = 1;
				}
				else ret = 0;
			} catch (JSONException e) {
				ret = 0;
			}
			
			return ret;
		}
	 
	
		/**
		 * Returns the raw inquiry object, or null when the index is outside the first array.
		 */
		public Object getGroup(int groupPosition) {
			int page = groupPosition / row_cnt;
			int row = groupPosition % row_cnt;
			JSONObject ret = null;
			
			try {
				ret = ((src_list.get(0)).getJSONObject(groupPosition));
			} catch (JSONException e) {
				ret = null;
			}
			
			return ret;
		}
	 
		/**
		 * Returns the length of the array that was fetched when this adapter was created.
		 */
		public int getGroupCount() {		
			return offset;
		}
	 
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	 
		/**
		 * Fills the date, content and status badge from one inquiry object. Each field falls back
		 * on its own: a missing key gives empty text, and a missing "status" hides the badge. One
		 * absent key therefore does not blank the whole row.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			int page = groupPosition / row_cnt;
			int row = groupPosition % row_cnt;
			 
		    if (convertView == null) {
		        convertView = mInflater.inflate(R.layout.exp_inquiry_reply_group, null);
		 
		        holder = new GroupViewHolder();
		        holder.ex_group1 = (TextView) convertView.findViewById(R.id.ex_group1);
		        holder.ex_group2 = (TextView) convertView.findViewById(R.id.ex_group2);
		        holder.ex_group3 = (TextView) convertView.findViewById(R.id.ex_group3);
		 
		        convertView.setTag(holder);
		    } else {
		        holder = (GroupViewHolder) convertView.getTag();
		    }
		 
			try {
				JSONObject temp = (src_list.get(0)).getJSONObject(groupPosition);
				// 등록일
				try {
					holder.ex_group1.setText(temp.getString("date"));
				} catch (JSONException e) {
					holder.ex_group1.setText("");
				}
				// 문의내용
				try {
					holder.ex_group2.setText(temp.getString("content"));
				}
				catch (JSONException e) {					
					holder.ex_group2.setText("");
				}
				// 답변상태
				try {
					holder.ex_group3.setVisibility(View.VISIBLE);
					// Only an exact match with the completed label gets the filled, white-text
					// style. Every other status value gets the outlined, red-text style.
					if(temp.getString("status").compareTo("답변완료") == 0){
						holder.ex_group3.setBackgroundResource(R.drawable.round_text);
						holder.ex_group3.setTextColor(Color.WHITE);
						holder.ex_group3.setText("답변 완료");
					}
					else {
						holder.ex_group3.setBackgroundResource(R.drawable.round_empty_text);
						holder.ex_group3.setTextColor(Color.RED);
						holder.ex_group3.setText("미답변");
					}
				} catch (JSONException e) {
					holder.ex_group3.setVisibility(View.GONE);
				}
				
			} catch (JSONException e) {
				return null;
			}
			
			
		    return convertView;
		}
	 
	
		public boolean hasStableIds() {
			return true;
		}
	 
		/**
		 * Reply rows cannot be selected, so tapping them has no effect.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
		    return false;
		}
	 
		class GroupViewHolder {
		        TextView ex_group1;
		        TextView ex_group2;
		        TextView ex_group3;
		}
	}
	
	/**
	 * Result codes: 0 means success, a positive value is the server's "err" field, and 100 means
	 * an exception was thrown while sending the request or parsing the reply.
	 */
	private class NetworkGetList extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		
		protected Integer doInBackground(String... params) {			
			return getReplyList();
		}
			 
		/**
		 * Every branch hides the progress bar and sets is_scroll to true. Only the success branch
		 * rebuilds the list and selects view_row, which is 0 after initMember.
		 */
		protected void onPostExecute(Integer err) {
		 	pro_bar.setVisibility(View.GONE);
		 	
		 	// A server "err" of 100 cannot be told apart from the local exception code, so it also
		 	// shows the network-error toast.
		 	if(err == 100){
		 		Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
	    		toast.show();
	    		is_scroll = true;
		 	}
		 	else if(err > 0){
		 		Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
	    		toast.show();
	    		is_scroll = true;
		 	}
		 	else {
		 		showList();
		 		getExpandableListView().setSelection(view_row);
		 		is_scroll = true;
		 	}	
		}
			 
		protected void onPreExecute() {
			 // The progress bar is looked up here on each run, and onPostExecute relies on it
			 // being set.
			 pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
			 pro_bar.setVisibility(View.VISIBLE);
		}
		
		private Integer getReplyList(){
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				// Sets a 10000 ms connection timeout through the Apache HttpClient parameter name.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_inquiry_answer.php");
								
				List <NameValuePair> name_value = new ArrayList <NameValuePair> ();
				// The only form field is the email from preferences, sent URL-encoded as UTF-8.
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
		
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");  
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
			    StringBuilder builder = new StringBuilder();
			    // Reads the whole body line by line and rejoins it with newlines before parsing,
			    // which JSON parsing accepts.
			    for (String line = null; (line = reader.readLine()) != null;) {
			    	builder.append(line).append("\n");
			    }
			    			    
			    JSONObject jObject;
				jObject = new JSONObject(builder.toString());
				
				// The response must contain "err". If it does not, getInt throws and the result
				// becomes 100.
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}
				else{
					JSONArray ret = jObject.getJSONArray("ret");
					
					// These fields are written on the background thread. The UI reads them in
					// onPostExecute, which AsyncTask runs after doInBackground has finished.
					inquiry_reply_list.add(ret);
					page = inquiry_reply_list.size() - 1;
					// A "ret" array with 7 entries gives offset 7, so the next adapter shows 7
					// groups.
					offset = ret.length();
					Log.i("crom", "offset = " + ret.length());
				}				
			}
			catch(Exception e){
				return 100;
			}			
			return 0;
		}
	}
}

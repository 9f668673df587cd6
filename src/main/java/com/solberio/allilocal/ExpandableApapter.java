/*
 * Shows rows held as a list of JSONArray pages in an expandable list. Every group position is
 * split by row_cnt into a page and a row within it; the group shows the row's date and title, and
 * a row with non-blank content gets one child showing that content. The group count is the offset
 * given at construction rather than a count of the pages, so offset must not exceed the rows the
 * pages hold.
 */
package com.solberio.allilocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 페이지별 JSON 목록을 ExpandableList형태로 보여주는 어댑터
 * <p>
 * 그룹에는 date와 title을, 자식에는 content를 표시한다.
 */
public class ExpandableApapter extends BaseExpandableListAdapter{
	private Context context;
	/**
	 * One JSONArray per page of row_cnt rows; stored as passed, not copied.
	 */
	ArrayList<JSONArray> src_list = null;
	private LayoutInflater mInflater;
	/**
	 * Reported as the group count.
	 */
	private int offset;
	private int row_cnt;
	
	public ExpandableApapter(Context context, ArrayList<JSONArray> src_list, int offset, int row_cnt) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.src_list = src_list;
	}
	
	/**
	 * Returns the row's _id string rather than its content, or null when the key is missing; the
	 * child position is ignored since each group has at most one child. With row_cnt 10, group 23
	 * is row 3 of page 2.
	 */
	public Object getChild(int groupPosition, int childPosition) {	
		JSONObject json_obj = null;
		String _id = null;
		
		int page_num = groupPosition / row_cnt;
		int index = groupPosition % row_cnt;
		try {
			json_obj = src_list.get(page_num).getJSONObject(index);
			_id = json_obj.getString("_id");
		} catch (JSONException e) {
			_id = null;
		}
		
		return _id;
	}
	
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	/**
	 * Reuses the holder kept in a recycled view; returns null when the row can't be read and a
	 * blank child when content is missing.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
	    ChildViewHolder holder;
	    if( convertView == null ) {
	        //inflate the layout & get views
	        //first we inflate the view from layout
	        convertView = mInflater.inflate(R.layout.expandable_list_child, null);
	        //Then using this view, we get our subviews(textviews)
	        holder = new ChildViewHolder();
	        holder.ex_child = (TextView) convertView.findViewById(R.id.ex_child);
	        //finally we save the view holder into our view
	        convertView.setTag(holder);
	    }
	    else {
	        //we have a view so we just get the holder which has the references
	        holder = (ChildViewHolder) convertView.getTag();
	    }
	    
		JSONObject json_obj = null; 
		String content;
		
		int page_num = groupPosition / row_cnt;
		int index = groupPosition % row_cnt;
		try {
			json_obj = src_list.get(page_num).getJSONObject(index);
		} catch (JSONException e1) {
			convertView = null;
			return convertView;
		}
		
		try {
			content = json_obj.getString("content");
			holder.ex_child.setText(content);	
		} catch (JSONException e) {
			holder.ex_child.setText("");
		}	    
		return convertView;
	}
	
	/**
	 * Returns 1 only when content exists and is non-blank after trimming, so rows without text
	 * have nothing to expand.
	 */
	public int getChildrenCount(int groupPosition) {
		JSONObject json_obj = null; 
		String content;
		boolean group_chk = true;
		
		int page_num = groupPosition / row_cnt;
		int index = groupPosition % row_cnt;
		try {
			json_obj = src_list.get(page_num).getJSONObject(index);
			content = json_obj.getString("content");
			group_chk = (content.trim().compareTo("") != 0);
		} catch (JSONException e) {
			group_chk = false;
		}		
		
		return group_chk ? 1 : 0;
	}
	
	public Object getGroup(int groupPosition) {
		JSONObject json_obj = null;
		
		int page_num = groupPosition / row_cnt;
		int index = groupPosition % row_cnt;
		try {
			json_obj = src_list.get(page_num).getJSONObject(index);
		} catch (JSONException e) {
			return null;
		}
		
		return json_obj;
	}
	
	/**
	 * Only the first offset rows across the pages are shown.
	 */
	public int getGroupCount() {
		return offset;
	}
	
	
	/**
	 * Ids are the positions themselves, which hasStableIds relies on.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Date and title are filled independently, each blank when its key is missing; returns null if
	 * the row itself can't be read.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

	    GroupViewHolder holder;
    	// 재사용되는 View의 하위 뷰 참조를 ViewHolder에 보관
	    if( convertView == null ) {
	        convertView = mInflater.inflate(R.layout.expandable_list_group, null);
	        holder = new GroupViewHolder();
	        holder.ex_group1 = (TextView) convertView.findViewById(R.id.ex_group1);
	        holder.ex_group2 = (TextView) convertView.findViewById(R.id.ex_group2);
	        convertView.setTag(holder);
	    } else {
	        holder = (GroupViewHolder) convertView.getTag();
	    }
	    
	    JSONObject json_obj = null;
	    String content;
	    
	    int page_num = groupPosition / row_cnt;
	    int index = groupPosition % row_cnt;
	    
	    
	    try {
			json_obj = src_list.get(page_num).getJSONObject(index);	        
		} catch (JSONException e) {
			convertView = null;
	        return convertView;
		}
	    
	    try {
		
	        content = json_obj.getString("date");
		    holder.ex_group1.setText(content);
			
	    } catch (JSONException e) {
		    holder.ex_group1.setText("");
		}
	    
		try {
			content = json_obj.getString("title");
			holder.ex_group2.setText(content);
			
		} catch (JSONException e) {
			holder.ex_group2.setText("");
		}		
		    
		return convertView;
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Children only show text and do not respond to taps.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	static class GroupViewHolder {
	    TextView  ex_group1;
	    TextView  ex_group2;
	}
	
	static class ChildViewHolder {
	    TextView  ex_child;
	}
}

/*
 * Backs a list of saved search words, where each entry is a String array with the shown word at
 * index 0 and a numeric database id at index 1. Each row shows a 1-based number and the word. A
 * delete button appears only while delLock is set; it deletes the entry from the database and the
 * list, and tells the owning Search screen to clear its footer once the list is empty. Tapping a
 * row hands its word to the Search screen through setSeach. getView passes the row position to
 * both listeners, through the button tag and the row view id.
 */
package com.solberio.allilocal.tab3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solberio.allilocal.R;
import com.solberio.allilocal.db.DBAdapter;

import java.util.ArrayList;

public class SearchWordAdapter extends BaseAdapter {
	private Search context;
	/**
	 * Index 0 is the displayed word; index 1 is a decimal id string parsed for delSearchWord.
	 */
	private ArrayList<String[]> arr;
	/**
	 * Opened on the first delete and reused for later deletes.
	 */
	private DBAdapter dbAdapter;
	/**
	 * When true, getView shows and wires the delete button on each row; otherwise the button is
	 * GONE and takes no space.
	 */
	private boolean delLock = false;
	
	class ItemHolder {
		TextView item1;
		TextView item2;
		Button item3;
		
	}
	
	public SearchWordAdapter(Search context, ArrayList<String[]> arr){
		this.context = context;
		this.arr = arr;
		
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the list keeps its old rows until that is called.
	 */
	public void setArr(ArrayList<String[]> arr){
		this.arr = arr;
	}

	public void setDelLock(boolean delLock) {
		this.delLock = delLock;
	}
	
	private View.OnClickListener delClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag set in getView gives the position, and index 1 must parse as an int or
			// parseInt throws.
			int position = (Integer)v.getTag();
			int _id = Integer.parseInt(arr.get(position)[1]);
			
			if (dbAdapter == null) {
				dbAdapter = DBAdapter.openDatabase(context); 
			}			
			
			dbAdapter.delSearchWord(_id);
			
			// The row leaves the database first, then memory; deleting position 2 of 5 leaves 4
			// entries, renumbered 1 to 4 on redraw.
			arr.remove(position);
			
			if (arr.size() == 0) {
				context.clearFooter();
			}			
			
			notifyDataSetChanged();
			
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's id was set to its position in getView.
			int position = v.getId();
			String[] selectWord = arr.get(position);
			context.setSeach(selectWord[0]);
		}
	};
	
	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int position) {
		return arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder ;
		// A recycled row keeps its holder in its tag, which skips inflating and the view lookups.
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_word_item, null);
			holder.item1 = (TextView)convertView.findViewById(R.id.num_item);
			holder.item2 = (TextView)convertView.findViewById(R.id.word_item);
			holder.item3 = (Button)convertView.findViewById(R.id.del_item);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		holder.item1.setText(String.valueOf(position+1));
		holder.item2.setText(arr.get(position)[0]);
		
		if (delLock) {
			// The tag is reset on every bind because a recycled button may still hold another
			// row's position.
			holder.item3.setTag(position);			
			holder.item3.setOnClickListener(delClickListener);
			holder.item3.setVisibility(View.VISIBLE);
		} else {
			holder.item3.setVisibility(View.GONE);
		}
		
		convertView.setId(position);
		convertView.setOnClickListener(clickListener);
		
		return convertView;
	}

}

/*
 * Fills a list with the user's stores from a list of JSON objects, one row per object, building
 * each row in getView through a recycled ItemHolder. Each row shows the name, the address, a
 * distance in m or km, the score halved onto a rating bar, a label chosen by the status code and a
 * paid or unpaid badge. It also shows an image from ImageDownloader or, failing that, a category
 * image that setDefaultImage finds through a local SQLite table. Tapping a row reads the row's
 * position back from its view id and opens MyStoreAdd for that store inside the Tab5 activity
 * group.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.ImageDownloader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyStoreAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<JSONObject> arr;
	/**
	 * Drawable resource id for the fallback image; while it is 0, setDefaultImage looks the image
	 * up in the database instead.
	 */
	private int category_img = 0;
	
	public MyStoreAdapter(Context context, ArrayList<JSONObject> arr) {
		this.context = context;
		this.arr = arr;
	}
	/**
	 * Only replaces the reference and does not call notifyDataSetChanged, so the caller must do
	 * that for the list to redraw.
	 */
	public void setArr( ArrayList<JSONObject> arr) {
		this.arr = arr;
	}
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
		// The id is the position itself, matching the position stored as each row's view id.
		return position;
	}

	/**
	 * Kept as the row's tag so a recycled row reuses its child views without calling findViewById
	 * again.
	 */
	class ItemHolder{
		ImageView img1;
		ImageView img2;				//유료 로고
		TextView item1;
		TextView item2;
		TextView item3;
		TextView item4;
		TextView item5;
		RatingBar ratingBar;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if(convertView==null){
			holder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.store_manage_listitem, null);
			
			holder.img1 = (ImageView) convertView.findViewById(R.id.store_manage_list_item_img);
			holder.img2 = (ImageView) convertView.findViewById(R.id.premeum_icon);
			holder.item1 = (TextView) convertView.findViewById(R.id.store_manage_list_item_company);
			holder.item2 = (TextView) convertView.findViewById(R.id.store_manage_list_item_address);
			holder.item3 = (TextView) convertView.findViewById(R.id.store_manage_list_item_score);
			holder.item4 = (TextView) convertView.findViewById(R.id.store_manage_list_item_distance);
			holder.item5 = (TextView) convertView.findViewById(R.id.store_manage_list_item_test);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.store_manage_list_item_rating);
			
			// Square image a quarter of the screen width, e.g. a 1080 px wide screen gives 270 x
			// 270; set only when the row is first inflated, so recycled rows keep it.
			int h = context.getResources().getDisplayMetrics().widthPixels / 4;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(h, h);
			holder.img1.setLayoutParams(layoutParams);
			holder.img1.setScaleType(ImageView.ScaleType.FIT_XY);
		
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		JSONObject item = arr.get(position);
		
		try{
			holder.item1.setText(item.getString("name"));
			holder.item2.setText(item.getString("addr_s"));
			
			try{
				// Distance is in metres: 850 shows "850m", while 1234 becomes 1.234 and the
				// "###.#" pattern shows "1.2km"; 1000 shows "1km" because the pattern drops a
				// trailing zero.
				int dI = item.getInt("distance");
				if(dI < 1000){
					holder.item4.setText(dI + "m");
				}else{
					NumberFormat formatter = new DecimalFormat("###.#"); 
					holder.item4.setText(formatter.format(dI/(float)1000)+"km");
				}
			}catch(JSONException e2){
				holder.item4.setText("");
			}
			
			try{
				// The score is halved for both the stars and the text, e.g. 7.5 gives 3.75 stars
				// and "3.75"; a missing score shows 0 stars and "0.0".
				holder.ratingBar.setRating((float) item.getDouble("score")/2);
				holder.item3.setText(String.format("%.2f", (item.getDouble("score")/2)));
			}catch(JSONException e2){
				holder.ratingBar.setRating((float)0);
				holder.item3.setText(String.valueOf((float)0));
			}
			
			// Made visible again because a recycled row may still be GONE from an earlier store
			// with another status.
			holder.item5.setVisibility(View.VISIBLE);
			if(item.getString("status").equals("0")){
				holder.item5.setText(context.getResources().getString(R.string.store_manage_str24));
			}else if(item.getString("status").equals("1")){
				holder.item5.setText(context.getResources().getString(R.string.store_manage_str32));
			}else if(item.getString("status").equals("4")){
				holder.item5.setText(context.getResources().getString(R.string.store_manage_str33));
			}else{
				holder.item5.setVisibility(View.GONE);
			}
			String category_id = null;
			
			holder.img1.setVisibility(View.VISIBLE);
			// Clears the last store's bitmap so a recycled row shows nothing until its own image
			// arrives.
			holder.img1.setImageBitmap(null);
			if(item.getBoolean("is_paid")){
				holder.img2.setBackgroundResource(R.drawable.business_premium_list_img01);
			}else{
				holder.img2.setBackgroundResource(R.drawable.business_premium_list_img02);
			}
			try{
				// Takes the second category id; an array shorter than two throws JSONException and
				// falls through to the default image with category_id still null.
				category_id = item.getJSONArray("category_ids").getString(1);
				if(item.getString("img_id") != null){
					// Only the types "c" and "ci" pick a server endpoint; any other type leaves
					// the image empty.
					if(item.getString("img_type").trim().equalsIgnoreCase("c")){
						ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=n&img_id=" + item.getString("img_id"), holder.img1);
					}else if(item.getString("img_type").trim().equalsIgnoreCase("ci")){
						ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_ci_image.php?type=n&img_id=" + item.getString("img_id"), holder.img1);
					}
				}else{
					setDefaultImage(holder.img1, category_id, position);
				}
			}catch(JSONException e){
				//업소 기본 이미지
				setDefaultImage(holder.img1, category_id, position);
			}
		}catch(Exception e){
			// Any other missing field, such as name, status or is_paid, ends the filling here, and
			// the row is returned with only what was already set.
			e.printStackTrace();
		}
		
		// The position is stored as the view id so clickListener can find the matching JSON
		// object.
		convertView.setId(position);
		convertView.setOnClickListener(clickListener);
		return convertView;
	}
	
	/**
	 * Finds the category's img_id in t_comp_cat_sub and loads the drawable named by that value
	 * plus "_s"; if several rows match, each is decoded in turn and the last one stays.
	 */
	private void setDefaultImage(ImageView image, String category_id, int position){
		if(category_img != 0){
			image.setBackgroundResource(category_img);
		}else{
			// The context is cast to Activity just below to manage the cursor, so this path
			// requires the adapter to be built with an Activity; a null category_id is bound as
			// the text "null".
			SQLiteDatabase db = context.openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
			Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[] { String.valueOf(category_id) });
			((Activity) context).startManagingCursor(cs);
			
			if(cs.moveToFirst()){
				do{
					image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), 
							context.getResources().getIdentifier(cs.getString(0).trim()+"_s", "drawable", "com.solberio.allilocal")));
				}while(cs.moveToNext());
			}
			// The cursor and database are opened and closed on every call, on the UI thread. The
			// closed cursor is no longer the activity's to requery on restart.
			((Activity) context).stopManagingCursor(cs);
			cs.close();
			db.close();
		}
	}
	
	/**
	 * event
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        		// The row's view id holds its position, set in getView.
        		int position = v.getId();
        		JSONObject item = arr.get(position);
        		try{
        			Intent i = new Intent(context, MyStoreAdd.class);
        			i.putExtra("update", true);
        			i.putExtra("c_id", item.getString("_id"));
        			// Opens MyStoreAdd in update mode for the store's _id within Tab5's local
        			// activity manager, then swaps its decor view in through replaceView; any
        			// failure is swallowed, so the tap does nothing.
        			View view = Tab5.group.getLocalActivityManager().startActivity("MyStoreAdd", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					view.setTag("매장 관리");
					Tab5.group.replaceView(view);
        		}catch(Exception e){
        		}
        }
	};
}

/*
 * Feeds a list view with company rows built from JSON objects. getView inflates a row or reuses
 * one, then fills the name, distance, address, rating and thumbnail from the object's fields and
 * stores the row's position as its view id. A tap reads that id back, puts the chosen object in
 * the shared ILocalSingleton and opens CompanyDetail. A thumbnail is downloaded through
 * ImageDownloader when the object names an image; otherwise it is a drawable found by looking up
 * the category in the local iLocal_zip.sqlite database.
 */
package com.solberio.allilocal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.view.DialogView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Held by reference and replaced wholesale by setCompany_list or setDataList; neither setter
	 * notifies the list view itself.
	 */
	private ArrayList<JSONObject> company_list;

	private int offset;

	/**
	 * When non-zero, setDefaultImage uses this drawable as the background instead of querying the
	 * database.
	 */
	private int category_img = 0;
	
	public CompanyListAdapter(Context context,ArrayList<JSONObject> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        company_list = list;
    }
	
	public void setCompany_list(ArrayList<JSONObject> list)
	{
		company_list = list;
	}

	public void setDataList(ArrayList<JSONObject> list, int offset) {
		company_list = list;
		this.offset = offset;
	}
	
	class ViewHolder {
		TextView c_name;
		TextView c_distance;
		TextView c_addr;
		RatingBar c_ratingbar;
		ImageView c_img;
		TextView c_rating_score;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only new rows look up their child views and size the thumbnail; recycled rows reuse the
		// ViewHolder kept in the tag.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.company_list_item, parent,
					false);
			holder = new ViewHolder();
			holder.c_name = (TextView) convertView
					.findViewById(R.id.company_list_item_company);
			holder.c_addr = (TextView) convertView
					.findViewById(R.id.company_list_item_address);
			holder.c_ratingbar = (RatingBar) convertView
					.findViewById(R.id.company_list_item_rating);
			holder.c_distance = (TextView) convertView
					.findViewById(R.id.company_list_item_distance);
			holder.c_img = (ImageView) convertView
					.findViewById(R.id.company_list_item_img);
			holder.c_rating_score = (TextView) convertView
					.findViewById(R.id.company_list_item_score);
			
			// square thumbnail, a quarter of the screen width
			int img_size = mContext.getResources().getDisplayMetrics().widthPixels/4;
			
			LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(img_size, img_size);
			holder.c_img.setLayoutParams(params);
			holder.c_img.setScaleType(ImageView.ScaleType.FIT_XY);
				
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject item = company_list.get(position);
		try {
			holder.c_name.setText(item.getString("name"));
		} catch (JSONException e) {
			holder.c_name.setText("");
		}
		
		// Cleared before any new image arrives, so a recycled row does not show the previous
		// company's picture while a download runs.
		holder.c_img.setImageBitmap(null);
		// set distance
		try {
			int dist = item.getInt("distance");
			String tmpDist;

			// Below 1000 the raw metres are shown, e.g. 850 gives "850m"; otherwise the value is
			// divided by 1000 and formatted with at most one decimal, e.g. 1234 gives "1.2km" and
			// 2000 gives "2km".
			if (dist < 1000) {

				tmpDist = "" + dist + "m";
			} else {
				DecimalFormat dec = new DecimalFormat("###.#");
				tmpDist = dec.format((float) dist / 1000f) + "km";

			}
			holder.c_distance.setText(tmpDist);
		} catch (JSONException e) {
			holder.c_distance.setText("");
		}

		try {
			holder.c_addr.setText(item.getString("addr_s"));
		} catch (JSONException e) {
			holder.c_addr.setText("");
		}
		
		try {
			// The score is halved for both the stars and the text, e.g. 7 gives 3.5 stars and
			// "3.50"; a missing or non-numeric score shows 0.
			holder.c_ratingbar.setRating((float)item.getDouble("score")/2f);
			holder.c_rating_score.setText(String.format("%.2f", item.getDouble("score")/2));
		} catch (JSONException e) {
			holder.c_ratingbar.setRating(0);
			holder.c_rating_score.setText(String.valueOf(0.0f));
		}
		
		String catid=null;
	
		holder.c_img.setVisibility(View.VISIBLE);

		try {
			// The second entry of category_ids picks the default image. If this lookup throws,
			// catid is still null when setDefaultImage runs. A missing img_id also throws into the
			// catch, and an img_type other than "c" or "ci" leaves the image cleared.
			catid = item.getJSONArray("category_ids").getString(1);
			if(item.getString("img_id") != null)
			{
				if(item.getString("img_type").trim().equalsIgnoreCase("c"))
				{
					ImageDownloader.download(ILocalSingleton.svr_url+"/images/uc/get_c_image.php?type=n&img_id="
						+item.getString("img_id")
						,holder.c_img);
				}
				else if(item.getString("img_type").trim().equalsIgnoreCase("ci"))
				{
					ImageDownloader.download(ILocalSingleton.svr_url+"/images/uc/get_ci_image.php?type=n&img_id="
						+item.getString("img_id")
						,holder.c_img);
				}	
			}
			else
			{
				setDefaultImage(holder.c_img,catid,position);
			}
			
		} catch (JSONException e) {
			setDefaultImage(holder.c_img,catid,position);
		}
		

		holder.c_name.setVisibility(View.VISIBLE);
		holder.c_distance.setVisibility(View.VISIBLE);
		holder.c_addr.setVisibility(View.VISIBLE);

		// the click listener looks the item up by the view id
		convertView.setId(position);
		convertView.setOnClickListener(clickListener);
		return convertView;
	}

	public int getCount() {
		return company_list.size();
	}

	public Object getItem(int position) {
		JSONObject items = null;
		try {
			items = company_list.get(position);
		} catch (Exception e) {

			items = null;
		}
		return items;
	}

	public long getItemId(int position) {
		return position;
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message closes the progress dialog; only what 100 adds the communication-error
			// toast.
			DialogView.progressDialogClose();	
			switch (msg.what) {
			case 100:
				Toast toast = Toast.makeText(mContext,
						"통신 오류입니다. 다시 시도해 주세요.", 3000);
				toast.show();
				break;
			}
		}

	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			

			JSONObject cp = null;


			// v.getId() is the position stored by getView.
			cp = company_list.get(v.getId());
			ILocalSingleton.getInstance().company_detail = cp;

			Intent intent = new Intent(mContext, CompanyDetail.class);
			mContext.startActivity(intent);

		}
	};
	
	/**
	 * Picks a row's fallback thumbnail. Each matching row of t_comp_cat_sub gives a drawable name;
	 * "_s" is appended and the bitmap is set, so with several rows the last one wins, and with
	 * none the image stays empty. mContext must be an Activity because of the cursor-management
	 * casts.
	 */
	private void setDefaultImage(ImageView img,String catid, int idx)
	{
		if(category_img != 0)
		{
			img.setBackgroundResource(category_img);	
		}
		else
		{
			SQLiteDatabase mZipDB = mContext.openOrCreateDatabase("iLocal_zip.sqlite",
					Context.MODE_PRIVATE,null);
			String sql = "select img_id from t_comp_cat_sub where id = ?";
					
			Cursor category = mZipDB.rawQuery(sql, new String[] { String.valueOf(catid) });
			((Activity) mContext).startManagingCursor(category);

			if (category.moveToFirst()) {

				do {
				
					int rId = mContext.getResources().getIdentifier(category.getString(0).trim()+"_s","drawable", "com.solberio.allilocal");
					Bitmap dBitmap = BitmapFactory.decodeResource(mContext.getResources(),rId);
					img.setImageBitmap(dBitmap);
				} while (category.moveToNext());
			}

			((Activity) mContext).stopManagingCursor(category);
			// The cursor and database are closed on each call, so every default image opens the
			// database again.
			category.close();
			mZipDB.close();
		}
	}
	

}

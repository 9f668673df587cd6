/*
 * Feeds a list view with coupon-company rows built from JSON objects, showing a name, distance,
 * address, up to two description lines, a thumbnail and a call button. The list and the number of
 * rows to show arrive together through setDataList, which must be called before the list asks for
 * rows. Tapping a row opens a detail screen chosen by the host activity's class name. Tapping call
 * fetches a phone number on a worker thread and dials it, then reports back through mHandler,
 * which closes the progress dialog and shows an error toast when needed.
 */
package com.solberio.allilocal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.tab2.CouponCompanyDetail;
import com.solberio.allilocal.view.DialogView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Null until setDataList is called.
	 */
	private ArrayList<JSONObject> company_list;
	
	
	public CouponListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	
	
	/**
	 * When non-zero, setDefaultImage uses this drawable as the background instead of querying the
	 * database.
	 */
	private int category_img = 0;
	/**
	 * Number of rows the list shows; getCount returns this rather than the list size, so it must
	 * not exceed company_list.size() or getView's get throws IndexOutOfBoundsException.
	 */
	private int offset;

	public void setDataList(ArrayList<JSONObject> list, int offset) {
		company_list = list;
		this.offset = offset;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// New rows look up every child view once and keep them in the ViewHolder tag; recycled
		// rows skip the lookups.
		if (v == null) {
			v = mInflater.inflate(R.layout.company_list_row, parent, false);
			holder = new ViewHolder();
			holder.main = (LinearLayout) v.findViewById(R.id.main);
			holder.call = (ImageView) v.findViewById(R.id.call);
			holder.c_name = (TextView) v.findViewById(R.id.c_name);
			holder.c_distance = (TextView) v.findViewById(R.id.c_distance);
			holder.c_addr = (TextView) v.findViewById(R.id.c_addr);
			holder.c_img = (ImageView) v.findViewById(R.id.c_img);
			holder.c_img_des1 = (ImageView) v.findViewById(R.id.c_img_des1);
			holder.c_img_des2 = (ImageView) v.findViewById(R.id.c_img_des2);
			holder.c_des1 = (TextView) v.findViewById(R.id.c_des1);
			holder.c_des2 = (TextView) v.findViewById(R.id.c_des2);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		JSONObject item = company_list.get(position);

		try {
			holder.c_name.setText(item.getString("name"));
		} catch (JSONException e1) {
			holder.c_name.setText("");
		}

		// set distance
		try {
			int dist = item.getInt("distance");
			String tmpDist;

			// Distance is shown in brackets: 850 gives "(850m)" and 1234 gives "(1.2km)".
			if (dist < 1000) {

				tmpDist = "(" + dist + "m)";
			} else {
				DecimalFormat dec = new DecimalFormat("###.#");
				tmpDist = "(" + dec.format((float) dist / 1000f) + "km)";

			}
			holder.c_distance.setText(tmpDist);
		} catch (JSONException e1) {
			holder.c_distance.setText("");
		}

		try {
			holder.c_addr.setText(item.getString("addr_s"));
		} catch (JSONException e1) {
			holder.c_addr.setText("");
		}

		try {
			// Each description line and its icon appear only when the text is non-empty. INVISIBLE
			// hides them but keeps their space, so rows stay the same height. A missing desc
			// object or key hides both lines, even one already made visible.
			if (item.getJSONObject("desc").getString("desc1")
					.compareTo("") != 0) {
				holder.c_des1.setText(item.getJSONObject("desc").getString("desc1"));
				holder.c_des1.setVisibility(View.VISIBLE);
				holder.c_img_des1.setVisibility(View.VISIBLE);

			} else {
				holder.c_des1.setVisibility(View.INVISIBLE);
				holder.c_img_des1.setVisibility(View.INVISIBLE);
			}

			if (item.getJSONObject("desc").getString("desc2")
					.compareTo("") != 0) {
				holder.c_des2.setText(item.getJSONObject("desc").getString("desc2"));
				holder.c_des2.setVisibility(View.VISIBLE);
				holder.c_img_des2.setVisibility(View.VISIBLE);

			} else {
				holder.c_des2.setVisibility(View.INVISIBLE);
				holder.c_img_des2.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e1) {
			holder.c_des1.setVisibility(View.INVISIBLE);
			holder.c_img_des1.setVisibility(View.INVISIBLE);

			holder.c_des2.setVisibility(View.INVISIBLE);
			holder.c_img_des2.setVisibility(View.INVISIBLE);
		}
		String catid = null;
		
		holder.c_img.setVisibility(View.VISIBLE);
		// Cleared first so a recycled row does not keep the previous coupon's picture.
		holder.c_img.setImageBitmap(null);

		try {
			// The second entry of category_ids picks the default image; if this lookup throws,
			// catid is still null when setDefaultImage runs.
			catid = item.getJSONArray("category_ids").getString(1);
			// A missing img_id throws and falls back to the default image; an img_type other than
			// "c" or "ci" leaves the image empty.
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

		// A fresh listener is attached on every bind and captures this row's item, so a recycled
		// row opens the object it currently shows.
		holder.main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A host whose local class name starts with "tab2" passes only _id as an extra to
				// CouponCompanyDetail. Any other host hands the whole object to CompanyDetail
				// through the singleton. A missing _id makes the tap do nothing.
				if (((Activity)mContext).getLocalClassName().startsWith("tab2")) {
					Bundle b = new Bundle();
					try {
						b.putString("c_id", item.getString("_id"));
					} catch (JSONException e) {
						return;
					}
					Intent intent = new Intent(mContext,
							CouponCompanyDetail.class);
					intent.putExtras(b);
					mContext.startActivity(intent);
				} else {
					ILocalSingleton.getInstance().company_detail = item;

					Intent intent = new Intent(mContext, CompanyDetail.class);
					mContext.startActivity(intent);
				}
			}
		});

		holder.call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog is shown on the parent activity, so the host Activity must be
				// embedded in another one. mHandler closes the dialog on either message the worker
				// sends.
				DialogView.progressDialogShow(((Activity)mContext).getParent());

				// fetch the phone number off the UI thread, then dial it
				new Thread(new Runnable() {
					@Override
					public void run() {
						String tel;
						try {
							tel = (new HttpManager(mContext))
									.companyCall(item.getString("_id"));
							// The answer is JSON; its virtual_phone is the number to dial.
							tel = tel == null ? "" : new JSONObject(tel).getString("virtual_phone");
							// No answer or no number sends 100, which shows the error toast; a
							// number sends 0, which only closes the dialog.
							if (tel.length() > 0) {
								Uri telUri = Uri.parse("tel:" + tel);
								// ACTION_CALL dials the number directly rather than only opening
								// the dialer.
								Intent intent = new Intent(
										Intent.ACTION_CALL, telUri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
								mHandler.sendEmptyMessage(0);
							} else
								mHandler.sendEmptyMessage(100);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(100);
						}
					}

				}).start();
			}
		});

		return v;
	}

	public int getCount() {
		return offset;
	}

	/**
	 * Any exception, such as an out-of-range position or a list not yet set, yields null instead
	 * of propagating.
	 */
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

	class ViewHolder {
		LinearLayout main;
		ImageView call;
		TextView c_name;
		TextView c_distance;
		TextView c_addr;
		ImageView c_img;
		ImageView c_img_des1;
		ImageView c_img_des2;
		TextView c_des1;
		TextView c_des2;

	}
	
	
	
	/**
	 * Built without a Looper, so it runs on the thread that creates the adapter. That must be the
	 * UI thread for the dialog and toast calls made from the worker's messages. Every message
	 * closes the progress dialog; only what 100 adds the communication-error toast.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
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
	
	/**
	 * Picks a row's fallback thumbnail from the category's drawable name plus "_s". With several
	 * matching rows the last one wins, and with none the image stays empty. The database is opened
	 * and closed on each call, and mContext must be an Activity for the cursor-management casts.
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
			category.close();
			mZipDB.close();
		}
	}


}

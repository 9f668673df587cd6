/*
 * Adapts a list of company records, each a JSONObject, into rows of the company_list_row layout,
 * reusing inflated rows through a ViewHolder stored in each row's tag. getView reads every field
 * on its own, so a missing key only blanks that field or switches its icon to the off state. The
 * thumbnail is downloaded from the server when the record names an image, and otherwise looked up
 * by category in the local SQLite database. Tapping a row puts the record in ILocalSingleton and
 * opens CompanyDetail. Tapping call runs CallManager on a background thread, which reports back
 * through mHandler to close the progress dialog.
 */
package com.solberio.allilocal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.solberio.allilocal.view.DialogView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setters only swap the list reference and do not refresh the view themselves.
 */
public class CompanyAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ArrayList<JSONObject> company_list;
	
	private int offset;
	
	/**
	 * A nonzero drawable id here is used as the fallback thumbnail instead of the database lookup.
	 */
	private int category_img = 0;
	
    private Context mContext;

	/**
	 * Holds the child views found once per inflated row, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout main;
		LinearLayout des1;
		LinearLayout des2;
		LinearLayout spacebom;
		
		TextView c_visit;
		
		
		ImageView call;
		ImageView c_checkin;
		ImageView c_coupon;
		TextView c_name;
		TextView c_distance;
		TextView c_addr;
		
		ImageView c_img;
		ImageView c_img_des1;
		ImageView c_img_des2;
		
		TextView c_des1;
		TextView c_des2;
		
		TextView saving;
	}
    
	/**
	 * 생성자
	 * 
	 * @param c
	 * @param list
	 */
	public CompanyAdapter(Context c, ArrayList<JSONObject> list){
		mContext = c;
		mInflater = LayoutInflater.from(c);
		this.company_list = list;
	}
	
	public void setCompany_list(ArrayList<JSONObject> company_list) {
		this.company_list = company_list;
	}

	public void setDataList(ArrayList<JSONObject> comList, int offset)
	{
		this.company_list = comList;
		this.offset = offset;
	}

	// 길이를 얻는다.
	public int getCount() {
		return company_list.size();
	}

	// 아이템을 얻는다.
	public Object getItem(int arg0) {
		
		// An index outside the list is caught and yields null rather than an exception.
		JSONObject obj = null;
		
		try{
			obj = company_list.get(arg0);
		} catch(Exception e) {}
		
		return obj;
		
	}

	//  위치를 반환한다.
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		
		View view = convertView ;

		ViewHolder holder ;

		if(view == null){
			view = mInflater.inflate(R.layout.company_list_row, parent, false);

			holder = new ViewHolder() ;
			
			
			
			holder.main = (LinearLayout)view.findViewById(R.id.main);
    		holder.des1 = (LinearLayout)view.findViewById(R.id.des1);
    		holder.des2 = (LinearLayout)view.findViewById(R.id.des2);
    		holder.spacebom = (LinearLayout)view.findViewById(R.id.spacebom);
    		
    		holder.c_visit = (TextView)view.findViewById(R.id.c_visit);
    		holder.call = (ImageView)view.findViewById(R.id.call);
    		holder.c_checkin = (ImageView)view.findViewById(R.id.c_checkin);
    		holder.c_coupon = (ImageView)view.findViewById(R.id.c_coupon);
    		
    		holder.c_name = (TextView)view.findViewById(R.id.c_name);
    		holder.c_distance= (TextView)view.findViewById(R.id.c_distance);
    		holder.c_addr= (TextView)view.findViewById(R.id.c_addr);
    		
    		holder.c_img = (ImageView)view.findViewById(R.id.c_img);
    		holder.c_img_des1 = (ImageView)view.findViewById(R.id.c_img_des1);
    		holder.c_img_des2 = (ImageView)view.findViewById(R.id.c_img_des2);
    		
    		holder.c_des1 = (TextView)view.findViewById(R.id.c_des1);
    		holder.c_des2 = (TextView)view.findViewById(R.id.c_des2);
    		
    		holder.saving = (TextView)view.findViewById(R.id.saving);
			
			view.setTag(holder) ;
		}else{
			holder = (ViewHolder)view.getTag() ;
		}

		
		// Every field below is set again on each bind, because a recycled row still shows the
		// previous record's values.
		final JSONObject item = company_list.get(position);
		
		try
		{
			holder.c_name.setText(item.getString("name"));
		}
		catch (JSONException e)
		{
			holder.c_name.setText("");
		}
		
		try
		{
			int distance = item.getInt("distance");
			
			// Below 1000 the value is shown in metres. For 999 the text is "(999m)". For 1234 it
			// is 1.234, which "###.#" formats as "(1.2km)". For 1000 it is "(1km)", because the
			// pattern drops a zero decimal.
			if(distance < 1000)
			{
				holder.c_distance.setText("(" + distance + "m)");
			}
			else
			{
				NumberFormat nf = new DecimalFormat("###.#");
				holder.c_distance.setText("(" + nf.format((float)distance / 1000) + "km)");
			}
			
		}
		catch (JSONException e)
		{
			holder.c_distance.setText("");
		}
		
		try
		{
			holder.c_addr.setText(item.getString("addr_s"));
		}
		catch (JSONException e)
		{
			holder.c_addr.setText("");
		}
		
		
		try
		{
			// A missing count throws JSONException, which falls through to the off icon just as
			// zero does.
			if(item.getInt("cin_cnt") > 0)
			{
				holder.c_checkin.setBackgroundResource(R.drawable.list_checkin_on);
			}
			else
			{
				holder.c_checkin.setBackgroundResource(R.drawable.list_checkin_off);
			}
		}
		catch (JSONException e)
		{
			holder.c_checkin.setBackgroundResource(R.drawable.list_checkin_off);
		}
		
		try
		{
			if(item.getInt("coupon_cnt") > 0)
			{
				holder.c_coupon.setBackgroundResource(R.drawable.list_coupon_on);
			}
			else
			{
				holder.c_coupon.setBackgroundResource(R.drawable.list_coupon_off);
			}
		}
		catch (JSONException e)
		{
			holder.c_coupon.setBackgroundResource(R.drawable.list_coupon_off);
		}
		
		
		
		// The bottom spacer is shown only when neither description has text. It is also shown when
		// the "desc" object is missing, and then both descriptions are hidden.
		boolean isSpaceShow = true;
		
		try
		{
			// des 1
			if(item.getJSONObject("desc").getString("desc1").compareTo("") != 0)
			{
				holder.des1.setVisibility(LinearLayout.VISIBLE);
				
				holder.c_des1.setText(item.getJSONObject("desc").getString("desc1"));
				
				isSpaceShow = false;
			}
			else
			{
				holder.des1.setVisibility(LinearLayout.GONE);
			}
			
			// des 2
			if(item.getJSONObject("desc").getString("desc2").compareTo("") != 0)
			{
				holder.des2.setVisibility(LinearLayout.VISIBLE);
				
				holder.c_des2.setText(item.getJSONObject("desc").getString("desc2"));
				
				isSpaceShow = false;
			}
			else
			{
				holder.des2.setVisibility(LinearLayout.GONE);
			}
			
			if(isSpaceShow)
			{
				holder.spacebom.setVisibility(LinearLayout.VISIBLE);
			}
			else
			{
				holder.spacebom.setVisibility(LinearLayout.GONE);
			}
			
		}
		catch (JSONException e)
		{
			holder.des1.setVisibility(LinearLayout.GONE);
			holder.des2.setVisibility(LinearLayout.GONE);
			holder.spacebom.setVisibility(LinearLayout.VISIBLE);
		}
		
		
		try
		{
			// desc 1
			String img = item.getString("desc1_icon").split("_")[1].split("\\.")[0];
			
			if(img.equals("basic"))
			{
				holder.c_img_des1.setBackgroundResource(R.drawable.exp_basic);
			}
			else if(img.equals("hot"))
			{
				holder.c_img_des1.setBackgroundResource(R.drawable.exp_hot);
			}
			else
			{
				holder.c_img_des1.setBackgroundResource(R.drawable.exp_new);
			}


			// Any failure here, such as a name without an underscore or a colour string
			// Color.parseColor rejects, is swallowed. The icon and text colour then stay as they
			// were.
			holder.c_des1.setTextColor(Color.parseColor(item.getString("desc1_color")));
		}
		catch (Exception e)
		{
			
		}
		
		
		
		
		
		try
		{
			// desc 2
			String img = item.getString("desc2_icon").split("_")[1].split("\\.")[0];
			
			if(img.equals("basic"))
			{
				holder.c_img_des2.setBackgroundResource(R.drawable.exp_basic);
			}
			else if(img.equals("hot"))
			{
				holder.c_img_des2.setBackgroundResource(R.drawable.exp_hot);
			}
			else
			{
				holder.c_img_des2.setBackgroundResource(R.drawable.exp_new);
			}
			
			holder.c_des2.setTextColor(Color.parseColor(item.getString("desc2_color")));
		}
		catch (Exception e)
		{
			
		}
		
		
		String category_id = null;

		holder.c_img.setVisibility(View.VISIBLE);
		// Cleared first so a recycled row does not keep the previous company's picture.
		holder.c_img.setImageBitmap(null);

		try {
			// Takes the second entry of category_ids. If the array is shorter, JSONException goes
			// to the default image with category_id still null.
			category_id = item.getJSONArray("category_ids").getString(1);

			// A missing img_id key throws JSONException, so that case also reaches setDefaultImage
			// through the catch below.
			if (item.getString("img_id") != null) {

				// An img_type other than "c" or "ci" starts no download and leaves the image empty.
				if(item.getString("img_type").trim().equalsIgnoreCase("c"))
				{
					ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=t&img_id=" + item.getString("img_id"), holder.c_img); 
				}
				else if(item.getString("img_type").trim().equalsIgnoreCase("ci"))
				{
					ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_ci_image.php?type=t&img_id=" + item.getString("img_id"), holder.c_img); 
				}

			} else {
				setDefaultImage(holder.c_img, category_id, position);
			}
		} catch (JSONException e1) {
			setDefaultImage(holder.c_img, category_id, position);
		}

		holder.c_name.setVisibility(View.VISIBLE);
		holder.c_distance.setVisibility(View.VISIBLE);
		holder.c_addr.setVisibility(View.VISIBLE);
		
		
		// The listeners are attached again on each bind so that a recycled row acts on its current
		// record.
		holder.main.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				ILocalSingleton.getInstance().company_detail = item;
				
				// open company detail
				Intent i = new Intent(mContext, CompanyDetail.class);
				
				mContext.startActivity(i);
			}
		});
		
		holder.call.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// mContext must be an Activity, because it is cast here. The dialog is shown on
				// that activity's parent.
				DialogView.progressDialogShow(((Activity)mContext).getParent());
				
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							CallManager call = new CallManager(mContext);
							
							call.call(item);
							
							// What 0 means: success, which only closes the dialog. A failure sends
							// 100, which also shows a toast.
							mHandler.sendEmptyMessage(0);
						}
						catch (Exception e)
						{
							mHandler.sendEmptyMessage(100);
						}
						
					}
				}).start();
				
			}
		});
		
		
		try
		{
			// A missing reward key lands in the catch and leaves the text empty.
			if(item.getString("reward").length() > 0 )
			{
				holder.saving.setText(item.getString("reward") + " 적립") ;
			}
			else
			{
				holder.saving.setText("");
			}
		}
		catch (Exception e)
		{
			holder.saving.setText("");
		}
		
		
		
		
		try
		{
			// The visit count is hidden when it is blank or "0" after trimming. INVISIBLE keeps
			// the label's space in the layout.
			if(!item.getString("view_cnt").trim().equals("") && !item.getString("view_cnt").trim().equals("0"))
			{
				holder.c_visit.setVisibility(TextView.VISIBLE);
				holder.c_visit.setText("방문" + item.getString("view_cnt"));
			}
			else
			{
				holder.c_visit.setVisibility(TextView.INVISIBLE);
			}
		}
		catch (Exception e)
		{
			holder.c_visit.setVisibility(TextView.INVISIBLE);
		}
		
		
		
		
		return view;

	}

	/**
	 * With category_img unset, the category's img_id is read from t_comp_cat_sub in
	 * iLocal_zip.sqlite. It is mapped to the drawable named img_id + "_s", so a value of "food"
	 * would load "food_s". Each matching row is decoded in turn, and the last one stays on the
	 * image.
	 */
	private void setDefaultImage(ImageView image, String category_id, int position)
	{
		if (category_img != 0)
		{
			image.setBackgroundResource(category_img);
		}
		else
		{
			SQLiteDatabase db = mContext.openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);

			Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[] { String.valueOf(category_id) });

			((Activity) mContext).startManagingCursor(cs);

			// With no matching row, the image is left as getView cleared it.
			if (cs.moveToFirst())
			{
				do
				{
					image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
							mContext.getResources().getIdentifier(cs.getString(0).trim() + "_s", "drawable", "com.solberio.allilocal")));

				} while (cs.moveToNext());
			}

			((Activity) mContext).stopManagingCursor(cs);
			cs.close();

			db.close();
		}
	}
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter. Results
	 * from the call thread are therefore handled there, where the dialog can be closed.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			DialogView.progressDialogClose();
			
			switch (msg.what)
			{
				case 100:
					Toast.makeText(mContext, "통신 오류입니다. 다시 시도해 주세요.", 3000).show();
					break;
			}
		}
	};
}

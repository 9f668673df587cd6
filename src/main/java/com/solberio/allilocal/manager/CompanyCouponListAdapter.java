/*
 * Shows coupon records, each a JSONObject, as coupon_list_item rows, each with a square thumbnail
 * one quarter of the screen wide. Rows are reused through a CouponHolder kept in the view tag.
 * Each bind stores the row's position as the view id. The shared clickListener later reads that id
 * to find the record, and opens CouponeDetail with the record's JSON text and the name set by
 * setC_name.
 */
package com.solberio.allilocal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyCouponListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<JSONObject> arr;

    private int offset;
    private int row_cnt;

    private int category_img = 0;
    
    private String c_name;

    /**
     * Must be called before a row is tapped, or the "c_name" extra sent to CouponeDetail is null.
     */
    public void setC_name(String c_name)
	{
		this.c_name = c_name;
	}

	/**
     * 생성자
     * 
     * @param c
     * @param arr
     * @param offset
     * @param row_cnt
     */
    public CompanyCouponListAdapter(Context c, ArrayList<JSONObject> arr, int offset, int row_cnt) {
        mContext = c;
        mInflater = LayoutInflater.from(c);

        this.offset = offset;
        this.row_cnt = row_cnt;

        this.arr = arr;
    }

    // 길이를 얻는다.
    public int getCount() {
        return arr.size();
    }

    // 아이템을 얻는다.
    public Object getItem(int position) {
        return arr.get(position);
    }

    // 아이디를 얻는다.
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CouponHolder holder;

        if (convertView == null) {
            holder = new CouponHolder();
            // Inflated without a parent, so the layout params of the root view are not applied.
            convertView = mInflater.inflate(R.layout.coupon_list_item, null);

            holder.company = (TextView) convertView.findViewById(R.id.coupon_list_item_company); // 업체명
            holder.content = (TextView) convertView.findViewById(R.id.coupon_list_item_content); // 제공혜택
            holder.address = (TextView) convertView.findViewById(R.id.coupon_list_item_address); // 잔여쿠폰
            holder.date = (TextView) convertView.findViewById(R.id.coupon_list_item_date); // 사용기한
            holder.img = (ImageView) convertView.findViewById(R.id.coupon_list_item_img); // 이미지

            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            // For a screen 1080 pixels wide, img_size is 270, giving a 270 by 270 thumbnail scaled
            // to fit.
            int img_size = width / 4;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(img_size, img_size);
            holder.img.setLayoutParams(lp);
            holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            convertView.setTag(holder);
        } else {
            holder = (CouponHolder) convertView.getTag();
        }

        JSONObject object = arr.get(position);
        holder.img.setVisibility(View.VISIBLE);

        try {
            holder.company.setText(object.getString("name"));
            holder.content.setText(object.getString("detail"));

            int total_cnt = object.getInt("total_cnt");

            // A negative total_cnt shows the unlimited label. For example, -1 shows "무제한" and 30
            // shows "30장".
            if (total_cnt < 0) {
                holder.address.setText("무제한");
            } else {
                holder.address.setText(total_cnt + "장");
            }

            holder.date.setText(object.getString("s_date") + " ~ " + object.getString("e_date"));
        } catch (JSONException e) {
            Log.i(mContext.getPackageName(), "Exception >> " + e.getMessage());
            e.printStackTrace();
            
            // The id has to be rewritten on every bind, because clickListener takes the position
            // from it and a recycled row would otherwise open the wrong coupon.
            convertView.setId(position);
            convertView.setOnClickListener(clickListener);
            
            return convertView;
        }

        try {
            if (object.getString("img_id") != null) {
                // A missing img_id throws and is ignored, so the row keeps whatever image it last
                // showed.
                ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=n&img_id=" + object.getString("img_id"), holder.img);
            }
        } catch (JSONException e) {
        }
        convertView.setId(position);
        convertView.setOnClickListener(clickListener);
        
        return convertView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // This relies on arr still holding the same records as when the row was bound.
            int position = v.getId();

            Intent intent = new Intent(mContext, CouponeDetail.class);
            
            intent.putExtra("c_name", c_name);
            
            // The record is passed as its JSON text, so CouponeDetail has to parse it again.
            intent.putExtra("item", arr.get(position).toString());
            mContext.startActivity(intent);
        }
    };

    class CouponHolder {
        TextView company;
        TextView content;
        TextView address;
        TextView date;
        ImageView img;
    }

    /**
     * Same category lookup as in CompanyAdapter: a nonzero category_img wins, and otherwise the
     * database's img_id plus "_s" names the drawable, with the last matching row shown.
     */
    private void setDefaultImage(ImageView image, String category_id) {
        if (category_img != 0) {
            image.setBackgroundResource(category_img);
        } else {
            SQLiteDatabase db = mContext.openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);

            Cursor cs = db.rawQuery("select img_id from t_comp_cat_sub where id = ?", new String[] { String.valueOf(category_id) });

            ((Activity) mContext).startManagingCursor(cs);

            if (cs.moveToFirst()) {
                do {
                    image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                            mContext.getResources().getIdentifier(cs.getString(0).trim() + "_s", "drawable", "com.solberio.allilocal")));

                } while (cs.moveToNext());
            }

            ((Activity) mContext).stopManagingCursor(cs);
            cs.close();
            db.close();
        }
    }
}

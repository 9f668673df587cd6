/*
 * Turns paged JSON arrays of company records into Android list rows. Entries sit in pages of
 * row_cnt each, and a flat list position maps to a page by division and to an index in that page
 * by remainder. getCount adds one extra row when offset is a multiple of row_cnt, and getView
 * draws that last row as a progress bar instead of a company. Each row view is inflated once, and
 * its widgets are cached in a ViewHolder set as the view's tag so recycled views skip the
 * findViewById lookups.
 */
package com.solberio.allilocal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCompanyAdapter extends BaseAdapter {

    /**
     * Each JSONArray is one page of company objects. The caller's list reference is stored, so
     * pages the caller adds later become visible to this adapter.
     */
    ArrayList<JSONArray> company_list;

	private LayoutInflater mInflater;
	private Context context;

	/**
	 * Total number of company entries that getCount reports as rows.
	 */
	private int offset = 0;
	/**
	 * Page size. It is the divisor in getCount, getItem and getView, so it must be nonzero
	 * whenever offset is nonzero.
	 */
	private int row_cnt = 0;

////////////////////////////////////
///// 생성자
////////////////////////////////////
	public SearchCompanyAdapter(Context c, ArrayList<JSONArray> mlist, int offset, int row_cnt) {
		super();
		this.context = c;
		this.mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;

		this.company_list = mlist;
	}

////////////////////////////////////
///// 색칠할 위젯을 꺼낸다
////////////////////////////////////
	//위젯 관리용 클래스
	class ViewHolder {
		TextView c_name;
		TextView c_category;
		TextView c_distance;
		TextView c_addr;
		TextView c_score;
		TextView c_checkin;
		TextView c_coupon;
		TextView c_day;
		RatingBar c_rating;
		ProgressBar c_progress;
		ImageView c_img;
		ImageView c_img_des1;
		ImageView c_img_des2;
		TextView c_des1;
		TextView c_des2;
	}

////////////////////////////////////
///// 아이템의 갯수를 반환
////////////////////////////////////
	@Override
	public int getCount() {
		// With row_cnt 10: offset 25 gives 25 rows, and offset 20 gives 21 rows, where the 21st is
		// the progress row.
		if(offset==0) return 0;
		else if(offset % row_cnt != 0 ) return offset; //offset이 row_cnt의 배수가 아니면
		else return offset+1; //offset에 1을 더할 것
	}

	@Override
	public Object getItem(int position) {
		JSONObject company = null;

		// Position 23 with row_cnt 10 is page 2, index 3. A malformed entry makes this return
		// null.
		int page = position / row_cnt;
		int index = position % row_cnt;

		try {
			company = company_list.get(page).getJSONObject(index);
		} catch (JSONException je) {
		}
		
		return company;
	}

	@Override
	public long getItemId(int position) {
		// A row's id is just its position, so ids follow list order, not company identity.
		return position;
	}

////////////////////////////////////
///// 리스트에 보여질 각 row의 모양 정의
////////////////////////////////////
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A null convertView means nothing can be recycled, so the row layout is inflated and its
		// widgets are looked up once and kept in the tag.
		if ( convertView == null ) {
			convertView = mInflater.inflate(R.layout.company_list_row, null);

			holder = new ViewHolder();
			holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
			holder.c_category = (TextView) convertView.findViewById(R.id.c_category);
			holder.c_distance = (TextView) convertView.findViewById(R.id.c_distance);
			holder.c_addr = (TextView) convertView.findViewById(R.id.c_addr);
			holder.c_day = (TextView) convertView.findViewById(R.id.c_day);
			holder.c_score = (TextView) convertView.findViewById(R.id.c_score);
			holder.c_checkin = (TextView) convertView.findViewById(R.id.c_checkin);
			holder.c_coupon = (TextView) convertView.findViewById(R.id.c_coupon);
			holder.c_rating = (RatingBar) convertView.findViewById(R.id.c_rating);
			holder.c_img = (ImageView) convertView.findViewById(R.id.c_img);
			holder.c_img_des1 = (ImageView) convertView.findViewById(R.id.c_img_des1);
			holder.c_img_des2 = (ImageView) convertView.findViewById(R.id.c_img_des2);
			holder.c_des1 = (TextView) convertView.findViewById(R.id.c_des1);
			holder.c_des2 = (TextView) convertView.findViewById(R.id.c_des2);
			holder.c_progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		//getCount()를 통해, offset의 증가에 따라 convertView의 view의 갯수는 변하나,
		//이때 마지막 아이템이 null이어야 한다. 다만 검색 결과가 없을때를 대비해서 count가 0일경우 null 처리하지말고, offset가 getCount와 일치하지 않을때도 null 처리
		if(getCount() != 0 && offset != getCount() && position == getCount()-1) {
			// A recycled view may have shown a company, so every company widget is hidden
			// explicitly.
			holder.c_name.setVisibility(View.GONE);
			holder.c_category.setVisibility(View.GONE);
			holder.c_distance.setVisibility(View.GONE);
			holder.c_addr.setVisibility(View.GONE);
			holder.c_rating.setVisibility(View.GONE);
			holder.c_score.setVisibility(View.GONE);
			holder.c_checkin.setVisibility(View.GONE);
			holder.c_coupon.setVisibility(View.GONE);
			holder.c_img.setVisibility(View.GONE);
			holder.c_img_des1.setVisibility(View.GONE);
			holder.c_img_des2.setVisibility(View.GONE);
			holder.c_des1.setVisibility(View.GONE);
			holder.c_des2.setVisibility(View.GONE);
			holder.c_day.setVisibility(View.GONE);
			holder.c_progress.setVisibility(View.VISIBLE);
		} else {
			JSONObject company = null;

			int page = position / row_cnt;
			int index = position % row_cnt;

			try {
				company = company_list.get(page).getJSONObject(index);
			} catch (JSONException je) {
				// A company entry that cannot be read yields no view at all for this position.
				return null;
			}

			try {holder.c_name.setText(company.getString("name"));}
			catch (JSONException je) {holder.c_name.setText("");}

			// Uses the second element of the category array. A missing or too-short array leaves
			// the text blank.
			try {holder.c_category.setText("[" + company.getJSONArray("category").getString(1) + "]");}
			catch (JSONException je) { holder.c_category.setText(""); }

			try {
				int distance = company.getInt("distance");
				// 850 shows as "(850m)". 1530 becomes 1.53 km and formats with one decimal as
				// "(1.5km)".
				if(distance<1000) {
					holder.c_distance.setText("(" + distance + "m)");
				} else {
					NumberFormat f = new DecimalFormat("###.#");
					holder.c_distance.setText("(" + f.format(((float)distance / 1000.0f)) + "km)");
				}
			}
			catch (JSONException je) { holder.c_distance.setText(""); }

			try {holder.c_addr.setText(company.getString("addr_s"));}
			catch (JSONException je) { holder.c_addr.setText(""); }

			// Hidden first so a recycled row keeps no stale date. If both festival and performance
			// are present, the performance dates overwrite the festival dates.
			holder.c_day.setVisibility(View.GONE);
			try {
				if(!company.isNull("festival")) {
					holder.c_day.setText(company.getJSONObject("festival").getString("date_start") + " ~ " + company.getJSONObject("festival").getString("date_end"));
					holder.c_day.setVisibility(View.VISIBLE);
				}
			} catch (JSONException je) {
				holder.c_day.setVisibility(View.GONE);
			}

			try {
				if(!company.isNull("performance")) {
					holder.c_day.setText(company.getJSONObject("performance").getString("date_start") + " ~ " + company.getJSONObject("performance").getString("date_end"));
					holder.c_day.setVisibility(View.VISIBLE);
				}
			} catch (JSONException je) {
				holder.c_day.setVisibility(View.GONE);
			}

			try {
				NumberFormat f = new DecimalFormat("##.#");
				// The bar shows half the score, so a score of 7.5 shows as "7.5" and 3.75 stars. A
				// missing score shows "0" and empty stars.
				holder.c_score.setText(""+f.format(company.getDouble("score")));
				holder.c_rating.setRating((float)company.getDouble("score")/2.0f);
			}
			catch (JSONException je) {holder.c_score.setText("0"); holder.c_rating.setRating( 0.0f ); }

			try {
				// The check-in label appears only for a positive count and is hidden for zero,
				// negative or missing counts.
				if(company.getInt("cin_cnt")>0) {
					holder.c_checkin.setText("체크인 " + company.getInt("cin_cnt") );
					holder.c_checkin.setVisibility(View.VISIBLE);
				}
				else holder.c_checkin.setVisibility(View.GONE);
			} catch (JSONException je) {
				holder.c_checkin.setVisibility(View.GONE);
			}

			try {
				if(company.getInt("coupon_cnt")>0) {
					holder.c_coupon.setText("쿠폰 " + company.getInt("coupon_cnt") );
					holder.c_coupon.setVisibility(View.VISIBLE);
				}
				else holder.c_coupon.setVisibility(View.GONE);
			} catch (JSONException je) {
				holder.c_coupon.setVisibility(View.GONE);
			}

			try {
				// An empty string leaves that description pair unchanged rather than hiding it.
				// Any JSON error, such as a missing desc object, hides both pairs.
				if(company.getJSONObject("desc").getString("desc1").compareTo("") != 0)	{
					holder.c_des1.setText(company.getJSONObject("desc").getString("desc1"));
					holder.c_des1.setVisibility(View.VISIBLE);
					holder.c_img_des1.setVisibility(View.VISIBLE);
				}
				if(company.getJSONObject("desc").getString("desc2").compareTo("") != 0) {
					holder.c_des2.setText(company.getJSONObject("desc").getString("desc2"));
					holder.c_des2.setVisibility(View.VISIBLE);
					holder.c_img_des2.setVisibility(View.VISIBLE);
				}
			}
			catch (JSONException je) {
				holder.c_des1.setVisibility(View.GONE); holder.c_img_des1.setVisibility(View.GONE);
				holder.c_des2.setVisibility(View.GONE); holder.c_img_des2.setVisibility(View.GONE);
			}

			try {
				// An img_id key gates showing the Drawable stored under "image". If img_id is
				// missing, the background is cleared instead.
				if(company.getString("img_id")!=null) {
					holder.c_img.setVisibility(View.VISIBLE);
					holder.c_img.setBackgroundDrawable((Drawable)company.get("image")); }
			}
			catch (JSONException je) { holder.c_img.setBackgroundDrawable(null); }

			// The row may have been the progress row before, so the core widgets are shown again
			// and the progress bar is hidden.
			holder.c_name.setVisibility(View.VISIBLE);
			holder.c_category.setVisibility(View.VISIBLE);
			holder.c_distance.setVisibility(View.VISIBLE);
			holder.c_addr.setVisibility(View.VISIBLE);
			holder.c_score.setVisibility(View.VISIBLE);
			holder.c_rating.setVisibility(View.VISIBLE);
			holder.c_progress.setVisibility(View.GONE);
		}
		return convertView;
	}
}

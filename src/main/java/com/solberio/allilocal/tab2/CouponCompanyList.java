/*
 * Activity that shows a paged list of coupon-offering companies, fetched from the server by
 * category and location. onCreate wires the location and category buttons. initMember builds the
 * list adapter and its scroll listener, and initData resets paging and requests the first page.
 * getCompanyList does the HTTP call and JSON parsing on a worker thread and posts a grown copy of
 * company_list to mHandler, which swaps it into the adapter on the main thread. The fields offset,
 * isNotAddList, is_scroll and category0 are shared between the main thread and that worker, and
 * together they decide when another page is fetched.
 */
package com.solberio.allilocal.tab2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.HeadBanner;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.ImageDownloader;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.tab1.LocationSetting;
import com.solberio.allilocal.view.DialogView;
import com.solberio.allilocal.view.ListFooterView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponCompanyList extends Activity {
	Boolean is_banner_running = false;
	Handler handler;
	private PreferencesManager pm;
	private CouponListCompanyAdapter adapter;
	/**
	 * Rows currently shown. The handler replaces this list with each page's copy rather than
	 * appending to it; only a category click clears it in place.
	 */
	ArrayList<JSONObject> company_list = new ArrayList<JSONObject>();

	TextView btn_cat;
	TextView btn_loc;

	private ListFooterView footer;
	/**
	 * Set once a page returns fewer than 15 rows; while true, scrolling to the end fetches nothing
	 * more.
	 */
	private boolean isNotAddList;

	/**
	 * Number of rows received so far, sent as the next request's offset. While it is 0, the scroll
	 * listener never fetches, so the first page comes only from initData or a category click.
	 */
	private int offset;

	private ViewFlipper header;
	SQLiteDatabase db;
	Cursor cs;

	int count;

	/**
	 * Category picker dialog. At most one is kept: any earlier one is dismissed before a new one
	 * is built.
	 */
	Dialog select_category_alert;
	int view_row;

	int page = 0;
	int row_cnt = 15;

	/**
	 * Main-category name sent as cate_name. The empty string stands for every category, because
	 * slot 0 of the picker list is empty.
	 */
	String category0 = "";

	String category1 = "";

	/**
	 * Picker index that gets the highlighted style; 0 is the all-categories button.
	 */
	Integer selected_position = 0;
	/**
	 * When nonzero, setDefaultImage uses this resource as the fallback for every row instead of
	 * looking one up per category.
	 */
	private int category_img = 0;

	/**
	 * True from the moment a request starts until mHandler handles its reply. It keeps onScroll
	 * from starting overlapping requests.
	 */
	private boolean is_scroll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_company_list);

		pm = new PreferencesManager(this);

		HeadBanner banner = new HeadBanner(this);
		header = banner.getBannerView();
		banner.setBroadcast(new HeadBanner.Broadcast() {
			public void addView() {
			}
		});

		View.OnClickListener locEvent = new View.OnClickListener() {

			public void onClick(View v) {
				Intent i;
				i = new Intent(CouponCompanyList.this, LocationSetting.class);
				// The request is started on the parent activity. onActivityResult below reloads
				// the list when it sees this request code with RESULT_OK.
				getParent().startActivityForResult(i, LocationSetting.identity);
			}
		};
		btn_loc = (TextView) findViewById(R.id.loc);
		btn_loc.setOnClickListener(locEvent);

		btn_cat = (TextView) findViewById(R.id.cat);
		btn_cat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (select_category_alert != null) {
					select_category_alert.dismiss();
					select_category_alert = null;
				}

				// Category names are reread from the local database on every click, so the picker
				// reflects the current t_comp_cat_main rows.
				db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
				cs = db.rawQuery("select name from t_comp_cat_main", null);

				ArrayList<String> category_arr = new ArrayList<String>();
				// Placeholder for position 0. The grid shows it as the all label, and choosing it
				// sends an empty cate_name.
				category_arr.add("");

				startManagingCursor(cs);
				if (cs.moveToFirst()) {
					do {
						category_arr.add(cs.getString(0));

					} while (cs.moveToNext());
				}
				cs.close();
				db.close();

				// The dialog is built on the context held in Tab2.group, not on this activity.
				Context mContext = Tab2.group;
				select_category_alert = new Dialog(mContext);

				select_category_alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				select_category_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				select_category_alert.setContentView(R.layout.popup);

				GridView gridview = (GridView) select_category_alert.findViewById(R.id.gridView1);
				gridview.setAdapter(new AlertAdapter(mContext, category_arr));

				Button btn_cancel = (Button) select_category_alert.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						select_category_alert.cancel();
					}
				});

				select_category_alert.show();
			}
		});

		// Order matters: initData calls adapter.setArr, so the adapter must already exist.
		initMember();
		initData();
	}

	/**
	 * Runs on the main thread. Every message closes the progress dialog and clears is_scroll. Code
	 * 1 only refreshes; 100 and 200 carry the new row list; 0, posted on failure, gets only these
	 * common steps plus the empty-view toggle.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			DialogView.progressDialogClose();
			is_scroll = false;

			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			case 100:
			case 200:
				// Each page's rows arrive in a new copy of company_list, which becomes
				// company_list here on the main thread; the adapter is pointed at it again before
				// the refresh.
				company_list = (ArrayList<JSONObject>) msg.obj;
				adapter.setArr(company_list);
				adapter.notifyDataSetChanged();
				break;
			}

			if (company_list.size() == 0) {
				findViewById(R.id.coupon_empty).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.coupon_empty).setVisibility(View.GONE);
			}

		}
	};

	/**
	 * Starts the list over from offset 0 with an empty list. Called at creation and after a
	 * successful location change.
	 */
	public void initData() {
		offset = 0;
		isNotAddList = false;
		company_list = new ArrayList<JSONObject>();
		adapter.setArr(company_list);

		getCompanyList();
	}

	/**
	 * Synchronized on the activity. The worker reads offset and category0 when it runs, not when
	 * this method is called.
	 */
	private synchronized void getCompanyList() {
		DialogView.progressDialogShow(getParent());
		is_scroll = true;

		List<NameValuePair> name_value = new ArrayList<NameValuePair>();

		if (category0 == null)
			category0 = "";

		name_value.add(new BasicNameValuePair("cate_name", category0));
		name_value.add(new BasicNameValuePair("lat", pm.getLat()));
		name_value.add(new BasicNameValuePair("lon", pm.getLon()));
		name_value.add(new BasicNameValuePair("offset", "" + offset));

		new Thread(new Runnable() {
			public void run() {

				HashMap<String, String> parmas = new HashMap<String, String>();

				if(category0 == null)
					category0 = "";
				
				parmas.put("cate_name", category0);
				parmas.put("offset", Integer.toString(offset));

				// Type 0 sends the stored coordinates as they are. Otherwise, each region id above
				// 0 overwrites lat/lon in the order sido, gugun, dong, so the most specific one
				// wins. For example, sido 3, gugun 12 and dong 0 send the t_sigugun row 12
				// coordinates.
				if (ILocalSingleton.getInstance().get_company_type == 0) {
					parmas.put("lat", pm.getLat());
					parmas.put("lon", pm.getLon());
				} else {
					double lat = Double.parseDouble(pm.getLat());
					double lon = Double.parseDouble(pm.getLon());

					Log.i(getPackageName(), "sido >> " + ILocalSingleton.getInstance().selected_sido_id);
					Log.i(getPackageName(), "gugun >> " + ILocalSingleton.getInstance().selected_gugun_id);
					Log.i(getPackageName(), "dong >> " + ILocalSingleton.getInstance().selected_dong_id);
					if (ILocalSingleton.getInstance().selected_sido_id > 0) {
						SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs = db.rawQuery("select lat, lng from t_sido where _id=" + ILocalSingleton.getInstance().selected_sido_id, null);

						cs.moveToFirst();
						lat = cs.getDouble(0);
						lon = cs.getDouble(1);
						cs.close();

						db.close();
					}
					if (ILocalSingleton.getInstance().selected_gugun_id > 0) {
						SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs = db.rawQuery("select lat, lng from t_sigugun where _id=" + ILocalSingleton.getInstance().selected_gugun_id, null);

						cs.moveToFirst();
						lat = cs.getDouble(0);
						lon = cs.getDouble(1);
						cs.close();

						db.close();
					}
					if (ILocalSingleton.getInstance().selected_dong_id > 0) {
						SQLiteDatabase db = openOrCreateDatabase("iLocal_zip.sqlite", Context.MODE_PRIVATE, null);
						Cursor cs = db.rawQuery("select lat, lng from t_umd where _id=" + ILocalSingleton.getInstance().selected_dong_id, null);

						cs.moveToFirst();
						lat = cs.getDouble(0);
						lon = cs.getDouble(1);
						cs.close();

						db.close();
					}

					parmas.put("lat", lat + "");
					parmas.put("lon", lon + "");
				}

				try {

					// Blocking network call, which is why it runs on this worker thread.
					String result = new HttpManager(CouponCompanyList.this).couponList(parmas);
					JSONObject jObject = new JSONObject(result);
					// Posts message 0 when err is positive; parsing of cnt and ret still follows.
					if (jObject.getInt("err") > 0) {
						mHandler.sendEmptyMessage(0);
					}

					// Example: offset 30 with cnt 15 becomes 45 and paging continues. With cnt 7
					// it becomes 37 and isNotAddList stops further pages, since a full page holds
					// 15 rows.
					offset += jObject.getInt("cnt");
					if (jObject.getInt("cnt") < 15) {
						isNotAddList = true;
					}

					boolean init = false;

					// An empty list before this page selects code 200, otherwise 100; the handler
					// treats both the same way.
					if (company_list.size() == 0) {
						init = true;
					}

					JSONArray ret = jObject.getJSONArray("ret");
					// rows go to a copy; on the main thread the handler makes it company_list and
					// hands it to the adapter
					ArrayList<JSONObject> rows = (ArrayList<JSONObject>) company_list.clone();
					// ArrayList.clone is shallow: the existing JSONObjects are shared and the new
					// rows are appended after them.
					for (int i = 0; i < ret.length(); i++) {
						rows.add((JSONObject) ret.get(i));
					}

					if (init) {
						mHandler.sendMessage(mHandler.obtainMessage(200, rows));
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(100, rows));
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void initMember() {
		adapter = new CouponListCompanyAdapter(this);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fetches when the last visible row reaches the end, more pages may exist, a page
				// with rows has already arrived, and no request is running. Example: 15 rows,
				// first visible 8, 7 visible gives 15 >= 15, so the next page is loaded.
				if (((firstVisibleItem + visibleItemCount) >= totalItemCount) && !isNotAddList && offset != 0 && !is_scroll) {
					// Set here before the call so repeated scroll events in the same frame don't
					// start a second request.
					is_scroll = true;
					getCompanyList();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back handling is delegated to the Tab2 parent; the cast requires that this activity runs
		// inside Tab2.
		Tab2 parent = (Tab2) getParent();
		parent.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The newest entry of address_list labels the location button; an empty list shows the
		// default prompt.
		int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
		if (last_index >= 0) {
			btn_loc.setText(ILocalSingleton.getInstance().address_list.get(last_index));
		} else {
			btn_loc.setText(R.string.t_location_set);
		}

		if (ILocalSingleton.getInstance().is_tab2_back) {
			ILocalSingleton.getInstance().is_tab2_back = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (cs != null)
			cs.close();
		if (db != null)
			db.close();

		if (select_category_alert != null) {
			select_category_alert.dismiss();
			select_category_alert = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only a LocationSetting result with RESULT_OK reloads from the start; every other result
		// is ignored.
		switch (requestCode) {
		case LocationSetting.identity: {
			if (resultCode == RESULT_OK) {
				initData();
			}
			break;
		}
		}
	}

	/**
	 * Grid adapter for the category picker. Each cell is a button whose click selects that
	 * category and reloads the list.
	 */
	public class AlertAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private ArrayList<String> category_arr;

		private AlertAdapter(Context c, ArrayList<String> category_arr) {
			context = c;

			this.category_arr = category_arr;
			mInflater = LayoutInflater.from(context);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Button button;

			if (v == null) {
				v = mInflater.inflate(R.layout.popup_row, null);

				button = (Button) v.findViewById(R.id.btn);
			} else {
				button = (Button) v.findViewById(R.id.btn);
			}

			// Only the selected index gets the on background and white text.
			if (position == selected_position) {
				button.setBackgroundResource(R.drawable.pop_btn_on);
				button.setTextColor(Color.parseColor("#ffffff"));
			}

			// The position is stored on the button so the click handler can read back which
			// category was chosen.
			button.setTag(position);

			if (position == 0) {
				button.setText(R.string.t_all);
			} else {
				button.setText(category_arr.get(position));
			}

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closes the picker, stores the chosen name in category0 (empty for position
					// 0) and resets paging before fetching again.
					selected_position = (Integer) v.getTag();

					select_category_alert.dismiss();
					if (select_category_alert != null) {
						select_category_alert = null;
					}
					category0 = category_arr.get((Integer) v.getTag());
					category1 = "";

					// Position 0 resets the button to its fixed label; any other position shows
					// the category name.
					if ((Integer) v.getTag() == 0)
						btn_cat.setText("\uc5c5\uc885\uc120\ud0dd");
					else {
						btn_cat.setText(category0);
					}

					// Cleared in place: the adapter holds this same list, so the rows vanish at
					// once while the new request runs.
					company_list.clear();
					offset = 0;
					isNotAddList = false;

					adapter.notifyDataSetChanged();

					getCompanyList();

				}
			});

			return v;

		}

		/**
		 * Includes the empty slot 0, which is drawn as the all button.
		 */
		public int getCount() {
			return category_arr.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Adapter that draws company rows from arr. arr is replaced wholesale through setArr rather
	 * than edited.
	 */
	public class CouponListCompanyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();

		public CouponListCompanyAdapter(Context context) {
			super();

			mContext = context;

			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Only swaps the reference; callers must call notifyDataSetChanged afterwards.
		 */
		public void setArr(ArrayList<JSONObject> arr) {
			this.arr = arr;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Child views are looked up once per inflated row and kept in a ViewHolder tag for
			// reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.coupon_list_row, parent, false);

				holder = new ViewHolder();
				holder.main = (LinearLayout) convertView.findViewById(R.id.main);

				holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
				holder.c_addr = (TextView) convertView.findViewById(R.id.c_addr);

				holder.c_img = (ImageView) convertView.findViewById(R.id.c_img);

				holder.c_img_des1 = (ImageView) convertView.findViewById(R.id.c_img_des1);

				holder.c_des1 = (TextView) convertView.findViewById(R.id.c_des1);

				holder.c_ratingbar = (RatingBar) convertView.findViewById(R.id.company_list_item_rating);
				holder.c_distance = (TextView) convertView.findViewById(R.id.company_list_item_distance);
				holder.c_rating_score = (TextView) convertView.findViewById(R.id.company_list_item_score);

				// square thumbnail, a quarter of the screen width
				int c_img_size = mContext.getResources().getDisplayMetrics().widthPixels / 4;
				LinearLayout.LayoutParams c_img_param = new LinearLayout.LayoutParams(c_img_size, c_img_size);
				holder.c_img.setLayoutParams(c_img_param);
				holder.c_img.setScaleType(ImageView.ScaleType.FIT_CENTER);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final so the click listener below can read this row's object.
			final JSONObject item = arr.get(position);
			// 업체명
			try {
				holder.c_name.setText(item.getString("name"));
			} catch (JSONException e) {
				holder.c_name.setText("");
			}

			// 업체 주소
			try {
				holder.c_addr.setText(item.getString("addr_s"));
			} catch (JSONException e) {
				holder.c_addr.setText("");
			}

			// 쿠폰
			try {
				// Only the first coupon name is shown. An empty first name, or a missing coup_nm
				// array, hides both the text and its icon.
				if (item.getJSONArray("coup_nm").getString(0).compareTo("") != 0) {
					holder.c_des1.setText(item.getJSONArray("coup_nm").getString(0));
					holder.c_des1.setVisibility(View.VISIBLE);
					holder.c_img_des1.setVisibility(View.VISIBLE);
				} else {
					holder.c_des1.setVisibility(View.GONE);
					holder.c_img_des1.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				holder.c_des1.setVisibility(View.GONE);
				holder.c_img_des1.setVisibility(View.GONE);
			}

			// 업체 이미지
			holder.c_img.setVisibility(View.VISIBLE);

			String category_id = null;
			try {
				// Index 1 of category_ids picks the fallback image. If it is missing, the catch
				// runs with category_id still null.
				category_id = item.getJSONArray("category_ids").getString(1);

				// A missing img_id or img_type makes getString throw, so the catch sets the
				// default image. An img_type other than c or ci leaves the image view as it was.
				if (item.getString("img_id") != null) {
					if (item.getString("img_type").trim().equalsIgnoreCase("c")) {
						ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_c_image.php?type=n&img_id=" + item.getString("img_id"),
								holder.c_img);
					} else if (item.getString("img_type").trim().equalsIgnoreCase("ci")) {
						ImageDownloader.download(ILocalSingleton.svr_url + "/images/uc/get_ci_image.php?type=n&img_id=" + item.getString("img_id"),
								holder.c_img);
					}
				} else {
					setDefaultImage(holder.c_img, category_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setDefaultImage(holder.c_img, category_id);
			}

			holder.c_name.setVisibility(View.VISIBLE);
			holder.c_addr.setVisibility(View.VISIBLE);

			// 거리
			try {
				// Distances below 1000 are shown in meters; larger ones in km with at most one
				// decimal. For example, 1500 shows 1.5km and 12000 shows 12km.
				int distance = item.getInt("distance");
				if (distance < 1000)
					holder.c_distance.setText(distance + "m");
				else {
					NumberFormat km = new DecimalFormat("###.#");
					holder.c_distance.setText(km.format(distance / 1000.0f) + "km");
				}
			} catch (JSONException e) {
				holder.c_distance.setText("");
			}

			// rating바
			try {
				// The score is halved for display: 7 gives 3.5 stars and the text 3.50. A missing
				// score shows 0 stars and 0.0.
				holder.c_ratingbar.setRating((float) item.getDouble("score") / 2.0f);
				holder.c_rating_score.setText(String.format("%.2f", item.getDouble("score") / 2.0));
			} catch (JSONException e) {
				holder.c_ratingbar.setRating(0);
				holder.c_rating_score.setText(String.valueOf((float) 0));
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// A row with a link opens it with ACTION_VIEW. Without one, getString throws
					// and the row object is handed to CompanyDetail through the singleton, with
					// the coupone flag set.
					try {
						String link = item.getString("link");
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					} catch (JSONException e) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("coupone", true);

						ILocalSingleton.getInstance().company_detail = item;

						Intent intent = new Intent(mContext, CompanyDetail.class);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}
			});

			return convertView;
		}

		public int getCount() {
			return arr.size();
		}

		/**
		 * Returns null instead of throwing for a position outside arr.
		 */
		public Object getItem(int position) {

			JSONObject item = null;
			try {
				item = arr.get(position);
			} catch (Exception e) {
			}

			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			LinearLayout main;
			TextView c_name;
			TextView c_addr;
			ImageView c_img;
			ImageView c_img_des1;
			TextView c_des1;

			RatingBar c_ratingbar;
			TextView c_distance;
			TextView c_rating_score;

		}

		/**
		 * A nonzero category_img is used as the background. Otherwise, img_id is looked up in
		 * t_comp_cat_sub, and the drawable named img_id plus _s is set as the bitmap, with the
		 * last matching row winning. A null category_id is passed as the text null.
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
						image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(
								cs.getString(0).trim() + "_s", "drawable", "com.solberio.allilocal")));

					} while (cs.moveToNext());
				}
				((Activity) mContext).stopManagingCursor(cs);
				cs.close();
				db.close();
			}
		}
	}
}

/*
 * Shows paged company results for the keyword passed in the Intent extras. Each page is fetched on
 * a worker thread. The thread starts from the saved preference coordinates and replaces them with
 * those of any selected sido, gugun or dong row from the local zip database. It sends keyword,
 * offset and coordinates through HttpManager.searchList. Results are appended to a copy of
 * company_list, offset advances by the returned cnt, and the outcome is posted to mHandler. On the
 * main thread, mHandler closes the progress dialog, refreshes the adapter or the empty view, and
 * unlocks further paging.
 */
package com.solberio.allilocal.tab3;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CompanyListAdapter;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.DialogView;
import com.solberio.allilocal.view.ListFooterListener;
import com.solberio.allilocal.view.ListFooterView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchList extends ListActivity {
	PreferencesManager pm;
	private String keyword = "";
	private TextView title;
	ArrayList<JSONObject> company_list = new ArrayList<JSONObject>();
	private CompanyListAdapter adapter;
	private ListFooterView footer;
	/**
	 * Updated from the reply's dist field when that field is present.
	 */
	private double next_distance = 1.0;
	/**
	 * Number of rows loaded so far, sent as the next request's offset. A value of 0 means the
	 * first page has not arrived.
	 */
	private int offset;
	/**
	 * Message codes for mHandler; the literal 1 used below only refreshes the adapter.
	 */
	private final int handlerDefault = 0, handlerSearch = 100;
	/**
	 * isNotAddList marks the last page, and is_scroll blocks a second scroll-triggered fetch while
	 * one is running.
	 */
	private boolean isNotAddList, is_scroll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlist);

		pm = new PreferencesManager(this);
		Intent i = getIntent();

		// Requires the keyword extra that Search puts in the bundle.
		keyword = i.getExtras().getString("keyword");

		title = (TextView) findViewById(R.id.textView1);
		title.setText(keyword);

		getListView().setDividerHeight(0);

		getListView().setDrawingCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);
		footer = new ListFooterView(this, new ListFooterListener() {
			@Override
			public void setMore() {

			}
		});
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fires when the last row is visible. For example, first 10, visible 5 and total
				// 15 give 15 >= 15. The offset check keeps it from firing before the first page
				// arrives.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					if (!isNotAddList && offset != 0 && !is_scroll) {
						is_scroll = true;
						getCompanyList();
					}
				}

			}

		});

		getListView().setDrawingCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);

		// The adapter must exist before the first fetch, because the handler calls it.
		initCompanyList();
		getCompanyList();

	}

	private void initCompanyList() {
		adapter = new CompanyListAdapter(this, company_list);
		getListView().setDividerHeight(0);
		setListAdapter(adapter);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every outcome closes the dialog that getCompanyList opened.
			DialogView.progressDialogClose();
			switch (msg.what) {
			case handlerDefault:
				break;
			case 1:
				adapter.notifyDataSetChanged();
				break;
			case handlerSearch:
				// No rows at all hides the list and shows the search_empty view instead.
				if (company_list.size() == 0) {
					getListView().setVisibility(View.GONE);
					findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
				} else {
					getListView().setVisibility(View.VISIBLE);
					findViewById(R.id.search_empty).setVisibility(View.GONE);
					adapter.setDataList(company_list, offset);
					adapter.notifyDataSetChanged();
				}

				break;

			}
			// Cleared for every message, including failures, so scrolling can ask again.
			is_scroll = false;

		}
	};

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	/**
	 * Restarts paging from the first page with a new empty list and fetches again.
	 */
	public void initData() {
		offset = 0;
		isNotAddList = false;
		company_list = new ArrayList<JSONObject>();
		adapter.setDataList(company_list, offset);
		getCompanyList();
	}

	/**
	 * synchronized covers only creating and starting the thread; the request itself runs unguarded
	 * on that thread.
	 */
	private synchronized void getCompanyList() {
		DialogView.progressDialogShow(getParent());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> parmas = new HashMap<String, String>();
				parmas.put("keyword", keyword);
				parmas.put("offset", Integer.toString(offset));

				double lat = Double.parseDouble(pm.getLat());
				double lon = Double.parseDouble(pm.getLon());
				Log.i(getPackageName(), "sido >> " + ILocalSingleton.getInstance().selected_sido_id);
				Log.i(getPackageName(), "gugun >> " + ILocalSingleton.getInstance().selected_gugun_id);
				Log.i(getPackageName(), "dong >> " + ILocalSingleton.getInstance().selected_dong_id);
				// Later levels override earlier ones. If sido 3 and gugun 12 are selected and dong
				// is 0, the coordinates of gugun row 12 are sent.
				if (ILocalSingleton.getInstance().selected_sido_id > 0) {
					SQLiteDatabase iLocal = openOrCreateDatabase("iLocal_zip.sqlite", MODE_PRIVATE,
							null);
					Cursor c = iLocal.rawQuery(
							"select lat, lng from t_sido where _id=" + ILocalSingleton.getInstance().selected_sido_id,
							null);
					c.moveToFirst();
					lat = c.getDouble(0);
					lon = c.getDouble(1);
					c.close();
					iLocal.close();
				}

				if (ILocalSingleton.getInstance().selected_gugun_id > 0) {
					SQLiteDatabase iLocal = openOrCreateDatabase("iLocal_zip.sqlite", MODE_PRIVATE,
							null);
					Cursor c = iLocal.rawQuery("select lat, lng from t_sigugun where _id="
							+ ILocalSingleton.getInstance().selected_gugun_id, null);
					c.moveToFirst();
					lat = c.getDouble(0);
					lon = c.getDouble(1);
					c.close();
					iLocal.close();
				}

				if (ILocalSingleton.getInstance().selected_dong_id > 0) {
					SQLiteDatabase iLocal = openOrCreateDatabase("iLocal_zip.sqlite", MODE_PRIVATE,
							null);
					Cursor c = iLocal
							.rawQuery("select lat, lng from t_umd where _id=" + ILocalSingleton.getInstance().selected_dong_id,
									null);
					c.moveToFirst();
					lat = c.getDouble(0);
					lon = c.getDouble(1);
					c.close();
					iLocal.close();
				}
				parmas.put("lat", lat + "");
				parmas.put("lon", lon + "");
				String result;
				try {
					result = new HttpManager(SearchList.this).searchList(parmas);
					JSONObject jObject = new JSONObject(result);

					if (jObject.getInt("err") > 0) {
						mHandler.sendEmptyMessage(handlerDefault);
					}

					// For example, offset 0 with cnt 15 becomes 15. A page of 7 also sets
					// isNotAddList, so no more pages are requested.
					offset += jObject.getInt("cnt"); // 다음 요청시 필요한 오프셋 값이 전달
					if (jObject.getInt("cnt") < 15) {
						isNotAddList = true;
					}
					if (!jObject.isNull("dist")) {
						next_distance = jObject.getDouble("dist");
					}

					JSONArray ret = jObject.getJSONArray("ret");// 한번에 가져온 기업정보들
					// The worker appends to a copy, and mHandler hands the new list to the adapter
					// on the main thread.
					company_list = (ArrayList<JSONObject>) company_list.clone();
					for (int i = 0; i < ret.length(); i++) {
						company_list.add((JSONObject) ret.get(i));
					}

					mHandler.sendEmptyMessage(handlerSearch);

				} catch (Exception e) {
					// Any exception only closes the dialog and unlocks paging; the list is left
					// unchanged.
					mHandler.sendEmptyMessage(handlerDefault);
				}
			}
		});
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is forwarded to Tab3 and consumed; other keys do their normal job.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// The cast requires this activity to be hosted by a Tab3.
		Tab3 parentTab = (Tab3) getParent();
		parentTab.onBackPressed();
		return true;

	}
}

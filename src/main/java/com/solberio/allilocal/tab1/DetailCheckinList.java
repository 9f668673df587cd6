/*
 * Shows a company's check-ins as a paged list, fetching 15-row pages from the server as the user
 * scrolls to the bottom and downloading each row's pictures afterwards. NetworkGetCompanyList
 * posts the current offset and appends the returned JSON array to checkin_list as a new page. On
 * the main thread it then advances offset, rebuilds CheckinAdapter and starts an image task for
 * each non-empty picture id in that page. The image tasks store the decoded drawables inside the
 * row JSON objects, rebuild the adapter again and restore the scroll position from view_row.
 * CheckinAdapter maps a list position to a page and an index in it, and adds a trailing progress
 * row while more pages may exist; a successful check-in screen result reloads everything from the
 * first page.
 */
package com.solberio.allilocal.tab1;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.CompanyInfo;
import com.solberio.allilocal.ILocalImageView;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCheckinList extends ListActivity {
	CompanyInfo checkin_company;
	/**
	 * One JSONArray per fetched page, in fetch order; rows are found as page position / row_cnt,
	 * index position % row_cnt, so every page before the last must hold exactly row_cnt rows.
	 */
	ArrayList<JSONArray> checkin_list = new ArrayList<JSONArray>();
	/**
	 * Total rows received so far; sent to the server with each request and advanced only in
	 * NetworkGetCompanyList.onPostExecute.
	 */
	int offset = 0;
	/**
	 * Row count of the most recent page, from the response's cnt; zero stops further scroll
	 * loading.
	 */
	int count;
	
	private CheckinAdapter adapter;
	/**
	 * First visible row from the last scroll callback, used to restore the position after each
	 * adapter rebuild.
	 */
	int view_row;
	int page = 0;
	/**
	 * Page size assumed by the paging math; only c_id and offset are sent, so a full page is
	 * recognised by offset being a multiple of this value.
	 */
	int row_cnt = 15;
	
	private PreferencesManager pm;	
	/**
	 * Cleared when a scroll starts a load and set again when that load finishes, so repeated
	 * scroll callbacks during a load do not start another.
	 */
	Boolean is_scroll;
	/**
	 * Becomes true once DetailCheckin returns RESULT_OK; read by onBackPressed.
	 */
	Boolean is_reloading_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_list_backup);
		pm = new PreferencesManager(this);
		is_reloading_detail = false;

		Intent intent = getIntent();
		int cin_cnt = intent.getExtras().getInt("cin_cnt");
		checkin_company = ILocalSingleton.getInstance().checkin_company;
		TextView text_cin_cnt = (TextView) findViewById(R.id.cin_cnt);
		// offset is still 0 here; the header is rewritten after each successful page load.
		text_cin_cnt.setText("체크인 정보 (" + offset + ")");

		// 체크인 버튼
		Button btn_checkin = (Button) findViewById(R.id.btn_checkin);
		btn_checkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Publishes the company through the singleton before DetailCheckin starts.
				ILocalSingleton.getInstance().checkin_company = checkin_company;
				Intent i = new Intent(DetailCheckinList.this, DetailCheckin.class);
				// The request code is not checked; any RESULT_OK in onActivityResult triggers a
				// full reload.
				startActivityForResult(i, 0);
			}
		});

		// 아래 목록 끝에 다와서 리스트를 더 가져 오는 부분 구현
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Loads the next page only when the last row is on screen, the last page had rows,
				// every page so far was full and no load is running; e.g. offset 30 with row_cnt
				// 15 loads more, while offset 37 means the last page was short and stops.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& count != 0 && offset % row_cnt == 0 && is_scroll) {
					is_scroll = false;
					getCompanyList();
				}
			}
		});

		// State is reset first, then an adapter with getCount 0 is attached so the empty view
		// shows the loading text, then the first page is requested with offset 0.
		initMember();
		showList();
		getCompanyList();
	}

	/**
	 * Resets paging state for a load from the first page; checkin_list is cleared in place, so the
	 * same list object stays shared with the adapter.
	 */
	private void initMember() {
		TextView text = (TextView) findViewById(android.R.id.empty);
		text.setText("체크인 리스트를 가져오는 중입니다.");
		
		offset = 0;
		count = 0;
		checkin_list.clear();
		page = 0;
		view_row = 0;
		is_scroll = true;
	}

	private void showList() {
		// The adapter copies offset when built, so it must be rebuilt after offset changes, while
		// it shares checkin_list itself.
		adapter = new CheckinAdapter(this, checkin_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	
	private void getCompanyList() {
		new NetworkGetCompanyList()
		.execute("GetCompanyList");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Remembered so the back press later forwards RESULT_OK to this screen's caller.
			is_reloading_detail = true;
			// Discards loaded pages and starts again from offset 0 so the new check-in appears.
			initMember();
			showList();
			getCompanyList();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Set only after DetailCheckin returned RESULT_OK during this screen's lifetime. The result
		// is set before the base handling finishes the activity, which sends it.
		if (is_reloading_detail) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	/**
	 * Adapter over the paged rows; its row count comes from the offset captured at construction,
	 * not from the size of checkin_list.
	 */
	class CheckinAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ArrayList<JSONArray> checkin_list;
		private int offset;
		private int row_cnt;

		public CheckinAdapter(Context c, ArrayList<JSONArray> checkin_list,
				int offset, int row_cnt) {
			mInflater = LayoutInflater.from(c);
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.checkin_list = checkin_list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.checkin_list_row, null);
				holder = new ViewHolder();
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
				holder.checkin_img = (ImageView) convertView.findViewById(R.id.checkin_img);
				holder.user_img = (ImageView) convertView.findViewById(R.id.user_img);
				holder.btn = (ImageView) convertView.findViewById(R.id.btn);
				holder.c_progress = (ProgressBar) convertView.findViewById(R.id.progressBar1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The extra last row, present only when getCount is offset + 1, becomes a loading
			// indicator; reaching it at the bottom lets the scroll listener fetch the next page.
			if (getCount() != 0
					&& offset != getCount()
					&& position == getCount() - 1) {
				holder.user_name.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
				holder.content.setVisibility(View.GONE);
				holder.rating.setVisibility(View.GONE);
				holder.checkin_img.setVisibility(View.GONE);
				holder.user_img.setVisibility(View.GONE);
				holder.btn.setVisibility(View.GONE);
				holder.c_progress.setVisibility(View.VISIBLE);
			} else {
				// A recycled progress row comes with these hidden and its progress bar shown.
				holder.user_name.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.VISIBLE);
				holder.rating.setVisibility(View.VISIBLE);
				holder.btn.setVisibility(View.VISIBLE);
				holder.c_progress.setVisibility(View.GONE);
				// With row_cnt 15, position 17 is page 1, index 2.
				int page_num = position / row_cnt;
				int index = position % row_cnt;
				JSONObject item = null;
				try {
					item = checkin_list.get(page_num).getJSONObject(index);
				} catch (JSONException e) {
					convertView = null;
					return convertView;
				}
				try {
					holder.user_name.setText(item.getJSONObject("user").getString("name"));
				} catch (JSONException e) {
					holder.user_name.setText("");
				}
				try {
					holder.date.setText(item.getString("date"));
				} catch (JSONException e) {
					holder.date.setText("");
				}
				try {
					holder.content.setText(item.getString("content"));
				} catch (JSONException e) {
					holder.content.setText("");
				}
				try {
					// The server score is halved for the star bar, e.g. 7 becomes 3.5.
					holder.rating.setRating((float)item.getDouble("score")/2);
				} catch (JSONException e) {
					holder.rating.setRating(0);
				}
				try {
					holder.checkin_img.setVisibility(View.VISIBLE);
					// HttpNetworkCheckinImage puts this drawable into the row JSON; before it
					// arrives the get throws and the catch clears the image.
					holder.checkin_img.setImageDrawable((Drawable) item.get("checkin_image"));
					// The image id travels in the tag so the click opens ILocalImageView for
					// whichever row this recycled view currently shows.
					holder.checkin_img.setTag(item.getString("img_id"));
					holder.checkin_img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Bundle bundle = new Bundle();
							bundle.putString("img_id", (String) arg0.getTag());
							Intent i = new Intent(DetailCheckinList.this, ILocalImageView.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					});

				} catch (JSONException e) {
					holder.checkin_img.setImageDrawable(null);
				}
				try {
					holder.user_img.setVisibility(View.VISIBLE);
					// Until HttpNetworkUserImage stores user_image, or if the row never gets one,
					// the catch shows the placeholder drawable.
					holder.user_img.setImageDrawable((Drawable) item.get("user_image"));
				} catch (JSONException e) {
					holder.user_img.setVisibility(View.VISIBLE);
					holder.user_img.setImageResource(R.drawable.detail_box4_empty);
				}				
				// The click handler reads the row from this tag and recomputes its page and index
				// the same way getView does.
				holder.btn.setTag(position);
				holder.btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String cin_id;
						Integer position = (Integer)v.getTag();
						int page_num = position / row_cnt;
						int index = position % row_cnt;
						try {
							
							// The report targets the row's _id; a row without one makes the click
							// do nothing.
							cin_id = checkin_list.get(page_num).getJSONObject(index).getString("_id");
						} catch (JSONException e) {
							return;
						}
						// Type "0" makes NetworkReport send a check-in report for this id.
						final String[] params = {"0", cin_id};

						AlertDialog.Builder builder = new AlertDialog.Builder(DetailCheckinList.this);
						builder.setTitle(R.string.alert_report_checkin)
								.setMessage(R.string.alert_report_checkin_des)
								.setCancelable(false)
								.setPositiveButton("신고",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												new NetworkReport().execute(params);
											}
										})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// No rows gives 0; a short last page gives exactly offset; a full last page adds one
			// progress row, e.g. offset 30 gives 31 and offset 37 gives 37.
			return offset == 0 ? 0 : offset % row_cnt != 0 ? offset
					: offset + 1;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns null when the page has no JSON object at that index.
			int page = arg0 / row_cnt;
			int index = arg0 % row_cnt;
			JSONObject item = null;
			try {
				item = checkin_list.get(page).getJSONObject(index);
			} catch (JSONException e) {
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView user_name;
			TextView date;
			TextView content;
			RatingBar rating;
			ImageView checkin_img;
			ImageView user_img;
			ImageView btn;
			ProgressBar c_progress;
		}
	}
	
	/**
	 * Downloads one check-in thumbnail and stores it in every row of one page whose img_id
	 * matches.
	 */
	private class HttpNetworkCheckinImage extends AsyncTask<String, String, Boolean> {
		private String img_id;
		private int working_page;
		private BitmapDrawable image;

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the image id and params[1] the page index as a decimal string.
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Setting a new adapter makes the list rebind and show the drawable; setSelection then
			// puts the saved first visible row back in place.
			if(result) {
				showList();
				getListView().setSelection(view_row);
			}
		}

		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t&img_id="+img_id);
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();                          
				InputStream ist = entityResponse.getContent();
				// The stream is decoded before any row is touched, and an IO failure returns false
				// so no adapter rebuild happens.
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {
				return false;
			}

			// Only the page the task was started for is scanned; matching rows get the drawable
			// under checkin_image, the key getView reads.
			if (checkin_list != null && checkin_list.size() != 0) {
				for (int i = 0; i < checkin_list.get(working_page).length(); i++) {
					JSONObject element = null;
					try {
						element = checkin_list.get(working_page).getJSONObject(i);
					} catch (JSONException e) {
					}

					try {
						if(element.getString("img_id").equals(img_id)) {
							element.put("checkin_image", image);
						}
					} catch (JSONException e) { }
				}
			}
			return true;
		} 
	}

	/**
	 * Same flow as HttpNetworkCheckinImage, but for the poster's picture: it uses the user image
	 * URL, matches user.img_id and stores user_image.
	 */
	private class HttpNetworkUserImage extends AsyncTask<String, String, Boolean> {
		private String img_id;
		private int working_page;
		private BitmapDrawable image;

		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				showList();
				getListView().setSelection(view_row);
			}
		}

		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.u_img_url+"?type=t&img_id="+img_id);
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();                          
				InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {
				return false;
			}

			if (checkin_list != null && checkin_list.size() != 0) {
				for (int i = 0; i < checkin_list.get(working_page).length(); i++) {
					JSONObject element = null;
					try {
						element = checkin_list.get(working_page).getJSONObject(i);
					} catch (JSONException e) {
					}

					try {
						// Rows whose user lacks an img_id throw here and are skipped by the empty
						// catch.
						if(element.getJSONObject("user").getString("img_id").equals(img_id)) {
							element.put("user_image", image);
						}
					} catch (JSONException e) { }
				}
			}
			return true;
		} 
	}

	/**
	 * Fetches the page of checkin_company that starts at offset and, on success, extends the list
	 * and starts its image downloads.
	 */
	private class NetworkGetCompanyList extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		/**
		 * Index of the page this task appended, set in the background and read in onPostExecute.
		 */
		private int page_num;

		@Override
		protected Integer doInBackground(String... arg0) {
			return getCompanyList();
		}

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar2);
			// The separate progress bar shows only for the first page; later pages rely on the
			// list's progress row.
			if (offset == 0) {
				pro_bar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			TextView text = (TextView) findViewById(android.R.id.empty);
			// The empty-view text switches from loading to no-rows once any load finishes.
			text.setText(R.string.t_no_row);
			pro_bar.setVisibility(View.GONE);
			// 100 marks any exception in the request or parsing; other positive values are the
			// server's err code. Both branches re-enable scroll loading so a later scroll retries.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			} else {
				// offset grows by the rows received, e.g. pages of 15, 15 and 7 give 37, which
				// stops further paging.
				offset += count;

				// The adapter is rebuilt because it captured the old offset.
				showList();
				getListView().setSelection(view_row);
				TextView text_cin_cnt = (TextView) findViewById(R.id.cin_cnt);
				text_cin_cnt.setText("체크인 정보 (" + offset + ")");

				// Starts one download per row with a non-empty picture id, passing page_num so the
				// result is stored in this page; a user appearing in several rows is requested
				// once per row.
				if (checkin_list.size() != 0) {
					for (int i = 0; i < checkin_list.get(page_num).length(); i++) {
						String checkin_img_id;
						try {
							checkin_img_id = checkin_list.get(page_num).getJSONObject(i).getString("img_id");
						} catch (JSONException e) {
						continue;
						}
						if (checkin_img_id.compareTo("") != 0) {
							new HttpNetworkCheckinImage().execute(checkin_img_id, page_num+"");
						}
					}
					for (int i = 0; i < checkin_list.get(page_num).length(); i++) {
						String user_img_id;
						try {
							user_img_id = checkin_list.get(page_num).getJSONObject(i).getJSONObject("user").getString("img_id");
						} catch (JSONException e) {
						continue;
						}
						if (user_img_id.compareTo("") != 0) {
							new HttpNetworkUserImage().execute(user_img_id, page_num+"");
						}
					}
				}
				// Re-enabled only after offset and the adapter are updated, so the next scroll
				// check sees the new totals.
				is_scroll = true;
			}
		}

		private Integer getCompanyList() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets a 10000 ms connection timeout on this client's parameters.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_company_checkin_list.php");

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("c_id", checkin_company.c_id));
				// Tells the server how many rows are already loaded.
				name_value.add(new BasicNameValuePair("offset", "" + offset));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value,"UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;                

				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				// The whole body must be one JSON object with an integer err; a parse failure
				// falls to the catch and becomes 100.
				JSONObject jObject = new JSONObject(builder.toString());
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				} else {
					// count and the new page are written on the background thread; onPostExecute
					// reads them afterwards.
					count = jObject.getInt("cnt");

					JSONArray ret = jObject.getJSONArray("ret");
					checkin_list.add(ret);
					page = checkin_list.size() - 1;
					page_num = page;
				}
			} catch (Exception e) {
				// Any failure, including a missing cnt or ret field, yields 100 for the
				// network-error toast.
				return 100;
			}
			return 0;
		} 
	}

	/**
	 * Posts a report for a check-in (type 0 with its id) or for a company detail (type 1 with its
	 * id and text), identified by the stored email.
	 */
	private class NetworkReport extends AsyncTask<String, String, Integer> {
		private int type;
		private String id;
		private String content;

		@Override
		protected Integer doInBackground(String... arg0) {
			type = Integer.parseInt(arg0[0]);
			id = arg0[1];
			// Only type 1 carries a third argument with the report text.
			if (type == 1) content = arg0[2];
			return reportCheckin();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only server err codes above zero produce a toast; exceptions, which return 100, and
			// success show nothing.
			if (result == 100) {
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
			}	
		}

		private Integer reportCheckin() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post;
				// Type 0 selects the check-in report endpoint; any other type uses the company
				// detail endpoint and sends content.
				if (type == 0) {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_checkin.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("cin_id", id));
				} else {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_company_detail.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("c_id", id));
					name_value.add(new BasicNameValuePair("content", content));
				}
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value,"UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;                

				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		} 
	}   
}

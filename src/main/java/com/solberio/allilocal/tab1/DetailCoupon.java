/*
 * Shows a paged, expandable list of coupons that the server returns for the c_id passed in the
 * launching intent, and lets a registered, logged-in user claim one. onCreate resets the paging
 * state and starts NetworkGetList, which posts the current offset, appends each returned JSON page
 * to coupon_list and rebuilds the adapter. Scrolling to the bottom asks for the next page, with
 * is_scroll stopping overlapping requests. After a page arrives, HttpNetworkImage tasks download
 * thumbnails, store them as "image" values inside the same JSON objects and rebuild the list
 * again. A claim runs NetworkTakeCoupon, and a successful claim resets and reloads the whole list.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCoupon extends ExpandableListActivity {
	
	// Variable
	ArrayList<JSONArray> coupon_list = new ArrayList<JSONArray>();
	/**
	 * offset is the running total of rows received, and it is both the start sent with the next
	 * request and the adapter's group count. For example, after two full pages offset is 30, and
	 * 30 % 15 == 0 lets another fetch start.
	 */
	int 	offset = 0, page = 0, row_cnt = 15;
	/**
	 * count is the row count of the latest reply, and 0 stops scroll loading. view_row keeps the
	 * first visible row so that a rebuilt adapter can restore the scroll position.
	 */
	int		count, view_row;
	/**
	 * Set only after a successful claim, so that onBackPressed reports RESULT_OK to the caller.
	 */
	Boolean is_reloading_detail;
	/**
	 * Cleared when a scroll-triggered fetch starts and set again in NetworkGetList.onPostExecute,
	 * so scrolling can't queue a second page request while one is running.
	 */
	Boolean is_scroll;
	private PreferencesManager pm;
	
	// Adapter
	private CouponExpandableApapter adapter;
	
	// static value
	public static int index = 5841682;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_coupon_list_backup);
		pm = new PreferencesManager(this);
		is_reloading_detail = false;
		// The default indicator is removed because getGroupView draws its own up/down arrow.
		getExpandableListView().setGroupIndicator(null);
		getExpandableListView().setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Fetches the next page only when all four hold: the last row is visible, the last
				// reply had rows, offset is a multiple of row_cnt, and no scroll fetch is running.
				// A short page such as offset 37 means the server has nothing more to give.
				if(firstVisibleItem + visibleItemCount == totalItemCount && count != 0 && offset % row_cnt == 0 && is_scroll) {
					is_scroll = false;
					getList();
				}				
			}
		});
		// initMember must run before getList so that the first request posts offset 0.
		initMember();
		getList();
	}	
	
	// overide method
	@Override
	public void onBackPressed() {
		// The caller receives RESULT_OK only if a coupon was claimed in this screen; otherwise the
		// result is left as it was.
		if(is_reloading_detail) {
			Intent intent = getIntent();
			setResult(Activity.RESULT_OK, intent);
		}
		super.onBackPressed();
	}
	
	// private method
	private void initMember() {
		((TextView)findViewById(android.R.id.empty)).setText("리스트 로딩 중입니다.");
		// coupon_list is cleared in place, and that same list object is the adapter's src_list, so
		// the current adapter also loses its rows. Used both at start-up and after a successful
		// claim.
		offset = count = page = 0;
		coupon_list.clear();
		view_row = 0;
		is_scroll = true;
	}
	
	private void showList() {
		// The adapter copies offset when it is built, so a new adapter is needed after every page
		// or image load for the change to show up.
		adapter = new CouponExpandableApapter(this, coupon_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	
	private void getList() {
		// Each call starts a new task. Only the scroll path is guarded against overlap, through
		// is_scroll.
		new NetworkGetList().execute("GetCouponList");
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/* coupon adapter */
	public class CouponExpandableApapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private int offset, row_cnt;
		ArrayList<JSONArray> src_list;
		
		// Constuctor
		public CouponExpandableApapter(Context context, ArrayList<JSONArray> src_list, int offset, int row_cnt) {
			mInflater = LayoutInflater.from(context);
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.src_list = src_list;
		}	
		
		// Implemented method
		public Object getChild(int groupPosition, int childPosition) {
			// Every group has a single child, so childPosition is ignored and the group's own JSON
			// object is returned. The result is null when the index is out of the JSON array.
			int page_num = groupPosition / row_cnt;
			int index = groupPosition % row_cnt;
			JSONObject object = null;
			try {
				object = src_list.get(page_num).getJSONObject(index);
			} catch (JSONException e) {
			}
			return object;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
		
		class ChildViewHolder	{
			Button button1;
			TextView ex_date, ex_child1, ex_child2, ex_child3, ex_child10;
			ImageView ex_child4;
		}
		
		public View getChildView(final int groupPosition, int childPosition, 
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			// A recycled row reuses the views cached in its tag instead of inflating the layout
			// again.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.detail_coupon_list_child, null);
				holder = new ChildViewHolder();
				
				holder.button1 = (Button)convertView.findViewById(R.id.button1);
				holder.ex_date = (TextView)convertView.findViewById(R.id.date);
				holder.ex_child1= (TextView)convertView.findViewById(R.id.ex_child1);
				holder.ex_child2= (TextView)convertView.findViewById(R.id.ex_child2);
				holder.ex_child3= (TextView)convertView.findViewById(R.id.ex_child3);
				holder.ex_child4= (ImageView)convertView.findViewById(R.id.ex_child4);
				holder.ex_child10=(TextView) convertView.findViewById(R.id.ex_child10);
				convertView.setTag(holder);
			}
			else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			// These are final so the click listener below can capture them. For example, group 17
			// with row_cnt 15 gives page 1, entry 2.
			final int page_num = groupPosition / row_cnt;
			final int index = groupPosition % row_cnt;
			JSONObject item;
			try {
				item = src_list.get(page_num).getJSONObject(index);
			} catch (JSONException e) {
				return null;
			}
			
			// The listener is set again on every bind, so a recycled row always acts on the coupon
			// it currently shows.
			holder.button1.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ContentResolver cr = getContentResolver();
					// An empty user table in the local provider means the user has not registered,
					// so the Register screen opens. Otherwise the login flag in preferences
					// decides whether Login opens or the claim goes ahead.
					Cursor cs = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
					if(cs.getCount() < 1) {	//회원가입 안된 상태
						cs.close();
						Intent i = new Intent(DetailCoupon.this, Register.class);
						startActivity(i);
					}
					else {		//회원 가입은 한 상태
						cs.close();
						if(pm.getLogin() == 0) {	//로그인은 안된 상태
							Intent i = new Intent(DetailCoupon.this, Login.class);
							startActivity(i);
						}
						else {		//회원 가입도 하고 로그인도 한 상태
							try {
								// Only a total_cnt of exactly 0 blocks the claim. Negative counts
								// are shown as unlimited and pass through to the dialog.
								if(coupon_list.get(page_num).getJSONObject(index).getInt("total_cnt") == 0) {	// 쿠폰발행이 가능한 수가 0일때
									Toast.makeText(getApplicationContext(), "발급 가능한 쿠폰갯수가 없습니다.", Toast.LENGTH_SHORT).show();			
									return;
								}
							} catch (JSONException e1) {
								return;	
							}				
							// 쿠폰 발급 확인창
							AlertDialog.Builder builder = new AlertDialog.Builder(DetailCoupon.this);
							builder.setTitle(R.string.alert_coupon_title)
									.setMessage(R.string.alert_coupon_body)
									.setCancelable(false)
									.setPositiveButton("확인", new DialogInterface.OnClickListener() {							
										@Override
										public void onClick(DialogInterface dialog, int id) {
											try {
												// Login is checked again when the user confirms,
												// because it is read at the moment of the click
												// rather than when the dialog opened.
												if(pm.getLogin() == 0) {	// 로그인을 아직 안한상태
													Intent i = new Intent(DetailCoupon.this, Login.class);
													startActivity(i);
													Toast.makeText(DetailCoupon.this, "로그인 하셔야 쿠폰 발급이 가능합니다.", Toast.LENGTH_SHORT).show();
												}
												else {
													// Only the coupon's "_id" is sent. Success and error
													// handling happen in
													// NetworkTakeCoupon.onPostExecute.
													new NetworkTakeCoupon().execute(coupon_list.get(page_num).getJSONObject(index).getString("_id"));
												}
											} catch (JSONException e) {
											}
										}
									})
									.setNegativeButton("취소", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();			
						}	
					}
				}
			});
			
			try {
				holder.ex_date.setText("사용가능 시간 : " + item.getString("s_time") + " ~ " + item.getString("e_time"));
			} catch (JSONException e) {
				holder.ex_date.setText("");
			}
			
			try {
				int cnt = item.getInt("cnt_per_person");
				// A negative cnt_per_person value is shown as unlimited instead of as a number.
				if(cnt < 0) holder.ex_child1.setText("1인당 발급가능 쿠폰 수 : " + " 무제한");
				else holder.ex_child1.setText("1인당 발급가능 쿠폰 수 : " + cnt + "장");
			} catch (JSONException e) {
				holder.ex_child1.setText("");
			}
			
			try {
				holder.ex_child2.setText(item.getString("detail"));	
			} catch (JSONException e) {
				holder.ex_child2.setText("");
			}
			
			try {
				holder.ex_child3.setText(item.getString("attention"));
			} catch (JSONException e) {
				holder.ex_child3.setText("");
			}
			
			try {
				// "image" is set only by HttpNetworkImage. Until it is set, get throws
				// JSONException, and both the image and its label view are hidden.
				holder.ex_child4.setImageDrawable((Drawable)item.get("image"));
				holder.ex_child4.setVisibility(View.VISIBLE);
				holder.ex_child10.setVisibility(View.VISIBLE);
			} catch(JSONException e) {
				holder.ex_child4.setImageDrawable(null);
				holder.ex_child4.setVisibility(View.GONE);
				holder.ex_child10.setVisibility(View.GONE);
			}	
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			// Each coupon expands into exactly one detail row.
			return 1;
		}

		public Object getGroup(int groupPosition) {
			int page_num = groupPosition / row_cnt;
			int index = groupPosition % row_cnt;
			JSONObject object = null;
			try {
				object = src_list.get(page_num).getJSONObject(index);
			} catch (JSONException e) {
			}
			return object;
		}

		public int getGroupCount() {
			// The group count is the offset captured when the adapter was built, meaning every row
			// received up to that point.
			return offset;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;	
		}

		class GroupViewHolder {
			TextView ex_group1, ex_group2, ex_group3, ex_group4, ex_group6, price_text;
			ImageView ex_group5;
		}
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.detail_coupon_list_group, null);
				holder = new GroupViewHolder();
				
				holder.ex_group1= (TextView)convertView.findViewById(R.id.ex_group1);
				holder.ex_group2= (TextView)convertView.findViewById(R.id.ex_group2);
				holder.ex_group3= (TextView)convertView.findViewById(R.id.ex_group3);
				holder.ex_group4= (TextView)convertView.findViewById(R.id.ex_group4);
				holder.ex_group5= (ImageView)convertView.findViewById(R.id.ex_group5); 
				holder.ex_group6= (TextView)convertView.findViewById(R.id.ex_group6);
				holder.price_text=(TextView)convertView.findViewById(R.id.price_text);
				convertView.setTag(holder);
			}
			else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			// image swap
			if(isExpanded)
				holder.ex_group5.setImageResource(R.drawable.arrow_up);
			else
				holder.ex_group5.setImageResource(R.drawable.arrow_down);
			
			int page_num = groupPosition / row_cnt;
			int index = groupPosition % row_cnt;
			JSONObject item;
			try {
				item = src_list.get(page_num).getJSONObject(index);
			} catch (JSONException e) {
				return null;
			}	
			
			try {
				holder.ex_group1.setText(item.getString("name"));
			}catch (Exception e) {
				holder.ex_group1.setText("");
			}
			
			try {
				// When old_price is 12000 and new_price is 9000, the row shows a struck-through
				// "12,000원" and " 9,000원". Any missing price field or an old_price of 0 or less
				// hides both prices and the price label.
				if(item.getInt("old_price") <= 0) {	// 정가가 잘못된 경우 가격 표시안함
					holder.ex_group2.setVisibility(View.INVISIBLE);
					holder.ex_group6.setVisibility(View.INVISIBLE);
					holder.price_text.setVisibility(View.INVISIBLE);
				}
				else {
					holder.price_text.setVisibility(View.VISIBLE);
					String price;
					DecimalFormat df = new DecimalFormat("#,###");
					price = df.format(item.getInt("old_price"));
					// The strike-through flag is ORed into the existing flags so the other paint
					// settings are kept.
					holder.ex_group2.setPaintFlags(holder.ex_group2.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					holder.ex_group2.setText(price + "원");
					holder.ex_group2.setVisibility(View.VISIBLE);
					
					price = " ";
					df = new DecimalFormat("#,###");
					price += df.format(item.getInt("new_price"));
					
					holder.ex_group6.setText(price + "원");
					holder.ex_group6.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				holder.ex_group2.setVisibility(View.INVISIBLE);
				holder.ex_group6.setVisibility(View.INVISIBLE);
				holder.price_text.setVisibility(View.INVISIBLE);
			}
			
			try {
				holder.ex_group3.setText(item.getString("s_date") + " ~ " + item.getString("e_date"));
			}catch (JSONException e) {
				holder.ex_group3.setText("");
			}
			
			try {
				int total_cnt = item.getInt("total_cnt");
				// A negative total_cnt means there is no issue limit, so the text shows unlimited
				// instead of a count.
				if(total_cnt < 0)
					holder.ex_group4.setText("무제한");
				else 
					holder.ex_group4.setText(total_cnt + "장");
			}catch (JSONException e) {
				holder.ex_group4.setText("");
			}		
			return convertView;
		}

		public boolean hasStableIds() {
			// Group ids are the group positions themselves, as getGroupId returns.
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows can't be selected, so taps are handled only by the claim button inside
			// them.
			return false;
		}
	};
	
	/* 서버와의 통신을 위한 Php */
	private class NetworkGetList extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		/**
		 * The index of the page this request appended. onPostExecute uses it to request images for
		 * that page only.
		 */
		private int page_num;
		
		@Override
		protected Integer doInBackground(String... params) {		
			// Returns 0 on success, the server's positive err code when there is one, or 100 when
			// any exception occurs in the request or parse.
			return getCouponList();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// finish progress bar
			((TextView)findViewById(android.R.id.empty)).setText(R.string.t_no_row);	
			pro_bar.setVisibility(View.GONE);
			// On either kind of failure is_scroll is restored, so a later scroll can retry the
			// same offset.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();	
				is_scroll = true;
			}
			else if (result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
				is_scroll = true;
			}
			else if(coupon_list.size() == 0) {
				Intent intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else {
				// The adapter is rebuilt to pick up the new offset, and the selection restores the
				// earlier scroll row.
				showList();
				getExpandableListView().setSelection(view_row);
				
				// get coupon list image
				if(coupon_list.size() != 0) {
					// Only entries on the newly added page are scanned. Entries whose img_id is
					// missing or empty are skipped, and the page index is passed as a string.
					for(int i = 0; i < coupon_list.get(page_num).length(); i++) {
						String img_id;
						try {
							img_id = coupon_list.get(page_num).getJSONObject(i).getString("img_id");
						} catch (JSONException e) {
							continue;
						}
						if(img_id.compareTo("") != 0)
							new HttpNetworkImage().execute(img_id, "" + page_num);
					}
				}
				is_scroll = true;
			}						
		}	
		
		@Override
		protected void onPreExecute() {
			// The progress bar is shown on the UI thread before the background request starts.
			pro_bar = (ProgressBar)findViewById(R.id.progressBar2);
			pro_bar.setVisibility(View.VISIBLE);
		}

		private Integer getCouponList() {
			try {
				// http client
				HttpClient client = CustomHttpClient.getDefaultHttpClient();
				// The connection attempt gives up after 10 seconds. That failure, like any other
				// exception, is reported as result 100.
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);	
				HttpPost post = new HttpPost(ILocalSingleton.svr_url + "/api/get_coupon_list.php");
				
				// add variable to request body
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				// c_id must be in the launching intent's extras. If it is missing, an exception is
				// thrown here and the result becomes 100.
				name_value.add(new BasicNameValuePair("c_id", getIntent().getExtras().getString("c_id")));
				name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				post.setEntity(entityRequest);
				HttpResponse response = client.execute(post);		
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder buffer = new StringBuilder();
				
				// receive json data
				String line;
				while ((line = reader.readLine()) != null) buffer.append(line).append("\n");								
				JSONObject jObject = new JSONObject(buffer.toString());
				
				// A positive err ends the request here, leaving count, offset and the list
				// unchanged.
				if(jObject.getInt("err") > 0) 
					return jObject.getInt("err");
					
				count = jObject.getInt("cnt");
				// offset moves forward by the reported cnt even when "ret" turns out to be empty.
				offset += count;
				
				JSONArray ret = jObject.getJSONArray("ret");
				// An empty array adds no page, so coupon_list indexes stay aligned with the
				// row_cnt-based position mapping.
				if(ret.length() != 0) {
					coupon_list.add(ret);
					page = coupon_list.size() - 1;
					page_num = page;
				}
			} catch (Exception e) {
				return 100;
			}	
			return 0;
		}		
	};
	
	/* 쿠폰 발급 서버 통신 class */
	private class NetworkTakeCoupon extends AsyncTask<String, String, Integer> {
		private String coupon_id;
		private ProgressDialog dialog;
		
		@Override
		protected Integer doInBackground(String... params) {
			// The coupon id comes from the confirm dialog's "_id" value.
			coupon_id = params[0];
			return takeCoupon();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			// 100 means the request or parse failed. 13 means the per-person limit was reached, 11
			// that the coupon period has passed, and 12 that all coupons are gone. Any other
			// positive code gets a general no-coupons message.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 13) {
				Toast toast = Toast.makeText(getApplicationContext(), "일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 11) {
				Toast toast = Toast.makeText(getApplicationContext(), "기간이 지난 쿠폰이라 발급이 되지 않습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 12) {
				Toast toast = Toast.makeText(getApplicationContext(), "발급 가능한 쿠폰이 모두 소진되었습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if (result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "남은 쿠폰이 없습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "쿠폰이 발급되었습니다.", Toast.LENGTH_LONG);
				toast.show();
				// After a success, paging is reset, an empty adapter is shown, and the list is
				// fetched again from offset 0 so the counts are refreshed.
				is_reloading_detail = true;
				initMember();
				showList();
				getList();
			}
		}	
		
		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog is shown while the request runs and is closed first
			// thing in onPostExecute.
			dialog = ProgressDialog.show(DetailCoupon.this, "", "쿠폰 발급중입니다. 잠시만 기다리세요...", true);
		}

		private Integer takeCoupon() {
			try {
				// http client
				HttpClient client = CustomHttpClient.getDefaultHttpClient();
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);					
				HttpPost post = new HttpPost(ILocalSingleton.svr_url + "/api/take_coupon.php");
				
				// add variable to request body
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				// The email and nickname from preferences are sent with the coupon id. The
				// server's err field decides the result code.
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("u_name", pm.getNickName()));
				name_value.add(new BasicNameValuePair("coupon_id", coupon_id));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				post.setEntity(entityRequest);
				HttpResponse response = client.execute(post);		
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder buffer = new StringBuilder();
				
				// receive json data
				String line;
				while ((line = reader.readLine()) != null) buffer.append(line).append("\n");								
				JSONObject jObject = new JSONObject(buffer.toString());
				
				if(jObject.getInt("err") > 0) 
					return jObject.getInt("err");
			} catch (Exception e) {
				return 100;
			}	
			return 0;
		}		
	}
	
	/* Image read Class */
	private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {
		private BitmapDrawable image;
		private String img_id;
		/**
		 * The coupon_list page whose entries receive the downloaded image, parsed from the second
		 * execute argument.
		 */
		private int working_page;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		private Boolean httpImageGet(String img_id) {
			try { 
				// http client
		        HttpClient   httpClient = CustomHttpClient.getDefaultHttpClient();
		        // The image is requested by img_id with a GET to the configured image URL. Only
		        // MalformedURLException and IOException are mapped to false.
		        HttpGet httpGet = new HttpGet(ILocalSingleton.c_img_url + "?type=t&img_id=" + img_id);
		        HttpResponse response = httpClient.execute(httpGet);
		        HttpEntity entityResponse = response.getEntity();
		        InputStream ist = entityResponse.getContent();
		        image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
		        ist.close();
	        } catch (MalformedURLException e) {
	            return false;
	        } catch (IOException e) {
	            return false;
	        }
			return true;
		}

		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				if(coupon_list.size() != 0) {
					// Every entry on the page whose img_id matches gets the same drawable, so
					// duplicate ids share one download.
					for(int i = 0; i < coupon_list.get(working_page).length(); i++) {
						
						JSONObject element = null;
						try {
							element = coupon_list.get(working_page).getJSONObject(i);
						} catch (JSONException e1) {
						}
						
						try {
							if(element.getString("img_id").equals(img_id)) {
								element.put("image", image);	// 이미지가 NULL 일 수 있다.
							}					
						} catch (JSONException e) {
						}
					}
				}
				// The list is rebuilt after every image that arrives, and the saved row is
				// selected again so the view doesn't jump.
				showList();
				getExpandableListView().setSelection(view_row);
			}
		}
	}
}

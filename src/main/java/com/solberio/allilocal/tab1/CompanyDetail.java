/*
 * Shows one company's detail screen, with three tabs switched by a RadioGroup: company info, a
 * paged coupon list and a paged review list. Startup first inflates the info tab and then fetches
 * the company JSON by id in HttpNetworkData. Its onPostExecute stores comp_info in company_info
 * and in the singleton, and stores tab_list in company_detail_info; setInfoInit then fills the
 * views, the map and up to four web-view menu tabs. The coupon and review tabs share listView,
 * offset, count, page, view_row and is_scroll; initMember resets these and NetworkGetList advances
 * them as the user scrolls to the end. Most button taps go through clickListener, which reads
 * company_info, and set_button_event attaches most of those listeners only after the detail load.
 */
package com.solberio.allilocal.tab1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.solberio.allilocal.CompanyInfo;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CallManager;
import com.solberio.allilocal.manager.CheckinAdapter;
import com.solberio.allilocal.manager.CompanyCouponListAdapter;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.DialogView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity because the info tab hosts a MapView, which must live inside a MapActivity;
 * isRouteDisplayed at the bottom answers the base class.
 */
public class CompanyDetail extends MapActivity {

	/**
	 * Company object taken from ret.comp_info of the detail response; the same instance is stored
	 * in ILocalSingleton.company_detail. It stays null until HttpNetworkData succeeds, and every
	 * click handler reads it.
	 */
	JSONObject company_info;
	/**
	 * Array from ret.tab_list; each entry carries title, content, type and, for some types, items.
	 * Only the first four entries become menu buttons.
	 */
	JSONArray company_detail_info;
	CheckinAdapter adapter;
	/**
	 * Each tab view is inflated on its first selection and then reused, so switching back does not
	 * inflate it again.
	 */
	private View tab1,tab2,tab3;// 3개의 메뉴에 들어갈 뷰들
	/**
	 * The cnt value of the last successful list response; zero blocks any further scroll paging.
	 */
	private int count;
	/**
	 * Holds whichever list adapter showList built last, coupon or review, and is replaced on every
	 * showList call.
	 */
	private BaseAdapter couponAdapter;
	private ListView listView;
	/**
	 * Index into company_detail_info of the menu tab last tapped; the btn_detail handler opens
	 * that entry.
	 */
	private int selected_detail_index;
	private Button btn_detail;
	private RelativeLayout mainLayout;

	private PreferencesManager pm;
	/**
	 * Set before a favorite request starts and cleared in its onPostExecute, so repeated taps
	 * during one request start nothing.
	 */
	private boolean mFavoriteLock = false;

	/**
	 * One JSONArray per fetched review page, in fetch order; the image tasks find their rows by
	 * this page index.
	 */
	ArrayList<JSONArray> checkin_list = new ArrayList<JSONArray>();
	/**
	 * First visible row from the last onScroll; it restores the scroll position after an adapter
	 * is rebuilt.
	 */
	private int view_row; 

	/**
	 * Only its length is read, and it fixes the count at four web views, one per menu tab.
	 */
	private int[] webIds = {R.id.webview1, R.id.webview2, R.id.webview3, R.id.webview4};
	private WebView[] webviews = new WebView[4];
	private RelativeLayout webViewLayout;

	// 쿠폰 리스트 - 오프셋,페이지,리스트갯수
	private ArrayList<JSONObject> coupon_list = new ArrayList<JSONObject>();
	/**
	 * Number of rows fetched so far; it is sent to the server as the start point of the next page.
	 */
	private int offset = 0;
	private int page = 0;
	/**
	 * Expected page size; a page counts as full when offset is an exact multiple of this value.
	 */
	private int row_cnt = 15;
	// 리스트 스크롤
	private Boolean is_scroll;
	/**
	 * The latest list task; an older one gets setChkLock(false) before it is replaced, so its
	 * result is ignored.
	 */
	private NetworkGetList networkGetList = null;
	/**
	 * Read from the "coupone" intent extra; when true, setInfoInit switches to the coupon tab once
	 * after the load and then clears it.
	 */
	private boolean coupone  = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_detail);

		coupone = getIntent().getBooleanExtra("coupone", false);

		// Holds the login email, which the favorite, point and report requests send as u_id.
		pm = new PreferencesManager(this);

		mainLayout = (RelativeLayout) findViewById(R.id.company_detail_mainLayout);
		final RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
		// The share button stays hidden until the detail load succeeds, because it needs
		// share_text from company_info.
		findViewById(R.id.common_right_button).setVisibility(View.GONE);
		findViewById(R.id.common_right_button).setOnClickListener(clickListener);
		findViewById(R.id.common_left_button).setOnClickListener(clickListener);

		// The listener is set before check, so that check fires companyInfoTab and inflates tab1,
		// which setInfoInit needs later.
		group.setOnCheckedChangeListener(changeListener);
		group.check(R.id.radio_btn1);

		// The network load starts only after tab1 exists.
		getInfoInit();
	}

	/**
	 * 탭 액션 - 업체정보
	 */
	private void companyInfoTab(){
		// tab1 is inflated once and kept across tab switches, together with its web views and map.
		if(tab1 == null){	 
			LayoutInflater inflater = LayoutInflater.from(this);
			tab1 = inflater.inflate(R.layout.company_detail_info, null);
		}

		webViewLayout = (RelativeLayout) tab1.findViewById(R.id.webViewLayout); 
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		// The four web views are created only while the layout is still empty; on a later return
		// to this tab, the first menu button is clicked to redisplay its content.
		if(webViewLayout.getChildCount() == 0 || webviews.length == 0){
			for(int i = 0; i < webIds.length; i++){
				webviews[i] = new WebView(this);
				webviews[i].setLayoutParams(layoutParams);
				webviews[i].getSettings().setDefaultTextEncodingName("utf-8");
				webViewLayout.addView(webviews[i]);
			}
		}else{
			tab1.findViewById(R.id.btn_menu0).performClick();
		}

		// mainLayout holds only the view of the current tab, so the previous tab is detached
		// before this one is added.
		mainLayout.removeAllViews();
		mainLayout.addView(tab1);

	}
	
	/**
	 * 탭 액션 - 쿠폰
	 */
	private void couponTab(){
		if(tab2 == null){
			tab2 = LayoutInflater.from(this).inflate(R.layout.detail_coupon_list, null);
		}

		mainLayout.removeAllViews();
		mainLayout.addView(tab2);

		// listView now points at this tab's list; the review image tasks check its id to tell
		// which tab is showing.
		listView = (ListView) tab2.findViewById(R.id.detail_coupon_listView);
		listView.setDividerHeight(0);

		// Resetting here leaves is_scroll false, so no scroll paging happens until the first page
		// has arrived.
		initMember();

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Loads the next page only when the last row is visible, the last response had
				// rows, the last page was full and no load is pending. Example: offset 15 gives 15
				// % 15 = 0, so it fetches; after 4 more rows offset is 19, 19 % 15 = 4, and paging
				// stops.
				if (firstVisibleItem + visibleItemCount == totalItemCount)
					if(count != 0 && offset % row_cnt == 0 && is_scroll){
						// Cleared before the task starts, because onScroll fires repeatedly and
						// would otherwise launch duplicate requests.
						is_scroll = false;
						if(networkGetList != null){
							networkGetList.setChkLock(false);
						}
						DialogView.progressDialogShow(CompanyDetail.this);
						networkGetList = new NetworkGetList();
						networkGetList.execute("GetCouponList");

					}
			}

		});
		// Starts with a fresh list, so rows from an earlier visit to this tab are not shown again.
		coupon_list = new ArrayList<JSONObject>();
		if(networkGetList != null){
			networkGetList.setChkLock(false);
		}

		// Initial fetch for the tab; NetworkGetList.onPostExecute closes the dialog.
		DialogView.progressDialogShow(this);
		networkGetList = new NetworkGetList();
		networkGetList.execute("GetCouponList");
	}

	/**
	 * 탭 액션 - 리뷰
	 */
	private void reviewTab(){
		if(tab3 == null){
			tab3 = LayoutInflater.from(this).inflate(R.layout.checkinlist, null);
		}
		mainLayout.removeAllViews();
		mainLayout.addView(tab3);

		listView = (ListView) tab3.findViewById(R.id.checkin_listView);
		listView.setDividerHeight(0);

		// The check-in button opens DetailCheckin, and an OK result from it reloads this tab
		// through onActivityResult.
		LinearLayout btn = (LinearLayout) tab3.findViewById(R.id.btn_checkin);
		btn.setOnClickListener(clickListener);

		initMember();

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				if (firstVisibleItem + visibleItemCount == totalItemCount)
					if(count != 0 && offset % row_cnt == 0 && is_scroll){
						is_scroll = false;
						if(networkGetList != null){
							networkGetList.setChkLock(false);
						}
						DialogView.progressDialogShow(CompanyDetail.this);
						networkGetList = new NetworkGetList();
						networkGetList.execute("GetReviewList");

					}
			}

		});
		// A fresh page list, so page indexes handed to the image tasks start again at 0.
		checkin_list = new ArrayList<JSONArray>();
		if(networkGetList != null){
			networkGetList.setChkLock(false);
		}

		DialogView.progressDialogShow(this);
		networkGetList = new NetworkGetList();
		networkGetList.execute("GetReviewList");
	}
	
	/**
	 * 리스트 초기화
	 */
	private void initMember(){
		//카운트초기화
		TextView empty = (TextView) (mainLayout.findViewById(android.R.id.empty));
		// Shows the loading placeholder only if the current tab's layout contains
		// android.R.id.empty.
		if(empty != null)
			empty.setText("리스트 로딩 중입니다.");

		offset = 0;
		count = 0;
		page = 0;
		view_row = 0;
		// With is_scroll false, onScroll starts no loads until NetworkGetList sets it back to
		// true.
		is_scroll = false;
	}

	/**
	 * 리스트 생성 및 업데이트
	 * @param index 리스트의 종류( ex - coupon, review)
	 */
	private void showList(String index){
		// Builds a new adapter over the whole list each time instead of notifying the old one,
		// passing the current offset and row_cnt.
		if(index.equals("coupon")){
			couponAdapter = new CompanyCouponListAdapter(this, coupon_list, offset, row_cnt);

			// If name is missing, the failure is ignored and the adapter keeps its default company
			// name.
			try {
				((CompanyCouponListAdapter) couponAdapter).setC_name(company_info.getString("name").trim());
			} catch (Exception e) {}

			listView.setAdapter(couponAdapter);
		}else if(index.equals("review")){
			// The review adapter is also kept in couponAdapter; only one list is shown at a time.
			couponAdapter = new CheckinAdapter(this, checkin_list, offset, row_cnt);
			listView.setAdapter(couponAdapter);
		}
	}

	// 탭 선택 Listener
	private OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			/**
			 * 탭을 눌렀을 때 action 결정
			 */
			if(checkedId == R.id.radio_btn1){
				// Each radio button rebuilds its tab; the coupon and review tabs refetch their
				// lists from offset 0 every time they are selected.
				companyInfoTab();
			}else if(checkedId == R.id.radio_btn2){
				couponTab();

			}else if(checkedId == R.id.radio_btn3){
				reviewTab();
			}

		}
	};

	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	// 탭 내 버튼 onClick Listener
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			// Every branch below reads company_info, and most of them catch a missing key instead
			// of failing.
			if( v.getId() == R.id.search_map) {
				Log.i(getPackageName(), "Map Click!!");
				try {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					// Passes type 1 with the coordinates and name; a missing lat, lon or name
					// shows a toast instead of opening the map.
					bundle.putDouble("lat", company_info.getDouble("lat"));
					bundle.putDouble("lon", company_info.getDouble("lon"));
					bundle.putString("name", company_info.getString("name"));
					Intent i = new Intent(CompanyDetail.this, CompanyMap.class);
					i.putExtras(bundle);
					startActivity(i);

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_map, Toast.LENGTH_SHORT).show();
				}

			}else if(v.getId() == R.id.checkin_more){
				try {
					// Stops when cin_cnt is below 1; a missing or non-numeric cin_cnt is treated
					// the same way.
					if (company_info.getInt("cin_cnt") < 1){
						Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e2) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_checkin, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The last entry of category_ids is used as the category, so ["a","b","c"]
					// gives "c". An empty array gives index -1, getString throws, and the tap ends
					// silently.
					int category_ids_index = company_info.getJSONArray("category_ids").length() -1;

					CompanyInfo c_info = new CompanyInfo(
							company_info.getString("_id"),
							company_info.getDouble("lat"),
							company_info.getDouble("lon"),
							company_info.getJSONArray("category_ids").getString(category_ids_index).trim(),
							company_info.getString("name")
							);
					// The company goes to the singleton, and only cin_cnt goes into the extras.
					ILocalSingleton.getInstance().checkin_company = c_info;
				} catch (JSONException e1) {
					return;
				}

				Bundle bundle = new Bundle();
				try {
					bundle.putInt("cin_cnt", company_info.getInt("cin_cnt"));
				} catch (JSONException e) {
					return;
				}
				Intent intent = new Intent(CompanyDetail.this, DetailCheckinList.class);
				intent.putExtras(bundle);
				// Request code 0 falls into the else branch of onActivityResult, which reloads the
				// whole company detail on return.
				startActivityForResult(intent, 0);

			}else if( v.getId() == R.id.btn_c_coupon) {
				try {
					// The coupon screen opens only when coupon_cnt is at least 1.
					if (company_info.getInt("coupon_cnt") < 1){
						Toast.makeText(getApplicationContext(), R.string.toast_no_coupon, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e2) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_coupon, Toast.LENGTH_SHORT).show();
					return;
				}
				Bundle bundle = new Bundle();
				try {
					bundle.putString("c_id", company_info.getString("_id"));
				} catch (JSONException e) {
					return;
				}
				Intent intent = new Intent(CompanyDetail.this, DetailCoupon.class);
				intent.putExtras(bundle);
				// Uses DetailCoupon.index, so an OK result from that screen reloads the coupon
				// tab.
				startActivityForResult(intent, DetailCoupon.index);

			} else if( v.getId() == R.id.btn_checkin) {
				// Every exception here is swallowed, so a company missing a required field simply
				// opens nothing.
				try {
					int category_ids_index = company_info.getJSONArray("category_ids").length() -1;
					CompanyInfo c_info = new CompanyInfo(
							company_info.getString("_id"),
							company_info.getDouble("lat"),
							company_info.getDouble("lon"),
							company_info.getJSONArray("category_ids").getString(category_ids_index).trim(),
							company_info.getString("name")
							);
					ILocalSingleton.getInstance().checkin_company = c_info;

					Intent i = new Intent(CompanyDetail.this, DetailCheckin.class);
					startActivityForResult(i, DetailCheckin.index);

				} catch (Exception e) {

				}

			} else if( v.getId() == R.id.btn_daum) {
				// Opens DetailWebReview with the company name as keyword and type 1; btn_naver
				// below differs only in sending type 0. A missing name leaves keyword unset, but
				// the screen still opens.
				Bundle bundle = new Bundle();
				try {
					bundle.putString("keyword", company_info.getString("name"));
				} catch (JSONException e) {

				}
				bundle.putInt("type", 1);
				Intent intent = new Intent(CompanyDetail.this, DetailWebReview.class);
				intent.putExtras(bundle);
				startActivity(intent);

			}else if( v.getId() == R.id.btn_naver) {
				Bundle bundle = new Bundle();
				try {
					bundle.putString("keyword", company_info.getString("name"));
				} catch (JSONException e) {

				}
				bundle.putInt("type", 0);
				Intent intent = new Intent(CompanyDetail.this, DetailWebReview.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (v.getId() == R.id.common_left_button) {
				// The back arrow follows the same path as the system back key, including the
				// singleton cleanup.
				onBackPressed();
			} else if (v.getId() == R.id.common_right_button) {
				try {
					// Shares share_text as plain text through a chooser; a failure is only
					// printed.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain"); 

					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)); 
					intent.putExtra(Intent.EXTRA_TEXT, company_info.getString("share_text")); 

					startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name) + " 공유하기")); 
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if( v.getId() == R.id.btn_c_favorite) {
				// Requires a stored, non-empty email; without one, a login-required toast is shown
				// and nothing is sent.
				if(pm.getEmail() != null && !pm.getEmail().equalsIgnoreCase("")){
					if(!mFavoriteLock){
						mFavoriteLock = true;
						new NetworkSetFavorite().execute("SetFavorite");
					}
				}else{
					Toast.makeText(getApplicationContext(), "로그인을 하셔야 이용할 수 있습니다.", Toast.LENGTH_SHORT).show();
				}

			} else if( v.getId() == R.id.btn_c_map) {
				try {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putDouble("lat", company_info.getDouble("lat"));
					bundle.putDouble("lon", company_info.getDouble("lon"));
					bundle.putString("name", company_info.getString("name"));
					Intent i = new Intent(CompanyDetail.this, CompanyMap.class);
					i.putExtras(bundle);
					startActivity(i);

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), R.string.toast_no_map, Toast.LENGTH_SHORT).show();
				}

			}  else if( v.getId() == R.id.btn_c_call) {
				try {
					CallManager call = new CallManager(CompanyDetail.this);
					// CallManager receives the whole company_info; any exception from it shows a
					// communication-error toast.
					call.call(company_info);
				} catch (Exception e) {
					Toast.makeText(
							CompanyDetail.this, 
							"통신오류 입니다 다시 시도해주세요.",
							3000).show();

				}

			}  else if( v.getId() == R.id.btn_point) {
				// If _id is missing, neither extra is set, because u_id is put after c_id inside
				// the same try, but CompanyPoint still starts.
				Intent i = new Intent(CompanyDetail.this, CompanyPoint.class);
				try {
					i.putExtra("c_id", company_info.getString("_id"));
					i.putExtra("u_id", pm.getEmail());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(i);

			}else if( v.getId() == R.id.btn_checkin) {
				try {
					int category_ids_index = company_info.getJSONArray("category_ids").length() -1;
					CompanyInfo c_info = new CompanyInfo(
							company_info.getString("_id"),
							company_info.getDouble("lat"),
							company_info.getDouble("lon"),
							company_info.getJSONArray("category_ids").getString(category_ids_index).trim(),
							company_info.getString("name")
							);
					ILocalSingleton.getInstance().checkin_company = c_info;

					Intent i = new Intent(CompanyDetail.this, DetailCheckin.class);
					startActivityForResult(i, 0);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "업체 정보를 가져오는 중입니다. 잠시만 기다리세요.", Toast.LENGTH_SHORT).show();

				}

			} else if( v.getId() == R.id.btn_detail) {
				// Looks up the tab chosen by selected_detail_index; a missing entry or title ends
				// the tap.
				JSONObject item;
				String menu_title;
				String menu_type = "";
				try {
					item = company_detail_info.getJSONObject(selected_detail_index);
					menu_title = item.getString("title").trim();	
				}catch (JSONException e) {
					return;
				}

				// A missing type leaves menu_type as "", which matches no branch; the finally
				// block runs the dispatch in either case.
				try {
					menu_type = item.getString("type");
				} catch (JSONException e) {

				} finally {
					// Types "0" and "2" show content as HTML in DetailWebView, "1" opens
					// DetailMenu, and "3" opens DetailGallery; the last two hand over items
					// through the singleton.
					if(menu_type.equalsIgnoreCase("0") || menu_type.equalsIgnoreCase("2")){
						String content;
						try {
							content = item.getString("content");
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						// Each '%' is replaced with its HTML entity, because the web view reads
						// '%' as the start of a URL escape.
						content = content.replaceAll("%", "&#37;");
						Bundle bundle = new Bundle();
						bundle.putString("title", menu_title);
						bundle.putString("content", content);
						Intent intent = new Intent(CompanyDetail.this, DetailWebView.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					else if (menu_type.equalsIgnoreCase("1"))
					{
						// A null or missing items value opens nothing.
						if(!item.isNull("items"))
						{
							try {
								ILocalSingleton.getInstance().menu_title_list = item.getJSONArray("items");

							} catch (JSONException e) {
								return;
							}
							Bundle bundle = new Bundle();
							try {
								bundle.putString("c_id", company_info.getString("_id"));
							} catch (JSONException e) {
								return;
							}
							Intent intent = new Intent(CompanyDetail.this, DetailMenu.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
					else if (menu_type.equalsIgnoreCase("3"))
					{//Gallery
						try {
							ILocalSingleton.getInstance().gallery_list = item.getJSONArray("items");

							Intent intent = new Intent(CompanyDetail.this, DetailGallery.class);
							startActivity(intent);

						} catch (JSONException e) {

						}

					}
				}
			} else if( v.getId() == R.id.company_edit) {
				try {
					Bundle bundle = new Bundle();
					// CompanyEdit receives the trimmed _id as c_id; a missing _id is only printed.
					bundle.putString("c_id", company_info.getString("_id").trim());
					Intent intent = new Intent(CompanyDetail.this, CompanyEdit.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}



			}
		}

	};

	/**
	 * 선택된 탭의 webview 표시
	 * @param position 탭 번호 (1 ~ 4)
	 * @param html
	 */
	private void webViewInit(int position, String html){
		// Hides all four web views and then shows the one for position, where 1 maps to
		// webviews[0] and 4 to webviews[3]; every caller passes 1 to 4.
		WebView temp = null;
		for(int i = 0; i < webviews.length; i++){
			webviews[i].setVisibility(View.GONE);
		}
		if (position == 1){ temp = webviews[0];} 
		else if (position == 2){ temp = webviews[1];} 
		else if (position == 3){ temp = webviews[2];} 
		else if (position == 4){ temp = webviews[3];}
		temp.setVisibility(View.VISIBLE);
		temp.setFocusable(false);
		temp.getSettings().setSupportZoom(true);
		temp.getSettings().setBuiltInZoomControls(true);
		// The charset is given inside the MIME type and the encoding argument is null, so the
		// content goes through the URL-escape path that the '%' replacement prepares for.
		temp.loadData(html, "text/html; charset=UTF-8", null);
	}

	/**
	 * Runs only after a favorite is added. On devices that report BLE it turns Bluetooth on if it
	 * is off, saves the company in preferences and posts an ongoing notification that names the
	 * company.
	 */
	@SuppressLint("NewApi")
	private void startGpsCompany(){
		/**
		 * 장소 데몬 시작
		 */
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			if (bluetoothAdapter != null) {
				if(!bluetoothAdapter.isEnabled()){ //있을때 켜주는 기능
					bluetoothAdapter.enable();

				}

				Notification notification = new Notification(
						R.drawable.ic_launcher,"위치 추적",System.currentTimeMillis()
						);
				// FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
				notification.flags |= Notification.FLAG_ONGOING_EVENT; //항상 유지한다.

				RemoteViews contentView = new RemoteViews(getPackageName(), 
						R.layout.deamon_notification_layout);
				notification.contentView = contentView;

				// Tapping the notification reopens this screen with the company _id as an extra;
				// SINGLE_TOP reuses an instance already on top.
				Intent intent = new Intent(getApplicationContext(), CompanyDetail.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				String _id = null;
				try {
					_id = company_info.getString("_id");
				} catch (Exception e) {
				}
				// The notification is built only when company_info has an _id; otherwise nothing
				// is posted.
				if (_id != null)
				{

					try {
						intent.putExtra("_id", _id);
						notification.contentView.setTextViewText(R.id.custom_notification_text, company_info.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// pm is normally set in onCreate; this guards a call made before that.
					if (pm == null)
						pm = new PreferencesManager(this);

					pm.setGpsCompany(company_info.toString());

					// The request code is CommonUtil.getDDHHMMSS() parsed as an int;
					// PendingIntents with different request codes are kept as separate intents.
					PendingIntent pendingI = PendingIntent.getActivity(

							getApplicationContext(),
							Integer.parseInt(CommonUtil.getDDHHMMSS()), intent, 0
							);
					contentView.setOnClickPendingIntent(R.id.deamon_notification_layout, pendingI);

					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					// cancelAll removes this app's earlier notifications, and the fixed id means a
					// later call replaces this one.
					notificationManager.cancelAll();

					notification.contentView.setViewVisibility(R.id.custom_notification_count, View.VISIBLE);
					notification.contentView.setTextViewText(R.id.custom_notification_count, "위치 추적중...");

					notificationManager.notify(109065875, notification);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent i = getIntent();

		// When the intent carries both share 1 and task 2, back ends the whole process instead of
		// returning.
		int c = i.getIntExtra("share", 0);
		int t = i.getIntExtra("task", 0);

		if (c == 1 && t == 2)
		{
			System.exit(0);
		}

		// Clears the shared company and check-in state, so the next detail screen cannot pick up
		// this company.
		ILocalSingleton.getInstance().company_detail = null;
		ILocalSingleton.getInstance().initCheckin();

		super.onBackPressed();
	}

	/**
	 * 업체 정보 데이터 관련 메소드 - 시작화면
	 */
	private void getInfoInit(){
		try {
			// The id comes from the _id extra first, then from the singleton's _id, then from its
			// c_id. A null singleton throws into the outer catch, which shows a toast and
			// finishes.
			String id = getIntent().getStringExtra("_id");
			if(id == null) {
				try {
					Log.i(getPackageName(), "ILocalSingleton.getInstance().company_detail : "+ILocalSingleton.getInstance().company_detail);
					id = ILocalSingleton.getInstance().company_detail.getString("_id");
				} catch (JSONException e) {
					id = ILocalSingleton.getInstance().company_detail.getString("c_id");
				}
			}

			if(id == null) {
				Toast.makeText(this, "정보를 가져오지 못했습니다. 다시 시도해 주세요.", 3000).show();
				finish();
			}
			// HttpNetworkData.onPostExecute closes this dialog on both success and failure.
			DialogView.progressDialogShow(CompanyDetail.this);
			new HttpNetworkData().execute(id);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "정보를 가져오지 못했습니다. 다시 시도해 주세요.", 3000).show();
			finish();
		}
	}

	/**
	 * Called on the UI thread from HttpNetworkData.onPostExecute; it needs company_info,
	 * company_detail_info and tab1 already set.
	 */
	private void setInfoInit(){
		set_company_info();		
		set_button_event();

		Integer initial_tab = 0;

		LinearLayout menu_layout = (LinearLayout)tab1.findViewById(R.id.menu_layout);

		MapView map_view = (MapView) tab1.findViewById(R.id.search_map);
		// On ACTION_UP it opens CompanyMap and returns false. Every other event returns true and
		// is consumed, so the small map cannot be dragged and works only as a button.
		map_view.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putDouble("lat", company_info.getDouble("lat"));
						bundle.putDouble("lon", company_info.getDouble("lon"));
						bundle.putString("name", company_info.getString("name"));
						Intent i = new Intent(CompanyDetail.this, CompanyMap.class);
						i.putExtras(bundle);
						startActivity(i);
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), R.string.toast_no_map, Toast.LENGTH_SHORT).show();
					}

					return false;
				}

				return true;
			}
		});

		map_view.setVisibility(View.VISIBLE);
		map_view.setBuiltInZoomControls(false);

		try{
			// GeoPoint takes microdegrees, so latitude 37.5 becomes 37500000; the cast truncates
			// digits past the sixth decimal place.
			GeoPoint point = new GeoPoint(
					(int)(company_info.getDouble("lat") * 1E6),
					(int)(company_info.getDouble("lon") * 1E6)
					);

			MapView.LayoutParams mapParams = 
					new MapView.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, 
							MapView.LayoutParams.CENTER);

			ImageView iv = new ImageView(getApplicationContext()); 
			iv.setImageResource(R.drawable.map_pin);
			// Centers the map at zoom 17 on the same point where the pin is placed.
			map_view.getController().setZoom(17);
			map_view.getController().setCenter(point);

			map_view.addView(iv, mapParams);

		} catch (JSONException e){
			// Missing coordinates hide the map completely.
			map_view.setVisibility(View.GONE);
		}

		final TextView btn_menu0 = (TextView)tab1.findViewById(R.id.btn_menu0);
		final TextView btn_menu1 = (TextView)tab1.findViewById(R.id.btn_menu1);
		final TextView btn_menu2 = (TextView)tab1.findViewById(R.id.btn_menu2);
		final TextView btn_menu3 = (TextView)tab1.findViewById(R.id.btn_menu3);

		Log.i(getPackageName(), company_detail_info.toString());
		// The menu row is hidden when tab_list is empty; the loop below then adds no listeners.
		if(company_detail_info.length() == 0){
			menu_layout.setVisibility(View.GONE);

		} else {
			menu_layout.setVisibility(View.VISIBLE);
		}

		// Only indexes 0 to 3 get buttons, and any further entries are ignored. An entry without a
		// title is skipped, so its button keeps its layout visibility and gets no listener.
		for(Integer i = 0; i < company_detail_info.length(); i++) {
			if(i == 0) {
				try {
					String title = company_detail_info.getJSONObject(i).getString("title");
					btn_menu0.setText(title);
					btn_menu0.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				// Each listener marks only its own button as selected, records
				// selected_detail_index, and reloads its content into its own web view.
				btn_menu0.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selected_detail_index = 0;
						btn_menu0.setSelected(true);
						btn_menu1.setSelected(false);
						btn_menu2.setSelected(false);
						btn_menu3.setSelected(false);

						try {
							String content = 
									company_detail_info.getJSONObject(0).getString("content").replaceAll("%", "&#37;");

							// Only the first tab's page has a viewport meta that pins the scale to
							// device width; the other three use a plain charset header.
							String html = "<!DOCTYPE html><head><meta name='viewport' content='user-scalable=no," +
									" initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, " +
									"width=device-width' http-equiv='Content-Type' content='text/html;" +
									" charset=utf-8' /></head>" +
									"<body>"+ content 	+"</body></html>";


							webViewInit(1, html);
							Log.i(getPackageName(), "tab1");
						} catch (JSONException e) {
							Log.i(getPackageName(), "tab1 exception = "+e.toString());
						}
					}
				});
			} else if(i == 1) {
				try {
					String title = company_detail_info.getJSONObject(i).getString("title");
					btn_menu1.setText(title);
					btn_menu1.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				btn_menu1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selected_detail_index = 1;
						btn_menu0.setSelected(false);
						btn_menu1.setSelected(true);
						btn_menu2.setSelected(false);
						btn_menu3.setSelected(false);
						try {
							String content = 
									company_detail_info.getJSONObject(1).getString("content").replaceAll("%", "&#37;");

							String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head>" +
									"<body>"+ content 	+"</body></html>";

							webViewInit(2, html);
							Log.i(getPackageName(), "tab2");
						} catch (JSONException e) {
							Log.i(getPackageName(), "tab2 exception = "+e.toString());
						}
					}
				});
			} else if(i == 2){ 
				try {
					String title = 
							company_detail_info.getJSONObject(i).getString("title");

					btn_menu2.setText(title);
					btn_menu2.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				btn_menu2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selected_detail_index = 2;
						btn_menu0.setSelected(false);
						btn_menu1.setSelected(false);
						btn_menu2.setSelected(true);
						btn_menu3.setSelected(false);
						try {
							String content = 
									company_detail_info.getJSONObject(2).getString("content").replaceAll("%", "&#37;");

							String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head>" +
									"<body>"+ content 	+"</body></html>";
							webViewInit(3, html);
							Log.i(getPackageName(), "tab3");
						} catch (JSONException e) {
							Log.i(getPackageName(), "tab3 exception = "+e.toString());
						}
					}
				});
			} else if( i == 3){ 
				try {
					String title = company_detail_info.getJSONObject(i).getString("title");
					btn_menu3.setText(title);
					btn_menu3.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					continue;
				}
				btn_menu3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selected_detail_index = 3;
						btn_menu0.setSelected(false);
						btn_menu1.setSelected(false);
						btn_menu2.setSelected(false);
						btn_menu3.setSelected(true);
						try {
							String content = company_detail_info.getJSONObject(3).
									getString("content").replaceAll("%", "&#37;");

							String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head>" +
									"<body>" + content + "</body></html>";

							webViewInit(4, html);
							Log.i(getPackageName(), "tab4");

						} catch (JSONException e) {
							Log.i(getPackageName(), "tab4 exception = "+e.toString());
						}
					}
				});
			}
		}
		// Shows the first tab's content by default; this runs the btn_menu0 listener if one was
		// set.
		btn_menu0.performClick();
		// Switching to the coupon tab after the info tab is built lets a coupon link land on the
		// coupon list; clearing the flag stops a later reload from switching again.
		if(coupone){
			findViewById(R.id.radio_btn2).performClick();
			coupone = false;
		}
	
	}

	/**
	 * Each field sits in its own try, so a missing key affects only its own view.
	 */
	private void set_company_info() {
		TextView c_name = (TextView) tab1.findViewById(R.id.c_name);
		RatingBar c_rating = (RatingBar) tab1.findViewById(R.id.c_rating);
		TextView c_score = (TextView) tab1.findViewById(R.id.c_score);
		TextView c_addr = (TextView) tab1.findViewById(R.id.c_addr);
		TextView c_src = (TextView) tab1.findViewById(R.id.c_src);
		TextView c_visit = (TextView) tab1.findViewById(R.id.c_visit);

		ImageView des_img1 = (ImageView) tab1.findViewById(R.id.des_img1);
		TextView c_des_addr = (TextView) tab1.findViewById(R.id.c_des_addr);

		ImageView des_img2 = (ImageView) tab1.findViewById(R.id.des_img2);
		TextView c_date = (TextView) tab1.findViewById(R.id.c_date);

		try {
			company_info.getJSONArray("category_ids").getString(1);
		} catch (JSONException e3) {
		}
		try { 
			// gallery holds the JSON array text of image ids, which HttpNetworkImage downloads on
			// a background thread. An empty string skips the download, and a missing key hides the
			// image flipper.
			String img_id = company_info.getString("gallery");
			if(!img_id.equals("")) {
				new HttpNetworkImage(company_info.getString("gallery")).start();
			}
		} catch(JSONException e2) {
			ViewFlipper c_img = (ViewFlipper) tab1.findViewById(R.id.company_detail_info_img);
			c_img.setVisibility(View.GONE);
		}

		try {
			c_visit.setBackgroundResource(R.drawable.round_text);
			// A view_cnt that is empty or "0" shows "0"; a missing key hides the badge but keeps
			// its space (INVISIBLE).
			if(company_info.getString("view_cnt").equals("") || company_info.getString("view_cnt").equals("0")) {
				c_visit.setVisibility(View.VISIBLE);
				c_visit.setText("0");
			}
			else {
				c_visit.setVisibility(View.VISIBLE);
				c_visit.setText(company_info.getString("view_cnt").trim());

			}
		} catch(Exception e) {
			c_visit.setVisibility(View.INVISIBLE);
		}

		try {
			// The name also becomes the screen title.
			c_name.setText(company_info.getString("name").trim());
			((TextView)findViewById(R.id.common_title)).setText(company_info.getString("name").trim());
		} catch (JSONException e) {
		}

		try {
			// The score is halved for display: a score of 7 with score_cnt 12 shows "3.50 / 12"
			// plus the suffix, and the rating bar shows 3.5 stars. A missing key shows "0" and
			// zero stars.
			c_score.setText(
					String.format("%.2f", (float)company_info.getDouble("score")/2 )+ " / " + company_info.getInt("score_cnt")+"명");
			c_rating.setRating((float)company_info.getDouble("score")/2);

		} catch (JSONException e) {
			c_score.setText("0");
			c_rating.setRating(0);
		}

		try {
			c_addr.setText(company_info.getString("addr_s").trim());
		} catch (JSONException e) {
		}

		try {
			String src = company_info.getString("source_name").trim();
			String src_url = company_info.getString("source_url").trim();

			// A name alone shows plain text; a name with a URL becomes a tappable link through
			// LinkMovementMethod; no name hides the line.
			if(src.length() != 0 && src_url.length() == 0){
				c_src.setVisibility(View.VISIBLE);
				c_src.setText(Html.fromHtml("출처 : "+src));
			} else if(src.length() != 0 && src_url.length() != 0){
				c_src.setVisibility(View.VISIBLE);
				c_src.setText(
						Html.fromHtml("출처 : "+"<a href = \""+src_url+"\">"+ src +"</a>"));
				c_src.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				c_src.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			c_src.setVisibility(View.GONE);
		}

		// Festival and performance write to the same views, and performance runs second, so its
		// place and dates win when both are present. des1 and des2 appear only when a value was
		// found.
		try {
			String src = company_info.getJSONObject("festival").getString("place").trim();
			c_des_addr.setText(src);

			findViewById(R.id.des1).setVisibility(View.VISIBLE);

			c_des_addr.setVisibility(View.VISIBLE);
			des_img1.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}
		try {
			String date = company_info.getJSONObject("festival").getString("date_start").trim()+" ~ "
					+ company_info.getJSONObject("festival").getString("date_end").trim();

			c_date.setText(date);

			findViewById(R.id.des2).setVisibility(View.VISIBLE);

			c_date.setVisibility(View.VISIBLE);
			des_img2.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}

		try {
			String src = company_info.getJSONObject("performance").getString("place").trim();
			c_des_addr.setText(src);

			findViewById(R.id.des1).setVisibility(View.VISIBLE);


			c_des_addr.setVisibility(View.VISIBLE);
			des_img1.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}

		try {
			String date = company_info.getJSONObject("performance").getString("date_start").trim()+" ~ "
					+ company_info.getJSONObject("performance").getString("date_end").trim();

			c_date.setText(date);

			findViewById(R.id.des2).setVisibility(View.VISIBLE);

			c_date.setVisibility(View.VISIBLE);
			des_img2.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// DetailCheckin and DetailCoupon reload only their own tab, and only on RESULT_OK. Any
		// other request code, including the 0 used by checkin_more, refetches the whole company
		// detail.
		if(requestCode == DetailCheckin.index) {
			if(resultCode == Activity.RESULT_OK){
				reviewTab();
			}
		} else if(requestCode == DetailCoupon.index) {
			if(resultCode == Activity.RESULT_OK){
				couponTab();
			}
		} else{
			getInfoInit();
		}
	}

	private void set_button_event() {

		Button company_edit = (Button) tab1.findViewById(R.id.company_edit);
		Button btn_favorite = (Button) tab1.findViewById(R.id.btn_c_favorite);
		Button btnCall = (Button) tab1.findViewById(R.id.btn_c_call);

		// btn_detail is looked up through the activity rather than tab1; this works because tab1
		// is already attached to mainLayout.
		btn_detail = (Button) findViewById(R.id.btn_detail);
		btn_detail.setOnClickListener(clickListener);

		company_edit.setOnClickListener(clickListener);
		btnCall.setOnClickListener(clickListener);
		btn_favorite.setOnClickListener(clickListener);
		for (int id : new int[] { R.id.btn_c_coupon, R.id.checkin_more, R.id.btn_point, R.id.btn_naver, R.id.btn_daum })
			tab1.findViewById(id).setOnClickListener(clickListener);

		try {
			// Blank or missing phone numbers hide the call button; otherwise the trimmed number is
			// kept as its tag.
			if(company_info.getString("phone").trim().length() > 0) {
				btnCall.setVisibility(View.VISIBLE);
				btnCall.setTag(company_info.getString("phone").trim());
			} else {
				btnCall.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			btnCall.setVisibility(View.GONE);
		}
	}

	/**
	 * 이미지 처리 쓰레드
	 *
	 */
	public class HttpNetworkImage extends Thread {
		/**
		 * Holds the gallery text passed in; run parses it as a JSON array of image ids.
		 */
		private String img_id;
		private String[] params;
		/**
		 * Filled on the worker thread and read only inside the runOnUiThread block, after every
		 * download has finished.
		 */
		private ArrayList<BitmapDrawable> imglist = new ArrayList<BitmapDrawable>();

		public HttpNetworkImage(String... params) {
			super();
			this.params = params;
		}

		@Override
		public void run() {
			// A parse failure or any exception stops the loop, but images already fetched are
			// still shown.
			img_id = params[0];
			try {
				JSONArray imgArr = new JSONArray(img_id);

				for (int i = 0; i < imgArr.length(); i++) {
					BitmapDrawable image = httpImageGet(imgArr.getString(i));
					if (image != null) {
						imglist.add(image);
					}
				}
			} catch (Exception e) {
			}
			// Views can only be changed on the UI thread, so the results are handed over here.
			runOnUiThread(new Runnable() {

				public void run() {
					// The flipper height is half the screen width, for example 1080 px wide gives
					// 540 px.
					LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, 
							getResources().getDisplayMetrics().widthPixels / 2);
					ViewFlipper c_img = (ViewFlipper) tab1.findViewById(R.id.company_detail_info_img);
					c_img.setLayoutParams(layoutParams);

					if (imglist.size() > 0) {
						for (int i = 0; i < imglist.size(); i++)
						{
							ImageView imgView = new ImageView(CompanyDetail.this);
							imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imgView.setBackgroundDrawable(imglist.get(i));
							c_img.addView(imgView);
						}
						c_img.setVisibility(View.VISIBLE);
						// Flips every 3000 ms only when there is more than one image; a single
						// image stays still.
						if (c_img.getChildCount() > 1) {
							c_img.setInAnimation(AnimationUtils.loadAnimation(CompanyDetail.this, R.anim.push_left_in));
							c_img.setOutAnimation(AnimationUtils.loadAnimation(CompanyDetail.this, R.anim.push_left_out));
							c_img.setFlipInterval(3000);
							c_img.startFlipping();
						} else {
							c_img.stopFlipping();
						}

					} else {
						c_img.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * Requests the image with type=n; an I/O failure returns null, and run then skips that
		 * image.
		 */
		private BitmapDrawable httpImageGet(String img_id) {
			BitmapDrawable image = null;
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.c_img_url +"?type=n"+"&img_id="+ img_id);
				HttpResponse hResponse = http_client.execute(http_get);

				HttpEntity entityResponse = hResponse.getEntity();
				InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable( BitmapFactory.decodeStream(ist) );
				ist.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return image;
		}
	}

	/**
	 * 디테일 정보 가져오기
	 *
	 */
	private class HttpNetworkData extends AsyncTask<String, String, String> {
		/**
		 * Returns null on any exception, and onPostExecute then treats the load as failed.
		 */
		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			String result = null;
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("c_id", id);
				HttpManager mananger = new HttpManager(CompanyDetail.this);
				result = mananger.companyDetail(param); 
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects {"ret":{"comp_info":{...},"tab_list":[...]}}; a null or malformed result
				// throws inside this try, which shows a toast and finishes.
				JSONObject root = new JSONObject(result);
				ILocalSingleton.getInstance().company_detail = root.getJSONObject("ret").getJSONObject("comp_info");
				company_info = ILocalSingleton.getInstance().company_detail;

				company_detail_info = root.getJSONObject("ret").getJSONArray("tab_list");
				setInfoInit();

				// The share button appears only once share_text is available.
				findViewById(R.id.common_right_button).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CompanyDetail.this, 
						"정보를 가져오지 못했습니다. 다시 시도해 주세요.",
						3000).show();
				finish();
			}
			DialogView.progressDialogClose();
		}
	}

	/**
	 * 이미지 처리 쓰레드
	 *
	 */
	private class HttpNetworkCheckinImage extends AsyncTask<String, String, Boolean> {
		/**
		 * These fields are set in doInBackground and read only on the worker thread.
		 */
		private String img_id;
		private int working_page;
		private BitmapDrawable image;
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			// params[1] is the index in checkin_list of the page whose rows wait for this image.
			working_page = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only while the review list is the one shown, not after a switch to the coupon tab.
			if(result && listView.getId() == R.id.checkin_listView) {
				showList("review");
				listView.setSelection(view_row);
			}

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Downloads a thumbnail (type=t) and then, still on the worker thread, puts the drawable
		 * as "checkin_image" on every row of that page whose img_id matches. An I/O failure
		 * returns false, so the list is not rebuilt.
		 */
		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=t"+"&img_id="+ img_id);
				HttpResponse hResponse = http_client.execute(http_get);
				
				HttpEntity entityResponse = hResponse.getEntity();
				InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable( BitmapFactory.decodeStream(ist) );
				ist.close();
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			if(checkin_list != null && checkin_list.size() != 0) {
				// Several rows can share one img_id, so every match receives the same drawable.
				for(int i = 0 ; i < checkin_list.get(working_page).length() ; i++) {
					JSONObject element = null;
					try {
						element = checkin_list.get(working_page).getJSONObject(i);
					} catch (JSONException e) {
					}
					try {
						if(element.getString("img_id").equals(img_id)) {
							element.put("checkin_image", image);
						}
					} catch (JSONException e) { 
						continue;
					}
				}
			}
			return true;
		}
	}

	/**
	 * 이미지 처리 쓰레드
	 *
	 */
	private class HttpNetworkUserImage extends AsyncTask<String, String, Boolean> {
		/**
		 * Same as HttpNetworkCheckinImage, but it matches user.img_id and fills "user_image".
		 */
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
		protected void onPostExecute(Boolean result) {
			if(result && listView.getId() == R.id.checkin_listView) {
				showList("review");
				listView.setSelection(view_row);
			}

		}

		@Override
		protected void onPreExecute() {
		}

		private Boolean httpImageGet(String img_id) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Uses the user image URL; the review adapter later reads the drawable stored
				// under "user_image".
				HttpGet http_get = new HttpGet(ILocalSingleton.u_img_url+"?type=t"+"&img_id="+ img_id);
				HttpResponse hResponse = http_client.execute(http_get);
				
				HttpEntity entityResponse = hResponse.getEntity();
				InputStream ist = entityResponse.getContent();
				image = new BitmapDrawable( BitmapFactory.decodeStream(ist) );
				ist.close();
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			if(checkin_list != null && checkin_list.size() != 0) {
				for(int i = 0 ; i < checkin_list.get(working_page).length() ; i++) {
					JSONObject element = null;
					try {
						element = checkin_list.get(working_page).getJSONObject(i);
					} catch (JSONException e) {
					}
					try {
						// Rows without a user object or a user img_id throw here and are skipped.
						if(element.getJSONObject("user").getString("img_id").equals(img_id)) {
							element.put("user_image", image);
						}
					} catch (JSONException e) {
						continue;
					}
				}
			}
			return true;
		}
	}

	/**
	 *  리스트 네트워크 처리
	 *
	 */
	protected class NetworkGetList extends AsyncTask<String, String, Integer> {

		/**
		 * Index of the page this task added, used to pick which rows get image downloads.
		 */
		private int page_num;
		private String index;
		private ProgressBar pro_bar;
		/**
		 * Stays true while this is the current task; setChkLock(false) makes onPostExecute skip
		 * all UI work.
		 */
		private boolean chkLock = true;

		@Override
		protected Integer doInBackground(String... params) {
			index = params[0];

			// The first parameter picks the request; only "GetCouponList" and "GetReviewList" are
			// passed in the shown calls.
			return (index		// 업체정보액션에 따른 연결 다르게
					.equals("GetCouponList"))?getCouponList():((index
							.equals("GetReviewList"))?getReviewList():null);
		}

		//모든 결과값 각각의 탭 및 리스트에 업데이트
		@Override
		protected void onPostExecute(Integer result) {
			// A replaced task skips every UI step here, including hiding its progress bar.
			if(chkLock){
				pro_bar.setVisibility(View.GONE);
				DialogView.progressDialogClose();

				// 100 means a network or parse failure and any other positive value is the
				// server's err code. Both re-enable scrolling so that the next scroll to the end
				// retries.
				if(result == 100 ){ // 네크워크 관련 오류 
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
					toast.show();
					is_scroll = true;
				}else if(result > 0){				
					Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
					toast.show();
					is_scroll = true;
				}else if(index.equals("GetCouponList")){ // 쿠폰액션에 따른 업데이트 
					// An empty coupon list shows the empty view and leaves is_scroll false, so no
					// further pages are requested.
					if (coupon_list.size() == 0)
					{
						tab2.findViewById(R.id.detail_coupon_empty).setVisibility(View.VISIBLE);
					}
					else
					{
						tab2.findViewById(R.id.detail_coupon_empty).setVisibility(View.GONE);
						showList("coupon");
						listView.setSelection(view_row);
						is_scroll = true;
					}
				}else if(index.equals("GetReviewList")){ // 리뷰액션에 따른 업데이트
					if(checkin_list.size() != 0){
						// Review offsets advance here on the UI thread, while coupon offsets
						// advance in getCouponList on the worker thread.
						offset += count;
						showList("review");
						listView.setSelection(view_row);

						TextView text_cin_cnt =
								(TextView) mainLayout.findViewById(R.id.cin_cnt);
						// optInt gives 0 when cin_cnt is missing, so the header never fails.
						String s = String.valueOf(company_info.optInt("cin_cnt"));
						text_cin_cnt.setText(s + "개의 리뷰가 있습니다.");

						if(checkin_list.size() != 0 ) {
							for(int i = 0 ; i < checkin_list.get(page_num).length() ; i++) {
								String checkin_img_id;
								try {
									checkin_img_id = checkin_list.get(page_num).getJSONObject(i).getString("img_id");
								} catch (JSONException e) {

									continue;
								}
								// Starts one download per row with a non-empty image id; each
								// finished download rebuilds the review adapter to show its image.
								if(checkin_img_id.compareTo("") != 0) {
									new HttpNetworkCheckinImage().execute(checkin_img_id, page_num+"");
								}
							}


							for(int i = 0 ; i < checkin_list.get(page_num).length() ; i++) {
								String user_img_id;
								try {
									user_img_id = checkin_list.get(page_num).getJSONObject(i).getJSONObject("user").getString("img_id");
								} catch (JSONException e) {
									continue;
								}
								if(user_img_id.compareTo("") != 0) {
									new HttpNetworkUserImage().execute(user_img_id, page_num+"");
								}
							}
						}
						is_scroll = true;
					}

				}
			}
		}


		@Override
		protected void onPreExecute() {
			// Every list tab layout must contain progressBar2, or this lookup returns null.
			pro_bar =
					(ProgressBar) mainLayout.findViewById(R.id.progressBar2);
			pro_bar.setVisibility(View.VISIBLE);
		}

		/**
		 * 	리뷰 리스트를 받아 checkin_list에 추가
		 *
		 */
		private Integer getReviewList(){
			// Posts c_id and offset and appends the ret array as a new page. An err above 0 is
			// returned as is, and any exception returns 100.
			JSONObject jObject = null;
			Integer error = 0;

			try {			

				Log.i(getPackageName(), "GetReviewList");

				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets a 10000 ms connection timeout on the client.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_company_checkin_list.php");
				List <NameValuePair> name_value = new ArrayList <NameValuePair>();
				name_value.add(new BasicNameValuePair("c_id", company_info.getString("_id").trim()));
				name_value.add(new BasicNameValuePair("offset", offset+""));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {

					builder.append(line).append("\n");
				}

				jObject = new JSONObject(builder.toString());

				if(jObject.getInt("err") > 0) {
					error = jObject.getInt("err");
					return error;

				} else {
					// count is shared with the scroll gate; a cnt of 0 stops further paging.
					count = jObject.getInt("cnt");
					JSONArray ret = jObject.getJSONArray("ret");
					Log.i(getPackageName(), "ret >> "+ret.toString());

					checkin_list.add(ret);
					// The new page is always the last in the list, for example the third fetch
					// gives page 2.
					page = checkin_list.size()-1;
					page_num = page;
				}
			} catch (Exception e) {
				return 100;

			}
			return error;
		}

		/**
		 * 쿠폰 리스트를 받아 coupon_list에 추가
		 */
		private Integer getCouponList(){
			// Posts c_id and offset and flattens the ret rows into coupon_list. An err above 0 is
			// returned as is, and any exception returns 100.
			JSONObject jObject = null;
			Integer error = 0;

			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_coupon_list.php");
				List <NameValuePair> name_value = new ArrayList <NameValuePair>();
				name_value.add(new BasicNameValuePair("c_id", company_info.getString("_id").trim()));
				name_value.add(new BasicNameValuePair("offset", Integer.toString(offset)));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				jObject = new JSONObject(builder.toString());
				Log.i(getPackageName(), "coupon list >> "+jObject.toString());

				if(jObject.getInt("err") > 0) {
					error = jObject.getInt("err");
					return error;
				} else {
					count = jObject.getInt("cnt");
					// offset grows by cnt even when ret is empty, so the next scroll check uses
					// the new total.
					offset += count;

					JSONArray ret = jObject.getJSONArray("ret");
					if(ret.length() != 0) {
						for(int i = 0; i < ret.length(); i++) {
							coupon_list.add(ret.getJSONObject(i));
						}
						// page counts only the fetches that returned rows.
						page++;
						page_num = page;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 100;
			}
			return error;
		}

		/**
		 * Called on the UI thread before a newer task starts, and read in onPostExecute on the
		 * same thread.
		 */
		public void setChkLock(boolean chkLock) {
			this.chkLock = chkLock;
		}
	}
	
	/**
	 * Sends a report: type 0 reports a check-in by cin_id, and any other type reports the company
	 * with free text.
	 */
	private class NetworkReport extends AsyncTask<String, String, Integer> {
		private int type;
		private String id, content;

		@Override
		protected Integer doInBackground(String... params) {
			// params are type, id and, only when type is 1, the report text.
			type = Integer.parseInt(params[0]);
			id = params[1];
			if(type == 1) {
				content = params[2];
			}
			return reportCheckin();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a server err code shows a toast; a network failure (100) and success stay
			// silent.
			if(result != 100 && result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();
			}

		}

		@Override
		protected void onPreExecute() {
		}

		private Integer reportCheckin() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = null;
				List <NameValuePair> name_value = new ArrayList <NameValuePair>();

				// Both requests send u_id from the stored email; only the endpoint and the extra
				// fields differ.
				if(type == 0) {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_checkin.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("cin_id", id));
				} else {
					http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_report_company_detail.php");
					name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
					name_value.add(new BasicNameValuePair("c_id", id));
					name_value.add(new BasicNameValuePair("content", content));
				}

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
	
	private class NetworkSetFavorite extends AsyncTask<String, String, Integer> {
		/**
		 * The default failure message; setFavorite replaces it with the server's errMsg when one
		 * is present.
		 */
		private String err_msg = "네트워크에 문제가 있습니다. 잠시 후 다시 시도하세요.";

		@Override
		protected Integer doInBackground(String... params) {
			Log.i(getPackageName(), "NetworkSetFavorite Start");
			return setFavorite();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The lock is released before the result is checked, so the next tap works after any
			// outcome.
			mFavoriteLock = false;
			Log.i(getPackageName(), "NetworkSetFavorite End");
			// 100 is a network or parse failure; other positive values are server err codes and
			// show err_msg.
			if(result == 100 ){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 1) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0){
				Toast toast = Toast.makeText(getApplicationContext(), "추가 되었습니다.", Toast.LENGTH_SHORT);
				toast.show();
				// Only a successful add starts the Bluetooth and notification step.
				startGpsCompany();
			}
		}

		@Override
		protected void onPreExecute() {
			Toast toast = Toast.makeText(getApplicationContext(), "단골업체로 추가합니다.", Toast.LENGTH_SHORT);
			toast.show();
		}

		/**
		 * Posts u_id and c_id; returns 0 on success, the server err code on failure, or 100 on any
		 * exception.
		 */
		private Integer setFavorite(){
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/set_user_favorite.php");
				List <NameValuePair> name_value = new ArrayList <NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("c_id", company_info.getString("_id").trim()));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				if(jObject.getInt("err") > 0) {
					// errMsg is taken only when present and non-null; otherwise the default
					// message stays.
					if(!jObject.isNull("errMsg")){
						err_msg = jObject.getString("errMsg");
					}
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this screen draws no route.
		return false;
	}

	@Override
	public void finish() {
		// Every finish, including the error paths in getInfoInit and HttpNetworkData, first brings
		// MainTab to the front with CLEAR_TOP, which clears the activities above it.
		Intent intent = new Intent (this, MainTab.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		super.finish();
	}

}

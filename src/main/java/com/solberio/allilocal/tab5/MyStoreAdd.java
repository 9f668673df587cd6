/*
 * A store registration and edit screen that collects store details, category choices and photos,
 * then posts them to the server as one multipart request. onCreate always loads the main
 * categories; when the "update" extra is set it also fetches the existing store, and setStore
 * fills the form and starts the sub-category and image downloads. Photo picks come back through
 * onActivityResult as a static bitmap handed over by StorePictureMgmt, and are shown in child
 * layouts that set() later reads back. The OK button validates fields in a fixed order and fills
 * params, and the upload runs only when the confirm popup's listener fires.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.LocationSetting;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyStoreAdd extends Activity{
	/**
	 * Request codes passed to Tab5.group.startActivityForResult and matched again in
	 * onActivityResult to tell the three photo pickers apart.
	 */
	private final int STORE_MAIN_IMAGE = 1;
	private final int STORE_SUB_IMAGE = 2;
	private final int STORE_INTRO_IMAGE = 3;
	
	/**
	 * Static, so they outlive this activity. onCreate and onBackPressed reset mainImage, and
	 * onBackPressed also resets subImage, so a later screen does not start with an old picture.
	 */
	public static Bitmap mainImage = null;
	public static Bitmap subImage = null;
	public static Bitmap introImage = null;
	
	/**
	 * Shared by GetNetworkStore and SetNetworkStore. Each task's onPreExecute sets it and its
	 * onPostExecute cancels it and sets it back to null.
	 */
	private Dialog dialog;
	/**
	 * Each entry is a pair of {_id, name} parsed from the server's "ret" array, and the same shape
	 * is used for subCategory. The name goes into the dropdown and the id goes into the view tag.
	 */
	private ArrayList<String[]> mainCategory = new ArrayList<String[]>();
	private ArrayList<String[]> subCategory = new ArrayList<String[]>();
	private PreferencesManager pm;
	/**
	 * Filled only when the OK button passes validation, and read by SetNetworkStore.set() to build
	 * the multipart form.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * True when the screen was opened to edit an existing store (the "update" extra). It picks the
	 * endpoint, the popup codes and whether c_id and the removal lists are sent.
	 */
	private boolean updateLock = false;
	private String c_id;
	/**
	 * Category ids restored from the server in edit mode. onPostExecute of a "sub" category load
	 * uses them to relabel both category views, and choosing a new main category clears them.
	 */
	private String category1;
	private String category2;
	/**
	 * Set from the server's is_paid flag. It decides whether one store or intro photo or up to
	 * five may be added.
	 */
	private boolean isPaid = false;
	/**
	 * Comma-joined ids of server-side photos the user deleted, for example "12,15". They are sent
	 * as shop_image_remove and story_image_remove only in edit mode.
	 */
	private StringBuffer removeSubImageStr = new StringBuffer();
	private StringBuffer removeIntroImageStr = new StringBuffer();
	/**
	 * Becomes true only once the user picks a new main photo. set() uploads the main image only
	 * then, so a main image downloaded from the server is not sent back.
	 */
	private boolean pictureLock = false;
	
	/**
	 * Sets up the form and starts the network loads. The main category request always runs, and in
	 * edit mode the store lookup also starts, which then triggers the sub-category and image
	 * loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_manage_view);
		
		updateLock = getIntent().getBooleanExtra("update", false);
		// Clears any main image left in the static field by an earlier visit.
		mainImage = null;
		
        // Gives the photo flipper a height of half the screen width, for example 360 px on a
        // screen 720 px wide, which suits the landscape-only rule for store photos.
        ViewFlipper flipper = (ViewFlipper)findViewById(R.id.store_sub_image_filper);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
    			getResources().getDisplayMetrics().widthPixels / 2);
        flipper.setLayoutParams(layoutParams);
		
		findViewById(R.id.store_main_img_btn).setOnClickListener(clickListener);
		findViewById(R.id.store_sub_img_btn).setOnClickListener(clickListener);
		findViewById(R.id.store_intro_img_btn).setOnClickListener(clickListener);
		findViewById(R.id.store_manage_category1).setOnClickListener(clickListener);
		findViewById(R.id.store_manage_category2).setOnClickListener(clickListener);
		findViewById(R.id.store_manage_okBtn).setOnClickListener(clickListener);
		findViewById(R.id.store_manage_address_btn).setOnClickListener(clickListener);
		findViewById(R.id.store_manage_premiumBtn).setOnClickListener(clickListener);
		
		// Fills mainCategory, which the category1 dropdown and the edit-mode label lookup both
		// read.
		new GetNetworkCategories().execute("main");		
		pictureLock = false;
		if(updateLock == true){
			// Edit mode only: the store id comes from the intent, the OK button gets its edit-mode
			// label, and the premium button and top panel are shown before the store is fetched.
			c_id = getIntent().getStringExtra("c_id");
			((TextView)findViewById(R.id.store_manage_okBtn)).setText("수정 신청");
			findViewById(R.id.store_manage_premiumBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.store_manage_udpate_top_layout).setVisibility(View.VISIBLE);
			new GetNetworkStore().execute(c_id);
		} else {
			findViewById(R.id.store_manage_premiumBtn).setVisibility(View.GONE);
			findViewById(R.id.store_manage_udpate_top_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Copies the server's store JSON into the form and stores the values later steps depend on. If
	 * any getString or getBoolean throws, the fields after it stay empty and the image loads below
	 * do not start.
	 */
	private void setStore(JSONObject obj){
		EditText item1 = (EditText) findViewById(R.id.store_edit1);
		EditText item2 = (EditText) findViewById(R.id.store_edit2);
		EditText item3 = (EditText) findViewById(R.id.store_edit3);
		EditText item4 = (EditText) findViewById(R.id.store_edit4);
		EditText item5 = (EditText) findViewById(R.id.store_edit5);
		EditText item6 = (EditText) findViewById(R.id.store_edit6);
		EditText item7 = (EditText) findViewById(R.id.store_edit7);
		EditText item8 = (EditText) findViewById(R.id.store_edit8);
		EditText item9 = (EditText) findViewById(R.id.store_edit9);
		EditText item10 = (EditText) findViewById(R.id.store_edit10);
		
		try{
			// Read before anything else, since the photo limits in the click handler depend on it.
			isPaid = obj.getBoolean("is_paid");
			if(isPaid == true){
				((TextView)findViewById(R.id.store_paid_text)).setText(R.string.store_manage_str28);
			}else {
				((TextView)findViewById(R.id.store_paid_text)).setText(R.string.store_manage_str27);
			}
			
			item1.setText(obj.getString("name"));
			item2.setText(obj.getString("ceo"));
			item3.setText(obj.getString("phone"));
			item4.setText(obj.getString("reg_no"));
			// The registration number is shown but cannot be edited when updating.
			item4.setEnabled(false);
			item5.setText(obj.getString("bh"));
			item6.setText(obj.getString("holiday"));
			// Turns the boolean into the words the submit check accepts ("가능" or "불가능"), so an
			// unchanged form passes the parking check.
			item7.setText(obj.getBoolean("parkable") ? "가능 ":"불가능");
			item8.setText(obj.getString("address"));
			item9.setText(obj.getString("address_detail"));
			item10.setText(obj.getString("story"));
			// Kept so the "sub" category load started next can match these ids and restore both
			// category labels.
			category1 = obj.getString("category1");
			category2 = obj.getString("category2");
			new GetNetworkCategories().execute("sub", obj.getString("category1"));
			
			String img_id = CommonUtil.TrimNull(obj.getString("img_id"));
			// shop_image_ids arrives as a JSON array string. Removing the brackets and quotes
			// turns ["a","b"] into a,b, which GetNetworkImage later splits on commas.
			String shop_image_ids = CommonUtil.REPLACE(obj.getString("shop_image_ids"), "[", "");
			try{
				// Logging only. The parsed array is not used, and a parse failure here is caught
				// so it does not stop the rest of setStore.
				Log.i(getPackageName(), "shop_image_ids >> " + new JSONArray(obj.getString("shop_image_ids")));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			shop_image_ids = CommonUtil.REPLACE(shop_image_ids, "]", "");
			shop_image_ids = CommonUtil.REPLACE(shop_image_ids, "\"", "");
			
			String story_image_ids = CommonUtil.REPLACE(obj.getString("story_image_ids"), "[", "");
			story_image_ids = CommonUtil.REPLACE(story_image_ids, "]", "");
			story_image_ids = CommonUtil.REPLACE(story_image_ids, "\"", "");
			
			// Each image group is fetched only when it has ids, so an empty array ("[]", which
			// becomes "") starts no request.
			if(!img_id.equals("")){
				new GetNetworkImage().execute("main", img_id);
			}
			
			if(!shop_image_ids.equals("")){
				new GetNetworkImage().execute("sub", shop_image_ids);
			}
			
			if(!story_image_ids.equals("")){
				new GetNetworkImage().execute("intro", story_image_ids);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void toastMsg(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * One handler for every button, chosen by view id. Pickers are started through Tab5.group so
	 * their results come back into onActivityResult with the request codes above.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
		      if(v.getId() == R.id.store_manage_premiumBtn){
					// Premium requests use the c_id field, so they only mean something in edit
					// mode, where the button is visible.
					new SetNetworkPremium().execute();
		      }else if(v.getId() == R.id.store_intro_img_btn){
		    	  Intent i = new Intent(Tab5.group, StorePictureMgmt.class);
		    	  LinearLayout layout1 = (LinearLayout)findViewById(R.id.store_intro_image_remove_layout);
		    	  LinearLayout layout2 = (LinearLayout)findViewById(R.id.store_intro_image_add_layout);
		    	  // The count covers both photos already on the server (the remove layout) and
		    	  // newly picked ones (the add layout). Free stores stop at 1, paid ones at 5. For
		    	  // example, 3 existing + 2 new = 5 blocks a paid store.
		    	  int count = layout1.getChildCount() + layout2.getChildCount();
		    	  if(isPaid == false && count > 0){
		    		  toastMsg("업체 소개 사진은 무료 이용시 1장까지 되며 프리미엄 서비스로 신청하셔야 5장 까지 등록 가능합니다.");
		    	  }else if(isPaid == true && count > 4){
		    		  toastMsg("최대 5장 까지 등록 가능합니다.");
		    	  }else {
			    	  Tab5.group.startActivityForResult(i, STORE_INTRO_IMAGE);
		    	  }
		      }else if(v.getId() == R.id.store_sub_img_btn){
		    	  // Same limit as the intro photos: free stores may hold 1 photo and paid stores
		    	  // 5, counting both existing and new ones.
		    	  LinearLayout layout1 = (LinearLayout)findViewById(R.id.store_sub_image_remove_layout);
		    	  LinearLayout layout2 = (LinearLayout)findViewById(R.id.store_sub_image_add_layout);
		    	  int count = layout1.getChildCount() + layout2.getChildCount();
		    	  if(isPaid == false && count > 0){
		    		  toastMsg("업체 소개 사진은 무료 이용시 1장까지 되며 프리미엄 서비스로 신청하셔야 5장 까지 등록 가능합니다.");
		    	  }else if(isPaid == true && count > 4){
		    		  toastMsg("최대 5장 까지 등록 가능합니다.");
		    	  }else {
			    	  Intent i = new Intent(Tab5.group, StorePictureMgmt.class);
			    	  Tab5.group.startActivityForResult(i, STORE_SUB_IMAGE);
		    	  }
		      }else if(v.getId() == R.id.store_main_img_btn){
		    	  // The main photo has no count limit, because a new pick replaces the picture
		    	  // shown.
		    	  Intent i = new Intent(Tab5.group, StorePictureMgmt.class);
		    	  Tab5.group.startActivityForResult(i, STORE_MAIN_IMAGE);
		      }else if(v.getId() == R.id.store_manage_address_btn){
		    	  // The "address" extra asks LocationSetting for an address, which
		    	  // onActivityResult writes into the address field.
		    	  Intent i = new Intent(Tab5.group, LocationSetting.class);
		    	  i.putExtra("address", true);
		    	  // LocationSetting.identity is the request code for the address picker, which
		    	  // onActivityResult matches on.
		    	  Tab5.group.startActivityForResult(i, LocationSetting.identity);
		      }else if(v.getId() == R.id.store_manage_category1){
					// Builds the dropdown from category names only. The list index is then used to
					// fetch the matching id from mainCategory.
					ArrayList<String> category = new ArrayList<String>();
					for(int i=0; i < mainCategory.size(); i++){
						category.add(mainCategory.get(i)[1]);
					}
					// Clearing the stored ids stops the next "sub" load from overwriting the
					// user's new choice with the edit-mode selection.
					category1 = null;
					category2 = null;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, category);
					AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							TextView v = (TextView)MyStoreAdd.this.findViewById(R.id.store_manage_category1);
							// The tag holds the category id and the text holds its name. The OK
							// handler reads the id from the tag.
							v.setTag(mainCategory.get(position)[0]);
							v.setText((String)parent.getSelectedItem());
							// The old sub-categories are dropped before the new list is fetched,
							// and the second selector goes back to the placeholder so a stale
							// sub-category cannot be submitted.
							subCategory.clear();
							new GetNetworkCategories().execute("sub", mainCategory.get(position)[0]);
							((TextView)MyStoreAdd.this.findViewById(R.id.store_manage_category2)).setTag("");
							((TextView)MyStoreAdd.this.findViewById(R.id.store_manage_category2)).setText("선택");
						}

						public void onNothingSelected(AdapterView<?> arg0) {}
					};
					// The dropdown is shown through MainTab, and nothing opens when it is null.
					if(MainTab.mainTab != null){
						MainTab.mainTab.setSpinner(adapter, listener);
					}
				}else if(v.getId() == R.id.store_manage_category2){
					// Lists whatever subCategory holds now. If the sub load has not finished, the
					// list may be empty.
					ArrayList<String> category = new ArrayList<String>();
					for(int i=0; i < subCategory.size(); i++){
						category.add(subCategory.get(i)[1]);
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, category);
					AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							TextView v = (TextView)MyStoreAdd.this.findViewById(R.id.store_manage_category2);
							v.setTag(subCategory.get(position)[0]);
							v.setText((String)parent.getSelectedItem());
						}
						public void onNothingSelected(AdapterView<?> arg0) {}
					};
					if(MainTab.mainTab != null){
						MainTab.mainTab.setSpinner(adapter, listener);
					}
				}else if(v.getId() == R.id.store_manage_okBtn){
					// Cleared first so values from an earlier attempt, such as c_id or removal
					// lists, are not sent again.
					params.clear();
					EditText item1 = (EditText) findViewById(R.id.store_edit1);
					EditText item2 = (EditText) findViewById(R.id.store_edit2);
					EditText item3 = (EditText) findViewById(R.id.store_edit3);
					EditText item4 = (EditText) findViewById(R.id.store_edit4);
					EditText item5 = (EditText) findViewById(R.id.store_edit5);
					EditText item6 = (EditText) findViewById(R.id.store_edit6);
					EditText item7 = (EditText) findViewById(R.id.store_edit7);
					EditText item8 = (EditText) findViewById(R.id.store_edit8);
					EditText item9 = (EditText) findViewById(R.id.store_edit9);
					EditText item10 = (EditText) findViewById(R.id.store_edit10);
					TextView cate1 = (TextView)findViewById(R.id.store_manage_category1);
					TextView cate2 = (TextView)findViewById(R.id.store_manage_category2);
					CheckBox checkBox = (CheckBox)findViewById(R.id.store_manage_chkBox);
					
					// The fields are read through CommonUtil.TrimNull, and each check below
					// compares the result with the empty string.
					String name = CommonUtil.TrimNull(item1.getText().toString());
					String ceo =  CommonUtil.TrimNull(item2.getText().toString());
					String phone = CommonUtil.TrimNull(item3.getText().toString());
					String reg_no = CommonUtil.TrimNull(item4.getText().toString());
					String bh = CommonUtil.TrimNull(item5.getText().toString());
					String holiday = CommonUtil.TrimNull(item6.getText().toString());
					String parkable = CommonUtil.TrimNull(item7.getText().toString());
					String address = CommonUtil.TrimNull(item8.getText().toString());
					String address_detail = CommonUtil.TrimNull(item9.getText().toString());
					String story = CommonUtil.TrimNull(item10.getText().toString());
					// These locals shadow the fields of the same name and come from the view tags
					// (ids), not from the fields. category_name is the visible text of the second
					// selector.
					String category1 = CommonUtil.TrimNull((String)cate1.getTag());
					String category2 = CommonUtil.TrimNull((String)cate2.getTag());
					String category_name = CommonUtil.TrimNull((String)cate2.getText());
					
					// Checks run in form order, and only the first failing field shows its
					// message. Story text is never checked, so it may be empty.
					if(name.equals("")){
						toastMsg("업체명을 입력해 주세요.");
						item1.findFocus();
					}else if(ceo.equals("")){
						toastMsg("대표자명을 입력해 주세요.");
						item2.findFocus();
					}else if(phone.equals("")){
						toastMsg("연락처를 입력해 주세요.");
						item3.findFocus();
					}else if(reg_no.equals("")){
						toastMsg("사업자 번호를 입력해 주세요.");
						item4.findFocus();
					}else if(bh.equals("")){
						toastMsg("영업시간을 입력해 주세요.");
						item5.findFocus();
					}else if(holiday.equals("")){
						toastMsg("휴무일을 입력해 주세요.");
						item6.findFocus();
					}else if(parkable.equals("")){
						toastMsg("주차여부를 입력해 주세요.");
						item7.findFocus();
					}else if(!parkable.equals("가능") && !parkable.equals("불가능")){
						toastMsg("주차 여부는 가능, 불가능으로만 입력해 주세여.");
						item7.findFocus();
					}else if(address.equals("")){
						toastMsg("주소를 입력해주세요.");
						item8.findFocus();
					}else if(address_detail.equals("")){
						toastMsg("상세 주소를 입력해주세요.");
						item9.findFocus();
					}else if(category1.equals("") || category1.equals("선택")){
						toastMsg("업종 구분을 선택해주세요.");
						cate1.findFocus();
					}else if(category2.equals("") || category2.equals("선택")){
						toastMsg("업종 구분을 선택해주세요.");
						cate2.findFocus();
					}else if(checkBox.isChecked() == false){
						toastMsg("이용약관 및 개인정보사용 동의를 체크해 주세요.");
						checkBox.findFocus();
					}else {
						// Created lazily. GetNetworkStore may already have created it.
						if(pm == null){
							pm = new PreferencesManager(getApplicationContext());
						}
						
						params.put("u_id", pm.getEmail());
						params.put("name", name);
						params.put("ceo", ceo);
						params.put("phone", phone);
						params.put("reg_no", reg_no);
						params.put("bh", bh);
						params.put("holiday", holiday);
						// The server receives "true" or "false" rather than the displayed word.
						params.put("parkable", parkable.equals("가능") ? "true" : "false");
						params.put("address", address);
						params.put("address_detail", address_detail);
						params.put("category1", category1);
						params.put("category2", category2);
						params.put("category_name", category_name);
						params.put("story", story);
						
						// Only an edit sends the store id and the lists of deleted server photos.
						// Each list is added only when it has at least one id.
						if(updateLock == true){
							params.put("c_id", c_id);
							if(removeSubImageStr != null && removeSubImageStr.length() > 0){
								params.put("shop_image_remove", removeSubImageStr.toString());
							}
							
							if(removeIntroImageStr != null && removeIntroImageStr.length() > 0){
								params.put("story_image_remove", removeIntroImageStr.toString());
							}
						}
						
						// The upload runs only when this listener is invoked. The value 1 or 3
						// passed to setPopAlaram tells registration from editing.
						View.OnClickListener clickListener = new View.OnClickListener() {
							public void onClick(View v) {
								new SetNetworkStore().execute();
								MainTab.mainTab.setPopAlaram(10, null);
							}
						};
						
						if(MainTab.mainTab != null){
							if(updateLock == true){
								MainTab.mainTab.setPopAlaram(3, clickListener);
							}else {
								MainTab.mainTab.setPopAlaram(1, clickListener);
							}
						}
					}
						
				}
		}
	};
	
	/**
	 * Drops the photo bitmaps held in static fields, then hands navigation to the Tab5 parent,
	 * which manages this screen's activity stack.
	 */
	@Override
	public void onBackPressed() {
		StorePictureMgmt.imageBitMap = null;
		mainImage = null;
		subImage = null;
		
		Tab5 parent  = (Tab5)getParent();
		parent.onBackPressed();
	}
	
	/**
	 * Handles results from the address and photo pickers. Photos arrive through the static
	 * StorePictureMgmt.imageBitMap, not in the intent, and results other than RESULT_OK are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(Tab5.group.getPackageName(), "MyStoreAdd onActivityResult");
		if(resultCode == RESULT_OK){
			if(requestCode == LocationSetting.identity){
				Log.i(getPackageName(), "MyStoreAdd LocationSetting.identity");
				try{
					// An empty address leaves the field unchanged. A missing intent or extra is
					// caught here.
					String address = CommonUtil.TrimNull(data.getStringExtra("address"));
					if(!address.equals("")){
						EditText item8 = (EditText) findViewById(R.id.store_edit8);
						item8.setText(address);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if(requestCode == STORE_MAIN_IMAGE){
				// The picked image is drawn as the view's image, not its background. set() reads
				// it back with getDrawable(), and pictureLock marks it for upload.
				mainImage = StorePictureMgmt.imageBitMap;
				if(mainImage != null){
					ImageView mainImgeView = ((ImageView)findViewById(R.id.store_main_img));
					mainImgeView.setBackgroundDrawable(null);
					mainImgeView.setImageBitmap(mainImage);
					pictureLock = true;
				}
			} else if(requestCode == STORE_SUB_IMAGE){
				Bitmap imageBitMap = StorePictureMgmt.imageBitMap;
					if(imageBitMap != null){
						// Only landscape or square photos are accepted. For example, 600×800 is
						// rejected and 800×600 is accepted.
						if(imageBitMap.getHeight() > imageBitMap.getWidth()){
							Toast.makeText(getApplicationContext(), "가로로 촬영된 사진만 첨부가능합니다", Toast.LENGTH_SHORT).show();
						}else {
							// Each accepted photo is added twice: as a slide in the flipper and as
							// a thumbnail in the add layout, which set() uploads from.
							final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.store_sub_image_filper);
					        final ImageView imgView = new ImageView(this);
					        imgView.setScaleType(ScaleType.FIT_CENTER);
					        imgView.setBackgroundDrawable(new BitmapDrawable(imageBitMap));
					        flipper.addView(imgView);
					        // Auto-advance every 3000 ms starts only when there are two or more
					        // slides. A single slide stays still.
					        if(flipper.getChildCount() > 1){
					        	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
					            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
					            flipper.setFlipInterval(3000);
					            flipper.startFlipping();	
					        }else {
					        	flipper.stopFlipping();
					        }
							
						    final LinearLayout layout = (LinearLayout)findViewById(R.id.store_sub_image_add_layout);
							final View view = getLayoutInflater().inflate(R.layout.store_manage_add_image, null);
							// Thumbnail side = the add_image_size string resource + 10 px. The
							// resource must parse as an integer, or this throws.
							int size = Integer.parseInt(getResources().getString(R.string.add_image_size)) + 10;
						    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
						    view.setLayoutParams(params);
							layout.addView(view);
							
							ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
							imageView.setBackgroundDrawable(new BitmapDrawable(imageBitMap));
							ImageView delView = (ImageView)view.findViewById(R.id.del_img);
							// Deleting a new photo removes both its thumbnail and its slide. When
							// the last slide goes, the placeholder text comes back. New photos
							// have no server id, so nothing is added to the removal list.
							delView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									layout.removeView(view);
									flipper.removeView(imgView);
									if(flipper.getChildCount() == 0){
										findViewById(R.id.store_sub_text_layout).setVisibility(View.VISIBLE);
										flipper.setVisibility(View.GONE);
									}
								}
							});
							
							// Hides the placeholder and shows the flipper now that it has at least
							// one slide.
							findViewById(R.id.store_sub_text_layout).setVisibility(View.GONE);
							flipper.setVisibility(View.VISIBLE);
						}
					}
			} else if(requestCode == STORE_INTRO_IMAGE){
				Bitmap imageBitMap = StorePictureMgmt.imageBitMap;
				if(imageBitMap != null){
			        final LinearLayout layout = (LinearLayout)findViewById(R.id.store_intro_image_add_layout);
					final View view = getLayoutInflater().inflate(R.layout.store_manage_add_image, null);
					// This second check only applies outside edit mode and counts only newly added
					// intro photos. The add layout feeds set().
					if(updateLock == false && layout.getChildCount() > 0){
						toastMsg("매장 소개 사진은 무료 이용시 1장까지 되며 프리미엄 서비스로 신청하셔야 5장 까지 등록 가능합니다.");
					}else {
						int size = Integer.parseInt(getResources().getString(R.string.add_image_size)) + 10;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
						view.setLayoutParams(params);
						layout.addView(view);
						
						ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
						imageView.setBackgroundDrawable(new BitmapDrawable(imageBitMap));
						ImageView delView = (ImageView)view.findViewById(R.id.del_img);
						delView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								layout.removeView(view);
							}
						});
					}
				}
			} 
		}
	}
	
	/**
	 * Downloads one stored image by id and decodes it. It returns null if the request throws
	 * MalformedURLException or IOException, or if BitmapFactory cannot decode the stream. It is
	 * called from GetNetworkImage's background work.
	 */
	private Bitmap httpImageGet(String img_id){
		Bitmap image = null;
		try{
			HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			HttpGet http_get = new HttpGet(ILocalSingleton.c_img_url + "?type=n&img_id=" + img_id);
			HttpResponse response = http_client.execute(http_get);
	        HttpEntity entityResponse = response.getEntity();
	        InputStream ist =  entityResponse.getContent();
	        image = BitmapFactory.decodeStream(ist);
	        ist.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Loads either the main categories ("main") or the sub-categories of one main category ("sub",
	 * with the parent id as the second argument). The first argument is kept in index so
	 * onPostExecute knows which list to fill.
	 */
	private class GetNetworkCategories extends AsyncTask<String, String, String>{
		private String err_msg = "네트워크 오류 발생하여 작업을 중단했습니다.";
		private String index;

		@Override
		protected String doInBackground(String ... params) {
			index = params[0];
			String result = null;
			
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = null;
				// A "main" load posts no body. A "sub" load sends the parent id as the form field
				// cid.
				if(index.equals("main")){
					http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_categories.php");
				}else if(index.equals("sub")){
					String _id = params[1];
					http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_categories_sub.php");
					List<NameValuePair> name_value = new ArrayList<NameValuePair>();;
					name_value.add(new BasicNameValuePair("cid", _id));
					UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
					http_post.setEntity(entityRequest);
				}
				// A failure anywhere here is only logged, and null is returned.
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
					    response.getEntity().getContent(), "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					// Reads the whole reply line by line into one string for JSON parsing.
					while ((line = reader.readLine()) != null) {
					    sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception e) {
					Log.i(Tab5.group.getPackageName(), "GetNetworkCategories Exception >> " + e.getMessage());
				}
				
			return result;
		}
			
		/**
		 * Parses {err, ret}. err 100 shows the network message, any other positive err shows the
		 * general error, and otherwise each ret entry is appended as an {_id, name} pair. Parse
		 * errors are swallowed, and the list keeps what it had.
		 */
		@Override
		protected void onPostExecute(String result) {
			try{
				JSONObject resultObject = new JSONObject(result);
				int err = resultObject.getInt("err");
				if(err == 100){
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
					toast.show();
					return;
				}else if(err > 0){
					Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				
					// Entries are appended, not replaced. Callers clear subCategory before a new
					// "sub" load.
					JSONArray categoryArr = resultObject.getJSONArray("ret");
					for(int i=0; i < categoryArr.length(); i++){
						JSONObject category = categoryArr.getJSONObject(i);
						String[] categorys = new String[2];
						categorys[0] = category.getString("_id");
						categorys[1] = category.getString("name");
						
						if(index.equals("main")){
							mainCategory.add(categorys);
						}else {
							subCategory.add(categorys);
						}
					}
			}catch(Exception e){
				
			}
			
			// In edit mode, once sub-categories arrive, the saved ids are looked up to show the
			// stored names. Both lookups compare ids, and the first match wins.
			if(index.equals("sub") && updateLock == true){
				if(category1 != null && category2 != null){
					for(int i=0; i < mainCategory.size(); i++){
						String[] category = mainCategory.get(i);
						if(category[0].equals(category1)){
							((TextView)findViewById(R.id.store_manage_category1)).setTag(category1);
							((TextView)findViewById(R.id.store_manage_category1)).setText(category[1]);
							break;
						}
					}
					
					for(int j=0; j < subCategory.size(); j++){
						String[] category = subCategory.get(j);
						if(category[0].equals(category2)){
							((TextView)findViewById(R.id.store_manage_category2)).setTag(category2);
							((TextView)findViewById(R.id.store_manage_category2)).setText(category[1]);
							break;
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Fetches one store by c_id for the signed-in user and, on success, passes the "ret" object to
	 * setStore. Every failure shows a message and leaves the screen through Tab5.group.
	 */
	private class GetNetworkStore extends AsyncTask<String, String, String>{
		private String err_msg = "선택하신 매장 정보가 없습니다.";
			
		@Override
		protected void onPreExecute() {
			 // The progress dialog is attached to Tab5.group, the parent group, and kept in the
			 // shared dialog field.
			 dialog = ProgressDialog.show(Tab5.group, "", "매장 조회 중입니다. 잠시만 기다리세요...", true);
		}	
			
		@Override
		protected String doInBackground(String ...  params) {
			String result = null;
			try{
				// /api/get_my_shop.php
				String c_id = params[0];
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				// PreferencesManager supplies the user's email, which is sent as u_id along with
				// c_id.
				if(pm == null){
					pm = new PreferencesManager(MyStoreAdd.this);
				}
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_my_shop.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();;
				name_value.add(new BasicNameValuePair("c_id" , c_id));
				name_value.add(new BasicNameValuePair("u_id" , pm.getEmail()));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
				    response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sb.append(line + "\n");
				}
				result = sb.toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before parsing, so it goes away even when the reply is bad.
			dialog.cancel();
			dialog = null;
			
			try{
				JSONObject jObject = new JSONObject(result);
				Log.i(getPackageName(), "Object >> " + jObject.toString());
				// err 100 means a network error, a positive err means no such store, and 0 fills
				// the form. Negative values and parse errors fall through to the general failure
				// below.
				int err = jObject.getInt("err");
				if(err == 100){
					Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG).show();
					Tab5.group.onBackPressed();
					return;
				}else if(err > 0){
					Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
					Tab5.group.onBackPressed();
					return;
				}else if(err == 0){
					setStore(jObject.getJSONObject("ret"));
					return;
				}
			}catch(Exception e){
				Log.i(Tab5.group.getPackageName(), e.getMessage());
			}
			
			// Reached on a negative err or any exception. The user gets a failure message and the
			// screen is closed.
			Toast.makeText(getApplicationContext(), "알수 없는 오류가 발생하여 작업이 중단되었습니다.", Toast.LENGTH_LONG).show();
			Tab5.group.onBackPressed();
		}
	}
	
	
	/**
	 * Downloads images by id off the UI thread. The first argument picks the group ("main", "sub"
	 * or "intro"), and the second holds one id, or several ids joined by commas. Results go
	 * through arr, not the String result, which is always null.
	 */
	private class GetNetworkImage extends AsyncTask<String, String, String>{
		/**
		 * Each entry is {image id, Bitmap}. The bitmap may be null if its download failed.
		 */
		private ArrayList<Object[]> arr;
		private String index;
		
		@Override
		protected void onPreExecute() {
		}	
			
		@Override
		protected String doInBackground(String ... params) {
			String result = null;
			try{
				// index is set here on the worker thread and read in onPostExecute.
				index = params[0];
				String img = params[1];
				arr = new ArrayList<Object[]>();
				if(index.equals("main")){
					Object[] obj = new Object[]{img, httpImageGet(img)};
					arr.add(obj);
				}else if(index.equals("sub")){
					// "sub" and "intro" both split the id list on commas and fetch the images one
					// by one, in order.
					String[] imgs = img.split(",");
					for(int i=0; i < imgs.length; i++){
						Object[] obj = new Object[]{imgs[i], httpImageGet(imgs[i])};
						arr.add(obj);
					}
				}else if(index.equals("intro")){
					String[] imgs = img.split(",");
					for(int i=0; i < imgs.length; i++){
						Object[] obj = new Object[]{imgs[i], httpImageGet(imgs[i])};
						arr.add(obj);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Fills the UI for the group named in index. Only the first entry is used for "main".
			if(index.equals("main")){
				if(arr.size() > 0){
					ImageView imageView = (ImageView)findViewById(R.id.store_main_img);
					imageView.setImageBitmap((Bitmap)arr.get(0)[1]);
				}
			}else if(index.equals("sub")){
				   if(arr.size() > 0){

				        final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.store_sub_image_filper);
				        final LinearLayout layout = (LinearLayout)findViewById(R.id.store_sub_image_remove_layout);
				        // Clears the flipper before adding the downloaded slides, so a second load
				        // does not stack slides.
				        flipper.removeAllViews();
						// One LayoutParams object is reused for every thumbnail in the loop.
						int size = Integer.parseInt(getResources().getString(R.string.add_image_size)) + 10;
					    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
					    // Server photos go into the remove layout, not the add layout, so set()
					    // does not upload them again. Their ids are stored in the thumbnail tags
					    // for deletion.
					    for(int i=0; i < arr.size(); i++){
					    	final ImageView imgView = new ImageView(MyStoreAdd.this);
					        imgView.setScaleType(ScaleType.FIT_CENTER);
					        imgView.setBackgroundDrawable(new BitmapDrawable((Bitmap)arr.get(i)[1]));
					        flipper.addView(imgView);
					    	
							final View view = getLayoutInflater().inflate(R.layout.store_manage_add_image, null);
						    view.setLayoutParams(params);
							layout.addView(view);
							ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
							imageView.setTag(arr.get(i)[0]);
							imageView.setBackgroundDrawable(new BitmapDrawable((Bitmap)arr.get(i)[1]));
							ImageView delView = (ImageView)view.findViewById(R.id.del_img);
							delView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
									imageView.getTag();
									// Builds the comma list of deleted server ids. The first id is
									// appended alone and later ids get a leading comma, for
									// example 12 then ",15" gives "12,15".
									if(removeSubImageStr == null || removeSubImageStr.length() == 0){
										removeSubImageStr = new StringBuffer();
										removeSubImageStr.append(imageView.getTag());
									}else {
										removeSubImageStr.append("," + imageView.getTag());
									}
									// Removes both the thumbnail and its slide. If no slides
									// remain, the placeholder text is shown again.
									layout.removeView(view);
									flipper.removeView(imgView);
									if(flipper.getChildCount() == 0){
										findViewById(R.id.store_sub_text_layout).setVisibility(View.VISIBLE);
										flipper.setVisibility(View.GONE);
									}
								}
							});
				    }
				        
			        // Same rule as for new photos: a 3000 ms slideshow only when there are two or
			        // more slides.
			        if(flipper.getChildCount() > 1){
			        	flipper.setInAnimation(AnimationUtils.loadAnimation(MyStoreAdd.this, R.anim.push_left_in));
			            flipper.setOutAnimation(AnimationUtils.loadAnimation(MyStoreAdd.this, R.anim.push_left_out));
			            flipper.setFlipInterval(3000);
			            flipper.startFlipping();	
			        }else {
			        	flipper.stopFlipping();
			        }
				        
					findViewById(R.id.store_sub_text_layout).setVisibility(View.GONE);
					flipper.setVisibility(View.VISIBLE);
				}
			}else if(index.equals("intro")){
				// Intro photos from the server get thumbnails only, with no flipper, and their
				// deletions are recorded in removeIntroImageStr.
				if(arr.size() > 0){
					final LinearLayout layout = (LinearLayout)findViewById(R.id.store_intro_image_remove_layout);
					int size = Integer.parseInt(getResources().getString(R.string.add_image_size)) + 10;
				    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

					for(int i=0; i < arr.size(); i++){
						final View view = getLayoutInflater().inflate(R.layout.store_manage_add_image, null);
					    view.setLayoutParams(params);
						layout.addView(view);
						ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
						imageView.setTag(arr.get(i)[0]);
						imageView.setBackgroundDrawable(new BitmapDrawable((Bitmap)arr.get(i)[1]));
						ImageView delView = (ImageView)view.findViewById(R.id.del_img);
						delView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ImageView imageView = (ImageView)view.findViewById(R.id.add_img);
								imageView.getTag();
								// Same comma-joining as for store photos, but into
								// removeIntroImageStr.
								if(removeIntroImageStr == null || removeIntroImageStr.length() == 0){
									removeIntroImageStr = new StringBuffer();
									removeIntroImageStr.append(imageView.getTag());
								}else {
									removeIntroImageStr.append("," + imageView.getTag());
								}
								layout.removeView(view);
							}
						});
					}
				}
			}
		}
	}

	
	/**
	 * Posts the store's c_id to the premium request endpoint and reports the outcome through a
	 * toast or a MainTab popup.
	 */
	private class SetNetworkPremium extends AsyncTask<String, String, String>{
			
		@Override
		protected void onPreExecute() {
		}	
			
		@Override
		protected String doInBackground(String ... params) {
			String result = null;
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/request_premium.php");
				/*
				 *  api key	type
					c_id	String 
				 */
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();;
				// Reads the c_id field, which is set only in edit mode.
				name_value.add(new BasicNameValuePair("c_id" , c_id));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
				    response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sb.append(line + "\n");
				}
				result = sb.toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// err 100, 1, 2, 4 and 0 each have their own response. Any other value (for
				// example 3), or a reply that does not parse, shows the general failure message
				// below.
				int err = (new JSONObject(result)).getInt("err");
				if(err == 100){
					Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG).show();
					return;
				}else if(err == 1){
					Toast.makeText(getApplicationContext(), "파라미터가 누락되었습니다.", Toast.LENGTH_LONG).show();
					return;
				}else if(err == 2){
					Toast.makeText(getApplicationContext(), "서버 오류로 인해 요청이 중단되었습니다.", Toast.LENGTH_LONG).show();
					return;
				}else if(err == 4){
					Toast.makeText(getApplicationContext(), "입력 실패 오류로 인해 요청이 중단되었습니다.", Toast.LENGTH_LONG).show();
					return;
				}else if(err == 0){
					MainTab.mainTab.setPopAlaram(5, null);
					return;
				}
			}catch(Exception e){
			}
			Toast.makeText(getApplicationContext(), "알수 없는 오류로 인해 요청이 중단되었습니다.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Sends the validated form and any new photos to the server. It is started only by the
	 * confirm-popup listener set up in the OK handler.
	 */
	private class SetNetworkStore extends AsyncTask<String, String, String>{
		private String err_msg = "서버측 오류로 인해 작업이 중단되었습니다.";
			
		@Override
		protected void onPreExecute() {
			 // Uses the shared dialog field, like GetNetworkStore.
			 dialog = ProgressDialog.show(Tab5.group, "", "매장 등록 중입니다. 잠시만 기다리세요...", true);
		}	
			
		@Override
		protected String doInBackground(String ... params) {
			return set();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before parsing. In the error cases below the screen stays open
			// so the user can correct the input and try again.
			dialog.cancel();
			dialog = null;
			try{
				int err = (new JSONObject(result)).getInt("err");
				if(err == 100){
					Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG).show();
				}else if(err == 0){
					// Only success leaves the screen, after a popup code that differs for edit (4)
					// and new registration (2).
					if(updateLock == true){
						MainTab.mainTab.setPopAlaram(4, null);	
					}else {
						MainTab.mainTab.setPopAlaram(2, null);	
					}
					
					Tab5.group.onBackPressed();
					return;
				}else if(err == 1){
					Toast.makeText(getApplicationContext(), "필수 입력값 누락되었습니다.", Toast.LENGTH_LONG).show();
				}else if(err == 2){
					Toast.makeText(getApplicationContext(), "서버 오류로 인해 작업이 중단 되었습니다.", Toast.LENGTH_LONG).show();
				}else if(err == 4){
					Toast.makeText(getApplicationContext(), "주소가 정확치 않습니다. 다시 한번 확인 부탁드립니다.", Toast.LENGTH_LONG).show();
				}else if(err == 6){
					Toast.makeText(getApplicationContext(), "데이터 입력 오류가 발생했습니다.", Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				Log.i(Tab5.group.getPackageName(), e.getMessage());
				Log.i(Tab5.group.getPackageName(), "result >> " + result);
				Toast.makeText(getApplicationContext(), "알수 없는 오류가 발생하여 작업이 중단되었습니다.", Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Builds and posts the multipart request. It returns the reply text, or null if anything
		 * throws.
		 */
		private String set(){
	    	String result = null;
	    	try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient(); 
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = null;
				// Editing goes to set_my_shop.php and new registration to register_shop.php.
				if(updateLock == true){
					http_post = new HttpPost(ILocalSingleton.svr_url + "/api/set_my_shop.php");
				}else {
					http_post = new HttpPost(ILocalSingleton.svr_url + "/api/register_shop.php");
				}
				
				
				// Every params entry becomes a text part, encoded with the platform's default
				// charset.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Iterator<String> iterator = params.keySet().iterator();
				StringBuffer buffer = new StringBuffer();
	            while(iterator.hasNext()){
	                String key = iterator.next();
	                reqEntity.addPart(key, new StringBody(params.get(key), Charset.defaultCharset()));
	                
	                if(buffer.length() == 0){
	                	buffer.append(key + " : " + params.get(key));
	                }else {
	                	buffer.append("," + key + " : " + params.get(key));
	                }
	            }
	            
	            // The main photo is included only if the user picked one in this session.
	            if(pictureLock == true){
		            BitmapDrawable d = (BitmapDrawable) ((ImageView)findViewById(R.id.store_main_img)).getDrawable();
		            if(d != null){
			            Bitmap bitmap = d.getBitmap();
			            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			            // Every uploaded photo is recompressed as JPEG at quality 50.
			            bitmap.compress(CompressFormat.JPEG, 50, bos);
			            byte[] data = bos.toByteArray();
			            ByteArrayBody bab = new ByteArrayBody(data, "shop_list_image.jpeg");
		                reqEntity.addPart("shop_list_image", bab);
		            }
	            }

	            
	            
	            // Only photos added in this session are uploaded. Parts are numbered from 1 by
	            // position, so three thumbnails give shop_image_1 to shop_image_3.
	            LinearLayout layout = (LinearLayout)findViewById(R.id.store_sub_image_add_layout);
	            for(int i=0; i < layout.getChildCount(); i++){
	            	BitmapDrawable d = (BitmapDrawable) layout.getChildAt(i).findViewById(R.id.add_img).getBackground();
		            if(d != null){
			            Bitmap bitmap = d.getBitmap();
			            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			            bitmap.compress(CompressFormat.JPEG, 50, bos);
			            byte[] data = bos.toByteArray();
			            // Deleting a thumbnail earlier in the list shifts the numbers of later
			            // photos, because numbering follows the current child order.
			            ByteArrayBody bab = new ByteArrayBody(data, "shop_image_" + (i + 1) + ".jpeg");
		                reqEntity.addPart("shop_image_" + (i + 1), bab);
		            }
	            }
	            
	            
	            // Intro photos follow the same rule, sent as story_image_1, story_image_2 and so
	            // on.
	            layout = (LinearLayout)findViewById(R.id.store_intro_image_add_layout);
	            for(int i=0; i < layout.getChildCount(); i++){
	            	BitmapDrawable d = (BitmapDrawable) layout.getChildAt(i).findViewById(R.id.add_img).getBackground();
		            if(d != null){
			            Bitmap bitmap = d.getBitmap();
			            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			            bitmap.compress(CompressFormat.JPEG, 50, bos);
			            byte[] data = bos.toByteArray();
			            ByteArrayBody bab = new ByteArrayBody(data, "story_image_" + (i + 1) + ".jpeg");
		                reqEntity.addPart("story_image_" + (i + 1), bab);
		            }
	            }
	            
	            http_post.setEntity(reqEntity);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
				    response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sb.append(line + "\n");
				}
				// The reply is parsed as JSON by onPostExecute.
				result = sb.toString();
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
	}
}

/*
 * Shows the coupons of one company, whose id arrives in the launching intent's extras as "c_id".
 * onCreate starts a background fetch of the first page of coupons. The worker thread hands the
 * parsed list to mHandler, which closes the progress dialog and feeds the list to CouponAdapter on
 * the main thread. Each row shows the coupon's name, prices, dates, detail and reward, plus a
 * button that requests the coupon after checking the stored user and login state, and a call area
 * handled by CallManager. A footer button opens CompanyDetail for the same company through
 * ILocalSingleton.
 */
package com.solberio.allilocal.tab2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CallManager;
import com.solberio.allilocal.manager.HttpManager;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;
import com.solberio.allilocal.view.DialogView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponCompanyDetail extends Activity{
	/**
	 * Filled on the worker thread in getList and read on the main thread in mHandler; it stays
	 * null until a fetch succeeds. The adapter receives this same list object through
	 * setCoupon_list.
	 */
	private ArrayList<JSONObject> coupon_list = null;
	private ListView list;
	private CouponAdapter adapter;
	/**
	 * Supplies the login flag, email and nickname used by the coupon request in each row.
	 */
	private PreferencesManager pm;
	
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_detail);
        pm = new PreferencesManager(this);
        // getList runs before list and adapter are assigned. This works because mHandler is bound
        // to the main thread and handles the worker's message only after onCreate returns, by
        // which time adapter exists.
        getList();
        list = (ListView)findViewById(R.id.list);
        adapter = new CouponAdapter(this);
        View footer = LayoutInflater.from(this).inflate(R.layout.coupon_detail_footer, null);
        Button pass = (Button)footer.findViewById(R.id.button2);
        pass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The footer takes the company id the screen was opened for, which its
				 // coupons share, and passes it to CompanyDetail through the singleton under
				 // the key "_id".
				JSONObject json = new JSONObject();
				try{
					json.put("_id", getIntent().getExtras().getString("c_id"));
				}catch(JSONException e){
					e.printStackTrace();
				}
				ILocalSingleton.getInstance().company_detail = json;
				Intent i = new Intent(CouponCompanyDetail.this, CompanyDetail.class);
				startActivity(i);
			}
		});
        // The footer row is not one of the adapter's positions, so getCount and getView only ever
        // see coupons.
        list.addFooterView(footer);
        list.setAdapter(adapter);
	}
	
	/**
	 * Requests only offset 0, so a single page is loaded once per screen creation. The progress
	 * dialog opened here is closed by mHandler whatever message it receives.
	 */
	private void getList(){
		DialogView.progressDialogShow(this);
		Thread thd = new Thread(new Runnable(){
			public void run(){
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("c_id",getIntent().getExtras().getString("c_id"));
				params.put("offset", "0");
				HttpManager hm = new HttpManager(CouponCompanyDetail.this);
				String result = hm.couponDetailList(params);
				try{
					JSONObject jObject = new JSONObject(result);
					// The value is discarded; the call only makes a response without an integer
					// "err" throw, so it falls into the catch like any network or parse failure.
					jObject.getInt("err");
					coupon_list = new ArrayList<JSONObject>();
					JSONArray ret = jObject.getJSONArray("ret");
					for(int i=0;i<ret.length();i++){
						coupon_list.add((JSONObject)ret.get(i));
					}
					mHandler.sendEmptyMessage(100);
				}catch(Exception e){
					// Message 0 only closes the progress dialog, so a failed fetch leaves the list
					// empty with no toast.
					mHandler.sendEmptyMessage(0);
				}
			}
		});
		thd.start();
	}
	
	/**
	 * Shared by the list fetch and every row's call thread. Code 100 loads coupon_list into the
	 * adapter, code 1 shows a communication error toast, and code 0, sent on a failed fetch or a
	 * finished call, only closes the progress dialog.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){	
			DialogView.progressDialogClose();
			switch(msg.what){
				case 1:
					Toast.makeText(CouponCompanyDetail.this, "통신 오류입니다. 다시 시도해 주세요.", 3000).show();
				break;
				case 100:
					adapter.setCoupon_list(coupon_list);
					adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	 /**
	  * Inner (non-static) class, so its listeners can use the activity's pm, mHandler,
	  * startActivity and runOnUiThread directly.
	  */
	 public class CouponAdapter extends BaseAdapter {         
	        private Context mContext;
	        private LayoutInflater mInflater;
	        private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	        
	        /**
	         * Swaps the backing list by reference without refreshing; the caller must follow with
	         * notifyDataSetChanged, as mHandler does.
	         */
	        public void setCoupon_list(ArrayList<JSONObject> coupon_list){
	                arr = coupon_list;
	        }

	        public CouponAdapter(Context c) {

	            mContext = c;
	            mInflater = LayoutInflater.from(c);
	            
	        }
	 
	        public int getCount() {
	            return arr.size();
	        }
	 
	        /**
	         * An out-of-range position returns null here instead of throwing.
	         */
	        public Object getItem(int position) {
	            JSONObject item = null;
	            try{
	            	item = arr.get(position);
	            }catch(Exception e){}
	            return item;
	        }
	 
	        public long getItemId(int position) {
	            return position;
	        }
	 
	        /**
	         * Rows are recycled through the ViewHolder tag, so every text, the price visibility
	         * and both listeners are set again on each call; otherwise a reused row would show or
	         * act on its previous coupon.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {        	
	            ViewHolder holder;
	            View v = convertView;
	            if (v == null) {
	                v = mInflater.inflate(R.layout.coupon_detail_row, parent, false);
	                holder = new ViewHolder();

	                holder.title = (TextView) v.findViewById(R.id.title);
	                holder.price = (TextView) v.findViewById(R.id.price);
	                holder.price1 = (TextView) v.findViewById(R.id.price1);
	                holder.price2 = (TextView) v.findViewById(R.id.price2);
	                holder.date = (TextView) v.findViewById(R.id.date);
	                holder.content = (TextView) v.findViewById(R.id.content);
	                holder.call = (LinearLayout)v.findViewById(R.id.call);
	                holder.priceRoot = (LinearLayout)v.findViewById(R.id.price_root);
	                holder.button = (Button)v.findViewById(R.id.button);
	                holder.saving = (TextView)v.findViewById(R.id.saving);
	                v.setTag(holder);
	            } else {
	                holder = (ViewHolder) v.getTag();
	            }
	            
	           // Unlike getItem, this throws on a position outside the list.
	           final JSONObject item = arr.get(position);
	           
	           try{
		           holder.title.setText(item.getString("name"));
	           }catch(Exception e){
	        	   holder.title.setText("");
	           }
	           try{
		           // Sale prices appear only when old_price is nonzero. For example, old_price
		           // 15000 and new_price 12000 give "15,000원" struck through, then " 12,000원". A
		           // missing or non-integer price field lands in the catch and hides the price
		           // row.
		           if(item.getInt("old_price")!=0){
		        	   holder.price.setText("가격 : ");
						DecimalFormat df = new DecimalFormat("#,###");
						String price = df.format(item.getInt("old_price"));
						holder.price1.setPaintFlags(holder.price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					    holder.price1.setText(price+"원");
					    holder.price1.setVisibility(View.VISIBLE);
					    df = new DecimalFormat("#,###");
						price = " "+df.format(item.getInt("new_price"));
					    holder.price2.setText(price+"원");
					    holder.price2.setVisibility(View.VISIBLE);
					    holder.priceRoot.setVisibility(View.VISIBLE);
		           }else{
		        	   holder.priceRoot.setVisibility(View.GONE);
		        	   holder.price.setText("");
		        	   holder.price1.setText("");
		        	   holder.price2.setText("");
		           }
	           }catch(Exception e){
	        	   holder.priceRoot.setVisibility(View.GONE);
	        	   holder.price.setText("");
	        	   holder.price1.setText("");
	        	   holder.price2.setText("");
	           }
	           try{
					holder.date.setText(item.getString("s_date")+" ~ "+item.getString("e_date"));
	           }catch(JSONException e){
	        	   holder.date.setText("");
	           }
	           try{
	        	   holder.content.setText(item.getString("detail"));
	           }catch(JSONException e){
	        	   holder.content.setText("");
	           }
	           try{
	        	   // The reward suffix is added only to a non-empty string; a missing key clears
	        	   // the field.
	        	   if(item.getString("reward").length() > 0){
	        		   holder.saving.setText(item.getString("reward")+"적립");
	        	   }else{
	        		   holder.saving.setText("");
	        	   }
	           }catch(Exception e){
	        	   holder.saving.setText("");
	           }
	           holder.button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Checks run in order. With no row in the user table the user goes to
						// Register; with a user but pm.getLogin() equal to 0 the user goes to
						// Login. Only after both does the coupon count get checked and the
						// confirmation dialog open.
						ContentResolver cr = getContentResolver();
						Cursor cs = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
						if(cs.getCount()<1){
							cs.close();
							Intent i = new Intent(mContext, Register.class);
							startActivity(i);
						}else{
							cs.close();
							if(pm.getLogin() == 0){
								Intent i = new Intent(mContext, Login.class);
								startActivity(i);
							}else{
								try {
									// A count of 0 shows an "out of coupons" toast, while a
									// missing or non-integer total_cnt returns silently with no
									// dialog.
									if(item.getInt("total_cnt")==0){
										Toast.makeText(getApplicationContext(), "발급 가능한 쿠폰갯수가 없습니다.", Toast.LENGTH_SHORT).show();
										return ;
									}
								} catch (JSONException e) {
									return ;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								
								builder.setTitle(R.string.alert_coupon_title)
								.setMessage(R.string.alert_coupon_body)
								.setCancelable(false)
								.setPositiveButton("확인",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int id) {
												// The request runs on a worker thread; its answer, or
												// the network error when there is none, is shown on
												// the main thread.
												new Thread(new Runnable(){
													public void run(){
														String taken = null;
														try {
															HashMap<String,String> params = new HashMap<String,String>();
															params.put("u_id", pm.getEmail());
															params.put("u_name", pm.getNickName());
															// A missing "_id" skips the request and leaves taken
															// null, which then reaches the network error toast
															// below.
															params.put("coupon_id", item.getString("_id"));
															HttpManager hm = new HttpManager(mContext);
															taken = hm.couponTake(params);
														}catch(JSONException e) {}
														final String result = taken;
														runOnUiThread(new Runnable(){
															public void run(){
																try {
																	JSONObject jObject = new JSONObject(result);
																	int err =  jObject.getInt("err");
																	// Codes 13, 11 and 12 map to the per-person limit,
																	// expired and sold-out messages. Any other positive
																	// code gives a generic retry message, and zero or a
																	// negative code counts as issued.
																	if(err > 0){
																		if(err == 13){
					        	            	            			Toast toast = Toast.makeText(mContext, "일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.", Toast.LENGTH_LONG);
					        	            			 	            toast.show();
					        	            	            		}else if(err == 11){
					        	            	            			Toast toast = Toast.makeText(mContext, "기간이 지난 쿠폰이라 발급이 되지 않습니다.", Toast.LENGTH_LONG);
					        	            			 	            toast.show();
					        	            	            		}else if(err == 12){
					        	            	            			Toast toast = Toast.makeText(mContext, "발급 가능한 쿠폰이 모두 소진되었습니다.", Toast.LENGTH_LONG);
					        	            			 	            toast.show();
					        	            	            		}else{
					        	            	            			Toast toast = Toast.makeText(mContext, "오류발생 다시 시도해 주세요.", Toast.LENGTH_LONG);
					        	            			 	            toast.show();
					        	            	            		}
																	}else{
																		Toast.makeText(mContext, "쿠폰이 발급되었습니다.", Toast.LENGTH_LONG).show();
																	}
																}catch(Exception e) {
														    	    Toast.makeText(mContext, R.string.toast_network_err, 3000).show();
														    	}
															}
														});
													}
												}).start();
											}
										})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												// Closes the dialog without sending any request.
												dialog.cancel();
											}
										});

								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
				});
	           holder.call.setOnClickListener(new OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		   // The thread reports back through the activity's mHandler. A successful
	        		   // call sends 0, which just closes this progress dialog, and an exception
	        		   // sends 1, which also shows the communication error toast.
	        		   DialogView.progressDialogShow(mContext);
	        		   Thread thd = new Thread(new Runnable(){
	        			       	public void run(){
	        			       		try {
	        			       			CallManager call = new CallManager(mContext);
										call.call(item);
										mHandler.sendEmptyMessage(0);
									} catch (Exception e) {
										mHandler.sendEmptyMessage(1);
									}
	        			       	}
	        			      });
	        		   	thd.start();
	        	   }
	           });
	           return v;
	        }
	        
	        /**
	         * Caches each inflated row's child views so findViewById runs once per row rather than
	         * on every bind.
	         */
	        class ViewHolder {
	        	LinearLayout main;
	        	TextView title;
	        	TextView price;
				TextView price1;
				TextView price2;
				LinearLayout priceRoot;
				TextView date;
	        	TextView content;
	        	LinearLayout call;
	        	Button button;
	        	TextView saving;
	        }
	 
	    } 
}

/*
 * Builds a ViewFlipper that cycles through promotional banners fetched from the server for the
 * device's stored latitude and longitude. The constructor starts a worker thread that requests the
 * list, parses each entry into a BannerInfo, downloads every image and then posts message 200, or
 * 0 on error or an empty list, to mHandler. getBannerView can hand out the flipper before any
 * banner arrives; on 200 the handler adds one clickable child per banner, starts flipping and
 * calls the Broadcast listener if one has been set by then.
 */
package com.solberio.allilocal.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solberio.allilocal.BannerInfo;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.tab1.CompanyDetail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeadBanner {
	/**
	 * Filled only by the worker thread and read by the handler after message 200 is posted.
	 */
	private ArrayList<BannerInfo> banner_list = new ArrayList<BannerInfo>();
	
	private LayoutInflater mInflater;
	private Context mContext;
	private ViewFlipper flipper;
	
	public HeadBanner(Context ctx){
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		
		getBannerList();
		
		flipper = new ViewFlipper(mContext);
		flipper.setEnabled(false);
		// Height is a sixth of the screen height, e.g. 1920 pixels gives a 320-pixel banner.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				mContext.getResources().getDisplayMetrics().heightPixels / 6);		
				flipper.setLayoutParams(lp);
	}
	
	public ViewFlipper getBannerView(){
		return flipper;
	}
	
	/**
	 * Created without a Looper argument, so messages from the worker are handled on the thread
	 * that constructs HeadBanner.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 200:
					for(int i = 0; i < banner_list.size(); i++){
						// Copied into a final local so each click listener reads its own banner.
						final int index = i;
						LinearLayout image;
						// Banners with a distance use the arounders layout and show the distance
						// in metres; the others are a plain layout filling the flipper.
						if(banner_list.get(i).distance != null){  // around
							View v = mInflater.inflate(R.layout.arounders, null, false);
							image = (LinearLayout)v.findViewById(R.id.image);
							image.setBackgroundDrawable(banner_list.get(i).image);
							
							TextView dis = (TextView)v.findViewById(R.id.dis);
							dis.setText(banner_list.get(i).distance + "m");
							
							flipper.addView(v);
						}else{
							image = new LinearLayout(mContext);
							image.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 
									LinearLayout.LayoutParams.FILL_PARENT));
							image.setBackgroundDrawable(banner_list.get(i).image);
							
							flipper.addView(image);
						}
						
						image.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								// Any type other than "url" opens CompanyDetail through the
								// singleton; appInfo is assigned only for type "app".
								if(banner_list.get(index).type.equals("url")){
									try{
										mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner_list.get(index).link)));
									}catch(Exception e){
										e.printStackTrace();
									}
								}else{
									ILocalSingleton.getInstance().company_detail = banner_list.get(index).appInfo;
									Intent i = new Intent(mContext, CompanyDetail.class);
									mContext.startActivity(i);
								}
								
							}
						});
					}
					flipper.startFlipping();
					// A listener set after this message is handled is never called.
					if(broadcast != null) broadcast.addView();
					break;
				// Error or empty list: nothing is added and the flipper stays empty.
				case 0:
					
					break;
			}
		}
	};
	
	private Broadcast broadcast;
	
	public void setBroadcast(Broadcast b){
		broadcast = b;
	}
	
	public interface Broadcast{
		void addView();
	}
	
	private void getBannerList(){
		
		new Thread(new Runnable(){
			public void run(){
				
				PreferencesManager pm = new PreferencesManager(mContext);
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("os_type", "android");
				params.put("lat", pm.getLat());
				params.put("lon", pm.getLon());
				
				HttpManager http = new HttpManager(mContext);
				String result = http.bannerList(params);
				try{
					JSONObject jObject = new JSONObject(result);
					// Parsing goes on after this; if "ret" is absent the catch posts 0 a second
					// time.
					if(jObject.getInt("err") > 0){
						mHandler.sendEmptyMessage(0);
					}
					JSONArray ret = jObject.getJSONArray("ret");
					
					for(int i = 0; i < ret.length(); i++){
						// _id, img_id, link, title and type are required; one missing key abandons
						// the whole list with message 0, while company and distance may be absent.
						BannerInfo banner_info = new BannerInfo(ret.getJSONObject(i).getString("_id").trim(),
								ret.getJSONObject(i).getString("img_id").trim(),
								ret.getJSONObject(i).getString("link").trim(),
								ret.getJSONObject(i).getString("title").trim());
						banner_info.type = ret.getJSONObject(i).getString("type").trim();
						try{
							banner_info.company = ret.getJSONObject(i).getString("company").trim();
						}catch(Exception e){}
						try{
							banner_info.distance = ret.getJSONObject(i).getString("distance").trim();
						}catch(Exception e){}
						if(banner_info.type.equals("app")){
							banner_info.appInfo = ret.getJSONObject(i).getJSONObject("info");
						}
						
						banner_list.add(banner_info);
					}
					
					// Images are fetched one by one after parsing, so the handler only ever sees
					// fully loaded banners.
					for(int i = 0; i < banner_list.size(); i++){
						banner_list.get(i).image = http.getBannerImage(banner_list.get(i).img_id);
						
					}
					if(banner_list.size() > 0){
						mHandler.sendEmptyMessage(200);
					}else{
						mHandler.sendEmptyMessage(0);
					}
				}catch(Exception e){
					mHandler.sendEmptyMessage(0);
				}
				
				
			}
		}).start();
	}

	
}

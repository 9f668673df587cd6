/*
 * Builds the home menu for the fifth tab, with one row per screen. Most rows embed the target
 * activity's decor view into Tab5.group through its LocalActivityManager. Profile and Login are
 * started as ordinary activities instead. The profile, favorites, coupon and settings rows check
 * the stored login flag first and open Login when it is 0. onResume and onAttachedToWindow both
 * count the rows from the user content provider into is_register. onResume also shows the
 * store-management row only for user type "c".
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;

public class MyHome extends Activity{
	private PreferencesManager pm; 
	private Boolean is_register = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.my_home);
	    
	    pm = new PreferencesManager(this);
	    
	    final LinearLayout btn_profile = (LinearLayout)findViewById(R.id.btn_profile);
	    final LinearLayout btn_mystore = (LinearLayout)findViewById(R.id.btn_mystore);
	    final LinearLayout btn_favorite = (LinearLayout)findViewById(R.id.btn_favorite);
	    final LinearLayout btn_coupon = (LinearLayout)findViewById(R.id.btn_coupon);
	    final LinearLayout btn_setting = (LinearLayout)findViewById(R.id.btn_setting);
	    final LinearLayout btn_inform = (LinearLayout)findViewById(R.id.btn_inform);
	    final LinearLayout btn_inquiry = (LinearLayout)findViewById(R.id.btn_inquiry);
	    final LinearLayout btn_version = (LinearLayout)findViewById(R.id.btn_version);
	    
	    // The id string keys the embedded activity in Tab5.group's LocalActivityManager. The tag
	    // is a title string that travels with the view into replaceView.
	    btn_mystore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(MyHome.this,MyStore.class);
		        View view = Tab5.group.getLocalActivityManager()
		        	.startActivity("MyStore", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		        	.getDecorView();
		        view.setTag("내 매장 관리");
		        Tab5.group.replaceView(view);
			}
		});
	    
	    btn_profile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A login value of 0 is treated as signed out. Whether signed in or not, the
				// screen opened here is started as an ordinary activity rather than embedded in
				// the tab group.
				if(pm.getLogin() == 0){
         			Intent i = new Intent(MyHome.this,Login.class);
         			startActivity(i);
				} 
				else{
		            Intent i = new Intent(MyHome.this,Profile.class);
		            startActivity(i);
				}
			}
		});
	    
	    // Favorites require sign-in. When signed in, the screen is embedded in the tab like the
	    // store screen.
	    btn_favorite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if(pm.getLogin() == 0){
         			Intent i = new Intent(MyHome.this,Login.class);
         			startActivity(i);
				} 
				else{
			        Intent i = new Intent(MyHome.this,Favorite.class);
			        View view = Tab5.group.getLocalActivityManager()
			        	.startActivity("Favorite", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			        	.getDecorView();
			        view.setTag("단골 관리");
			        Tab5.group.replaceView(view);
				}
			}
		});
	    
	    btn_coupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pm.getLogin() == 0){
         			Intent i = new Intent(MyHome.this,Login.class);
         			startActivity(i);
				} 
				else{
			        Intent i = new Intent(MyHome.this,CouponMgmt.class);
			        View view = Tab5.group.getLocalActivityManager()
			        	.startActivity("CouponMgmt", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			        	.getDecorView();
			        view.setTag("쿠폰 관리");
			        Tab5.group.replaceView(view);
				}
			}
		});
	  
	    // The notices, inquiry and version rows open without any login check.
	    btn_inform.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyHome.this,Inform.class);
		        View view = Tab5.group.getLocalActivityManager()
		        	.startActivity("Inform", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		        	.getDecorView();
		        view.setTag("공지사항");
		        Tab5.group.replaceView(view);
			}
		});
	    
	    btn_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pm.getLogin() == 0){
         			Intent i = new Intent(MyHome.this,Login.class);
         			startActivity(i);
				} 
				else{
			        Intent i = new Intent(MyHome.this,SettingMgmt.class);
			        
			        View view = Tab5.group.getLocalActivityManager()
			        	.startActivity("SettingMgmt", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			        	.getDecorView();
			        view.setTag("설정관리");
			        Tab5.group.replaceView(view);
				}
			}
		});
	    
	    btn_inquiry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				 Intent i = new Intent(MyHome.this,Inquiry.class);
		        View view = Tab5.group.getLocalActivityManager()
		        	.startActivity("Inquiry", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		        	.getDecorView();
		        view.setTag("의견/문의하기");
		        Tab5.group.replaceView(view);
			}
		});
	    
	    btn_version.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				 Intent i = new Intent(MyHome.this,Version.class);
		        View view = Tab5.group.getLocalActivityManager()
		        	.startActivity("Version", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		        	.getDecorView();
		        view.setTag("버전정보");
		        Tab5.group.replaceView(view);
			}
		});
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		ContentResolver cr = getContentResolver();
		// Any user row at all sets is_register to true. The cursor is closed in both branches.
		Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
		
		if(cursor.getCount() > 0) {
			cursor.close();
			is_register = true;
		}
		else {
			cursor.close();
			is_register = false;
		}
		 	
		// The null check comes first, so a missing user type hides the store-management row
		// instead of throwing.
		if(pm.getUserType() != null && pm.getUserType().equals("c")){
			findViewById(R.id.btn_mystore).setVisibility(View.VISIBLE);
		}
		else findViewById(R.id.btn_mystore).setVisibility(View.GONE);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ContentResolver cr = getContentResolver();
		// Repeats the onResume query when the window attaches, so is_register is also updated at
		// that point.
		Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
		
		if(cursor.getCount() > 0) {
			cursor.close();
			is_register = true;
		}
		else {
			cursor.close();
			is_register = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is forwarded to Tab5 in the same way as in the other tab screens, so this cast
		// fails if the host is not Tab5.
		Tab5 parent = (Tab5)(this.getParent());
		parent.onBackPressed();
	}
	
}

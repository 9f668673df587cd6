/*
 * Inquiry menu: three buttons open the bug, advertising and other inquiry forms as separate
 * activities, and the reply button routes the user by account state. Back presses are passed to
 * the hosting Tab5.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;

public class Inquiry extends Activity {
	private PreferencesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inquiry);
		
		pm = new PreferencesManager(this);		
		
		LinearLayout btn_bug = (LinearLayout)findViewById(R.id.btn_bug);
		LinearLayout btn_ads = (LinearLayout)findViewById(R.id.btn_ads);
		LinearLayout btn_etc = (LinearLayout)findViewById(R.id.btn_etc);		
		LinearLayout btn_reply = (LinearLayout)findViewById(R.id.btn_reply);
		
		btn_bug.setOnClickListener(new LinearLayout.OnClickListener(){
			public void onClick(View v) {				
				Intent i = new Intent(Inquiry.this,InquiryBug.class);
				startActivity(i);
			}
		});
		
		btn_ads.setOnClickListener(new LinearLayout.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(Inquiry.this,InquiryAds.class);
				startActivity(i);
			}
		});
		
		btn_etc.setOnClickListener(new LinearLayout.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(Inquiry.this,InquiryEtc.class);
				startActivity(i);
			}
		});
		
		// Picks the destination on each click: no row in the local user table leads to
		// registration, a stored user for whom getLogin() returns 0 goes to login, anyone else to
		// the reply list.
		btn_reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Boolean is_register = false;
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
				// Only the row count is needed, so the cursor is closed in both branches before
				// any screen starts.
				if (cursor.getCount() > 0) {
					is_register = true;
					cursor.close();
				}
				else {
					is_register = false;
					cursor.close();					
				}
				
				if (is_register == false) {					
					Intent i = new Intent(Inquiry.this, Register.class);
					startActivity(i);
				}
				else {
					if (pm.getLogin() == 0) {
						Intent i = new Intent(Inquiry.this, Login.class);
						startActivity(i);
					}
					else {
 						Intent i = new Intent(Inquiry.this, InquiryReply.class);
						// The reply screen is started in Tab5's shared activity group under the id
						// InquiryReply, and its window replaces this view inside the tab instead
						// of opening as a separate activity.
						View view = Tab5.group.getLocalActivityManager()
								.startActivity("InquiryReply",i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						view.setTag("문의 답변 관리");
						Tab5.group.replaceView(view);
					}
				}		
			}
		});	
	}		
	
	@Override
	public void onBackPressed() {		
		Tab5 parent = (Tab5)this.getParent();
		parent.onBackPressed();
	}
	
}

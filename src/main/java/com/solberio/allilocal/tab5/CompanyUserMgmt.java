/*
 * Shows a company menu with two buttons. Each button starts CompanyUserIntro or CompanyUserAds as
 * a child of the Tab5 group, under its own id. It then pushes that screen's decor view through
 * replaceView, so the group's back handling can return here. Back from this menu is forwarded to
 * the parent Tab5.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.solberio.allilocal.R;

public class CompanyUserMgmt extends Activity{
 	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_user_mgmt);
		Button btn_intro=(Button)findViewById(R.id.btn_intro);
		Button btn_ads= (Button)findViewById(R.id.btn_ads);
		
		btn_intro.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(CompanyUserMgmt.this,CompanyUserIntro.class);
				// The id matches the class name. The decor view, not the activity, is what goes
				// onto the group's stack.
				final Window w=Tab5.group.getLocalActivityManager().startActivity("CompanyUserIntro", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
				final View view=w.getDecorView();
				Tab5.group.replaceView(view);
			}
		});
		btn_ads.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(CompanyUserMgmt.this,CompanyUserAds.class);
				// Same pattern as the intro button, under the "CompanyUserAds" id.
				final Window w=Tab5.group.getLocalActivityManager().startActivity("CompanyUserAds", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
				final View view=w.getDecorView();
				Tab5.group.replaceView(view);
			}
		});
	}
    
    @Override
	public void onBackPressed() {
    	// The parent Tab5 handles back, popping its view stack.
    	Tab5 parent = (Tab5)getParent();
    	parent.onBackPressed();
	}
 
}

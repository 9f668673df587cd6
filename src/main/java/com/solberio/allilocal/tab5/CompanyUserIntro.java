/*
 * Shows a company introduction screen with one button. The button starts InquiryAds inside the
 * Tab5 group and pushes its decor view onto the group's stack through replaceView. Back is
 * forwarded to the parent Tab5.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solberio.allilocal.R;

public class CompanyUserIntro extends Activity{
 	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_user_intro);
		final Button btn_intro= (Button)findViewById(R.id.btn_intro);
		
		btn_intro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(CompanyUserIntro.this, InquiryAds.class);
				// CompanyUserAds starts InquiryAds under this same id.
				final Window w=Tab5.group.getLocalActivityManager().startActivity("InquiryAds", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
				final View view=w.getDecorView();
				Tab5.group.replaceView(view);
			}
		});
	}
    @Override
	public void onBackPressed() {
		// The parent Tab5 handles back for its child screens.
		Tab5 parent = (Tab5)getParent();
		parent.onBackPressed();
	}
}

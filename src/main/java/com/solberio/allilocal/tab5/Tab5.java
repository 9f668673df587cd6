/*
 * Hosts the screens of this tab as child activities in one ActivityGroup, showing their window
 * views one at a time from a back-history stack. Child screens reach the group through the static
 * group field: replaceView pushes a view, and back pops one or switches to the first tab. onResume
 * sets up the shared header and, when MainTab.isRelash is true, rebuilds the stack starting at
 * MyHome, optionally pushing CouponMgmt.
 */
package com.solberio.allilocal.tab5;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solberio.allilocal.EventPopView;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;

import java.util.ArrayList;

public class Tab5 extends ActivityGroup {

	/**
	 * Set in onCreate and used by child screens as their dialog context and for navigation.
	 */
	public static Tab5 group;
	/**
	 * The last element is the view on screen; it is empty until the first replaceView.
	 */
	public ArrayList<View> back_history;
	private PreferencesManager pm;
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		back_history = new ArrayList<View>();
	
		group =  this;

	}

	@Override
	protected void onResume() {
		super.onResume();
		MainTab.broadCast = null;
		if(MainTab.mainTab != null)
		{
			
			MainTab.mainTab.setHeaderTitle(null, "gone");
			if( pm == null )
				pm = new PreferencesManager(this);
			
			// A getLogin value of 0 shows a header button that opens Login; any other value
			// removes the right button.
			if(pm.getLogin() == 0)
			{
				MainTab.mainTab.setHeaderRightButton("로그인", 
				new View.OnClickListener() {
					
					public void onClick(View v) {
						
						Intent i = new Intent(Tab5.this, Login.class);
						Tab5.this.startActivity(i);		
						
					}
				});
			}
			else
				MainTab.mainTab.setHeaderRightButton(null, null);
		}
		
		// onStop clears the flag, so a resume after this tab was hidden keeps the current stack.
		// Only other resumes rebuild it from MyHome.
		if(MainTab.isRelash)
		{
			this.getLocalActivityManager().removeAllActivities();
			back_history.clear();
			Intent intent = new Intent(Tab5.this, MyHome.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final Window window = 
					Tab5.this.getLocalActivityManager().startActivity("MyHome",
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			);
			final View view = window.getDecorView();
			// Each view's tag is the title that replaceView and back place in the header.
			view.setTag("내지갑");
			
			MainTab.mainTab.leftBtn.setVisibility(View.GONE);
			replaceView(view);
			
			// A one-time request to open coupon management: it is cleared first, then sends the
			// user to Login or pushes CouponMgmt above MyHome.
			if(EventPopView.myCouponeMenu)
			{
				EventPopView.myCouponeMenu = false;
				
				PreferencesManager pm = new PreferencesManager(Tab5.this);
				if(pm.getLogin() == 0)
				{
					Intent i = new Intent(Tab5.this, Login.class);
					Tab5.this.startActivity(i);
				}
				else
				{
					Intent i = new Intent(Tab5.this, CouponMgmt.class);
					final View couponeView = Tab5.group.getLocalActivityManager().startActivity("CouponMgmt",
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					).getDecorView();
					couponeView.setTag("쿠폰 관리");
					Tab5.group.replaceView(couponeView);
				}
			}
		}
		else
			MainTab.isRelash = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		MainTab.isRelash = false;
	}
	/**
	 * Pushes the view and shows it. The header back button appears once there are two or more
	 * views.
	 */
	public void replaceView(View view) {

		back_history.add(view);
		setContentView(view);

		if( back_history.size() > 1 )
		{
			MainTab.mainTab.leftBtn.setVisibility(View.VISIBLE);
		}

		if(MainTab.mainTab != null)
			MainTab.mainTab.setHeaderTitle( (String)view.getTag(), "gone");

	}

	/**
	 * With one view, switches the tab host to tab 0. With more, drops the top view and shows and
	 * focuses the one below, hiding the back button when one view remains. An empty stack does
	 * nothing.
	 */
	public void back() {

		if(back_history.size() == 1)
		{
			MainTab.tabHost.setCurrentTab(0);
		}
		else
		{
			if(back_history.size() > 1)
			{
				back_history.remove(back_history.size()-1);
				
				if(MainTab.mainTab != null)
					MainTab.mainTab.setHeaderTitle( (String)back_history.get(back_history.size()-1).getTag() , null);
				
				setContentView(back_history.get(back_history.size()-1));
				
				back_history.get(back_history.size()-1).requestFocus();
				
				if(back_history.size() == 1)
				{
					MainTab.mainTab.leftBtn.setVisibility(View.GONE);
				}

			}
		}

	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results arrive at the group, so they are passed on to MyStoreAdd when it is the current
		// child.
		if( Tab5.group.getCurrentActivity() instanceof MyStoreAdd )
		{
			((MyStoreAdd)Tab5.group.getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		}

	}//onActivityResult - End
	 
	 
	 /**
	  * Refreshes the login header button in the same way as onResume, then pops the view history.
	  */
	 @Override
		public void onBackPressed() {
			if(MainTab.mainTab != null)
			{
				if( pm == null )
					pm = new PreferencesManager(Tab5.group);
				
				if(pm.getLogin() == 0)
				{
					MainTab.mainTab.setHeaderRightButton("로그인", 
					new View.OnClickListener() {
						
						public void onClick(View v) {
							
							Intent i = new Intent(Tab5.group, Login.class);
							Tab5.this.startActivity(i);		
							
						}
					});
				}
				else
					MainTab.mainTab.setHeaderRightButton(null, null);
			}
			Tab5.group.back();
		}
	 

}

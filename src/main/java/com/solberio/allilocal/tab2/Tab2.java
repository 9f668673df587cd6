/*
 * Keeps the second tab's child activities inside one ActivityGroup and holds a stack of their
 * decor views, so that back navigation can swap one view for another. Each resume registers this
 * group as MainTab.broadCast and updates the header. When MainTab.isRelash is set, the resume also
 * clears every child and restarts CouponCompanyList as the only entry. onStop clears that flag, so
 * a resume that follows a stop keeps the current stack. A reload of the address or a location
 * result sets the header to the last stored address, or fetches one over the network, and then
 * reinitialises a CouponCompanyList that is on top.
 */
package com.solberio.allilocal.tab2;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.NetworkGetAddr;
import com.solberio.allilocal.manager.tabBraodcast;
import com.solberio.allilocal.tab1.LocationSetting;

import java.util.ArrayList;

public class Tab2 extends ActivityGroup implements tabBraodcast{

	/**
	 * Static handle to the live instance, assigned in onCreate; onBackPressed routes through it.
	 */
	public static Tab2 group;
	/**
	 * Stack of shown decor views, where the last element is on screen. Size 1 means only the root
	 * list is left, and size 0 means nothing has been pushed yet.
	 */
	private ArrayList<View> back_history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		back_history = new ArrayList<View>();
		group = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registers this tab so that the holder of MainTab.broadCast reaches this instance's
		// addrReload while it is in front.
		MainTab.broadCast = this;
		if (MainTab.mainTab != null) {
			MainTab.mainTab.setHeaderTitle(null, "view");
			MainTab.mainTab.setHeaderRightButton(null, null);
		}
		if (MainTab.isRelash) {
			// The hosted activities and back_history are cleared together so that the view stack
			// stays in step with the child activities the manager still holds.
			getLocalActivityManager().removeAllActivities();
			back_history.clear();
			Intent i = new Intent(this, CouponCompanyList.class);
			Window w = getLocalActivityManager().startActivity("CouponCompanyList", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			View view = w.getDecorView();
			view.setTag("쿠폰");
			// The rebuilt stack has one entry, so replaceView will not show the left button and it
			// is hidden here explicitly.
			MainTab.mainTab.leftBtn.setVisibility(View.GONE);
			replaceView(view); 
			
			
		}
		else
			MainTab.isRelash = true;
	
		
		
	}
	@Override
	public void addrReload()
	{
		// The last entry of address_list is taken as the current address. For example, 3 entries
		// give index 2; an empty list gives -1, which triggers the network lookup instead.
		int last_index =  ILocalSingleton.getInstance().address_list.size() -1;
		if(last_index >= 0)
		{
			String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
			if (MainTab.mainTab != null) {
				MainTab.mainTab.setHeaderTitle(null, addrStr);
			}

		}
		else
		{
			new NetworkGetAddr(this).execute();
		}
		// Only a CouponCompanyList on top of the stack is reloaded; any other child is left
		// untouched.
		if(getLocalActivityManager().getCurrentActivity() instanceof CouponCompanyList)
		{
			((CouponCompanyList)getLocalActivityManager().getCurrentActivity()).initData();
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		MainTab.isRelash = false;

	}

	/**
	 * Pushes the view and shows it, then titles the header from the view's tag, so callers must
	 * tag a String first. Pushing a second view makes the size 2, which reveals the left button.
	 */
	public void replaceView(View v) {
		back_history.add(v);
		setContentView(v);
		if (back_history.size() > 1) {
			MainTab.mainTab.leftBtn.setVisibility(View.VISIBLE);
		}
		if (MainTab.mainTab != null) {
			MainTab.mainTab.setHeaderTitle((String) v.getTag(), null);
		}
	}

	/**
	 * With one view left, back switches the tab host to tab 0 instead of popping. With more, it
	 * destroys the current child, pops its view, and shows and focuses the new top with its tag as
	 * the title. An empty stack does nothing.
	 */
	private void back() {
		if (back_history.size() == 1) {
			MainTab.tabHost.setCurrentTab(0);
		} else if (back_history.size() > 1) {
			if (getLocalActivityManager().getCurrentId() != null) {
				// Passing true finishes the child as well as removing its window, so a later
				// startActivity with the same id creates it fresh.
				getLocalActivityManager().destroyActivity(getLocalActivityManager().getCurrentId(), true);
			}
			back_history.remove(back_history.size() - 1);

			if (MainTab.mainTab != null) {
				MainTab.mainTab.setHeaderTitle((String) back_history.get(back_history.size() - 1).getTag(), null);
			}

			setContentView(back_history.get(back_history.size() - 1));

			back_history.get(back_history.size() - 1).requestFocus();
			// After popping back to the root view there is nothing left to go back to inside this
			// tab, so the left button is hidden.
			if (back_history.size() == 1) {
				MainTab.mainTab.leftBtn.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onBackPressed() {
		Tab2.group.back();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(getPackageName(), "Tab1 onActivityResult");
		Log.i(getPackageName(), "resultCode >> " + resultCode);
		Log.i(getPackageName(), "Activity.RESULT_OK >> " + Activity.RESULT_OK);
		// Handles only an OK result for the LocationSetting request code, repeating the addrReload
		// steps.
		if (requestCode == LocationSetting.identity && resultCode == Activity.RESULT_OK) {
			int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
			if (last_index >= 0) {
				String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
				if (MainTab.mainTab != null) {
					MainTab.mainTab.setHeaderTitle(null, addrStr);
				}

			} else {
				new NetworkGetAddr(this).execute();
			}
			if (getLocalActivityManager().getCurrentActivity() instanceof CouponCompanyList) {
				((CouponCompanyList) getLocalActivityManager().getCurrentActivity()).initData();
			}

 
		}

	}

}

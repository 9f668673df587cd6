/*
 * Hosts this tab's screens as views in a stack, back_history, whose bottom entry is always the
 * Search screen. replaceView pushes and shows a view and updates the header title and left button.
 * back pops one view, or switches the tab host to tab 0 when only the root is left. onResume
 * registers this group for address broadcasts and rebuilds the stack with a fresh Search screen.
 * It skips the rebuild once when MainTab.isRelash is false, as onStop leaves it. addrReload
 * refreshes the header address or fetches it, then reloads a current SearchList.
 */
package com.solberio.allilocal.tab3;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.NetworkGetAddr;
import com.solberio.allilocal.manager.tabBraodcast;

import java.util.ArrayList;

public class Tab3 extends ActivityGroup implements tabBraodcast {
	/**
	 * Each view's tag holds its header title; size 1 means only the root Search view is on screen.
	 */
	private ArrayList<View> back_history;	
	/**
	 * Set in onCreate; onBackPressed routes through it to the running instance.
	 */
	public static Tab3 group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		back_history = new ArrayList<View>();
		
		group = this;
	}
	
	@Override
	public void addrReload(){
		// The last entry of the shared address list is the current address; an empty list gives -1
		// and starts a NetworkGetAddr fetch instead.
		int last_index = (ILocalSingleton.getInstance().address_list.size() - 1);
		if (last_index >= 0) {
			String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
			if (MainTab.mainTab != null) {
				MainTab.mainTab.setHeaderTitle(null, addrStr);
			}		
			
		} else {
			new NetworkGetAddr(this).execute();
			
		}
		
		// Only a SearchList screen has data to reload.
		if (getLocalActivityManager().getCurrentActivity() instanceof SearchList){
			((SearchList) getLocalActivityManager().getCurrentActivity()).initData();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MainTab.broadCast = this;
		
		if (MainTab.mainTab != null) {
			MainTab.mainTab.setHeaderTitle(null, "view");
			MainTab.mainTab.setHeaderRightButton(null, null);
		}		
		
		if (MainTab.isRelash) {
			// Dropping all activities and history first leaves a one-entry stack, so the left
			// button is hidden.
			getLocalActivityManager().removeAllActivities();
			back_history.clear();
			
			Intent intent = new Intent(this, Search.class);
    		View view = getLocalActivityManager().startActivity("Search", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
    		view.setTag("검색");
    		MainTab.mainTab.leftBtn.setVisibility(View.GONE);
    		replaceView(view);
		} else {
			// Resetting the flag lets the next resume rebuild again.
			MainTab.isRelash = true;
		}
	}	
	

	@Override
	protected void onStop() {
		super.onStop();		
		
		MainTab.isRelash = false;
	}	


	public void replaceView(View view) {
		back_history.add(view);
		
		setContentView(view);		
		// The left button appears only when a view lies under the top one.
		if (back_history.size() > 1) {
			MainTab.mainTab.leftBtn.setVisibility(View.VISIBLE);
		}
		
		if (MainTab.mainTab != null) {
			MainTab.mainTab.setHeaderTitle((String)view.getTag(), null);
		}
		
	}
	
	public void back() {
		Log.i(getPackageName(), "Tab3 back()");
		
		// At the root, back leaves the tab instead of popping.
		if (back_history.size() == 1) {
	    	MainTab.tabHost.setCurrentTab(0);
	    	
	    } else if (back_history.size() > 1) {
	    	
	    	if (getLocalActivityManager().getCurrentId() != null) {
	    		// Destroys the top activity so the popped screen does not keep running behind the
	    		// stack.
	    		getLocalActivityManager().destroyActivity(getLocalActivityManager().getCurrentId(), true);
	    	}	    	
	    	
	    	back_history.remove(back_history.size()-1);
	    	
	    	if (MainTab.mainTab != null) {
				MainTab.mainTab.setHeaderTitle((String)back_history.get(back_history.size()-1).getTag(), null);
			}
	    	
	    	// Popping to the root clears the stack and starts a new Search view. With 3 views,
	    	// back shows the second view; a second back leaves 1 view, so Search is recreated and
	    	// pushed as the only entry.
	    	if (back_history.size() == 1) {
	    		MainTab.mainTab.leftBtn.setVisibility(View.GONE);
	    		back_history.clear();	    		
	    		
	    		Intent intent = new Intent(this, Search.class);
	    		View view = getLocalActivityManager().startActivity("Search", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
	    		view.setTag("검색");
	    		
	    		replaceView(view);
	    		
	    		view.findFocus();
	    		view.requestLayout();	    		
	    						
	    	} else {
	    		// A middle screen is shown again from its saved view rather than recreated.
	    		setContentView(back_history.get(back_history.size()-1));
	    		back_history.get(back_history.size()-1).requestFocus();
	    	}
	    	
	    	
	    	
	    }
		
	}
	
	@Override
	public void onBackPressed() {
	    Log.i(getPackageName(), "Tab3 onBackPressed!!");
	    group.back();
	}

}

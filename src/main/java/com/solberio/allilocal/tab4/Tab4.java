/*
 * Manages a stack of child activity screens inside one tab. replaceView pushes a view and shows
 * it, and back pops the newest view, destroys its activity and shows the one below. When only one
 * view is left, back switches to tab 0 instead. On resume the stack is rebuilt from the Event
 * screen unless onStop has just cleared MainTab.isRelash.
 */
package com.solberio.allilocal.tab4;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solberio.allilocal.MainTab;

import java.util.ArrayList;

public class Tab4 extends ActivityGroup{
	/**
	 * Set in onCreate so that child screens and onBackPressed can reach the running group. It
	 * always holds the most recently created instance.
	 */
	public static Tab4 group;
	/**
	 * Views shown, oldest first. The last entry is on screen, and each entry's tag is used as its
	 * header title.
	 */
	private ArrayList<View> back_history;
	

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		back_history = new ArrayList<View>();
		
		group = this;
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	MainTab.broadCast = null;
    	if(MainTab.mainTab != null)
    	{
    		MainTab.mainTab.setHeaderTitle(null, "gone");
    		MainTab.mainTab.setHeaderRightButton(null, null);
    	}

		// A resume that follows this group's onStop finds the flag false. It keeps the current
		// stack and re-arms the flag. Any other resume with the flag set clears everything and
		// starts over.
		if (MainTab.isRelash)
		{
			getLocalActivityManager().removeAllActivities();
			back_history.clear();
			
			Intent intent = new Intent(this, Event.class);
			final Window w = getLocalActivityManager().startActivity("Event", intent
	                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	        final View root = w.getDecorView();
			// replaceView shows this tag as the header title.
			root.setTag("이벤트");
			MainTab.mainTab.leftBtn.setVisibility(View.GONE);
	        replaceView(root);
		}
		else
			MainTab.isRelash = true;
    }	
    protected void onStop() {
		super.onStop();
		MainTab.isRelash = false;
	}
	public void replaceView(View v)
	{
		back_history.add(v);
		setContentView(v);

		// The left button appears once there is a view to return to, for example when a second
		// push makes the size 2.
		if(back_history.size()>1) {
			MainTab.mainTab.leftBtn.setVisibility(View.VISIBLE);;
		}
		if(MainTab.mainTab != null)
			MainTab.mainTab.setHeaderTitle((String)v.getTag(),"gone");
		
	}
	
	private void back() {
		// With a single view, back leaves the tab by selecting tab 0 rather than popping. An empty
		// history does nothing.
		if(back_history.size() == 1){
			MainTab.tabHost.setCurrentTab(0);
		} else if(back_history.size() > 1){
			// The child activity is destroyed before its view is removed from the history, so it
			// does not stay alive in the manager.
			if (getLocalActivityManager().getCurrentId() != null)
				getLocalActivityManager().destroyActivity(getLocalActivityManager().getCurrentId(), true);

			back_history.remove(back_history.size() -1);
			if(MainTab.mainTab != null)
				MainTab.mainTab.setHeaderTitle((String)back_history.get(back_history.size() -1).getTag(),null);
			setContentView(back_history.get(back_history.size() -1));
			back_history.get(back_history.size() -1).requestFocus();
			// Only the root view is left, so the left button is hidden again.
			if(back_history.size() == 1) {
				MainTab.mainTab.leftBtn.setVisibility(View.GONE);;
			}
		}
		
	}
	@Override
	public void onBackPressed() {
		group.back();
	}


}

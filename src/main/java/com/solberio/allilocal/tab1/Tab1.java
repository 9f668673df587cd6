/*
 * Hosts CompanyList and later screens as embedded activities inside one tab, keeping their decor
 * views in back_history. replaceView pushes a view and shows it. back pops and destroys the
 * current embedded activity, or asks to confirm exit when only the root view is left. The header's
 * address shows the last entry of ILocalSingleton's address list, or, when that list is empty, the
 * address is fetched with NetworkGetAddr. addrReload and a successful LocationSetting result also
 * reload CompanyList's data if it is the current activity.
 */
package com.solberio.allilocal.tab1;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.NetworkGetAddr;
import com.solberio.allilocal.manager.tabBraodcast;
import com.solberio.allilocal.view.BlueToothDialog;

import java.util.ArrayList;

public class Tab1 extends ActivityGroup implements tabBraodcast
{
	/**
	 * Stack of embedded views; the last entry is the one shown.
	 */
	public ArrayList<View> back_history;
	/**
	 * Latest instance, which onBackPressed sends back() to.
	 */
	public static Tab1 group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		back_history = new ArrayList<View>();
		group = this;
		intent();
		
		// After SearchMap writes sido, gugun and dong, the last entry is the dong name.
		int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
		if(last_index >= 0){
			String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
			if(MainTab.mainTab!=null)
				MainTab.mainTab.setHeaderTitle(null, addrStr);
		}else{
			new NetworkGetAddr(this).execute();
		}
	}
	
	@Override
	public void addrReload(){
		int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
		if(last_index >= 0){
			String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
			if(MainTab.mainTab!=null)
				MainTab.mainTab.setHeaderTitle(null, addrStr);
		}else{
			new NetworkGetAddr(this).execute();
		}
		
		// Only reloads data when CompanyList is the embedded activity on top.
		if(getLocalActivityManager().getCurrentActivity() instanceof CompanyList){
			((CompanyList)(getLocalActivityManager().getCurrentActivity())).initData();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// While resumed, this tab receives MainTab's broadcast calls such as addrReload.
		MainTab.broadCast  = this;
		
		if(MainTab.mainTab!=null)
		{
			MainTab.mainTab.setHeaderTitle("Smart Town", "view");
			MainTab.mainTab.setHeaderRightButton(null, null);
		}
	}
	
	private void intent()
	{
		Intent intent = new Intent(this, CompanyList.class);
		// Passes the tab's launch extras on to CompanyList.
		if(getIntent().getExtras() != null) 
			intent.putExtras(getIntent().getExtras());
		// SINGLE_TOP with the fixed id "CompanyList" lets an existing instance be reused.
		View view = getLocalActivityManager().startActivity("CompanyList", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
		view.setTag("Smart Town");
		
		replaceView(view);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(getPackageName(), "onStop = "+MainTab.isRelash);
		MainTab.isRelash = false;
	}
	
	public void replaceView(View view)
	{
		back_history.add(view);
		
		setContentView(view);
		
		// The left button appears once a second view is stacked.
		if(back_history.size() > 1) MainTab.mainTab.leftBtn.setVisibility(View.VISIBLE);
		if(MainTab.mainTab!=null)
			MainTab.mainTab.setHeaderTitle((String)view.getTag(), null);
	}
	
	public void back()
	{
		Log.i(getPackageName(), "Tab1 onBackPressed()");
		Log.i(getPackageName(), "back_history = "+back_history.size());
		
		// With no views it finishes, with one it asks to confirm exit, and with more it pops.
		if(back_history.size() < 1)
			finish();
		if(back_history.size() == 1)
			showExitDialog();
		else if(back_history.size() > 1)
		{
			if(getLocalActivityManager().getCurrentId() != null)
				getLocalActivityManager().destroyActivity(getLocalActivityManager().getCurrentId(), true);
			back_history.remove(back_history.size()-1);
			
			if(MainTab.mainTab!=null)
				MainTab.mainTab.setHeaderTitle((String)back_history.get(back_history.size()-1).getTag(), null);
			
			setContentView(back_history.get(back_history.size()-1));
			// Focus goes to the restored view so it receives key events.
			back_history.get(back_history.size()-1).requestFocus();
			
			// Back at the root, the left button is hidden again.
			if(back_history.size() == 1) MainTab.mainTab.leftBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		group.back();
	}
	
	@SuppressLint("NewApi")
	private void showExitDialog()
	{
		final Dialog dialog = new BlueToothDialog(this);
		
		View view = getLayoutInflater().inflate(R.layout.bluetooth_popup_view, null);
				
		((TextView)view.findViewById(R.id.bluetooth_popup_text)).setText(R.string.alert_exit);
		
		View.OnClickListener click_listener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only the confirm button finishes the tab; both buttons dismiss the dialog.
				if(v.getId() == R.id.bluetooth_popup_open_btn)
					Tab1.this.finish();
				
				dialog.dismiss();
			}
		};
		
		Button close_btn = (Button)view.findViewById(R.id.bluetooth_popup_close_btn);
		close_btn.setText("취소");
		close_btn.setOnClickListener(click_listener);
		
		Button open_btn = (Button)view.findViewById(R.id.bluetooth_popup_open_btn);
		open_btn.setText("확인");
		open_btn.setOnClickListener(click_listener);
		
		dialog.setContentView(view);
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Applies the same refresh as addrReload, but only for this request code with RESULT_OK.
		if(requestCode==LocationSetting.identity&&resultCode==RESULT_OK){
			int last_index = ILocalSingleton.getInstance().address_list.size() - 1;
			if(last_index >= 0){
				String addrStr = ILocalSingleton.getInstance().address_list.get(last_index);
				if(MainTab.mainTab!=null)
					MainTab.mainTab.setHeaderTitle(null, addrStr);
			}else{
				new NetworkGetAddr(this).execute();
			}
			
			if(getLocalActivityManager().getCurrentActivity() instanceof CompanyList){
				((CompanyList)(getLocalActivityManager().getCurrentActivity())).initData();
			}
		}
	}
}

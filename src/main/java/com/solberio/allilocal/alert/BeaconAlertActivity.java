/*
 * Collects beacon offers from intents into items and shows them through MyPagerAdapter. onCreate
 * and onNewIntent both feed addItems, which appends offers not seen before and then pushes the new
 * count to the adapter. The adapter must exist before the first addItems, and items is the list
 * MyFragment reads its page from.
 */
package com.solberio.allilocal.alert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solberio.allilocal.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the beacon offers handed over in the "data" extra (the JSON array of get_beacon_ad
 * "ret" items) as pages of a ViewPager, one offer per page. A later intent adds its offers that
 * are not shown yet.
 */
public class BeaconAlertActivity extends FragmentActivity {
	
	/**
	 * The page shown first, and the only page MyPagerAdapter creates at full scale.
	 */
	public static final int FIRST_PAGE = 0;
	
	ViewPager pager;
	/**
	 * The offers shown, in page order.
	 */
	JSONArray items = new JSONArray();
	private MyPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacon_alert);
		
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		pager = (ViewPager)findViewById(R.id.pager);
		adapter = new MyPagerAdapter(this, getSupportFragmentManager());
		addItems(getIntent());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);
		pager.setCurrentItem(FIRST_PAGE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		addItems(intent);
	}
	
	/**
	 * Appends the offers of the intent's "data" whose _id is not shown yet, since the
	 * notification sends every offer received so far.
	 */
	private void addItems(Intent intent) {
		try {
			JSONArray arr = new JSONArray(intent.getStringExtra("data"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				boolean shown = false;
				for (int j = 0; j < items.length(); j++) {
					// Offers are matched by their _id text. Offers that lack _id all compare as
					// the empty string, so only the first of them is kept.
					if (items.getJSONObject(j).optString("_id").equals(item.optString("_id")))
						shown = true;
				}
				if (!shown)
					items.put(item);
			}
		} catch (Exception e) {}
		// Runs even when parsing failed, so offers appended before the error are still paged.
		adapter.setCounter(items.length());
		adapter.notifyDataSetChanged();
	}
}

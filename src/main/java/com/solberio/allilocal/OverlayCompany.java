/*
 * Holds a list of map items and feeds it to the ItemizedOverlay base through size and createItem.
 * Every change goes through clearOverlay or addOverlay, which call populate so the base re-reads
 * the list. onTap looks up the same index to toast the item's title.
 */
package com.solberio.allilocal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay of company pins, each drawn with the given marker standing on its point. Tapping a
 * pin shows its title.
 */
public class OverlayCompany extends ItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private Context ctx;
	
	public OverlayCompany(Drawable defaultMarker, Context ctx) {
		super(boundCenterBottom(defaultMarker));
		this.ctx = ctx;
	}
	
	public void clearOverlay() {
		items.clear();
		populate();
	}
	
	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}
	
	@Override
	public int size() {
		return items.size();
	}
	
	@Override
	protected boolean onTap(int index) {
		Toast.makeText(ctx, items.get(index).getTitle(), Toast.LENGTH_SHORT).show();
		// Returning true consumes the tap, so the map does not handle it any further.
		return true;
	}
}

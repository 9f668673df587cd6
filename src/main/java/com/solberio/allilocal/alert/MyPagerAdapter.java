/*
 * Supplies MyFragment pages to a ViewPager and, as its page-change listener, animates the root
 * layouts of the pages around the current one while the user scrolls. getItem builds each fragment
 * with scale 1.0 for the activity's first page and 0.6 for every other page. onPageScrolled finds
 * the live layouts through the pager's fragment tags and moves their scale and X-axis rotation by
 * the square of the scroll offset. onPageSelected records the direction of the last selection in
 * swipedLeft, which onPageScrolled reads. Until setCounter is called the adapter reports zero
 * pages.
 */
package com.solberio.allilocal.alert;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.solberio.allilocal.R;
import com.nineoldandroids.view.ViewHelper;

public class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	
	/**
	 * With minAlpha and maxAlpha both 1.0, the alpha calls in onPageScrolled leave every page
	 * fully opaque; the static getters expose these values to other classes.
	 */
	private static float minAlpha = 1.0f;
    private static float maxAlpha = 1.0f;
    /**
     * Tilt in degrees for pages two away from the current one, and the starting tilt of its
     * neighbours.
     */
    private static float minDegree = 60.8f;
    private FragmentManager fm;
    private boolean swipedLeft = false;
    /**
     * Index of the last selected page; starting at 9 means a first selection at 9 or above counts
     * as swipedLeft, and one below does not.
     */
    private int lastPage = 9;
    private BeaconAlertActivity context = null;
    
    private float scale;
    /**
     * Passed to MyFragment.newInstance; getItem sets it only to true, so once a non-first page is
     * built, later pages are built with true as well.
     */
    private boolean IsBlured;
    
    /**
     * Each of these may be null when no fragment is attached for that position, so every use below
     * checks for null first.
     */
    private MyLinearLayout cur = null;    
    private MyLinearLayout next = null;    
    private MyLinearLayout prev = null;
    private MyLinearLayout prevprev = null;
    private MyLinearLayout nextnext = null;
    
    
    public static float getMinDegree() {
        return minDegree;
    }

    public static float getMinAlpha() {
        return minAlpha;
    }

    public static float getMaxAlpha() {
        return maxAlpha;
    }
	
	
	/**
	 * The number of items representeted by this adapter.
	 */
	private int counter = 0;
	
	/**
	 * Create a new MyPagerAdapter.
	 * @param context The containing Activity.
	 * @param fm The fragment manager holding the pages.
	 */
	public MyPagerAdapter(BeaconAlertActivity context, FragmentManager fm) {
		super(fm);
		this.fm = fm;
		this.context = context;
	}
	
	
	/**
	 * Update the number of pages represented by this adapter.
	 * @param newCounter the new page count.
	 */
	public void setCounter(int newCounter) {
		counter = newCounter;
	}
	
	
	/**
	 * Get the item to display at a given position.
	 */
	@Override
	public Fragment getItem(int position) {
		// Non-first pages start at 0.6, the same scale that onPageScrolled gives neighbours at
		// offset 0.
		if(position==BeaconAlertActivity.FIRST_PAGE)
		{
			scale = 1.0f;
		}
		else
		{
			scale = 0.6f;
			IsBlured = true;
		}
        Log.d("position",String.valueOf(position)); 
        Fragment mF = MyFragment.newInstance(context, position, scale, IsBlured);
        // getRootView turns any lookup failure into null, so a position without an attached
        // fragment leaves its field null.
        cur = getRootView(position);
		next = getRootView(position + 1);
		prev = getRootView(position - 1);
		return mF;
	}
	
	/**
	 * Get the number of pages in the ViewPager.
	 */
	@Override
	public int getCount() {
		return counter;
	}
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // offset is the fraction scrolled from position toward position + 1; squaring it starts
        // the change slowly, e.g. offset 0.5 gives gradientFactor 0.25.
        if (offset >=0 && offset <= 1) {
        	float gradientFactor = offset * offset;
        	
            // The layouts are looked up again on every callback because position changes as the
            // user moves.
            cur = getRootView(position);
            
            
            next = getRootView(position + 1);
            nextnext = getRootView(position+2);
            prev = getRootView(position - 1);
            prevprev = getRootView(position -2);

            
            if (cur != null) ViewHelper.setAlpha(cur, maxAlpha);
            if (next != null) ViewHelper.setAlpha(next, minAlpha);
            if (prev != null) ViewHelper.setAlpha(prev, minAlpha);
            // Pages two away stay fully tilted, negative ahead and positive behind, so they
            // already match the starting tilt of a neighbour when they become one.
            if(nextnext != null){
            	ViewHelper.setAlpha(nextnext, minAlpha);
            	ViewHelper.setRotationX(nextnext, -minDegree);
            }
            if(prevprev != null){
            	ViewHelper.setAlpha(prevprev, minAlpha);
            	ViewHelper.setRotationX(prevprev, minDegree);
            }
            
            // scale moves between 1.0 (current page) and 0.6 (neighbour pages)
            if(cur != null){
                // At gradientFactor 0.25 the current page scales to 1 - 0.4 * 0.25 = 0.9, while
                // each neighbour grows to 0.6 + 0.1 = 0.7.
                cur.setScaleBoth(1 - (1.0f - 0.6f) * gradientFactor);
                ViewHelper.setAlpha(cur, maxAlpha);
                ViewHelper.setRotationX(cur, 0);
            }
            if (next != null) {
                next.setScaleBoth(0.6f + (1.0f - 0.6f) * gradientFactor);
            	ViewHelper.setRotationX(next, -minDegree);
            }
            if (prev != null) {
                prev.setScaleBoth(0.6f + (1.0f - 0.6f) * gradientFactor);
            	ViewHelper.setRotationX(prev, minDegree);
            }
            // Both branches apply the same rotation: as gradientFactor runs 0 to 1, next goes from
            // -60.8 to 0 degrees, prev from 60.8 to 121.6 and cur from 0 to 60.8; at 0.25 next is
            // at -45.6.
            if (swipedLeft) {
	            if (next != null) {
	            	ViewHelper.setRotationX(next, -minDegree + (minDegree * gradientFactor));
	            }
	            if (prev != null) {
	            	ViewHelper.setRotationX(prev, minDegree + (minDegree * gradientFactor));
	            }
	            if (cur != null) {
	            	ViewHelper.setRotationX(cur, 0 + (minDegree * gradientFactor));
	            }
            }
            else {
            	if (next != null) {
	            	ViewHelper.setRotationX(next, -minDegree + (minDegree * gradientFactor));
            	}
	            if (prev != null) {
	            	ViewHelper.setRotationX(prev, minDegree + (minDegree * gradientFactor));
	            }
	            if (cur != null) {
	            	ViewHelper.setRotationX(cur, 0 + (minDegree * gradientFactor));
	            }
            }
        }
	}



	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int position) {
		// A selection at or past lastPage counts as swipedLeft, and any lower one does not.
		if (lastPage <= position) {
			swipedLeft = true;
		}
		else if (lastPage > position) {
			swipedLeft = false;
		}
		lastPage = position;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int position) {}
	
	
	/**
	 * Looks up the fragment under its pager tag and returns its R.id.root view; any exception,
	 * including the one thrown when no fragment has that tag, yields null.
	 */
	private MyLinearLayout getRootView(int position) {
		MyLinearLayout ly = null;
		try {
			ly = ((MyLinearLayout)fm.findFragmentByTag(this.getFragmentTag(position)).getView().findViewById(R.id.root));
	    }
		catch (Exception e) {}
		return ly;
	}
	
	private String getFragmentTag(int position) {
	    // Matches the tag format FragmentPagerAdapter gives its fragments, built from the pager's
	    // view id and the position; it needs context.pager to be set.
	    return "android:switcher:" + context.pager.getId() + ":" + position;
	}

}

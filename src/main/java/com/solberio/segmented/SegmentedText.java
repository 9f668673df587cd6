/*
 * Adds no behaviour to RadioGroup. The two constructors allow creation in code and from XML
 * layouts.
 */
package com.solberio.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A segmented control: a row of radio buttons, one checked at a time, inflated from layouts.
 */
public class SegmentedText extends RadioGroup {

	public SegmentedText(Context context) {
		super(context);
	}

	public SegmentedText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Builds a centred row holding one text in code, and forwards every click on it to the listener
 * given at construction.
 */
package com.solberio.allilocal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "more" row for the bottom of a list: a tap calls the listener's setMore().
 */
public class ListFooterView extends LinearLayout {

	public ListFooterView(Context context, final ListFooterListener listener) {
		super(context);
		setGravity(Gravity.CENTER);

		// 12 dp in pixels, for example 24 px at density 2.0.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView text = new TextView(context);
		text.setText("더보기");
		text.setTextColor(Color.DKGRAY);
		text.setPadding(padding, padding, padding, padding);
		addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The listener is on the whole row, and each repeated tap calls setMore again.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setMore();
			}
		});
	}
}

/*
 * Removes the title bar and the window background from a platform Dialog.
 */
package com.solberio.allilocal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A dialog with no title and a transparent window, for popups that bring their whole card
 * layout through setContentView.
 */
public class BlueToothDialog extends Dialog {

	public BlueToothDialog(Context context) {
		super(context);
		// Window features must be requested before any content is set, so this is done in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}

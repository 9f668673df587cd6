/*
 * Keeps at most one progress dialog in a static field. progressDialogShow builds a new spinner
 * that cannot be cancelled, closes the old one and shows the new one.
 */
package com.solberio.allilocal.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One shared progress dialog. Showing again replaces the dialog already showing; closing when
 * nothing is showing does nothing.
 */
public class DialogView {

	private static ProgressDialog progressDialog;

	/**
	 * Throws if ctx is null, so callers can fall back to another context.
	 */
	public static void progressDialogShow(Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setMessage("잠시만 기다려 주세요...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		// The new dialog is built first, so if construction throws, the dialog already showing is
		// left in place.
		progressDialogClose();
		progressDialog = dialog;
		progressDialog.show();
	}

	public static void progressDialogClose() {
		if (progressDialog == null)
			return;

		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			// The activity that showed it is already gone.
		}
		progressDialog = null;
	}
}

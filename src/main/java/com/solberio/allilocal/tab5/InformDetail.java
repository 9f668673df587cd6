/*
 * Puts the notice date before its text, separated by a rule, then lets DetailWebView render it.
 */
package com.solberio.allilocal.tab5;

import android.content.Intent;
import android.os.Bundle;

import com.solberio.allilocal.tab1.DetailWebView;

/**
 * One notice from Inform: its title in the header, and its date above its text in the page.
 */
public class InformDetail extends DetailWebView
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A copy, so a re-created screen starts again from the notice as Inform sent it.
		Intent intent = new Intent(getIntent());
		// Must happen before super.onCreate, which reads the content extra from getIntent().
		setIntent(intent.putExtra("content", intent.getStringExtra("date") + "<hr/>" + intent.getStringExtra("content")));
		super.onCreate(savedInstanceState);
	}
}

/*
 * Callback for ListFooterView; setMore runs once per tap on the footer.
 */
package com.solberio.allilocal.view;

/**
 * Called when the list footer asks for the next page.
 */
public interface ListFooterListener {
	void setMore();
}

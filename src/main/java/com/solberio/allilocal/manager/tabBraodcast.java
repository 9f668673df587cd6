/*
 * Callback with one method, addrReload, that implementers use to refresh address data.
 */
package com.solberio.allilocal.manager;

public interface tabBraodcast {
	public void addrReload();		
}

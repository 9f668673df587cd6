/*
 * Serves recent-search suggestions, saving each submitted query under this provider's authority
 * with the platform's query-only database mode.
 */
package com.solberio.allilocal;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
	final static public String AUTHORITY = "com.solberio.allilocal.RecentSearchProvider";
	final static public int MODE = DATABASE_MODE_QUERIES;

	public RecentSearchProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}

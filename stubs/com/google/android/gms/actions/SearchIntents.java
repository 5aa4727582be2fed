// Stand-in for Play services' search-intent names (Play services, not served): the action of a search that the
// voice assistant sends the app; the URL handler opens the app's search on it.
package com.google.android.gms.actions;

public class SearchIntents {
    public static final String ACTION_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION";
}

package com.welnemex.search;

/**
 * Told, on the main thread, when a SearchFilterSet has fetched its filters.
 */
public interface OnSearchFilterFetchListener {
    void onFilterFetch(SearchFilterSet filterSet);
}

package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.util.List;

/**
 * Receives the results of ProductSearch.execute, on the main thread.
 */
public interface OnSearchCompleteListener {
    void onSearchComplete(ProductSearch search, List<SearchResult> results);
}

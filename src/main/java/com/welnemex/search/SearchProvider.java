/*
 * One interface serves colour searches, text searches and filter lookups, whichever backend
 * implements it. Each filter lookup takes the filters already chosen as its query, and two of them
 * also take an inspiration flag.
 */
package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Where a search and its filters run: the local product store or the search server.
 */
interface SearchProvider {
    Collection<SearchFilter> fetchAllFilters(boolean inspiration, Collection<SearchFilter> query);

    Map<String, Collection<String>> fetchFilters(boolean inspiration, Collection<SearchFilter> query);

    /**
     * Only this fetch and fetchProductFilters declare IOException, so their callers must catch it.
     */
    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> query) throws IOException;

    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> query) throws IOException;

    List<SearchResult> searchColor(ProductSearch search);

    List<SearchResult> searchText(ProductSearch search);
}

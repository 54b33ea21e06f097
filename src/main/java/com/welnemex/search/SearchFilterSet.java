package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.sdk.BuildConfig;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * A <code>SearchFilterSet</code> allows you manage the advanced
 * filtering system.
 * <br/><br/>
 * You can add or remove selected filter values and observe changes to the
 * sets of values available in the model that are caused by iterative filtering.
 * <br/><br/>
 * <code>getAllFilters</code> returns all possible filters configured, whereas <code>getAvailableFilters</code>
 * only includes currently available attribute value options, given the selections made by the user.
 * <br/><br/>
 */
public final class SearchFilterSet {
    /**
     * All three maps order and look up keys ignoring case, so "Weight" and "WEIGHT" share one
     * entry.
     */
    private final Map<String, SearchFilter> selectedFilters;
    private final Map<String, SearchFilter> availableFilters;
    private final Map<String, SearchFilter> allFilters;
    private SearchProvider provider;
    private boolean inspirationsFilterSet = false;

    public SearchFilterSet() {
        this.selectedFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.availableFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.allFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.provider = new RealmSearchProvider();
    }

    /**
     * Creates a new filter set from the given filter objects.
     *
     * @param all       All possible filter values on the product dataset.
     * @param available Filter values currently available for selection.
     * @param selected  Browser-style selected filter values.
     */
    public SearchFilterSet(Collection<SearchFilter> all, Collection<SearchFilter> available, Collection<SearchFilter> selected) {
        // The three maps load in parallel, and the constructor blocks until all are filled.
        this();
        CompletableFuture.allOf(
                CompletableFuture.supplyAsync(() -> loadAllFilters(all)),
                CompletableFuture.supplyAsync(() -> loadAvailableFilters(available)),
                CompletableFuture.supplyAsync(() -> loadSelectedFilters(selected))
        ).join();
    }

    /**
     * Values match by translated or raw value. An exact key is tried first, using the
     * case-insensitive map lookup; otherwise any filter is scanned for an attribute with that
     * translated key. Returns null when nothing matches.
     */
    private static ProductAttribute findAttribute(Map<String, SearchFilter> candidateFilterSet, String originalFilterKey, String originalValue) {
        final Predicate<ProductAttribute> isCandidateValue = c -> matchesValue(originalValue, c);
        // shortcut when the attribute key is available exactly as entered.
        if (candidateFilterSet.containsKey(originalFilterKey)) {
            // When the key exists, only that filter is searched and no scan follows, even if the
            // value is not found there.
            return Objects.requireNonNull(candidateFilterSet.get(originalFilterKey)).getAttribute(isCandidateValue);
        }

        // no exact attribute key, check for a translation of the given key.
        // e.g WEIGHT:Straight,Heavy as a list of weight values.
        final Predicate<ProductAttribute> isCandidateKeyAndValue = c -> matchesTranslatedKey(originalFilterKey, isCandidateValue, c);

        // look-up the attribute key.
        for (SearchFilter candidate : candidateFilterSet.values()) {
            // found a match
            ProductAttribute maybeFoundAttribute = candidate.getAttribute(isCandidateKeyAndValue);
            if (maybeFoundAttribute != null) {
                return maybeFoundAttribute;
            }
        }
        return null;
    }

    /**
     * Tries an exact key first. Otherwise it finds an attribute whose raw or translated key equals
     * the input and returns the filter stored under its translated key, falling back to its raw
     * key.
     */
    private static SearchFilter findFilterByKey(Map<String, SearchFilter> candidateFilterSet, String originalFilterKey) {
        // first search for an exact key match inside the correct filter set
        if (candidateFilterSet.get(originalFilterKey) != null) {
            return candidateFilterSet.get(originalFilterKey);
        }

        // then check if we need to translate the key.
        ProductAttribute candidate = null;
        for (SearchFilter filter : candidateFilterSet.values()) {
            // we already handle the successful match case, this iteration handles translated keys.
            if (filter == null) continue;
            candidate = filter.getAttribute(it -> matchesKey(originalFilterKey, it));
            if (candidate != null)
                break;
        }

        // still nothing? (defensive, should not occur)
        if (candidate == null) return null;

        // retrieve the parent filter object.
        final SearchFilter translatedResult = candidateFilterSet.get(candidate.getTranslatedKey());

        // have we found the destination?
        if (translatedResult != null) return translatedResult;

        // try again using the raw key.
        return candidateFilterSet.get(candidate.getKey());
    }

    private Boolean loadAllFilters(Collection<SearchFilter> all) {
        return loadFilterSet(all, allFilters);
    }

    /**
     * An indicator flag that marks this filter set as the place our search API reads
     * search inspiration data form.
     *
     * @param inspirationsFilterSet A boolean marker
     * @return This filter set, for chaining.
     */
    public SearchFilterSet isInspirationsFilterSet(boolean inspirationsFilterSet) {
        // true also switches to the remote provider; false leaves the provider as it is.
        this.inspirationsFilterSet = inspirationsFilterSet;
        if (inspirationsFilterSet) {
            this.preferOnline(true);
        }
        return this;
    }

    /**
     * Its shape fits thenApply; the returned null is ignored.
     */
    private Object dispatchFetchListener(OnSearchFilterFetchListener listener, Void nil) {
        ThreadMarshaller.dispatch(() -> notifyFiltersFetched(listener));
        return null;
    }

    private synchronized void selectAttribute(ProductAttribute attribute, OnSearchFilterFetchListener listener) {
        this.refreshAvailableFilters(attribute, true);
        ThreadMarshaller.dispatch(() -> notifySelectionChanged(listener));
    }

    /**
     * Recomputes availableFilters from the provider's answer for the current selection; attribute
     * is the value most recently changed.
     */
    private void refreshAvailableFilters(ProductAttribute attribute, boolean shouldCancelOnInvalid) {
        final HashMap<String, SearchFilter> survivors = new HashMap<>();
        // refressh the available filter values.
        final long s = System.currentTimeMillis();
        final Map<String, Collection<String>> results = this.provider.fetchFilters(inspirationsFilterSet, this.selectedFilters.values());
        final long e = System.currentTimeMillis();
        Log.d(BuildConfig.SDK_NAME, "fetchFilters took " + (e - s) + " ms");

        // When the intersection becomes empty, 
        // we know that the most recently selected filter value 
        // is no longer available as an option 
        if (results.size() == 0) {
            // Empty results mean the latest selection leaves nothing to choose from. It is undone
            // through deselectValue, which recomputes or restores availableFilters, and this pass
            // stops.
            Log.d(BuildConfig.SDK_NAME, "invalid filter set configuration. deselecting until valid");
            deselectValue(attribute.getKey(), attribute.getTranslatedValue());
            return;
        }

        // Restrict the valid values...
        for (Map.Entry<String, Collection<String>> it : results.entrySet()) {
            final String filterKey = it.getKey();
            // Result keys may be translated names and are resolved against allFilters. Keys that
            // cannot be resolved are skipped and so vanish from availableFilters.
            final SearchFilter searchable = findFilterByKey(this.allFilters, filterKey);
            if (searchable == null) continue;
            final Collection<ProductAttribute> proposedFilter = searchable.getAttributes();

            // Keeps only attributes whose translated value the provider returned. The parallel
            // stream produces an unordered set, which the SearchFilter constructor sorts again.
            Set<ProductAttribute> filteredFilter = StreamSupport.parallelStream(proposedFilter)
                    .filter(candidate -> entryContainsValue(it, candidate))
                    .collect(Collectors.toSet());

            survivors.put(searchable.getKey(), new SearchFilter(searchable.getKey(), filteredFilter));
        }

        // we are making assumptions about the user actually expecting the currently selected item to show up,
        // even thought it would result in search results intersection of zero results.
        survivors.put(attribute.getKey(), this.availableFilters.get(attribute.getKey()));

        // as a special case, ensure that the only selected filter is always enabled.
        if (selectedFilters.size() == 1) {
            // With exactly one selection, that filter offers every value from allFilters so
            // sibling values stay selectable. It is stored under the key as held in
            // selectedFilters.
            final String singletonKey = selectedFilters.keySet().iterator().next();
            final SearchFilter landedSearch = findFilterByKey(this.allFilters, singletonKey);
            if (landedSearch == null)
                Log.wtf(BuildConfig.SDK_NAME, "did not find search filter (code 100)");

            // make the available filter values match the possible values for the single remaining selection.
            //noinspection ConstantConditions
            survivors.put(singletonKey, new SearchFilter(singletonKey, landedSearch.getAttributes()));
        }

        // availableFilters is replaced as a whole, so any key not in survivors disappears.
        this.availableFilters.clear();
        this.availableFilters.putAll(survivors);
    }

    private void loadFilters(OnSearchFilterFetchListener listener) {
        // Registers every fetched filter before the listener is dispatched.
        StreamSupport.stream(provider.fetchAllFilters(this.inspirationsFilterSet, null)).forEach(this::registerFilter);
        ThreadMarshaller.dispatch(() -> notifyFilterSetReady(listener));
    }

    /**
     * Filters with one value offer no choice and are skipped. The same instance goes into both
     * maps, so changes to it show in each.
     */
    private synchronized void registerFilter(SearchFilter filter) {
        // filters with a single value offer no choice, so they are skipped.
        if (filter.sizeOfValues() > 1) {
            allFilters.put(filter.getKey(), filter);
            availableFilters.put(filter.getKey(), filter);
        }
    }

    /**
     * A key and value that do not resolve to an attribute in allFilters leave the selection as it
     * is.
     */
    private void deselectValue(String key, String value) {
        // ensure we know the real name of the attribute
        final ProductAttribute attribute = findAttribute(this.allFilters, key, value);
        if (attribute == null) return;
        final SearchFilter filter = selectedFilters.get(attribute.getKey());

        // handle null filter case (defensive, probably not reachable.)
        if (filter == null) return;

        // depending on the number of values left in the filter, we update our state.
        if (filter.sizeOfValues() == 1) {
            // Removing the last value drops the whole filter from the selection.
            selectedFilters.remove(attribute.getKey());
            availableFilters.put(attribute.getKey(), availableFilters.get(attribute.getKey()));
        } else {
            // Otherwise only values with the same raw value are removed.
            filter.remove(candidate -> sameValue(attribute, candidate));
        }

        // refresh or restore available options depending on if we have selections or not.
        if (selectedFilters.size() == 0) {
            // With nothing selected, availableFilters holds the same filter instances as
            // allFilters again.
            availableFilters.clear();
            availableFilters.putAll(allFilters);
        } else {
            this.refreshAvailableFilters(attribute, false);
        }
    }

    /**
     * Compares translated values ignoring case.
     */
    private static boolean sameTranslatedValue(ProductAttribute target, ProductAttribute a) {
        return a.getTranslatedValue().equalsIgnoreCase(target.getTranslatedValue());
    }

    /**
     * Compares exactly against either the raw or the translated key.
     */
    private static boolean matchesKey(String inputKey, ProductAttribute mustBeInputKeyOrTranslatedKey) {
        return Objects.equals(mustBeInputKeyOrTranslatedKey.getKey(), inputKey) || Objects.equals(mustBeInputKeyOrTranslatedKey.getTranslatedKey(), inputKey);
    }

    /**
     * Requires an exact translated-key match and a matching value.
     */
    private static boolean matchesTranslatedKey(String inputKey, Predicate<ProductAttribute> isCandidateValue, ProductAttribute mustBeInputKeyOrTranslatedKey) {
        return Objects.equals(mustBeInputKeyOrTranslatedKey.getTranslatedKey(), inputKey) && isCandidateValue.test(mustBeInputKeyOrTranslatedKey);
    }

    /**
     * Starts one asynchronous merge per filter into the target map and waits for all of them.
     * Always returns true.
     */
    private static boolean loadFilterSet(Collection<SearchFilter> collection, Map<String, SearchFilter> targetFilters) {
        List<CompletableFuture> asyncWork =
                StreamSupport.stream(collection)
                        .map(filter -> mergeFilterAsync(targetFilters, filter))
                        .collect(Collectors.toList());

        StreamSupport.stream(asyncWork).forEach(CompletableFuture::join);

        return true;
    }

    private static boolean entryContainsValue(Map.Entry<String, Collection<String>> it, ProductAttribute candidate) {
        return it.getValue().contains(candidate.getTranslatedValue());
    }

    /**
     * The first filter for a key is stored as given. Later ones add their values into that stored
     * instance, changing it.
     */
    private static boolean mergeFilter(Map<String, SearchFilter> candidateFilterSet, SearchFilter filterToMerge) {
        SearchFilter existingFilter = candidateFilterSet.get(filterToMerge.getKey());
        if (existingFilter == null) {
            candidateFilterSet.put(filterToMerge.getKey(), filterToMerge);
        } else {
            existingFilter.addAll(filterToMerge.getAttributes());
        }

        return true;
    }

    private Boolean loadAvailableFilters(Collection<SearchFilter> available) {
        return loadFilterSet(available, availableFilters);
    }

    private static CompletableFuture mergeFilterAsync(Map<String, SearchFilter> targetFilters, SearchFilter filter) {
        return CompletableFuture.supplyAsync(() -> mergeFilterValue(targetFilters, filter));
    }

    private void notifyFiltersFetched(OnSearchFilterFetchListener listener) {
        listener.onFilterFetch(this);
    }

    private synchronized void removeValue(String key, String value) {
        this.deselectValue(key, value);
    }

    private static boolean sameValue(ProductAttribute target, ProductAttribute a) {
        return Objects.equals(a.getValue(), target.getValue());
    }

    private static boolean matchesValue(String originalValue, ProductAttribute candidateValue) {
        return Objects.equals(candidateValue.getTranslatedValue(), originalValue) || Objects.equals(candidateValue.getValue(), originalValue);
    }

    private Boolean loadSelectedFilters(Collection<SearchFilter> selected) {
        return loadFilterSet(selected, selectedFilters);
    }

    private static Boolean mergeFilterValue(Map<String, SearchFilter> targetFilters, SearchFilter filter) {
        // the merges into one map run one at a time
        synchronized (targetFilters) {
            return mergeFilter(targetFilters, filter);
        }
    }

    private void notifyFilterSetReady(OnSearchFilterFetchListener listener) {
        listener.onFilterFetch(this);
    }

    private void notifySelectionChanged(OnSearchFilterFetchListener listener) {
        listener.onFilterFetch(this);
    }

    /**
     * Marks a certain filter value as selected.
     *
     * @param key          The name associated with some enumeration of filter values to select. Strictly this can be the code name, or the translated name.
     * @param value        A value in that enumeration to select.
     * @param the_listener Allows you to register a call-back for notification on complete.
     */
    public synchronized void add(String key, String value, OnSearchFilterFetchListener the_listener) {
        // try to find this value in some collection
        final ProductAttribute attribute = findAttribute(this.allFilters, key, value);
        // A value not (yet) in allFilters, e.g. before initialize finished, selects nothing: no
        // refresh and no listener callback.
        if (attribute == null) return;

        // do we already have this filter in the picked set?
        final SearchFilter pickedFilter = findFilterByKey(this.selectedFilters, key);
        // A new selection is stored under the attribute's raw key, as deselectValue looks it up.
        // On every path that does not return early, the refresh and the listener then run in the
        // background.
        if (pickedFilter == null) {
            // we need to add a new filter, it doesn't exist yet.
            final SearchFilter nextFilter = new SearchFilter(attribute.getKey(), Arrays.asList(attribute));
            selectedFilters.put(attribute.getKey(), nextFilter);
        } else {
            // we need to modify the existing filter.

            // early termination pattern, if we have this value, skip the following mutations.
            if (pickedFilter.containsValue(isAlreadyInFilter -> sameTranslatedValue(attribute, isAlreadyInFilter))) {
                // Already selected: return with no refresh and no listener callback.
                return;
            }

            // if we don't have the attribute anyway, exit...
            if (!availableFilters.containsKey(attribute.getKey())) {
                // The value's filter is not currently available: the call is ignored and no
                // callback fires.
                return;
            }

            pickedFilter.add(attribute);
        }

        // refresh the available filters in the background.
        CompletableFuture.runAsync(() -> selectAttribute(attribute, the_listener));
    }

    /**
     * All possible search filters for the active subscription.
     *
     * @return An array of search filter objects.
     */
    public Collection<SearchFilter> getAllFilters() {
        // Live view of the map in case-insensitive key order.
        return allFilters.values();
    }

    /**
     * All universaly available search filter options for the active subscription, given the present selection.
     *
     * @return An array of search filter objects, each containing a subset of the entire set.
     */
    public Collection<SearchFilter> getAvailableFilters() {
        return availableFilters.values();
    }

    /**
     * Obtains a key collection that can be treated akin to a map in order to extract filters based on their key values.
     *
     * @return A collection of values that can be searched like map keys.
     */
    public Collection<String> getAvailableKeys() {
        return this.availableFilters.keySet();
    }

    /**
     * Given a human-readable key name find the filter values that can be selected from for this property.
     *
     * @param key An attribute/filter name
     * @return A set of possible options for this filter.
     */
    public SearchFilter getAvailableSearchFilter(String key) {
        return findFilterByKey(this.availableFilters, key);
    }

    /**
     * All search filters added by the user.
     *
     * @return An array of (selected) search filter objects.
     */
    public Collection<SearchFilter> getSelectedFilters() {
        return selectedFilters.values();
    }

    /**
     * A collection of values that are currently selected for the given key (filter).
     *
     * @param key An attribute name
     * @return A collection of values that the user has requested the data be restricted to. Implicit empty set.
     */
    public Collection<String> getSelectedValues(String key) {
        // Uses an exact but case-insensitive lookup, without resolving translated keys. Returns an
        // empty list when nothing is selected for the key.
        final SearchFilter filter = this.selectedFilters.get(key);
        if (filter == null) return new ArrayList<>();
        return filter.getValues();
    }

    /**
     * Prepares this filter set for work.
     * This method sets up client-side filter caches.
     * If you have the XI Filter feature enabled
     * we recommend calling this method once on start-up before
     * adding or removing filters, because otherwise
     * you will not have access to the entire range of filter
     * options available.
     *
     * @param listener Update server sync status via this callback.
     */
    public void initialize(OnSearchFilterFetchListener listener) {
        // Returns immediately; the listener is called once loading finishes.
        CompletableFuture.runAsync(() -> loadFilters(listener));
    }

    /**
     * Coerce the provider associated with this filter set to prefer
     * remote data over local cache. Setting this property to true is
     * useful if you are unsure if your client has locally cached data for your client
     * and/or you need up-to-the second data from the servers. By default all filter options
     * are fetched locally.
     *
     * @return This filter set, for chaining.
     */
    public SearchFilterSet preferOnline(boolean preferOnline) {
        // The provider is replaced at once; the remote one captures the session and subscription
        // from the global configuration at this call.
        if (preferOnline) {
            final Configuration config = Variable.instance().getConfiguration();
            provider = new RemoteSearchProvider(config.getSessionToken(), config.getSubscriptionID());
        } else {
            provider = new RealmSearchProvider();
        }
        return this;
    }

    /**
     * Removes a selected filter value.
     *
     * @param key          The name associated with some enumeration of filter values to select. Strictly this can be the code name, or the translated name.
     * @param value        A value in that enumeration to deselect.
     * @param the_listener Allows you to register a call-back for notification on complete.
     */
    public void remove(String key, String value, OnSearchFilterFetchListener the_listener) {
        // Deselection runs in the background and the listener is dispatched afterwards. If
        // removeValue throws, thenApply is skipped and no callback fires.
        CompletableFuture.runAsync(() -> removeValue(key, value)).thenApply(nil -> this.dispatchFetchListener(the_listener, nil));
    }
}

package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.product.SearchResult;
import com.welnemex.sdk.BuildConfig;
import com.welnemex.util.ThreadMarshaller;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java8.util.concurrent.CompletableFuture;

/**
 * This class is a container for your search query.
 * It separates the search query input data from
 * the mechanism of search.
 * <strong>Available Sort Keys</strong>
 * <ul>
 *     <li>Vendor Order</li>
 *     <li>Code</li>
 *     <li>Name</li>
 *     <li>Saturation</li>
 *     <li>Brightness</li>
 *     <li>Hue</li>
 * </ul>
 *
 */
public class ProductSearch {
    private final HashMap<String, SearchFilter> filterDescriptors;
    /**
     * Sort keys in order, each mapped to whether it sorts ascending.
     */
    private final LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();
    private int limit = 50;
    private int skip = 0;
    private String textTerm;
    private ColorSearchTerm colorSearchTerm;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    private double maximumAcceptableDeltaE = 12.5d;
    /**
     * null means the inspiration flag was never set, which is distinct from false.
     */
    private Boolean isInspirationSearch = null;
    private boolean preferOnline = false;
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;

    /**
     * addSortKey does not validate keys, so this lowercase "name" is kept, while setSortOrder
     * accepts only the exact spellings in allSortKeys.
     */
    public ProductSearch() {
        addSortKey("name", true);
        filterDescriptors = new HashMap<>();
    }

    /**
     * Searches on the calling thread and passes only the result delivery to ThreadMarshaller.
     */
    private void searchAndNotify(final OnSearchCompleteListener listener) {
        final List<SearchResult> sorted = this.execute();
        // notify the listener on the main thread.
        ThreadMarshaller.dispatch(() -> notifyListener(listener, sorted));
    }

    private void notifyListener(OnSearchCompleteListener listener, List<SearchResult> sorted) {
        listener.onSearchComplete(ProductSearch.this, sorted);
    }

    /**
     * Each call returns a new array, so callers may modify it freely.
     */
    public static String[] allSortKeys() {
        return new String[]{"Vendor Order", "Code", "Name", "Saturation", "Brightness", "Hue"};
    }

    /**
     * Adds a filter to this search.
     *
     * @param descriptor A filter descriptor to add to the query
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch addSearchFilter(SearchFilter descriptor) {
        // The first filter registered for a key wins and later ones with the same key are ignored;
        // call removeSearchFilter first to replace it.
        if (!filterDescriptors.containsKey(descriptor.getKey())) {
            filterDescriptors.put(descriptor.getKey(), descriptor);
        }
        return this;
    }

    /**
     * Adds a sort key to the query. You can call this multiple times.
     *
     * @param key       A sort key
     * @param ascending True if the sort should be ascending
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch addSortKey(final String key, final boolean ascending) {
        // Re-adding an existing key updates its direction but keeps its original position in the
        // insertion-ordered map.
        sortOrder.put(key, ascending);
        return this;
    }

    /**
     * Remove all search filters from this query. You may then reuse it.
     *
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch clearSearchFilters() {
        this.filterDescriptors.clear();
        return this;
    }

    /**
     * Takes all the properties from this object and executes the relevant search.
     *
     * @return a list of results
     */
    public List<SearchResult> execute() {
        // Text and color search are exclusive. The color term wins and the text term is cleared on
        // this object for good, not just for this run.
        if (colorSearchTerm != null && textTerm != null) {
            Log.e(BuildConfig.SDK_NAME, "ignoring text term.", new VariableException(9004, "cannot search by text and color at the same time"));
            this.textTerm = null;
        }

        // With no color term and no sort keys, every key from allSortKeys is added ascending, in
        // that array's order. This changes the stored sort order.
        if (colorSearchTerm == null && sortOrder.isEmpty()) {
            for (String sort : ProductSearch.allSortKeys()) {
                sortOrder.put(sort, true);
            }
        }

        SearchProvider provider;

        // The provider is chosen on every execution; the remote provider reads session and
        // subscription from the global configuration at that moment.
        if (preferOnline) {
            final Configuration config = Variable.instance().getConfiguration();
            provider = new RemoteSearchProvider(config.getSessionToken(), config.getSubscriptionID());
        } else {
            provider = new RealmSearchProvider();
        }

        // Timing is used only for the debug log.
        final long searchStartMs = System.currentTimeMillis();

        List<SearchResult> sorted;

        if (colorSearchTerm != null) {
            /* IF color is searched i.e Color search */
            sorted = provider.searchColor(this);
        } else {
            /* IF name is searched. E.g Product name search or code search */
            sorted = provider.searchText(this);
        }
        final long searchEndMs = System.currentTimeMillis();
        Log.d(BuildConfig.SDK_NAME, "search took " + (searchEndMs - searchStartMs) + " ms");
        return sorted;
    }

    /**
     * Use the configuration to execute the search, then fire the callback
     * for the given listener on the UI thread.
     * This action is non-blocking and returns control immediately, subring
     * the right for the listener to be fired once the search completes.
     *
     * @param listener The listener interested in acting on executation results.
     * @param onError The event handler that hears of a search that failed, on the UI thread.
     */
    public void execute(OnSearchCompleteListener listener, OnErrorListener onError) {
        // Runs on a background pool and hands results, or the failure, to ThreadMarshaller.dispatch.
        CompletableFuture.runAsync(() -> searchAndNotify(listener)).exceptionally(e -> {
            if (onError != null) {
                ThreadMarshaller.dispatch(() -> onError.onError(new VariableException(9004, "failed searching products")));
            }
            return null;
        });
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Accessor for delta-e object.
     *
     * @return the maximum delta-e value to include in the search results
     */
    public double getMaximumAcceptableDeltaE() {
        return maximumAcceptableDeltaE;
    }

    /**
     * Accessor for search filter by key.
     *
     * @param key Product attribute key (e.g SUBSTRATE_MATERIAL)
     * @return A SearchFilter object, where <code>getKey().equals(key)</code>
     */
    public SearchFilter getSearchFilter(String key) {
        return filterDescriptors.get(key);
    }

    /**
     * Accessor for the filter objects associated with this query.
     * Each filter contains a value set and a key.
     *
     * @return A list of SearchFilter instances.
     */
    public List<SearchFilter> getSearchFilters() {
        // Returns a copy whose order follows the HashMap and is not defined.
        return new LinkedList<>(filterDescriptors.values());
    }

    public String getSearchTerm() {
        return textTerm;
    }

    public int getSkip() {
        return skip;
    }

    public Map<String, Boolean> getSorts() {
        // Returns the live map, so changes made through it alter this query.
        return sortOrder;
    }

    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }

    public Observer getTargetObserver() {
        return targetObserver;
    }

    /**
     * true also forces online search; false leaves the preferOnline setting as it is.
     */
    public ProductSearch isInspirationSearch(boolean isSearchingInspirations) {
        this.isInspirationSearch = isSearchingInspirations;
        if (isSearchingInspirations) {
            this.preferOnline(true);
        }
        return this;
    }

    public Boolean isInspirationSearch() {
        return isInspirationSearch;
    }

    /**
     * Triggers that this search operation will be handled server side.
     * The property is useful if you are unsure if your client has locally cached data for your client
     * and/or you need up-to-the second data from the servers. By default all search
     * is executed locally. So unless you have to explicitly invoke this method.
     *
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch preferOnline() {
        this.preferOnline = true;
        return this;
    }

    /**
     * When set to true, affirms the decision checkpoint (@see preferOnline).
     * When set to false any invocation of preferOnline is canceled (i.e boolean
     * combination is applied)
     *
     * @param preferOnline Wether or not to signal preference for online data.
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch preferOnline(boolean preferOnline) {
        // false clears the online preference even when isInspirationSearch(true) set it.
        this.preferOnline = preferOnline;
        return this;
    }

    /**
     * Forgets that we are searching/filtering by a given attribute name (e.g WEIGHT).
     *
     * @param key Attribute name (e.g WEIGHT) key of filter to drop
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch removeSearchFilter(final String key) {
        filterDescriptors.remove(key);
        return this;
    }

    /**
     * Forgets that we are sorting by a given key.
     *
     * @param key Attribute name (e.g INTERNAL_CODE) of the sort key to drop
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch removeSortKey(final String key) {
        sortOrder.remove(key);
        return this;
    }

    /**
     * Change the color tolerance algorithm for this query.
     *
     * @param colorDeltaType Tolerance algorithm used to compute the color delta.
     */
    public void setColorDeltaType(ColorDelta.Types colorDeltaType) {
        this.colorDeltaType = colorDeltaType;
    }

    /**
     * Configure us to search by color.
     *
     * @param term A <code>ColorSearchTerm</code> object
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setColorSearchTerm(final ColorSearchTerm term) {
        this.colorSearchTerm = term;
        return this;
    }

    /**
     * Set a maximum limit to the page size.
     *
     * @param limit The new maximum page size.
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Set the maximum delta away from a target color we'll
     * accept in a color search.
     *
     * @param maximumAcceptableDeltaE The new maximum activation distance for the query.
     */
    public void setMaximumAcceptableDeltaE(double maximumAcceptableDeltaE) {
        this.maximumAcceptableDeltaE = maximumAcceptableDeltaE;
    }

    /**
     * Allows you to set the filter collection for this query.
     *
     * @param filters A collection of <code>SearchFilter</code> objects
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setSearchFilters(Collection<SearchFilter> filters) {
        // Existing filters are dropped first; if the collection holds two filters with one key,
        // the first one is kept.
        this.clearSearchFilters();

        for (SearchFilter filter : filters) {
            this.addSearchFilter(filter);
        }

        return this;
    }

    /**
     * Ask us to filter by the supplied search term.
     *
     * @param term A string search term
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setSearchTerm(final String term) {
        this.textTerm = term;
        return this;
    }

    /**
     * Inform us to skip the first X number of the matching records.
     *
     * @param skip the number of leading records to drop, minimum 0.
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setSkip(int skip) {
        // Negative values are clamped, so -5 becomes 0.
        this.skip = Math.max(0, skip);
        return this;
    }

    /**
     * Clears the map of existing sort keys and sets the new order.
     *
     * @param newOrder An order set containing a sort key.
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setSortOrder(LinkedHashMap<String, Boolean> newOrder) {
        // clear existing sort
        this.sortOrder.clear();

        // Read valid sort keys into list
        final Collection<String> validSortKeys = Arrays.asList(allSortKeys());
        // Keys are checked case-sensitively against allSortKeys, and the order of newOrder is
        // kept. Unknown keys are logged and dropped; if none are valid the order stays empty.
        for (Map.Entry<String, Boolean> it : newOrder.entrySet()) {
            if (validSortKeys.contains(it.getKey())) {
                this.sortOrder.put(it.getKey(), it.getValue());
            } else {
                Log.w(BuildConfig.SDK_NAME, "ignoring invalid sort key " + it.getKey());
            }
        }

        return this;
    }

    /**
     * Set the illuminant target for colorimetric computation in this query.
     *
     * @param targetIlluminant An illuminant standard
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setTargetIlluminant(Illuminants targetIlluminant) {
        this.targetIlluminant = targetIlluminant;
        return this;
    }

    /**
     * Set the observer target for colorimetric computation in this query.
     *
     * @param targetObserver An observer type
     * @return The present search object, for chaining configuration commands.
     */
    public ProductSearch setTargetObserver(Observer targetObserver) {
        this.targetObserver = targetObserver;
        return this;
    }

}

/*
 * Implements SearchProvider against a remote search service through a Retrofit SearchApi. It turns
 * ProductSearch and SearchFilter inputs into nested maps that Gson serializes as request bodies,
 * and turns Gson JSON replies into SearchFilter sets, filter-value maps and SearchResult lists.
 * Requests run synchronously with execute, so the methods block their thread. A non-2xx status
 * becomes an IOException; fetchAllFilters, fetchFilters, searchColor and searchText catch failures
 * and repeat the request on a new RealmSearchProvider, while fetchInspirationFilters and
 * fetchProductFilters pass the exception to their caller.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Remotely fetch products and attributes online.
 */
class RemoteSearchProvider implements SearchProvider {

    /**
     * The token and the subscription id are passed as the first two arguments to every SearchApi
     * call made here.
     */
    private final String sessionToken;
    private final long subscriptionId;
    private final SearchApi service;

    /**
     * Create a remote product, product attributes and products.
     * @param sessionToken session token.
     * @param subscriptionId subscription id.
     */
    RemoteSearchProvider(@NonNull String sessionToken, long subscriptionId) {
        this.sessionToken = sessionToken;
        this.subscriptionId = subscriptionId;
        // The empty final path segment gives the base URL a trailing slash, which Retrofit
        // requires of a base URL. All three timeouts are set to sixty seconds for the blocking
        // calls.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(new HttpUrl.Builder()
                    .scheme("https")
                    .host("products.example")
                    .addPathSegment("ss")
                    .addPathSegment("")
                    .build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.service = retrofit.create(SearchApi.class);
    }

    /**
     * Arguments are swapped, so keys sort in descending order without regard to case; for example,
     * "color" comes before "Brand". Because the TreeSet uses this comparator, two filters whose
     * keys differ only in case count as one, and the later one is not added.
     */
    private static int compareFilterKeys(SearchFilter o1, SearchFilter o2) {
        return o2.getKey().compareToIgnoreCase(o1.getKey());
    }

    /**
     * A non-2xx status becomes an IOException, so the caller falls back to local filters. Each
     * value is stored with the key and value repeated in both pairs and marked as a filter.
     */
    private Collection<SearchFilter> parseFilters(Call<JsonObject> collectionCall) throws IOException {
        // Execute request.
        Response<JsonObject> response = collectionCall.execute();
        // Confirm status.
        if (!response.isSuccessful())
            throw new IOException();
        // Parse body.
        JsonObject jsonObject = response.body();
        // Collect remote data.
        JsonArray jsonArray = jsonObject.getAsJsonArray("available_filters");
        // Sort filters and add to array.
        Set<SearchFilter> searchFilters = new TreeSet<>((o1, o2) -> compareFilterKeys(o1, o2));
        // Each available_filters entry must have a filter_key string and a filter_values array of
        // objects with filter_value strings; otherwise the Gson accessors throw at runtime rather
        // than IOException.
        for (JsonElement filterElement : jsonArray) {
            // Create new search filter.
            SearchFilter searchFilter = new SearchFilter(filterElement.getAsJsonObject().get("filter_key").getAsString());
            for (JsonElement filterValueElement : filterElement.getAsJsonObject().getAsJsonArray("filter_values")) {
                ProductKeyValue keyValue =
                new ProductKeyValue(filterElement.getAsJsonObject().get("filter_key").getAsString(),
                        filterValueElement.getAsJsonObject().get("filter_value").getAsString(),
                        filterElement.getAsJsonObject().get("filter_key").getAsString(),
                        filterValueElement.getAsJsonObject().get("filter_value").getAsString(),
                        true);
                // Add filter.
                searchFilter.add(keyValue);
            }
            // Add filter to set.
            searchFilters.add(searchFilter);
        }
        // Return search filters.
        return searchFilters;
    }

    /**
     * Any failure, including a non-2xx status or an unexpected body shape, leaves this method as
     * an exception, which searchColor and searchText turn into a local search.
     */
    private List<SearchResult> searchProducts(@NonNull ProductSearch productSearch) throws Exception {
        // Build request.
        Call<JsonObject> request = service.search(sessionToken, subscriptionId, buildSearchBody(productSearch));
        // Make request.
        Response<JsonObject> response = request.execute();
        // Confirm status.
        if (!response.isSuccessful()) {
            throw new IOException();
        }
        // Parse body.
        JsonObject jsonObject = response.body();
        // Collect remote data.
        JsonArray jsonArray = jsonObject.getAsJsonArray("products");

        // Map all products to a result.
        List<SearchResult> searchResults = new ArrayList<>(jsonObject.get("count").getAsInt());

        // Products without a dE field get a null distance. Each result is built with 0 as its
        // third argument, and results keep the server's order. The count field only sets the
        // list's initial capacity.
        for (JsonElement element : jsonArray) {
            Double colorDistance = null;
            if (element.getAsJsonObject().has("dE")) {
                // Attempt to parse.
                colorDistance = element.getAsJsonObject().get("dE").getAsDouble();
            }
            searchResults.add(new SearchResult(Product.create(element.getAsJsonObject()), colorDistance, 0));
        }
        // Finished.
        return searchResults;
    }

    /**
     * Produces {"lang":"en","filter":{"attributes":{key:[values]}}}. A null collection, which
     * fetchAllFilters always passes, yields an empty attributes map.
     */
    private static Map<String, Object> buildFilterQuery(Collection<SearchFilter> searchFilters) {
        // Outcome.
        Map<String, Object> outcome = new HashMap<>();
        // Add language.
        outcome.put("lang", "en");
        // Add attributes.
        Map<String, Collection<String>> attributeMap = new HashMap<>();

        // Add all filter items as attributes.
        if (searchFilters != null) {
            StreamSupport.stream(searchFilters)
                    .flatMap(filter -> filterAttributes(filter))
                    // Add value to attribute map.
                    .forEach(attribute -> addAttribute(attributeMap, attribute));
        }

        // Add attribute map to query object.
        Map<String, Object> query = new HashMap<>();
        query.put("attributes", attributeMap);
        // Add query to outcome.
        outcome.put("filter", query);

        return outcome;
    }

    private static Stream<? extends ProductAttribute> filterAttributes(SearchFilter filter) {
        return StreamSupport.stream(filter.getAttributes());
    }

    /**
     * Groups values by attribute key into a HashSet, so a repeated key-value pair is sent only
     * once. For example, color=red, color=blue and color=red become color:[red, blue].
     */
    private static void addAttribute(Map<String, Collection<String>> attributeMap, @NonNull ProductAttribute attribute) {
        // Get existing element key.
        Collection<String> strings = attributeMap.get(attribute.getKey());
        if (null == strings) {
            // Create set.
            strings = new HashSet<>();
            attributeMap.put(attribute.getKey(), strings);
        }
        // Add value.
        strings.add(attribute.getValue());
    }

    /**
     * Produces {"search":{...}} holding paging, language, a dE request flag, filter attributes, an
     * optional text term, sort entries and, for a color search, D50 Lab values.
     */
    private static Map<String, Object> buildSearchBody(@NonNull ProductSearch productSearch) {
        // Outcome.
        Map<String, Object> outcome = new HashMap<>();

        Map<String, Object> search = new HashMap<>();
        search.put("limit", productSearch.getLimit());
        search.put("skip", productSearch.getSkip());
        search.put("lang", "en");
        search.put("includeDE", true);
        Map<String, Collection<String>> attributes = new HashMap<>();
        // Uses each filter's value collection as-is, keyed by filter key; a later filter with the
        // same key replaces the earlier entry.
        for (SearchFilter searchFilter : productSearch.getSearchFilters()) {
            attributes.put(searchFilter.getKey(), searchFilter.getValues());
        }
        Map<String, Object> filters = new HashMap<>();
        // For an inspiration search, "Inspirations" is added to the category values; if there was
        // no category filter, a new list holding only that value is used. A null
        // isInspirationSearch counts as false.
        if (Boolean.TRUE.equals(productSearch.isInspirationSearch())) {
            Collection<String> categories = attributes.get("category");
            if (null == categories) {
                categories = new ArrayList<>();
            }
            categories.add("Inspirations");
            attributes.put("category", categories);
        }
        filters.put("attributes", attributes);
        search.put("filter", filters);

        // Add text term.
        if (!TextUtils.isEmpty(productSearch.getSearchTerm())) {
            search.put("text_term", productSearch.getSearchTerm());
        }
        List<Map<String, String>> sort = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : productSearch.getSorts().entrySet()) {
            // Keys are lowercased, except that "Vendor Order" becomes vendor_order. True means
            // ascending; for example, Hue=true gives {"hue":"ASC"}. Each key goes into its own
            // one-entry map in the order the entry set yields them.
            String sortKey = entry.getKey().toLowerCase();
            if (entry.getKey().equals("Vendor Order")) {
                sortKey = "vendor_order";
            }
            Map<String, String> orderDesc = new HashMap<>();
            orderDesc.put(sortKey, entry.getValue() ? "ASC" : "DESC");
            sort.add(orderDesc);
        }
        search.put("sort", sort);

        if (null != productSearch.getColorSearchTerm()) {
            ColorSearchTerm colorSearchTerm = Objects.requireNonNull(productSearch.getColorSearchTerm());
            // The adjusted color is always sent converted to D50, whatever illuminant the search
            // targets; the target illuminant and observer only select which batched colors are
            // fetched.
            @NonNull LabColor rootAdjusted = colorSearchTerm.getAdjustedLabColor().toLab(Illuminants.D50);
            Map<String, Object> adjustedLabObject = new HashMap<>();
            adjustedLabObject.put("d50L", rootAdjusted.getL());
            adjustedLabObject.put("d50a", rootAdjusted.getA());
            adjustedLabObject.put("d50b", rootAdjusted.getB());
            search.put("adjusted_lab", adjustedLabObject);


            // Get measured colors and iterate.
            @Nullable List<BatchedLabColor> sourceColors = colorSearchTerm.getBatchedLabColors(productSearch.getTargetIlluminant(), productSearch.getTargetObserver());
            // With no batched colors, only adjusted_lab is sent, and the device_lab and
            // unifiedBatchLabs fields are left out.
            if (null != sourceColors && !sourceColors.isEmpty()) {
                List<Map<String, Object>> unifiedBatchLabs = new ArrayList<>();
                for (BatchedLabColor sourceColor : sourceColors) {
                    Map<String, Object> unifiedBatch = new HashMap<>();

                    Map<String, Object> unifiedBatchDeviceLab = new HashMap<>();
                    @NonNull LabColor deviceMeasuredColor = sourceColor.toLab(Illuminants.D50);
                    unifiedBatchDeviceLab.put("d50L", deviceMeasuredColor.getL());
                    unifiedBatchDeviceLab.put("d50a", deviceMeasuredColor.getA());
                    unifiedBatchDeviceLab.put("d50b", deviceMeasuredColor.getB());
                    unifiedBatch.put("device_lab", unifiedBatchDeviceLab);

                    unifiedBatch.put("device_batch", sourceColor.getBatch());

                    unifiedBatchLabs.add(unifiedBatch);
                }
                search.put("unifiedBatchLabs", unifiedBatchLabs);

                // Besides the full list, the last batched color is also sent alone as device_lab
                // and device_batch.
                BatchedLabColor sourceColor = sourceColors.get(sourceColors.size() - 1);

                HashMap<String, Object> deviceLab = new HashMap<>();
                deviceLab.put("d50L", sourceColor.toLab(Illuminants.D50).getL());
                deviceLab.put("d50a", sourceColor.toLab(Illuminants.D50).getA());
                deviceLab.put("d50b", sourceColor.toLab(Illuminants.D50).getB());
                search.put("device_lab", deviceLab);
                search.put("device_batch", sourceColor.getBatch());
            }
        }

        // Add search to outcome.
        outcome.put("search", search);

        // Finished.
        return outcome;
    }

    /**
     * Returns a map from filter key to its set of values. When available_filters is empty, it
     * reads all_filters instead. The map's key order follows HashMap, not the response.
     */
    private static Map<String, Collection<String>> parseFilterValues(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        // Check success.
        if (!response.isSuccessful()) {
            throw new IOException();
        }
        // Parse body.
        JsonObject jsonObject = response.body();

        // Check if there are any available filters.
        JsonArray filters = jsonObject.getAsJsonArray("available_filters");

        // Set all_filters to search in if there are no available filters.
        if (0 == filters.size()) {
            filters = jsonObject.getAsJsonArray("all_filters");
        }
        // Create map to store result.
        Map<String, Collection<String>> mapOfFilters = new HashMap<>();
        // Load all filter set.
        for (JsonElement jsonElement : filters) {
            String key = jsonElement.getAsJsonObject().get("filter_key").getAsString();
            // Add set to the map.
            Collection<String> values = new HashSet<>();
            // Loop all values.
            for (JsonElement filtered : jsonElement.getAsJsonObject().getAsJsonArray("filter_values")) {
                // Add value to values set.
                values.add(filtered.getAsJsonObject().get("filter_value").getAsString());
            }
            // A filter key that repeats in the response replaces its earlier value set instead of
            // merging with it.
            mapOfFilters.put(key, values);
        }

        return mapOfFilters;
    }

    /**
     * Return all filters remotely, falling back to local filters on failure.
     * @return filters list.
     */
    @NonNull
    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean inspiration, @Nullable Collection<SearchFilter> searchFilters) {
        // Fetch remote filters.
        try {
            // The remote query is built from null, so searchFilters only reaches the local
            // fallback; inspiration chooses between the inspirations and filters endpoints.
            if (inspiration) {
                return parseFilters(service.getInspirations(sessionToken, subscriptionId, buildFilterQuery(null)));
            } else {
                return parseFilters(service.getFilters(sessionToken, subscriptionId, buildFilterQuery(null)));
            }
        } catch (IOException ignored) {}
        // Run fall back. Run locally.
        return new RealmSearchProvider().fetchAllFilters(inspiration, searchFilters);
    }

    /**
     * Get product filters.
     * @return product filters.
     */
    @NonNull
    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspiration, @Nullable Collection<SearchFilter> searchFilters) {
        // Only IOException is caught here, so a malformed body that makes Gson throw a runtime
        // exception reaches the caller instead of falling back.
        try {
            if (inspiration) {
                // Run inspiration search.
                return fetchInspirationFilters(searchFilters);
            } else {
                // Run product search.
                return fetchProductFilters(searchFilters);
            }
        } catch (IOException e) {
            Log.e("Variable-SDK", "failed to fetchFilters using local", e);
        }
        // Run fall back. Run locally.
        return new RealmSearchProvider().fetchFilters(inspiration, searchFilters);
    }

    /**
     * Unlike fetchFilters, there is no local fallback, so a non-2xx status reaches the caller as
     * IOException.
     */
    @NonNull
    @WorkerThread
    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(@Nullable Collection<SearchFilter> searchFilters) throws IOException {
        // Build call.
        Call<JsonObject> request = service.getInspirations(sessionToken, subscriptionId, buildFilterQuery(searchFilters));
        return parseFilterValues(request);
    }

    /**
     * This shares parseFilterValues with the inspiration variant and differs only in calling the
     * filters endpoint.
     */
    @NonNull
    @WorkerThread
    @Override
    public Map<String, Collection<String>> fetchProductFilters(@Nullable Collection<SearchFilter> searchFilters) throws IOException {
        // Build call.
        Call<JsonObject> request = service.getFilters(sessionToken, subscriptionId, buildFilterQuery(searchFilters));
        return parseFilterValues(request);
    }

    /**
     * Search for a color.
     * @param search search term.
     * @return search results.
     */
    @NonNull
    @Override
    public List<SearchResult> searchColor(@NonNull ProductSearch search) {
        // Fetch remote products.
        try {
            // Any exception, not just IOException, sends the same search to the local provider's
            // searchColor.
            return searchProducts(search);
        } catch (Exception ignored) {}
        // Run fall back. Run locally.
        return new RealmSearchProvider().searchColor(search);
    }

    /**
     * Search for a text term
     * @param search search term.
     * @return search results.
     */
    @NonNull
    @Override
    public List<SearchResult> searchText(@NonNull ProductSearch search) {
        // Fetch remote products.
        try {
            // This sends the same request body as searchColor; the text term is included only when
            // it is non-empty. On any failure, RealmSearchProvider.searchText runs instead.
            return searchProducts(search);
        } catch (Exception ignored) {}
        // Run fall back. Run locally.
        return new RealmSearchProvider().searchText(search);
    }
}

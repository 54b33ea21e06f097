/*
 * Answers product searches against the product Realm. A color search builds one query over
 * BatchedLabRecord rows: product filters and the inspiration flag, then a 30-unit Lab box around
 * each search color. It scores every candidate with the chosen delta-E, keeps the best match per
 * product, sorts products by distance and returns the page selected by skip and limit. A text
 * search queries OfflineProduct by translated attribute, filters, inspiration flag and sorts, then
 * pages. Filter lookups go to ProductFilterDatabase.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.SearchResult;
import com.welnemex.search.cache.ProductFilterDatabase;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class RealmSearchProvider implements SearchProvider {

    /**
     * Best match found so far for one product: the smallest distance and the composition position
     * that produced it.
     */
    private static class ColorMatch {
        double distance;
        String name;
        int index;

        public ColorMatch(double distance, int index) {
            update(distance, index);
        }

        public void update(double distance, int index) {
            this.distance = distance;
            this.index = index;
        }

        public void update(double distance, int index, String name) {
            this.distance = distance;
            this.index = index;
            this.name = name;
        }
    }



    /**
     * Resolved once at construction; every search opens and closes its own Realm from it.
     */
    private final RealmConfiguration configuration;

    public RealmSearchProvider() {
        configuration = RealmManager.getProductRealmConfiguration( Variable.instance().getConfiguration());
    }

    /**
     * Orders product UUIDs by their stored distance; both keys must be present in matches, or the
     * lookup throws. Ties return 1, so the TreeSet never finds two UUIDs equal; e.g. two products
     * both at 1.5 are both kept.
     */
    private static int compareByDelta(HashMap<String, ColorMatch> matches, String k1, String k2) {

        double v1 = matches.get(k1).distance;
        double v2 = matches.get(k2).distance;
        final int compare = Double.compare(v1, v2);

        //we don't want to drop any of the results
        //since otherwise skip and limit won't work
        return compare == 0 ? 1 : compare;
    }

    /**
     * Matches rows of the given batch, illuminant and observer whose Lab values lie within 30
     * units of the search color on each axis; e.g. L=50 admits stored L from 20 to 80. The box is
     * coarse, and collectMatch applies the exact delta-E threshold afterwards. Its own group lets
     * callers join several filters with or().
     */
    private static RealmQuery<BatchedLabRecord> applyBatchedColorFilter(RealmQuery<BatchedLabRecord> q, BatchedLabColor color, Illuminants ill, Observer obs) {
        return q.beginGroup()
                .equalTo("batch", color.getBatch()).and()
                .between("d50L", (float) color.getL() - 30f, (float) color.getL() + 30f).and()
                .between("d50A", (float) color.getA() - 30f, (float) color.getA() + 30f).and()
                .between("d50B", (float) color.getB() - 30f, (float) color.getB() + 30f).and()
                .equalTo("illuminant", ill.name()).and()
                .equalTo("observer", obs.name())
                .endGroup();
    }

    /**
     * Same box as applyBatchedColorFilter, but fixed to the adjusted batch and centered on a color
     * already converted to the target illuminant.
     */
    private static RealmQuery<BatchedLabRecord> applyAdjustedColorFilter(RealmQuery<BatchedLabRecord> q, LabColor llab, Illuminants ill, Observer obs) {
        return q.beginGroup()
                .equalTo("batch", BatchedLabRecord.ADJUSTED_BATCH).and()
                .between("d50L", (float) llab.getL() - 30f, (float) llab.getL() + 30f).and()
                .between("d50A", (float) llab.getA() - 30f, (float) llab.getA() + 30f).and()
                .between("d50B", (float) llab.getB() - 30f, (float) llab.getB() + 30f).and()
                .equalTo("illuminant", ill.name()).and()
                .equalTo("observer", obs.name())
                .endGroup();
    }

    /**
     * Appends one group of the form (batch1 or batch2 ...) or (adjusted), placing or() only
     * between alternatives so no operator is left dangling. Returns the term's batched colors,
     * possibly null, so the caller can pair each result row with the search color of the same
     * batch.
     */
    private static List<BatchedLabColor> applyColorSearchTerm(RealmQuery<BatchedLabRecord> query, ColorSearchTerm term, Illuminants targetIlluminant, Observer targetObserver) {

        query.beginGroup();
        List<BatchedLabColor> batches = term.getBatchedLabColors(targetIlluminant, targetObserver);
        if (null != batches && !batches.isEmpty()) {

            query.beginGroup();
            for (int i = 0; i < batches.size(); i++) {
                BatchedLabColor batch = batches.get(i);
                applyBatchedColorFilter(query, batch, targetIlluminant, targetObserver);
                if (i + 1 < batches.size()) {
                    query.or();
                }
            }
            query.endGroup();

            // Joins the batched block to the adjusted block only when an adjusted block follows.
            if (term.getAdjustedLabColor() != null) {
                query.or();
            }
        }

        if (term.getAdjustedLabColor() != null) {
            query.beginGroup().equalTo("batch", BatchedLabRecord.ADJUSTED_BATCH);
            // The adjusted color is converted to the target illuminant before the box is built,
            // matching how adjusted rows are scored later.
            LabColor llab = term.getAdjustedLabColor().toLab(targetIlluminant);
            applyAdjustedColorFilter(query, llab, targetIlluminant, targetObserver);
            query.endGroup();
        }

        query.endGroup();

        return batches;
    }

    /**
     * Fetches the available values per filter key and returns an empty map unchanged. Otherwise
     * each requested filter's own values are added to its key's set, and a key absent from the map
     * gets an empty set; e.g. key "finish" selected but not returned maps to {}. The map and its
     * sets must be mutable.
     */
    private Map<String, Collection<String>> loadFilters(boolean bInspiration, Collection<SearchFilter> query) {
        final Map<String, Collection<String>> product_filters = ProductFilterDatabase.queryValuesByKey(Variable.instance().getConfiguration(), bInspiration, query);

        if(product_filters.size() == 0)
            return product_filters;

        for (SearchFilter filter: query) {
            Collection<String> vals = product_filters.get(filter.getKey());

            if (vals == null) {
                product_filters.put(filter.getKey(), new HashSet<String>());
            } else {
                vals.addAll(filter.getValues());
            }
        }

        return product_filters;
    }

    /**
     * Scores one row and keeps the best result per product UUID. The distance must be strictly
     * below the maximum, so with a maximum of 3.0 a distance of exactly 3.0 is dropped. A batched
     * row replaces the stored match whenever it is closer; an adjusted row does so only while the
     * stored match has no name.
     */
    private void collectMatch(LabColor sanitizedSearchColor, BatchedLabRecord color, ProductSearch searchQuery, HashMap<String, ColorMatch> matches) {

        final double distance = color.compare(searchQuery.getColorDeltaType(), sanitizedSearchColor);
        if(!(distance < searchQuery.getMaximumAcceptableDeltaE()))
            return;

        ColorMatch currentBestMatch = matches.get(color.getProductUuid());
        if(currentBestMatch == null) {
            matches.put(color.getProductUuid(), new ColorMatch(distance, color.getIndexValue()));
        } else {
            if((!color.getBatch().equals(BatchedLabRecord.ADJUSTED_BATCH) || color.getBatch().equals(BatchedLabRecord.ADJUSTED_BATCH) && null == currentBestMatch.name) && distance < currentBestMatch.distance) {
                currentBestMatch.update(distance, color.getIndexValue());
            }


        }
    }

    /**
     * Loads every filter for the chosen product kind and logs the elapsed time.
     */
    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean bInspiration, Collection<SearchFilter> query) {
        long st = System.currentTimeMillis();
        final Collection<SearchFilter> filters = ProductFilterDatabase.loadFilters(Variable.instance().getConfiguration(), bInspiration);
        Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + bInspiration + " took: " + (System.currentTimeMillis() - st) + " ms");
        return filters;
    }

    /**
     * Routes by the flag to the inspiration or product variant, both of which end in loadFilters.
     */
    @Override
    public Map<String, Collection<String>> fetchFilters(boolean bInspiration, Collection<SearchFilter> query) {
        if(bInspiration)
            return fetchInspirationFilters(query);
        else
            return fetchProductFilters(query);
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> query) {
        return loadFilters(true, query);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> query) {
        return loadFilters(false, query);
    }

    /**
     * Runs one Realm query for candidate rows, scores them in memory, sorts products by distance
     * and returns the requested page. Products are detached with copyFromRealm because the Realm
     * closes on return.
     */
    @Override
    public List<SearchResult> searchColor(ProductSearch searchQuery) {
        try(final Realm realm = Realm.getInstance(configuration)) {
                RealmQuery<BatchedLabRecord> query = realm.where(BatchedLabRecord.class);

                // Each filter adds a group requiring its key and one of its values on a linked
                // product; the groups follow each other without or(), so Realm joins them with
                // and.
                if( !searchQuery.getSearchFilters().isEmpty() ) {
                    query.and().beginGroup();
                    for(SearchFilter f : searchQuery.getSearchFilters()) {
                        query.beginGroup()
                                .equalTo("products.filters.key", f.getKey())
                                .in("products.filters.val", f.toValuesArray())
                                .endGroup();
                    }
                    query.endGroup();
                }

                // Null leaves both inspiration and regular products in scope.
                if(searchQuery.isInspirationSearch() != null) {
                    query = query.beginGroup()
                            .equalTo("products.isInspiration", searchQuery.isInspirationSearch())
                            .endGroup();
                }

                final List<BatchedLabColor> searches = applyColorSearchTerm(query, searchQuery.getColorSearchTerm(), searchQuery.getTargetIlluminant(), searchQuery.getTargetObserver());
                RealmResults<BatchedLabRecord> allResults = query.findAll();

                //the tuple contains uuid, distance, index
                final HashMap<String, ColorMatch> matchesByUUID = new HashMap<>(searchQuery.getLimit() * 3);
                final LabColor adjustedColor = searchQuery.getColorSearchTerm().getAdjustedLabColor();
                // Converted once to the target illuminant so every adjusted row is scored against
                // the same color; null when the term has no adjusted color.
                final LabColor sanitizedSearchColor = adjustedColor == null ? null : adjustedColor.toLab(searchQuery.getTargetIlluminant());

                // Adjusted records are measured against the term's adjusted color under the target
                // illuminant. Batched records are measured against the search color of the same
                // batch, converted to that color's own illuminant.
                for (BatchedLabRecord color : allResults) {
                    if(color.getBatch().equals(BatchedLabRecord.ADJUSTED_BATCH)) {
                        collectMatch(sanitizedSearchColor,color,searchQuery,matchesByUUID);
                    } else {
                        if (searches != null) {
                            for (BatchedLabColor s : searches) {
                                // The first search color whose batch name equals the row's scores
                                // it, and break stops a row from being scored twice; rows with no
                                // matching batch are ignored.
                                if (color.getBatch().equals(s.getBatch())) {
                                    LabColor labColor = s.toLab(s.getIlluminant());
                                    collectMatch(labColor, color, searchQuery, matchesByUUID);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Nothing to page: either no match at all, or skip lies beyond the number of
                // matched products.
                if(matchesByUUID.size() == 0)
                    return new ArrayList<>();
                if(searchQuery.getSkip() > matchesByUUID.size())
                    return new ArrayList<>();


                // now sort everything correctly
                TreeSet<String> sortedUUIDList = new TreeSet<String>( (k1,k2) -> compareByDelta(matchesByUUID,k1,k2));
                // Ties land after keys already present, so their order follows HashMap iteration.
                sortedUUIDList.addAll(matchesByUUID.keySet());

                int lowerBound = Math.max(0,searchQuery.getSkip());
                // Inclusive positions of the page; e.g. 12 matches with skip 5 and limit 5 give 5
                // to 9, and skip 10 with limit 5 gives 10 to 11.
                int upperBound = Math.min(matchesByUUID.size()-1, searchQuery.getSkip() + searchQuery.getLimit() - 1);

                int counter = 0;

                // Size hint from the bounds; skip equal to the match count yields 0 and an empty
                // page.
                ArrayList<SearchResult> expandedResults = new ArrayList<>(upperBound-lowerBound+1);
                for(String uuid : sortedUUIDList) {
                    if (counter < lowerBound) {
                        counter++;
                        continue;
                    }

                    if (counter > upperBound) {
                        break;
                    }

                    // Looks up any candidate row linked to this product, then takes that row's
                    // first owner as the returned product.
                    BatchedLabRecord record = allResults.where().equalTo("products.uuid", uuid).findFirst();

                    // a missing product does not use up a slot of the page
                    if(record == null) {
                        continue;
                    }

                    ColorMatch m = matchesByUUID.get(uuid);

                    // The owner is copied out of Realm, while distance and composition position
                    // come from the best match.
                    expandedResults.add(new SearchResult(realm.copyFromRealm( record.getOwner()), m.distance, m.index));

                    counter++;
                }

                return expandedResults;
            }
    }

    /**
     * Filters products by translated attribute text, filter values and inspiration flag, applies
     * the requested sorts, then copies the requested page out of Realm with distance 0.
     */
    @Override
    public List<SearchResult> searchText(ProductSearch searchQuery) {
        try(final Realm realm = Realm.getInstance(configuration)) {
            RealmQuery<OfflineProduct> realmQuery = realm.where(OfflineProduct.class);

            if (!TextUtils.isEmpty(searchQuery.getSearchTerm())) {
                // Realm's like matches the whole value, with ? and * as wildcards, so a term
                // without wildcards matches only an attribute equal to it, ignoring case.
                realmQuery.like("attributes.valTranslated", searchQuery.getSearchTerm(), Case.INSENSITIVE);
            }

            final List<SearchFilter> searchFilters = searchQuery.getSearchFilters();

            if (!searchFilters.isEmpty()) {
                realmQuery.beginGroup();
                for (SearchFilter filter : searchFilters) {
                    realmQuery.beginGroup()
                            .equalTo("filters.key", filter.getKey())
                            .in("filters.val", filter.toValuesArray())
                            .endGroup();
                }
                realmQuery.endGroup();
            }

            if (searchQuery.isInspirationSearch() != null) {
                realmQuery = realmQuery.beginGroup()
                        .equalTo("isInspiration", searchQuery.isInspirationSearch())
                        .endGroup();
            }

            Map<String, Boolean> sorts = searchQuery.getSorts();
            if (sorts.size() > 0) {
                String[] fieldNames = new String[sorts.size()];
                Sort[] sortDirections = new Sort[fieldNames.length];

                Iterator<Map.Entry<String, Boolean>> valueIterator = sorts.entrySet().iterator();
                // Entries become sort keys in map iteration order, the first one primary. Each key
                // is lower-cased and "vendor order" is rewritten, e.g. "Vendor Order" becomes
                // "vendorOrder"; true means ascending.
                for (int field = 0; valueIterator.hasNext(); field++) {
                    Map.Entry<String, Boolean> sort = valueIterator.next();

                    fieldNames[field] = sort.getKey().toLowerCase().replace("vendor order", "vendorOrder");

                    if (sort.getValue()) {
                        sortDirections[field] = Sort.ASCENDING;
                    } else {
                        sortDirections[field] = Sort.DESCENDING;
                    }
                }
                realmQuery.sort(fieldNames, sortDirections);
            }

            long query_st = System.currentTimeMillis();
            RealmResults<OfflineProduct> allResults = realmQuery.findAll();
            Log.d("Variable-SDK", "executed query " + (System.currentTimeMillis() - query_st) + " ms");

            // Skip equal to the size passes this check and yields an empty page below.
            if (searchQuery.getSkip() > allResults.size()) {
                return new ArrayList<SearchResult>();
            }

            final LinkedList<SearchResult> expandedResults;

            long st = System.currentTimeMillis();
            expandedResults = new LinkedList<SearchResult>();
            // Inclusive end; e.g. 7 results with skip 0 and limit 20 give indices 0 to 6.
            final int upperBound = Math.min(allResults.size() - 1, searchQuery.getSkip() + searchQuery.getLimit() - 1);

            for (int i = Math.max(0, searchQuery.getSkip()); i <= upperBound; i++) {
                OfflineProduct p = allResults.get(i);
                // Distance is 0 because text results are not ranked by color.
                expandedResults.addLast(new SearchResult(realm.copyFromRealm(p), 0));
            }
            Log.d("Variable-SDK", "limit_and_skip took: " + (System.currentTimeMillis() - st) + " ms");

            return expandedResults;
        }
    }
}

package com.welnemex.search.cache;

import com.welnemex.search.SearchFilter;

import java.util.Collection;

/**
 * Builds SQL that returns the distinct key and translated value of every filter row belonging to
 * products that match all the given filters; its one parameter is the inspiration flag.
 */
class FilterSqlBuilder {
    static StringBuilder buildQuery(Collection<SearchFilter> filters) {
        StringBuilder builder = new StringBuilder("SELECT DISTINCT "
                + "   filterKey, translatedValue "
                + " FROM "
                + " product_filters "
                + "    INNER JOIN "
                + "( ");
        // With no filters, every product matches.
        if (filters.isEmpty()) {
            builder.append("SELECT productUUID FROM product_filters");
        }
        int count = 0;
        for (SearchFilter filter : filters) {
            appendFilterQuery(filter, builder);
            count++;
            // INTERSECT goes only between filter subqueries, so a product must match every filter.
            // Within one filter, the IN list means any of its values matches.
            if (count < filters.size()) {
                builder.append(" INTERSECT ");
            }
        }
        builder.append(" ) t ON t.productUUID = product_filters.productUUID WHERE product_filters.isInspiration = ?");
        return builder;
    }

    static final void appendFilterQuery(SearchFilter filter, StringBuilder builder) {
        builder.append("SELECT productUUID FROM product_filters WHERE hash IN ( ");
        int index = 0;
        for (Long hash : filter.toValuesHashArray()) {
            // The comma goes before every hash except the first.
            if (index++ != 0) {
                builder.append(" , ");
            }
            builder.append(hash);
        }
        builder.append(" ) ");
    }
}

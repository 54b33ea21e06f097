/*
 * Stores product filter rows (value hash, key and value with their translations, product UUID,
 * inspiration flag) in one SQLite table per package id, and reads them back two ways. Static
 * helpers create a fresh helper for each call and close it through try-with-resources, while the
 * instance methods open and close the writable database themselves on every call. loadFilters
 * groups each distinct key/value pair into a SearchFilter per key, and queryValuesByKey runs
 * FilterSqlBuilder's SQL to find which translated values remain among products matching the active
 * filters. The inspiration flag is written as 1 or 0 and queried as the string "1" or "0".
 */
package com.welnemex.search.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.search.SearchFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ProductFilterDatabase extends SQLiteOpenHelper implements AutoCloseable {
    public ProductFilterDatabase(Configuration configuration) {
        // The name comes from getDatabaseName, so each package id gets its own database file; the
        // version is 1 and the cursor factory is null.
        super(configuration.getApplicationContext(),
                ProductFilterDatabase.getDatabaseName(configuration),
                null,
                1);
    }

    public static Collection<SearchFilter> loadFilters(Configuration configuration, boolean isInspiration) {
        // Keyed by filterKey so that rows sharing a key accumulate in a single SearchFilter.
        Map<String, SearchFilter> map = new HashMap<>();
        try (ProductFilterDatabase productDatabase = new ProductFilterDatabase(configuration)) {
            try (SQLiteDatabase database = productDatabase.getReadableDatabase();
                 Cursor cursor = database.rawQuery(" SELECT DISTINCT    filterKey,    filterValue,    translatedKey,    translatedValue" +
                         "  FROM product_filters WHERE isInspiration = ? ORDER BY filterKey, filterValue ASC", new String[]{isInspiration ? "1" : "0"});) {
                // When moveToFirst is false there are no rows for this flag, and control falls
                // through to the empty list at the end.
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(0);
                        SearchFilter filter = map.get(key);
                        if (filter == null) {
                            filter = new SearchFilter(key);
                            map.put(key, filter);
                        }
                        // Column indexes follow the SELECT order: 1 is filterValue, 2 is
                        // translatedKey and 3 is translatedValue.
                        filter.add(new ProductKeyValue(key, cursor.getString(1), cursor.getString(2), cursor.getString(3), true));
                    }
                    while (cursor.moveToNext());
                    // Returning here still runs every enclosing try-with-resources, so the cursor,
                    // the database and the helper are closed before the caller gets the values.
                    return map.values();
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Maps each filterKey to the translated values found on products that match every active
     * filter; with no active filters the subquery selects all products, so every value stored
     * under the flag appears, and the HashSet keeps each value once per key.
     */
    public static Map<String, Collection<String>> queryValuesByKey(Configuration configuration, boolean isInspiration, Collection<SearchFilter> activeFilters) {
        Map<String, Collection<String>> map = new HashMap<>();
        try (ProductFilterDatabase productDatabase = new ProductFilterDatabase(configuration)) {
            StringBuilder builder = FilterSqlBuilder.buildQuery(activeFilters);
            // Not listed in a try-with-resources; closing the helper at the end of the outer try
            // also closes the database it opened.
            SQLiteDatabase database = productDatabase.getReadableDatabase();
            try (Cursor cursor = database.rawQuery(builder.toString(), new String[]{isInspiration ? "1" : "0"});) {
                if (cursor.moveToFirst()) {
                    do {
                        String filterKey = cursor.getString(0);
                        String value = cursor.getString(1);
                        Collection<String> values = map.get(filterKey);
                        if (values == null) {
                            values = new HashSet<>();
                            map.put(filterKey, values);
                        }
                        values.add(value);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Any failure, including a malformed query, is printed and the map built so far,
            // possibly empty, is returned.
            ex.printStackTrace();
        }
        return map;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The same table the downloaded database holds, empty until the first download.
        db.execSQL("CREATE TABLE product_filters (hash INTEGER, filterKey TEXT, translatedKey TEXT,"
                + " filterValue TEXT, translatedValue TEXT, productUUID TEXT, isInspiration INTEGER)");
    }

    private <T extends ProductAttribute> void insertAttributes(SQLiteDatabase db, String productUuid, boolean isInspiration, Collection<T> attributes) {
        StringBuilder builder = new StringBuilder("INSERT INTO product_filters"
                + " ( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration )"
                + "  VALUES ");
        // Seven bound arguments per attribute, laid out row by row; three attributes give 21
        // arguments, matching three placeholder groups in the same order.
        Object[] args = new Object[attributes.size() * 7];
        int i = 0;
        for (T attribute : attributes) {
            // every row but the first is preceded by a separator
            if (i > 6) {
                builder.append(",");
            }
            builder.append("( ?, ?, ?, ?, ?, ?, ?)");
            // Fills the hash column, which FilterSqlBuilder's hash IN lists are compared against.
            args[i++] = ProductAttribute.hashCode(attribute);
            args[i++] = attribute.getKey();
            args[i++] = attribute.getTranslatedKey();
            args[i++] = attribute.getValue();
            args[i++] = attribute.getTranslatedValue();
            args[i++] = productUuid;
            args[i++] = isInspiration ? 1 : 0;
        }
        // The whole batch is one statement inside a single transaction, ended even when it throws.
        db.beginTransaction();
        try {
            db.execSQL(builder.toString(), args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void ensureCreated(Configuration configuration) {
        // opening the writable database is enough to create the file
        try (ProductFilterDatabase productDatabase = new ProductFilterDatabase(configuration);
             SQLiteDatabase database = productDatabase.getWritableDatabase();
        ) {

        }
    }

    public static final File getDatabaseFile(Configuration configuration) {
        // Uses the same name as getDatabaseName, resolved inside the app's database directory.
        return configuration.getApplicationContext().getDatabasePath(String.format("%s_filters.db", configuration.getPackageId()));
    }

    public static final String getDatabaseName(Configuration configuration) {
        return String.format("%s_filters.db", configuration.getPackageId());
    }

    public void clearFilters() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // If the delete throws an SQLiteException, the transaction is never marked successful,
            // so endTransaction rolls it back and the method returns normally.
            db.beginTransaction();
            db.execSQL(" DELETE FROM product_filters; ");
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void insertAttribute(String productUuid, boolean isInspiration,
                                ProductAttribute attribute) {
        // Each call opens the writable database, runs one single-row insert and closes the
        // database again.
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            db.execSQL(""
                            + "INSERT INTO product_filters"
                            + " ( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration ) "
                            + " VALUES ( ?, ?, ?, ?, ?, ?, ?);",
                    new Object[]{
                            ProductAttribute.hashCode(attribute),
                            attribute.getKey(),
                            attribute.getTranslatedKey(),
                            attribute.getValue(),
                            attribute.getTranslatedValue(),
                            productUuid,
                            isInspiration ? 1 : 0});
        }
    }

    public <T extends ProductAttribute> void bulkInsert(String productUuid,
                                                        boolean isInspiration,
                                                        Collection<T> attributes) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            insertAttributes(db, productUuid, isInspiration, attributes);
        } catch (Exception ex) {
            // Errors are logged under the "Variable-SDK" tag and not rethrown, so the caller is
            // not told when the batch fails.
            Log.e("Variable-SDK", "bulkInsert error", ex);
        }
    }


    @Override
    public void close() {
        // Delegates to SQLiteOpenHelper.close, which also serves as AutoCloseable.close when the
        // helper is used in try-with-resources.
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Exposes the two tables of DatabaseHelper to other components through the ContentProvider
 * interface. Every operation maps the URI's last path segment to a table with tableFor and works
 * on the shared helper's database. Insert, update and delete then notify observers of that URI,
 * and query registers its cursor for those notices. Failures are handled differently: delete and
 * insert log them and return 0 or null, update logs and rethrows, and query lets the exception
 * reach the caller.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class DatabaseProvider extends ContentProvider{
	private static final String TAG = DatabaseProvider.class.getCanonicalName();

	// Data objects
	DatabaseHelper databaseHelper;
	
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
        // Stays 0 when tableFor or the delete throws.
        int count=0;
        
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            String tableName = tableFor(uri);
            count = db.delete(tableName, where, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and the value also stays -1 if tableFor
		// throws. Either way, no notification is sent and null is returned.
		long rowID = -1;
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            String tableName = tableFor(uri);
            rowID = db.insert(tableName, null, values);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (rowID != -1) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return rowUri;
        }
		return null;
	}

	@Override
	public boolean onCreate() {
		// Uses the same single helper instance that direct callers of DatabaseHelper use.
		databaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableFor(uri));
        // Identical result rows come back only once; a projection that includes _id never has
        // identical rows.
        builder.setDistinct(true);
        builder.setStrict(true);
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        // The cursor is told of later notifyChange calls on the same URI from insert, update or
        // delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
        int count = 0;
        
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            String tableName = tableFor(uri);
            count = db.update(tableName, values, where, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Unlike delete and insert, update passes the failure on after logging it.
            throw e;
        }
        return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * For example, a URI ending in /scan_list gives scan_list; any other last segment throws.
	 */
	private static String tableFor(Uri uri) {
		String name = uri.getLastPathSegment();
		if (DatabaseHelper.TABLE_SCAN_LIST.equals(name) || DatabaseHelper.TABLE_LIBRARY_LIST.equals(name)) {
			return name;
		}
		throw new IllegalArgumentException("Unknown table: " + name);
	}
}

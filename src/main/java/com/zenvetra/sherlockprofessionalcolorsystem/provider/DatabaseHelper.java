/*
 * Holds the app's SQLite database of two tables, library entries and saved scans, and turns their
 * rows into SherlockLibrarySample objects. getInstance hands out one helper per process, built on
 * the application context, and the content provider in this package uses that same helper.
 * SQLiteOpenHelper calls onCreate, which runs createTables, for a new file, and onUpgrade for an
 * older version, so the schema is ready before any read or delete runs. Each read or clear method
 * takes the database from getWritableDatabase, runs its statement and closes it, and the next call
 * reopens it through the helper.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    // Table name
	public static final String TABLE_SCAN_LIST = "scan_list";
	/**
	 * Both table names also serve as the last URI path segment that DatabaseProvider maps to a
	 * table.
	 */
	public static final String TABLE_LIBRARY_LIST = "library_list";
	/**
	 * Created on the first getInstance call and reused after that; nothing in this class resets
	 * it.
	 */
	private static DatabaseHelper sInstance;
	
    private static String DB_NAME = "sherlock.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. onUpgrade handles only
     * stored versions 1 and 2, so a higher value needs its own branch there, or an existing
     * version 3 database is left unchanged.
     */
    private static int DB_VERSION = 3;
    
    private static final String CREATE_TABLE = "create table ";
    private static final String OPEN_PARENTHESES = "(";
    
    public static final String DATA_NULL = "null";
    /**
     * Each type fragment carries the trailing comma separator. The _END variants instead close the
     * column list and the statement, so the last column of a table must use an _END fragment.
     */
    public static final String DATA_INTEGER = " INTEGER, ";
    public static final String DATA_FLOAT = " FLOAT, ";
    public static final String DATA_LONG = " LONG, ";
    public static final String DATA_TEXT = " TEXT, ";
    public static final String DATA_TEXT_END = " TEXT ); ";
    public static final String DATA_TEXT_DEFAULT_NULL = " TEXT DEFAULT NULL, ";
    public static final String DATA_INTEGER_END = " INTEGER ); ";
    
    public static final String DATA_INT_PK = " INTEGER PRIMARY KEY, ";
    public static final String DATA_INT_AUTO_INC = " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Fragments for building conditions with a quoted value; for example "save_name" +
     * STRING_EQUAL_SLASH + "a" + STRING_SLASH yields save_name = "a".
     */
    public static final String STRING_AND = " and ";
    public static final String STRING_SLASH_AND = "\" and ";
    public static final String STRING_EQUAL_SLASH = " = \"";
    public static final String STRING_NOT_EQUAL_SLASH = " != \"";
    public static final String STRING_EQUAL = " = ";
    public static final String STRING_SLASH = "\"";
    
    Context context;

    /**
     * Private so that instances come only from getInstance; the null factory gives the default
     * cursor class.
     */
    private DatabaseHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }
    
	/**
	 * Synchronized so that two threads making the first call cannot create two helpers for the
	 * same file. Storing the application context keeps the helper from holding on to whatever
	 * context the caller passed.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}

		return sInstance;
	}
	
	/**
	 * Runs only when the file has no database yet, and creates both tables at the current schema.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	/**
	 * The two branches are exclusive. A version 1 database gets only the added columns below, a
	 * version 2 database gets only the rebuild, and neither path runs the other.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			// SQLite adds one column per ALTER TABLE statement, so each new column needs its own
			// statement; the scan table also gains save_name here.
			db.execSQL("ALTER TABLE " + TABLE_LIBRARY_LIST + " ADD COLUMN lab_reader2_value1 FLOAT;");
			db.execSQL("ALTER TABLE " + TABLE_LIBRARY_LIST + " ADD COLUMN lab_reader2_value2 FLOAT;");
			db.execSQL("ALTER TABLE " + TABLE_LIBRARY_LIST + " ADD COLUMN lab_reader2_value3 FLOAT;");
			
			db.execSQL("ALTER TABLE " + TABLE_SCAN_LIST + " ADD COLUMN lab_reader2_value1 FLOAT;");
			db.execSQL("ALTER TABLE " + TABLE_SCAN_LIST + " ADD COLUMN lab_reader2_value2 FLOAT;");
			db.execSQL("ALTER TABLE " + TABLE_SCAN_LIST + " ADD COLUMN lab_reader2_value3 FLOAT;");
			db.execSQL("ALTER TABLE " + TABLE_SCAN_LIST + " ADD COLUMN save_name VARCHAR(255);");
		} else if (oldVersion == 2) {
            // A version 2 database keeps its saved scans and library rows: both tables are
            // rebuilt with the current schema, and the columns the old ones share with it are
            // copied over.
            db.execSQL("ALTER TABLE " + TABLE_SCAN_LIST + " RENAME TO old_" + TABLE_SCAN_LIST);
            // Renaming first frees both names, because createTables issues a plain create table
            // that fails if a table of that name still exists.
            db.execSQL("ALTER TABLE " + TABLE_LIBRARY_LIST + " RENAME TO old_" + TABLE_LIBRARY_LIST);

            onCreate(db);
            for (String table : new String[] {TABLE_SCAN_LIST, TABLE_LIBRARY_LIST}) {
                // LIMIT 0 returns no rows but still reports the column names, which is all the
                // copy needs.
                Cursor oldTable = db.rawQuery("SELECT * FROM old_" + table + " LIMIT 0", null);
                Cursor newTable = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
                List<String> columns = new ArrayList<>(Arrays.asList(newTable.getColumnNames()));
                // retainAll keeps the new table's column order and drops any column the old table
                // lacks. For example, if old_scan_list has no image_filename, that column is left
                // out of the copy and copied rows get NULL in it.
                columns.retainAll(Arrays.asList(oldTable.getColumnNames()));
                // Both cursors are closed before the copy, since only their column names were
                // needed.
                oldTable.close();
                newTable.close();
                String list = TextUtils.join(", ", columns);
                // Builds one statement such as INSERT INTO scan_list (_id, data_readed, ...)
                // SELECT _id, data_readed, ... FROM old_scan_list. Copying _id keeps row ids
                // unchanged, so ids held elsewhere, such as those passed to clearSingleSavedScan,
                // still match.
                db.execSQL("INSERT INTO " + table + " (" + list + ") SELECT " + list + " FROM old_" + table);
                // Each old table is dropped only after its rows are inserted, one table at a time.
                db.execSQL("DROP TABLE old_" + table);
            }
		}
	}

	/**
	 * Builds each CREATE statement by appending a column name and a type fragment in turn, so the
	 * append order is the table's column order. The library statement starts like create table
	 * library_list(_id INTEGER PRIMARY KEY, data_readed TEXT, ... and ends with
	 * swatch_category_value TEXT ); .
	 */
	private void createTables(SQLiteDatabase db){
		StringBuffer sb = new StringBuffer();
		
		/*	Library List
		 *
		 *	ID, Data Readed, Color Ref1, Color Ref2, Color Code1, Color Code2,
		 *	Lab Value1, Lab Value2, Lab Value3, Lab Reader2 Value1, Lab Reader2 Value2, Lab Reader2 Value3,
		 *	Thinner/Addictive Quantity, Thinner Quantity, Colors (1 - 14), Sample Total Weight, Customer Info, Manufacturer Info, Swatch Category Info
		 *
		 */		
		sb.append(CREATE_TABLE).append(TABLE_LIBRARY_LIST).append(OPEN_PARENTHESES);
		// INTEGER PRIMARY KEY makes _id the rowid, so SQLite assigns it on insert when none is
		// given. Without AUTOINCREMENT, an emptied table starts again at 1.
		sb.append("_id").append(DATA_INT_PK);
		sb.append("data_readed").append(DATA_TEXT);
		sb.append("color_ref1").append(DATA_TEXT);
		sb.append("color_ref2").append(DATA_TEXT);
		sb.append("color_code1").append(DATA_TEXT);
		sb.append("color_code2").append(DATA_TEXT);
		
		sb.append("lab_value1").append(DATA_FLOAT);
		sb.append("lab_value2").append(DATA_FLOAT);
		sb.append("lab_value3").append(DATA_FLOAT);
		
		sb.append("lab_reader2_value1").append(DATA_FLOAT);
		sb.append("lab_reader2_value2").append(DATA_FLOAT);
		sb.append("lab_reader2_value3").append(DATA_FLOAT);
		
		sb.append("addictive_quantity").append(DATA_FLOAT);
		sb.append("thinner_quantity").append(DATA_FLOAT);
		
		// Color setting within the library entry
		sb.append("color0").append(DATA_FLOAT);
		sb.append("color1").append(DATA_FLOAT);
		sb.append("color2").append(DATA_FLOAT);
		sb.append("color3").append(DATA_FLOAT);
		sb.append("color4").append(DATA_FLOAT);
		sb.append("color5").append(DATA_FLOAT);
		sb.append("color6").append(DATA_FLOAT);
		sb.append("color7").append(DATA_FLOAT);
		sb.append("color8").append(DATA_FLOAT);
		sb.append("color9").append(DATA_FLOAT);
		sb.append("color10").append(DATA_FLOAT);
		sb.append("color11").append(DATA_FLOAT);
		sb.append("color12").append(DATA_FLOAT);
		sb.append("color13").append(DATA_FLOAT);
		
		sb.append("sample_total_weight").append(DATA_FLOAT);
		
		sb.append("customer_id").append(DATA_INTEGER);
		sb.append("customer_name").append(DATA_TEXT);
		sb.append("manufacturer_id").append(DATA_INTEGER);
		sb.append("manufacturer_name").append(DATA_TEXT);
		sb.append("swatch_category_id").append(DATA_INTEGER);
		// A new library column must go before this one or take over the _END fragment; otherwise
		// the statement will not parse.
		sb.append("swatch_category_value").append(DATA_TEXT_END);
		
		db.execSQL(sb.toString());
		
		/*	Scan List
		 *
		 *	Save Name, Saved Date, ID, Data Readed, Color Ref1, Color Ref2, Color Code 1, Color Code 2,
		 *	L*a*bE Data	(lab_value1-3)(scan_l, scan_a, scan_b, scan_delta)
		 *	Lab Reader2 Value1, Lab Reader2 Value2, Lab Reader2 Value3, Addictive Quantity, Thinner Quantity, Color0-13, Sample Total Weight,
		 *	Customer Info, Manufacturer Info, Swatch Category Info,
		 *	User Dosage, User Id, Units Metric, Saved Image Path
		 *
		 */	
		sb = new StringBuffer();
		// The scan table repeats the library columns in the same order up to swatch_category_value
		// and then adds the scan-only columns. This lets getAllSavedScans read the shared part
		// with the same code as getAllSavedLibrarySamples.
		sb.append(CREATE_TABLE).append(TABLE_SCAN_LIST).append(OPEN_PARENTHESES);
		sb.append("_id").append(DATA_INT_PK);
		sb.append("data_readed").append(DATA_TEXT);
		sb.append("color_ref1").append(DATA_TEXT);
		sb.append("color_ref2").append(DATA_TEXT);
		sb.append("color_code1").append(DATA_TEXT);
		sb.append("color_code2").append(DATA_TEXT);
		
		sb.append("lab_value1").append(DATA_FLOAT);
		sb.append("lab_value2").append(DATA_FLOAT);
		sb.append("lab_value3").append(DATA_FLOAT);
		
		sb.append("lab_reader2_value1").append(DATA_FLOAT);
		sb.append("lab_reader2_value2").append(DATA_FLOAT);
		sb.append("lab_reader2_value3").append(DATA_FLOAT);
		
		sb.append("addictive_quantity").append(DATA_FLOAT);
		sb.append("thinner_quantity").append(DATA_FLOAT);
		
		// Color setting within the scan entry
		sb.append("color0").append(DATA_FLOAT);
		sb.append("color1").append(DATA_FLOAT);
		sb.append("color2").append(DATA_FLOAT);
		sb.append("color3").append(DATA_FLOAT);
		sb.append("color4").append(DATA_FLOAT);
		sb.append("color5").append(DATA_FLOAT);
		sb.append("color6").append(DATA_FLOAT);
		sb.append("color7").append(DATA_FLOAT);
		sb.append("color8").append(DATA_FLOAT);
		sb.append("color9").append(DATA_FLOAT);
		sb.append("color10").append(DATA_FLOAT);
		sb.append("color11").append(DATA_FLOAT);
		sb.append("color12").append(DATA_FLOAT);
		sb.append("color13").append(DATA_FLOAT);
		
		sb.append("sample_total_weight").append(DATA_FLOAT);
		
		sb.append("customer_id").append(DATA_INTEGER);
		sb.append("customer_name").append(DATA_TEXT);
		sb.append("manufacturer_id").append(DATA_INTEGER);
		sb.append("manufacturer_name").append(DATA_TEXT);
		sb.append("swatch_category_id").append(DATA_INTEGER);
		// Here swatch_category_value takes a plain TEXT fragment because more columns follow,
		// unlike the library table, where it ends the statement.
		sb.append("swatch_category_value").append(DATA_TEXT);
	
		sb.append("save_date").append(DATA_LONG);
		
		sb.append("scan_l").append(DATA_FLOAT);
		sb.append("scan_a").append(DATA_FLOAT);
		sb.append("scan_b").append(DATA_FLOAT);
		sb.append("scan_delta").append(DATA_FLOAT);
		
		sb.append("user_dose").append(DATA_FLOAT);
		// Stores a flag as an integer; getAllSavedScans turns any value above 0 into true.
		sb.append("units_metric").append(DATA_INTEGER);
		sb.append("user_id").append(DATA_TEXT);
		sb.append("save_name").append(DATA_TEXT);
		// Last scan column, so it carries the closing fragment.
		sb.append("image_filename").append(DATA_TEXT_END);
		
		db.execSQL(sb.toString());
	}

	/**
	 * Returns one sample per library row. The query has no ORDER BY, so the order is whatever
	 * SQLite returns, and an empty table gives an empty list.
	 */
	public ArrayList<SherlockLibrarySample> getAllSavedLibrarySamples(){
		ArrayList<SherlockLibrarySample> samples = new ArrayList<>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "SELECT * FROM " + TABLE_LIBRARY_LIST;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst();
			// On an empty cursor, moveToFirst finds no row and isAfterLast is already true, so the
			// loop body never runs.
			while (!cursor.isAfterLast()) {
				SherlockLibrarySample sample = new SherlockLibrarySample();
				// Columns are looked up by name on every row, so the column order from
				// createTables does not matter here.
				sample.id = cursor.getInt(cursor.getColumnIndex("_id"));
				sample.data_readed = cursor.getString(cursor.getColumnIndex("data_readed"));
				sample.color_ref1 = cursor.getString(cursor.getColumnIndex("color_ref1"));
				sample.color_ref2 = cursor.getString(cursor.getColumnIndex("color_ref2"));
				sample.color_code1 = cursor.getString(cursor.getColumnIndex("color_code1"));
				sample.color_code2 = cursor.getString(cursor.getColumnIndex("color_code2"));
				
				// The three numbered lab columns map to indexes 0 to 2, and color0 to color13
				// below map straight to indexes 0 to 13.
				sample.lab_values[0] = cursor.getFloat(cursor.getColumnIndex("lab_value1"));
				sample.lab_values[1] = cursor.getFloat(cursor.getColumnIndex("lab_value2"));
				sample.lab_values[2] = cursor.getFloat(cursor.getColumnIndex("lab_value3"));
				
				sample.lab_reader2_values[0] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value1"));
				sample.lab_reader2_values[1] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value2"));
				sample.lab_reader2_values[2] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value3"));
				
				sample.addictive_quantity = cursor.getFloat(cursor.getColumnIndex("addictive_quantity"));
				sample.thinner_quantity = cursor.getFloat(cursor.getColumnIndex("thinner_quantity"));
				
				sample.colors[0] = cursor.getFloat(cursor.getColumnIndex("color0"));
				sample.colors[1] = cursor.getFloat(cursor.getColumnIndex("color1"));
				sample.colors[2] = cursor.getFloat(cursor.getColumnIndex("color2"));
				sample.colors[3] = cursor.getFloat(cursor.getColumnIndex("color3"));
				sample.colors[4] = cursor.getFloat(cursor.getColumnIndex("color4"));
				sample.colors[5] = cursor.getFloat(cursor.getColumnIndex("color5"));
				sample.colors[6] = cursor.getFloat(cursor.getColumnIndex("color6"));
				sample.colors[7] = cursor.getFloat(cursor.getColumnIndex("color7"));
				sample.colors[8] = cursor.getFloat(cursor.getColumnIndex("color8"));
				sample.colors[9] = cursor.getFloat(cursor.getColumnIndex("color9"));
				sample.colors[10] = cursor.getFloat(cursor.getColumnIndex("color10"));
				sample.colors[11] = cursor.getFloat(cursor.getColumnIndex("color11"));
				sample.colors[12] = cursor.getFloat(cursor.getColumnIndex("color12"));
				sample.colors[13] = cursor.getFloat(cursor.getColumnIndex("color13"));
				
				sample.sample_total_weight = cursor.getFloat(cursor.getColumnIndex("sample_total_weight"));
				
				// These id and name pairs fill the nested customer, manufacturer and swatch
				// category objects of the sample.
				sample.customer.id = cursor.getInt(cursor.getColumnIndex("customer_id"));
				sample.customer.name = cursor.getString(cursor.getColumnIndex("customer_name"));
				sample.manufacturer.id = cursor.getInt(cursor.getColumnIndex("manufacturer_id"));
				sample.manufacturer.name = cursor.getString(cursor.getColumnIndex("manufacturer_name"));
				sample.swatch_category.id = cursor.getInt(cursor.getColumnIndex("swatch_category_id"));
				sample.swatch_category.value = cursor.getString(cursor.getColumnIndex("swatch_category_value"));
				
				samples.add(sample);
				cursor.moveToNext();
			}
			// Closed after every row has been copied into a sample, and before the database is
			// closed.
			cursor.close();
		}
		
		// Closes the database the helper handed out; the next method call reopens it through
		// getWritableDatabase.
		db.close();
		
		return samples;
	}
	
	/**
	 * Deletes every library row but keeps the table and its schema.
	 */
	public void clearAllSavedLibrarySamples() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM " + TABLE_LIBRARY_LIST);
		db.close();
	}
	
	/**
	 * Uses the same mapping as getAllSavedLibrarySamples for the shared columns, plus the
	 * scan-only columns from save_date to image_filename.
	 */
	public ArrayList<SherlockLibrarySample> getAllSavedScans(){
		ArrayList<SherlockLibrarySample> samples = new ArrayList<>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "SELECT * FROM " + TABLE_SCAN_LIST;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SherlockLibrarySample sample = new SherlockLibrarySample();
				sample.id = cursor.getInt(cursor.getColumnIndex("_id"));
				sample.data_readed = cursor.getString(cursor.getColumnIndex("data_readed"));
				sample.color_ref1 = cursor.getString(cursor.getColumnIndex("color_ref1"));
				sample.color_ref2 = cursor.getString(cursor.getColumnIndex("color_ref2"));
				sample.color_code1 = cursor.getString(cursor.getColumnIndex("color_code1"));
				sample.color_code2 = cursor.getString(cursor.getColumnIndex("color_code2"));
				
				sample.lab_values[0] = cursor.getFloat(cursor.getColumnIndex("lab_value1"));
				sample.lab_values[1] = cursor.getFloat(cursor.getColumnIndex("lab_value2"));
				sample.lab_values[2] = cursor.getFloat(cursor.getColumnIndex("lab_value3"));
				
				sample.lab_reader2_values[0] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value1"));
				sample.lab_reader2_values[1] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value2"));
				sample.lab_reader2_values[2] = cursor.getFloat(cursor.getColumnIndex("lab_reader2_value3"));
				
				sample.addictive_quantity = cursor.getFloat(cursor.getColumnIndex("addictive_quantity"));
				sample.thinner_quantity = cursor.getFloat(cursor.getColumnIndex("thinner_quantity"));
				
				sample.colors[0] = cursor.getFloat(cursor.getColumnIndex("color0"));
				sample.colors[1] = cursor.getFloat(cursor.getColumnIndex("color1"));
				sample.colors[2] = cursor.getFloat(cursor.getColumnIndex("color2"));
				sample.colors[3] = cursor.getFloat(cursor.getColumnIndex("color3"));
				sample.colors[4] = cursor.getFloat(cursor.getColumnIndex("color4"));
				sample.colors[5] = cursor.getFloat(cursor.getColumnIndex("color5"));
				sample.colors[6] = cursor.getFloat(cursor.getColumnIndex("color6"));
				sample.colors[7] = cursor.getFloat(cursor.getColumnIndex("color7"));
				sample.colors[8] = cursor.getFloat(cursor.getColumnIndex("color8"));
				sample.colors[9] = cursor.getFloat(cursor.getColumnIndex("color9"));
				sample.colors[10] = cursor.getFloat(cursor.getColumnIndex("color10"));
				sample.colors[11] = cursor.getFloat(cursor.getColumnIndex("color11"));
				sample.colors[12] = cursor.getFloat(cursor.getColumnIndex("color12"));
				sample.colors[13] = cursor.getFloat(cursor.getColumnIndex("color13"));
				
				sample.sample_total_weight = cursor.getFloat(cursor.getColumnIndex("sample_total_weight"));
				
				sample.customer.id = cursor.getInt(cursor.getColumnIndex("customer_id"));
				sample.customer.name = cursor.getString(cursor.getColumnIndex("customer_name"));
				sample.manufacturer.id = cursor.getInt(cursor.getColumnIndex("manufacturer_id"));
				sample.manufacturer.name = cursor.getString(cursor.getColumnIndex("manufacturer_name"));
				sample.swatch_category.id = cursor.getInt(cursor.getColumnIndex("swatch_category_id"));
				sample.swatch_category.value = cursor.getString(cursor.getColumnIndex("swatch_category_value"));
				
				sample.saveDate = cursor.getLong(cursor.getColumnIndex("save_date"));
				// scan_l, scan_a and scan_b fill scanLab indexes 0 to 2, and scan_delta goes to
				// deltaE.
				sample.scanLab[0] = cursor.getFloat(cursor.getColumnIndex("scan_l"));
				sample.scanLab[1] = cursor.getFloat(cursor.getColumnIndex("scan_a"));
				sample.scanLab[2] = cursor.getFloat(cursor.getColumnIndex("scan_b"));
				sample.deltaE = cursor.getFloat(cursor.getColumnIndex("scan_delta"));
				sample.userDosage = cursor.getFloat(cursor.getColumnIndex("user_dose"));
				
				// For example, a stored 1 gives true and a stored 0 gives false.
				sample.unitsMetric = (cursor.getInt(cursor.getColumnIndex("units_metric")) > 0);
				sample.userId = cursor.getString(cursor.getColumnIndex("user_id"));
				sample.imagePath = cursor.getString(cursor.getColumnIndex("image_filename"));
				// Any exception from reading save_name is swallowed. saveName keeps whatever the
				// sample already held, and the row is still added.
				try {
					sample.saveName = cursor.getString(cursor.getColumnIndex("save_name"));
				} catch (Exception e) {
					// Do Nothing.
				}
				
				samples.add(sample);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		db.close();
		
		return samples;
	}
	
	/**
	 * Deletes every saved scan but keeps the table.
	 */
	public void clearAllSavedScans() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM " + TABLE_SCAN_LIST);
		db.close();
	}
	
	public void clearSingleSavedScan(int id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Locale.US keeps the digits ASCII whatever the device locale. For example, id 42 gives
		// DELETE FROM scan_list WHERE _id = 42, and an id with no row deletes nothing.
		db.execSQL("DELETE FROM " + TABLE_SCAN_LIST + " WHERE _id = " + String.format(Locale.US, "%d", id));
		db.close();
	}
}

/*
 * Serves the items SQLite table through Android's ContentProvider: query and update go straight to
 * the database that DatabaseHelper opens, while insert and delete write nothing and return null
 * and 0. Item holds the table name, column names, schema and an insert-SQL builder for callers to
 * share. onCreate must run before query or update, because both read dbHelper. Query registers its
 * cursor for change notifications on the queried URI, and update notifies the URI it was given, so
 * cursors opened on the same URI are told to refresh after each update.
 */
package com.quabefen.client.sql;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class ItemsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.quabefen.spacecat";
    /**
     * Base URI for this authority; Item.CONTENT_URI appends "/items" to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Null until onCreate assigns it.
     */
    private DatabaseHelper dbHelper;

    /**
     * Column and table constants; BaseColumns supplies the _ID key column used in CREATE_QUERY.
     */
    public static class Item implements BaseColumns {
        public static final String TABLE_NAME = "items";

        public static final Uri CONTENT_URI = Uri.parse(ItemsContentProvider.CONTENT_URI + "/" + TABLE_NAME);

        public static final String AD_FREE = "ad_free";

        public static final String TYPE = "type";

        public static final String INSTALLED = "installed";

        /**
         * The SQL column name differs from this field's name, so refer to the column through the
         * constant.
         */
        public static final String PURCHASED = "buyed";

        public static final String NAME = "name";

        public static final String RESOURCE_NAME = "res_name";

        public static final String PRICE = "price";

        public final static String CREATE_QUERY = "CREATE TABLE " + TABLE_NAME
                + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT, "
                + RESOURCE_NAME + " TEXT, "
                + TYPE + " INTEGER, "
                + PURCHASED + " INTEGER, "
                + INSTALLED + " INTEGER, "
                + PRICE + " INTEGER "
                + "); ";
        
        /**
         * getType returns this type for every URI.
         */
        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quabefen.chalkball." + TABLE_NAME;

        // Helper function to build insert queries for the items table.
        public static String createInsert(String name, String resName, int price,
                int type, int installed) {
            // Values are pasted between single quotes with no escaping. The installed flag fills
            // both PURCHASED and INSTALLED. For example, createInsert("x", "r", 10, 2, 1) yields
            // VALUES ('x', 'r', '10', '2', '1', '1' ), and SQLite's INTEGER affinity stores the
            // quoted numbers as integers.
            return "INSERT INTO " +
                    TABLE_NAME + " (" 
                    + NAME  + "," 
                    + RESOURCE_NAME + "," 
                    + PRICE + "," 
                    + TYPE + "," 
                    + PURCHASED + ","
                    + INSTALLED + " "
                    + ") VALUES ("
                    + "'" + name + "', "
                    + "'" + resName + "', "
                    + "'" + price + "', "
                    + "'" + type + "', "
                    + "'" + installed + "', "
                    + "'" + installed + "' "
                    + ")";
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and always reports zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The items is just one type, so let's return what we have.
        return Item.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database itself is opened on the first query or update
        // through getWritableDatabase.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
       
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The uri is not matched, so every query reads the items table.
        qb.setTables(Item.TABLE_NAME);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No GROUP BY or HAVING; a null projection returns all columns.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Make sure that potential listeners are getting notified.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The caller owns the returned cursor and must close it.
        return c;
    }

    /**
     * @param uri The Uri to query.
     * @param values The new values for the selected rows.
     * @param whereClause WHERE clause to use when replacing data.
     * @param whereArgs Where arguments to replace data. 
     * @return The number of rows affected.
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Question marks in whereClause are filled from whereArgs; a null whereClause updates
        // every row.
        int rowsAffected = db.update(Item.TABLE_NAME, values, whereClause,
                whereArgs);
        // Runs after the write, so observers of uri, including cursors registered in query,
        // re-read the new data; a null observer means none is skipped.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }
}

/*
 * Creates and upgrades the SQLite items database. Creation runs the table's create statement and
 * then every preload insert. An upgrade saves the purchase and install flags of rows that have
 * either flag set, rebuilds the table through onCreate, and writes those flags back by item name.
 */
package com.quabefen.client.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabefen.client.GameConfigurationUtility;
import com.quabefen.client.sql.ItemsContentProvider.Item;

import java.util.ArrayList;

/**
 * Opens the database behind ItemsContentProvider: the items table, filled with the preloaded cat
 * skins and spaceship textures.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "items.db";

    public DatabaseHelper(Context context) {
        // Raising GameConfigurationUtility.DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade
        // the next time an older database is opened.
        super(context, DATABASE_NAME, null, GameConfigurationUtility.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Item.CREATE_QUERY);
        for (String insert : GameConfigurationUtility.createPreloadItems()) {
            db.execSQL(insert);
        }
    }

    /**
     * Rebuilds the table with the new version's items. Items bought or installed before keep that
     * state.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<ContentValues> states = new ArrayList<ContentValues>();
        Cursor c = db.query(Item.TABLE_NAME, new String[] { Item.NAME, Item.PURCHASED, Item.INSTALLED },
                Item.PURCHASED + " = ? OR " + Item.INSTALLED + " = ?", new String[] { "1", "1" }, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
            ContentValues cv = new ContentValues();
            cv.put(Item.PURCHASED, c.getInt(1));
            cv.put(Item.INSTALLED, c.getInt(2));
            states.add(cv);
        }
        c.close();

        // The flags must be copied out before this line, since dropping the table discards every
        // row.
        db.execSQL("DROP TABLE IF EXISTS " + Item.TABLE_NAME);
        onCreate(db);
        // An item whose name has no row in the new preload set matches nothing here, so its flags
        // are lost. A row saved as purchased 1, installed 0 comes back with exactly those values.
        for (int i = 0; i < names.size(); i++) {
            db.update(Item.TABLE_NAME, states.get(i), Item.NAME + " = ?", new String[] { names.get(i) });
        }
    }
}

/*
 * Keeps up to three process-wide SQLiteOpenHelper instances, one per slot, each created lazily by
 * its synchronized getter. Only the first call for a slot uses its context, name and version, and
 * later calls return the stored helper and ignore the arguments. onCreate and onUpgrade do
 * nothing, so tables come only from callers such as SqliteRecordStore.createTable.
 */
package app.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * These are static, so every instance sees the same helpers, and a slot stays null until its
     * getter runs.
     */
    private static DatabaseHelper secondaryHelper, primaryHelper, tertiaryHelper;

    private DatabaseHelper(Context context, String name, int version) {
        
        super(context, name, null, version);
    }

    
    public static synchronized DatabaseHelper getSecondaryHelper(Context context, String name, int version) {

         if (secondaryHelper == null) {
            secondaryHelper = new DatabaseHelper(context, name, version);
        }
        return secondaryHelper;
    }

    public static synchronized DatabaseHelper getTertiaryHelper(Context context, String name, int version) {

        if (tertiaryHelper == null) {
            tertiaryHelper = new DatabaseHelper(context, name, version);
        }
        return tertiaryHelper;
    }

    public static synchronized DatabaseHelper getPrimaryHelper(Context context, String name, int version) {

        if (primaryHelper == null) {
            primaryHelper = new DatabaseHelper(context, name, version);
        }
        return primaryHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * This reads the static slot, not this instance, so getSecondaryHelper must have run first.
     * getWritableDatabase opens or creates the file on first use.
     */
    SQLiteDatabase getSecondaryDatabase() {
        return secondaryHelper.getWritableDatabase();
    }

    SQLiteDatabase getTertiaryDatabase() {
        return tertiaryHelper.getWritableDatabase();
    }

    SQLiteDatabase getPrimaryDatabase() {
        return primaryHelper.getWritableDatabase();
    }

}

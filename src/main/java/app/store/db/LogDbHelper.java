/*
 * Owns the log_db database that holds the audit_log table, and keeps one writable handle, opened
 * by open, returned by getDatabase and released by close.
 */
package app.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    public LogDbHelper(Context context) {
        super(context, "log_db.db", null, 1);
    }

    @Override
    public void close() {
        if(database != null) {
            database.close();
            // Clearing the field makes getDatabase return null until open is called again.
            database = null;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void open() {
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        // Dropping first means any upgrade discards existing audit rows. On creation the table
        // does not exist yet, and the resulting failure is ignored.
        try {
            db.execSQL("drop table audit_log");
        } catch (Exception e) {
        }

        sql = String.format("create table audit_log (%s)",
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date INTEGER," +
                "room_type INTEGER(1)," +
                "battery INTEGER(1)," +
                "ng_count INTEGER(1)," +
                "dead_status INTEGER(1)," +
                "room INTEGER," +
                "error INTEGER(1)");
        db.execSQL(sql);
    }
}

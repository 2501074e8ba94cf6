/*
 * Creates and migrates the alv2_key_db database, schema version 14, which holds the alv2_key and
 * aes_key tables. A fresh install runs the upgrade path from version 0. That path builds alv2_key
 * with its five room2 columns and then, because 0 is below 14, builds aes_key. Databases older
 * than version 12 get the room2 columns added and filled from the room2 table, and databases older
 * than version 14 gain aes_key.
 */
package app.store.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class Alv2KeyDbHelper extends SQLiteOpenHelper {
    public Alv2KeyDbHelper(Context context) {
        super(context, "alv2_key_db.db", null, 14);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 selects the create branch; onUpgrade never reads newVersion.
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        if(oldVersion == 0) {
            sql = String.format("create table alv2_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "basic BLOB," +
                    "ext1  BLOB," +
                    "ext2  BLOB," +
                    "free  BLOB," +
                    "pos   BLOB," +
                    "room INTEGER," +
                    "room2_1 INTEGER," +
                    "room2_2 INTEGER," +
                    "room2_3 INTEGER," +
                    "room2_4 INTEGER," +
                    "room2_5 INTEGER," +
                    "ci INTEGER," +
                    "co INTEGER," +
                    "tz INTEGER," +
                    "key_name TEXT," +
                    "created INTEGER");
            db.execSQL(sql);

        } else {
            // Requires the room2 table to exist, since it is read and then dropped here.
            if(oldVersion < 12) {
                db.execSQL("alter table alv2_key add column room2_1 INTEGER default 0");
                db.execSQL("alter table alv2_key add column room2_2 INTEGER default 0");
                db.execSQL("alter table alv2_key add column room2_3 INTEGER default 0");
                db.execSQL("alter table alv2_key add column room2_4 INTEGER default 0");
                db.execSQL("alter table alv2_key add column room2_5 INTEGER default 0");

                Cursor cursor = db.query("alv2_key", new String[]{"_id"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    long alv2Key_id = cursor.getLong(cursor.getColumnIndex("_id"));
                    Cursor cursor2 = db.query("room2", new String[]{"alv2_key_id", "room"}, "alv2_Key_id=?", new String[]{String.valueOf(alv2Key_id)}, null, null, null);
                    // Up to five room2 rows per key are copied; extra rows are skipped and
                    // unfilled slots stay 0, e.g. three rows give r1, r2, r3, 0, 0.
                    long[] rooms = new long[5];
                    int idx = 0;
                    while (cursor2.moveToNext()) {
                        if (idx < 5) {
                            rooms[idx++] = cursor2.getLong(cursor2.getColumnIndex("room"));
                        }
                    }

                    String sql2 = String.format(Locale.US, "update alv2_key set room2_1=?, room2_2=?, room2_3=?, room2_4=?, room2_5=? where %s=?", "_id");
                    // The values are bound as strings; the INTEGER column affinity stores them as
                    // integers.
                    db.execSQL(sql2, new String[]{String.valueOf(rooms[0]), String.valueOf(rooms[1]), String.valueOf(rooms[2]), String.valueOf(rooms[3]), String.valueOf(rooms[4]), String.valueOf(alv2Key_id)});
                    cursor2.close();
                }
                cursor.close();
                sql = "drop table room2";
                db.execSQL(sql);
            }
        }

        // Runs after either branch, so creation and upgrades from versions 1 to 13 all end with
        // aes_key present.
        if(oldVersion < 14) {
            sql = String.format("create table aes_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "mac TEXT," +
                    "key BLOB," +
                    "co INTEGER," +
                    "created INTEGER");
            db.execSQL(sql);

            // Indexes the mac column that AesKey.findByMac and AesKey.update filter on.
            sql = "create index mac_index on aes_key (mac)";
            db.execSQL(sql);
        }
    }
}

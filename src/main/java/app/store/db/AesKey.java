/*
 * Persists per-MAC key bytes with a creation time and an expiry in the aes_key table, through
 * SQLiteDatabase handles supplied by the caller. A fresh object expires one day after creation.
 * findByMac rebuilds one object from the first matching row, insert adds a row, and update
 * rewrites every row sharing the MAC. Alv2Key.deleteExpired prunes expired rows through
 * deleteOlderThan.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class AesKey {
    private static final String TAG = "a";

    private Date created;
    private byte[] key;
    private Date expiry;
    private String mac;

    /**
     * The co column holds the expiry, so this removes rows that expired before date, comparing
     * epoch milliseconds.
     */
    public static void deleteOlderThan(SQLiteDatabase db, Date date) {
        int count = db.delete("aes_key", "co<?", new String[]{String.valueOf(date.getTime())});
        Log.d(TAG, "delete old aes_key count=" + count);
    }

    /**
     * Returns null when no row has this MAC; if several rows match, only the first one the cursor
     * yields is used.
     */
    public static AesKey findByMac(SQLiteDatabase db, String mac) {
        Cursor cursor = db.query("aes_key", null, "mac=?", new String[]{mac}, null, null, null);
        AesKey key = null;
        if(cursor.moveToNext()) {
            key = new AesKey(cursor);
        }
        cursor.close();
        return key;
    }

    public AesKey() {
        created = new Date();
        // 24*3600*1000 = 86,400,000 ms, one day; the int product stays well below
        // Integer.MAX_VALUE.
        expiry = new Date(created.getTime() + 24*3600*1000);
    }

    public AesKey(Cursor cursor) {
        cursor.getLong(cursor.getColumnIndex("_id"));
        mac = cursor.getString(cursor.getColumnIndex("mac"));
        key = cursor.getBlob(cursor.getColumnIndex("key"));
        expiry = new Date(cursor.getLong(cursor.getColumnIndex("co")));
        created = new Date(cursor.getLong(cursor.getColumnIndex("created")));
    }

    public Date getCreated() {
        return created;
    }

    public byte[] getKey() {
        return key;
    }

    public String getMac() {
        return mac;
    }

    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("mac", mac);
        values.put("key", key);
        values.put("co", expiry.getTime());
        values.put("created", created.getTime());

        db.insert("aes_key", null, values);
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("mac", mac);
        values.put("key", key);
        values.put("co", expiry.getTime());
        values.put("created", created.getTime());

        db.update("aes_key", values, "mac=?", new String[]{mac});
    }
}

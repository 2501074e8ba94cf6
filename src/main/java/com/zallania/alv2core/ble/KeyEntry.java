package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.store.db.Alv2Key;

import java.util.List;

/** A stored key as Alv2Service sends it to a lock. */
public class KeyEntry extends Alv2Key {

    public static KeyEntry findById(SQLiteDatabase db, long id) {
        KeyEntry key = null;
        // Only the first matching row is read; with no row for this id the result stays null.
        Cursor cursor = db.query("alv2_key", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToNext()) {
            key = new KeyEntry(cursor);
        }
        cursor.close();
        return key;
    }

    public KeyEntry(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns the entry's own list, not a copy, so changes to it change this entry.
     */
    public List<Long> getRoomIds() {
        return rooms;
    }

    /** The card's four blocks, 28 + 48 + 48 + 96 bytes, as Alv2Key(key, pos) reads them back. */
    public byte[] getCardA() {
        return basic;
    }

    public byte[] getCardB() {
        return ext1;
    }

    public byte[] getCardC() {
        return ext2;
    }

    public byte[] getCardD() {
        return free;
    }

    /** The 2-byte field after check-out, where Alv2Key(key, pos) reads the time zone. */
    public int getLevel() {
        return timeZone;
    }

    /** The byte before the room: the first byte of pos, ahead of its serial text. */
    public byte getFlags() {
        return pos[0];
    }
}

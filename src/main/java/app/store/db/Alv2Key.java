/*
 * Models a stored key record made of fixed-size blobs (basic 28 bytes, ext1 and ext2 48, free 96,
 * pos 48) plus a primary room, up to five extra rooms, check-in and check-out times, a time zone
 * and a name. Records are built from raw byte arrays or from rows of the alv2_key table, and
 * insert writes them back, rejecting blobs of the wrong size. rowId links an object to its row; it
 * is set only by the Cursor constructor or by insert, and delete relies on it. When room is 0, the
 * byte-array and Cursor constructors parse a decimal serial and suffix out of pos.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Alv2Key {

    protected byte[] basic;
    protected Date checkIn;
    protected Date checkOut;
    protected byte[] ext1;
    protected byte[] ext2;
    protected byte[] free;
    protected String keyName;
    protected byte[] pos;
    protected long room;
    protected List<Long> rooms;
    /**
     * Parsed only when room is 0; stays 0 if the digits in pos do not parse.
     */
    protected long serial;
    protected int serialSuffix;
    protected int timeZone;

    /**
     * Zero until loaded from a cursor or assigned by insert, which stores db.insert's result, -1
     * on a failed write.
     */
    protected long rowId;

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("alv2_key", null, null);
    }

    /**
     * One cutoff, an hour before now, serves both tables: keys whose check-out is earlier and AES
     * keys whose expiry is earlier are deleted.
     */
    public static void deleteExpired(SQLiteDatabase db) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -1);

        db.delete("alv2_key", "co<?", new String[]{String.valueOf(calendar.getTime().getTime())});
        AesKey.deleteOlderThan(db, calendar.getTime());
    }

    public static Alv2Key findById(SQLiteDatabase db, long id) {
        Alv2Key key = null;
        Cursor cursor = db.query("alv2_key", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if(cursor.moveToNext()) {
            key = new Alv2Key(cursor);
        }
        cursor.close();
        return key;
    }

    /**
     * Loads every row in table order with no filter, so expired keys are included until
     * deleteExpired runs.
     */
    public static List<Alv2Key> loadAll(SQLiteDatabase db) {
        ArrayList<Alv2Key> list = new ArrayList<>();
        Cursor cursor = db.query("alv2_key", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Alv2Key key = new Alv2Key(cursor);
            list.add(key);
        }
        cursor.close();
        return list;
    }

    public Alv2Key() {
        basic = new byte[28];
        ext1 = new byte[48];
        ext2 = new byte[48];
        free = new byte[96];
        pos = new byte[48];
        rooms = new ArrayList<>();
    }

    public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2) {
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        free = new byte[96];
        pos = new byte[48];
        rooms = new ArrayList<>();
    }

    /**
     * Expects key as 28+48+48+96 = 220 bytes and pos as 48 + 4 + 5*4 + 8 + 8 + 2 + 30 = 120 bytes,
     * both read big-endian by ByteBuffer. A null array or one of any other length leaves its
     * fields unset, and insert then returns -1 because a blob is missing.
     */
    public Alv2Key(byte[] key, byte[] pos) {
        if(key != null && key.length == 220) {
            ByteBuffer bb = ByteBuffer.wrap(key);
            basic = new byte[28];
            bb.get(basic);
            ext1 = new byte[48];
            bb.get(ext1);
            ext2 = new byte[48];
            bb.get(ext2);
            free = new byte[96];
            bb.get(free);
        }
        if(pos != null && pos.length == 120) {
            ByteBuffer bb = ByteBuffer.wrap(pos);
            this.pos = new byte[48];
            bb.get(this.pos);
            room = bb.getInt();
            rooms = new ArrayList<>();
            // All five slots are added here even when zero, unlike the Cursor constructor, which
            // drops zero room ids.
            rooms.add((long)bb.getInt());
            rooms.add((long)bb.getInt());
            rooms.add((long)bb.getInt());
            rooms.add((long)bb.getInt());
            rooms.add((long)bb.getInt());
            checkIn = new Date(bb.getLong());
            checkOut = new Date(bb.getLong());
            timeZone = bb.getShort();
            byte[] bytes = new byte[30];
            bb.get(bytes);
            keyName = ByteUtil.toText(bytes);
            if(room == 0) {
                try {
                    // Bytes 1 to 6 of pos give the serial and bytes 7 to 9 the suffix, as decimal
                    // text in the default charset; e.g. "000123" and "045" give serial 123 and
                    // suffix 45. Any parse failure is swallowed, leaving both at 0.
                    serial = Long.parseLong(new String(this.pos, 1, 6).trim(), 10);
                    serialSuffix = Integer.parseInt(new String(this.pos, 7, 3).trim(), 10);
                } catch (Exception e) {
                }
            }
        }
    }

    public Alv2Key(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        basic = cursor.getBlob(cursor.getColumnIndex("basic"));
        ext1 = cursor.getBlob(cursor.getColumnIndex("ext1"));
        ext2 = cursor.getBlob(cursor.getColumnIndex("ext2"));

        free = cursor.getBlob(cursor.getColumnIndex("free"));

        pos = cursor.getBlob(cursor.getColumnIndex("pos"));
        room = cursor.getLong(cursor.getColumnIndex("room"));

        checkIn = new Date(cursor.getLong(cursor.getColumnIndex("ci")));
        checkOut = new Date(cursor.getLong(cursor.getColumnIndex("co")));
        timeZone = cursor.getInt(cursor.getColumnIndex("tz"));

        keyName = cursor.getString(cursor.getColumnIndex("key_name"));

        // A stored 0 marks an empty slot, so the list holds zero to five entries in column order.
        rooms = new ArrayList<>();
        long r = cursor.getLong(cursor.getColumnIndex("room2_1"));
        if(r != 0) rooms.add(r);
        r = cursor.getLong(cursor.getColumnIndex("room2_2"));
        if(r != 0) rooms.add(r);
        r = cursor.getLong(cursor.getColumnIndex("room2_3"));
        if(r != 0) rooms.add(r);
        r = cursor.getLong(cursor.getColumnIndex("room2_4"));
        if(r != 0) rooms.add(r);
        r = cursor.getLong(cursor.getColumnIndex("room2_5"));
        if(r != 0) rooms.add(r);

        if(room == 0) {
            try {
                serial = Long.parseLong(new String(pos, 1, 6).trim(), 10);
                serialSuffix = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
            } catch (Exception e) {
            }
        }
    }

    public void delete(SQLiteDatabase db) {
        db.delete("alv2_key", "_id=?", new String[]{String.valueOf(rowId)});
    }

    public Date getCheckIn() {
        return checkIn;
    }

    public Date getCheckOut() {
        return checkOut;
    }

    public String getKeyName() {
        return keyName;
    }

    public byte[] getPos() {
        return pos;
    }

    public long getRoomId() {
        return room;
    }

    public List<Long> getRooms() {
        return rooms;
    }

    public long getSerial() {
        return serial;
    }

    public int getSerialSuffix() {
        return serialSuffix;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Each blob must exist at its exact size, or nothing is written and -1 is returned, the same
     * value db.insert returns on failure.
     */
    public long insert(SQLiteDatabase db) {
        if(basic == null || basic.length != 28) return -1;
        if(ext1 == null || ext1.length != 48) return -1;
        if(ext2 == null || ext2.length != 48) return -1;
        if(free == null || free.length != 96) return -1;
        if(pos == null || pos.length != 48) return -1;

        ContentValues values = new ContentValues();

        values.put("basic", basic);
        values.put("ext1", ext1);
        values.put("ext2", ext2);
        values.put("free", free);
        values.put("pos", pos);
        values.put("room", room);

        // Only the first five rooms fit; missing slots are written as 0, which the Cursor
        // constructor reads back as absent.
        if(rooms != null) {
            values.put("room2_1", rooms.size() > 0 ? rooms.get(0) : 0);
            values.put("room2_2", rooms.size() > 1 ? rooms.get(1) : 0);
            values.put("room2_3", rooms.size() > 2 ? rooms.get(2) : 0);
            values.put("room2_4", rooms.size() > 3 ? rooms.get(3) : 0);
            values.put("room2_5", rooms.size() > 4 ? rooms.get(4) : 0);
        }

        // A null date is stored as 0, which reads back as the epoch rather than as null.
        values.put("ci", checkIn == null ? 0 : checkIn.getTime());
        values.put("co", checkOut == null ? 0 : checkOut.getTime());
        values.put("tz", timeZone);

        values.put("key_name", keyName);

        rowId = db.insert("alv2_key", null, values);
        return rowId;
    }

    public void setCheckIn(Date checkIn) {
        this.checkIn = checkIn;
    }

    public void setCheckOut(Date checkOut) {
        this.checkOut = checkOut;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public static class LevelCode {
        // Maps a raw level to the lowest value of its range; -1 for unknown levels.
        public static int normalize(int level) {
            if(level < 0) return -1;
            if(level == 0) return 0;
            if(level == 1) return 1;
            // e.g. 7 → 2, 57 → 11, 150 → 100; the values 200 to 249, 251 to 254 and anything above
            // 255 fall through to -1.
            if(level <= 10) return 2;
            if(level <= 99) return 11;
            if(level <= 199) return 100;
            if(level == 250) return 250;
            if(level == 255) return 255;
            return -1;
        }
    }
}

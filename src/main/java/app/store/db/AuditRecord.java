/*
 * Decodes an 8-byte packed audit entry into a timestamp, room type, battery level, NG count, dead
 * bolt flag, room number and error flag. insert stores these as one row of the audit_log table
 * that LogDbHelper creates.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

public class AuditRecord {
    private Date   date;
    private int    roomType;
    // 4 2ビット：電池残量（0 から3）
    private byte   battery;
    // 4 2ビット：NG回数（0から3回。それ以上は3とする。）
    private int    ngCount;
    // 4 1ビット：デッドボルト状態（0：Dead bolt　OFF　（施錠）　1：Dead bolt　ON　（解錠）
    private boolean deadStatus;

    private long   room;
    private boolean error;

    // Decodes a packed 8-byte audit record; other lengths leave the fields unset.
    public AuditRecord(byte[] data) {
        if(data.length == 8) {
            // The year counts from 2000 in the top 7 bits of byte 0. The month spans the low bit
            // of byte 0 and the top 3 bits of byte 1, e.g. 1 and 010 → 8|2 = 10, set as Calendar
            // month 9.
            int year = (data[0] & 0xff) >>> 1;
            int month = ((data[0] & 0x01) << 3 | (data[1] & 0xff) >>> 5);
            int day = (data[1] & 0x1f);

            int hour = (data[2] & 0xff) >>> 3;
            int minute = ((data[2] & 0x07) << 3 | ((data[3] & 0xff) >>> 5));

            Calendar calendar = Calendar.getInstance();
            calendar.set(year + 2000, month-1, day, hour, minute);
            date = calendar.getTime();

            battery = (byte) ((data[3] & 0x18) >>> 3);
            ngCount = (data[3] & 0x06) >>> 1;
            deadStatus = (data[3] & 0x01) == 0x01;

            roomType = data[4] & 0xff;

            // The room is 20 bits: byte 5, byte 6 and the high nibble of byte 7, e.g. 01 23 45 →
            // 0x01234 = 4660. Bit 0 of byte 7 is the error flag.
            room = (data[5] & 0xff) << 12 |
                   (data[6] & 0xff) << 4 |
                   (data[7] & 0xff) >>> 4;
            error = (data[7] & 0x01) == 0x01;
        }
    }

    public byte getBattery() {
        return battery;
    }

    public Date getDate() {
        return date;
    }

    public long getRoom() {
        return room;
    }

    public int getRoomType() {
        return roomType;
    }

    /**
     * date is null when the constructor got other than 8 bytes, and date.getTime() then throws.
     */
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("date", date.getTime());
        values.put("room_type", roomType);
        values.put("battery", battery);
        values.put("ng_count", ngCount);
        values.put("dead_status", deadStatus ? 1 : 0);
        values.put("room", room);
        values.put("error", error ? 1 : 0);

        db.insert("audit_log", null, values);
    }
}

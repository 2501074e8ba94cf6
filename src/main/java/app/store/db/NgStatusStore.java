/*
 * Holds the last NG status reported as a 16-byte record: error code, room type, SP key number,
 * battery, a packed timestamp and a room number. A single instance is created lazily and loaded
 * from the ng.dat preferences on the first getInstance call. parse replaces the fields in memory,
 * and only save writes them back.
 */
package app.store.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class NgStatusStore {
    private static NgStatusStore instance;

    public static NgStatusStore getInstance(Context context) {
        if(instance == null) {
            instance = new NgStatusStore();
            instance.load(context);
        }
        return instance;
    }

    private int error;
    private int roomType;
    private int spNo;
    private int battery;
    private Date date;
    private long room;

    private NgStatusStore() {}

    public int getBattery() {
        return battery;
    }

    public Date getDate() {
        return date;
    }

    public int getError() {
        return error;
    }

    public long getRoom() {
        return room;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getSpNo() {
        return spNo;
    }

    public void load(Context context) {
        SharedPreferences prefs;

        prefs = context.getSharedPreferences("ng.dat", Context.MODE_PRIVATE);
        error = prefs.getInt("ng.error", 0);
        roomType = prefs.getInt("ng.room_type", 0);
        spNo = prefs.getInt("ng.sp_no", 0);
        // Defaults when nothing is saved: battery 1, room -1 and a date at the epoch.
        battery = prefs.getInt("ng.battery", 1);
        date = new Date(prefs.getLong("ng.date", 0L));
        room = prefs.getLong("ng.room", -1);
    }

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ng.dat", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("ng.error", error);
        editor.putInt("ng.room_type", roomType);
        editor.putInt("ng.sp_no", spNo);
        editor.putInt("ng.battery", battery);
        editor.putLong("ng.date", date.getTime());
        editor.putLong("ng.room", room);

        editor.commit();
    }

    public void parse(byte[] data) {
        // Any other length leaves every field unchanged; bytes 12 to 15 are never read.
        if(data.length != 16) {
            return;
        }
        // バイト数	フィールド	データ型	値の幅 ビット
        // 1	    エラーコード	unsignedint	8
        // 1	    ルームタイプ	unsignedint	8
        // 1	    ＳＰ鍵ＮＯ	    unsignedint	8
        // 1	    電池残量	    unsignedint	8

        error    = data[0] & 0xff;
        roomType = data[1] & 0xff;
        spNo     = data[2] & 0xff;
        battery  = data[3] & 0xff;

        // Same packing as AuditRecord: a 7-bit year from 2000, a 4-bit month across bytes 4 and 5,
        // a 5-bit day, a 5-bit hour and a 6-bit minute across bytes 6 and 7.
        int year = ((data[4] & 0xff) >>> 1);
        int month = (((data[4] & 0x01) << 3) | ((data[5] & 0xff) >>> 5));
        int day = data[5] & 0x1f;
        int hour = (data[6] & 0xff) >>> 3;
        int minute = (((data[6] & 0x07) << 3) | ((data[7] & 0xff) >>> 5));
        Calendar cal = Calendar.getInstance();
        cal.set(year + 2000, month - 1, day, hour, minute);
        date = cal.getTime();

        // Bytes 8 to 11 form a big-endian int that is widened to long after the shifts, so a value
        // with the top bit of byte 8 set comes out negative.
        room = ((data[8] & 0xff) << 24 | (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8 | (data[11] & 0xff));
    }
}

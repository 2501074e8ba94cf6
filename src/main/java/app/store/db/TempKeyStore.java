/*
 * Keeps a temporary key plus level, mode, count and index settings in one lazily created instance.
 * Only the key is persisted, as text encoded with ByteUtil under temp.temp_key in alv2_core.dat.
 * The other fields live in memory and start at 0 each time the process starts.
 */
package app.store.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallania.alv2core.ble.ByteUtil;

import java.util.Date;
import java.util.List;

public class TempKeyStore {
    private static TempKeyStore instance;

    /**
     * Loads from preferences only on the first call; later calls return the same object, including
     * any in-memory changes not yet saved.
     */
    public static TempKeyStore getInstance(Context context) {
        if(instance == null) {
            instance = new TempKeyStore();
            instance.load(context);
        }
        return instance;
    }

    private byte[] key;
    private int level;
    private int mode;
    private int count;
    private int index;

    private TempKeyStore() {}

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    public byte[] getKey() {
        return key;
    }

    public void load(Context context) {
        SharedPreferences prefs ;

        prefs = context.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE);
        // When no key has been saved, the default empty string is what gets decoded.
        key = ByteUtil.decode(prefs.getString("temp.temp_key", ""));
        Date ts = new Date();
    }

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // commit writes synchronously, so the key is on disk when save returns.
        editor.putString("temp.temp_key", ByteUtil.encode(key));

        editor.commit();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEntries(List<TimedMessage> entries) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setTimestamp(Date ts) {
    }
}

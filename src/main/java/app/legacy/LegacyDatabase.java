package app.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import wallet.model.RawCertEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The database an older SDK version left. Its settings are name/value rows in TABLE_CONFIG and
 * TABLE_BLE, its cards are serialized RawCertEntry blobs in TABLE_CARDS; TABLE_ACTIVE is only
 * dropped. The state of the migration is kept in TABLE_STATUS, which survives the drop of the old
 * tables. Nothing here creates the old tables: a database without TABLE_CONFIG needs no
 * migration.
 */
public class LegacyDatabase extends SQLiteOpenHelper {

    /**
     * Table names go into the SQL text, because SQLite binds only values and not identifiers.
     */
    private static final String TABLE_CONFIG = "TABLE_CONFIG";
    private static final String TABLE_BLE = "TABLE_BLE";
    private static final String TABLE_CARDS = "TABLE_CARDS";
    private static final String TABLE_STATUS = "TABLE_STATUS";

    private static final String STORAGE_CONVERTED = "storageConverted";
    private static final String DEVICE_INFO_UPDATE = "deviceInfoUpdate";

    /**
     * The null factory gives the default cursor factory. With onCreate and onUpgrade empty, the
     * version never changes the old tables.
     */
    public LegacyDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Left empty, so a fresh file never gets TABLE_CONFIG, and isNeedsSetup then reports that
     * there is nothing to migrate.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty, so opening with a higher version changes no schema and the old rows stay readable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database, creating the file if needed, and the status table if it is missing.
     */
    public void openDatabase() throws LegacyDatabaseException {
        try {
            // IF NOT EXISTS makes repeated calls harmless. This table is not one of those
            // deleteEntry drops.
            getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STATUS
                    + " (name TEXT PRIMARY KEY, value INTEGER)");
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to open legacy database", e);
        }
    }

    /**
     * True when there is nothing to migrate, because the old settings table does not exist.
     */
    public boolean isNeedsSetup() throws LegacyDatabaseException {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{TABLE_CONFIG});
            // Only the table's existence counts, so an empty TABLE_CONFIG still needs migration.
            return cursor.getCount() == 0;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read legacy database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 1 once the migration succeeded, 0 before.
     */
    public int getStorageConverted() {
        // With no row this reads 0, the same as not converted.
        return readStatus(STORAGE_CONVERTED);
    }

    public void setStorageConverted(boolean converted) {
        writeStatus(STORAGE_CONVERTED, converted ? 1 : 0);
    }

    /**
     * 0 while the device info still has to be updated (set by setUpdateDeviceInfoConverted(true),
     * cleared by setUpdateDeviceInfoConverted(false)), 1 otherwise.
     */
    public int getUpdateDeviceInfoConverted() {
        // A stored 1 (pending) reads 0, and a stored 0 or no row reads 1. Before anything is
        // written, the device info counts as updated.
        return readStatus(DEVICE_INFO_UPDATE) == 1 ? 0 : 1;
    }

    public void setUpdateDeviceInfoConverted(boolean pending) {
        writeStatus(DEVICE_INFO_UPDATE, pending ? 1 : 0);
    }

    /**
     * Null when the value is not stored.
     */
    public String getBleValue(String name) throws LegacyDatabaseException {
        return readValue(TABLE_BLE, name);
    }

    /**
     * Null when no push token is stored.
     */
    public String getGcmToken() throws LegacyDatabaseException {
        return readValue(TABLE_CONFIG, "gcmToken");
    }

    public boolean isRegistered() throws LegacyDatabaseException {
        String value = readValue(TABLE_CONFIG, "registered");
        if (value == null) {
            throw new LegacyDatabaseException("Registration state not found");
        }
        // Only "true", in any case, gives true. Any other stored text gives false, not an error.
        return Boolean.parseBoolean(value);
    }

    public String getWalletInstanceId() throws LegacyDatabaseException {
        String value = readValue(TABLE_CONFIG, "walletInstanceId");
        if (value == null) {
            throw new LegacyDatabaseException("Wallet instance id not found");
        }
        return value;
    }

    public byte[] getDeviceId() throws LegacyDatabaseException {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(
                    "SELECT value FROM " + TABLE_CONFIG + " WHERE name=?", new String[]{"deviceId"});
            // A missing row is an error here, not a null.
            if (!cursor.moveToFirst()) {
                throw new LegacyDatabaseException("Device id not found");
            }
            // Read as a blob, unlike the string values readValue returns.
            return cursor.getBlob(0);
        } catch (LegacyDatabaseException e) {
            // Rethrown unchanged so the "not found" message is not wrapped as a read failure.
            throw e;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read legacy database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<RawCertEntry> loadCards() throws LegacyDatabaseException {
        List<RawCertEntry> cards = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery("SELECT data FROM " + TABLE_CARDS, null);
            while (cursor.moveToNext()) {
                // Any exception while decoding one row fails the whole load, and no partial list
                // is returned.
                cards.add(RawCertEntry.fromBytes(cursor.getBlob(0)));
            }
            return cards;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read cards", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Drops one of the old tables.
     */
    public void deleteEntry(String table) throws LegacyDatabaseException {
        try {
            // Without IF EXISTS, dropping a table that is already gone throws, so repeating a drop
            // fails.
            getWritableDatabase().execSQL("DROP TABLE " + table);
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to drop " + table, e);
        }
    }

    private String readValue(String table, String name) throws LegacyDatabaseException {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(
                    "SELECT value FROM " + table + " WHERE name=?", new String[]{name});
            // A row whose value is NULL also gives null, the same as a missing row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read legacy database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int readStatus(String name) {
        // Failures here are not wrapped in LegacyDatabaseException and reach the caller unchecked.
        Cursor cursor = getWritableDatabase().rawQuery(
                "SELECT value FROM " + TABLE_STATUS + " WHERE name=?", new String[]{name});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void writeStatus(String name, int value) {
        // REPLACE on the primary key keeps at most one row per name.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE_STATUS
                + " (name, value) VALUES (?, ?)", new Object[]{name, value});
    }
}

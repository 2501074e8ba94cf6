/*
 * Runs SdkController against its SQLite storage under Robolectric and checks what survives a
 * simulated process restart: stored settings, data, RF interfaces and files read back, tampered
 * values fail their check, unreadable tables are rebuilt, and an older table layout and a legacy
 * database are opened and migrated. A restart is simulated by closeDatabases, which closes the
 * static helper instances of DatabaseHelper and SqlHelper and clears them through reflection; the
 * database files stay on disk. The next start then opens those files afresh. Some tests write raw
 * rows through a helper of their own to plant or corrupt data before starting.
 */
package app.storage.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.common.error.SdkController;
import app.config.ConnectionType;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SecurityCategory;
import app.plugin.request.DeviceRole;
import app.plugin.request.EndpointType;
import app.plugin.request.FileName;
import app.plugin.request.LcMessage;
import app.plugin.request.SdkFile;
import app.storage.sqlite.DatabaseHelper;
import app.storage.sqlite2.SqlHelper;

/**
 * SDK part 3: the core's storage as SdkController builds it on the SDK's start (logEvent), closed
 * and opened again as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    /**
     * The Robolectric application, fetched again before each test.
     */
    private Context context;

    @Before
    public void freshProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears any helper an earlier test left open, so every test starts as a new process
        // would.
        closeDatabases();
    }

    @After
    public void endProcess() throws Exception {
        closeDatabases();
    }

    /** The database helpers live as long as the process; a restart drops them. */
    public static void closeDatabases() throws Exception {
        // Every field whose declared type is the helper class itself is treated as its held
        // instance and read with a null target. The helper is closed before the field is cleared
        // so its SQLite connection is released; with the field cleared, the next lookup has no
        // instance to reuse.
        for (Class<?> helper : new Class<?>[]{DatabaseHelper.class, SqlHelper.class}) {
            for (Field f : helper.getDeclaredFields()) {
                if (f.getType() == helper) {
                    f.setAccessible(true);
                    SQLiteOpenHelper open = (SQLiteOpenHelper) f.get(null);
                    // The field is still null when nothing has opened that helper in this process.
                    if (open != null) {
                        open.close();
                    }
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Steps through the SDK's startup order: initialize with the context, finish, then logEvent
     * with an app id of 1 and credentials. The storage checked by the tests is built during this
     * sequence.
     */
    SdkController start() throws Exception {
        SdkController core = new SdkController();
        core.initialize(context);
        core.finish();
        core.logEvent(1L, "key", "token", "https://backend.invalid/");
        return core;
    }

    /**
     * Clearing the helpers first makes the new controller reopen the same database files, not
     * reuse the connections already open.
     */
    SdkController restart() throws Exception {
        closeDatabases();
        return start();
    }

    /**
     * The smallest JSON that SdkFile.fromJson is given here: storage version 3, project id 7, an
     * id string and the fields marked valid. Each test that stores a file uses this one.
     */
    static SdkFile file() throws Exception {
        JSONObject j = new JSONObject();
        j.put("storageVersion", 3).put("fileStatus", "unknown").put("fileType", 0).put("fileVersion", 1)
                .put("RFU0", 0).put("RFU1", 0).put("RFU2", 0).put("RFU3", 0)
                .put("fileId", new JSONObject().put("projectId", 7).put("fileId", "AAECAwQFBgcICQoL"))
                .put("metadataVersion", 1).put("targetPlugin", "unknown").put("missingSeData", false).put("fileValid", true);
        return SdkFile.fromJson(0, "", j);
    }

    @Test
    public void settingsAndFilesReadBackAfterRestart() throws Exception {
        SdkController core = start();
        // Fresh storage comes up under software protection, and no settings value is set yet.
        assertEquals(SecurityCategory.SW_PROTECTION, core.getStatusInfo());
        assertEquals("NOT SET", core.getStoredSettings());
        core.setStoredData("instance-1");
        core.storeData("AQIDBA==");
        core.storeSupportedRfInterfaces(new RfInterfaces(true, true));
        // Stores the file that getAllCards returns after the restart, with project id 7.
        core.unlockCard(file());
        core.storeCard(new LcMessage(1, 1, DeviceRole.UNKNOWN, EndpointType.LCPROJ,
                new FileName(7, new byte[12]), 1L, "instance-1", ConnectionType.BLE, new byte[]{1, 2, 3}));

        // Everything asserted from here on must come from the database files, because the helpers
        // were dropped.
        core = restart();
        assertEquals(SecurityCategory.SW_PROTECTION, core.getStatusInfo());
        assertEquals("instance-1", core.getStoredSettings());
        assertEquals("AQIDBA==", core.getStoredData());
        RfInterfaces interfaces = core.getCommunicationChannel();
        // Both interface flags were stored as true and are read back the same way.
        assertTrue(interfaces.getBle() && interfaces.getHce());
        List<SdkFile> files = core.getAllCards();
        assertEquals(1, files.size());
        assertEquals(7, files.get(0).getFileIdentifier().getProjectId());
        assertEquals(1, core.readValue(4096)); // marks the messages that fit in 4096 bytes for sending
        assertEquals(1, core.getCardsJson().length());
        // the pinned certificates that loadCertificates hands to the backend
        StorageManager storage = new StorageManager(context, core);
        // init has to run before the certificate getters. Each set must hold three entries, and
        // every entry must be an X.509 certificate.
        storage.init();
        for (Certificate[] set : new Certificate[][]{storage.getProductionCerts(), storage.getNonProductionCerts()}) {
            assertEquals(3, set.length);
            for (Certificate certificate : set) {
                assertTrue(certificate instanceof X509Certificate);
            }
        }
    }

    @Test
    public void tamperedValuesFailTheirTagCheck() throws Exception {
        SdkController core = start();
        // Opens a helper on the same database so the test can read and write the raw rows that the
        // core wrote.
        SQLiteDatabase db = DatabaseHelper.getPrimaryHelper(context, "", 1).getWritableDatabase();
        Map<Long, byte[]> before = values(db, "AFSPV");
        core.setStoredData("instance-1");
        core.unlockCard(file());
        Map<Long, byte[]> written = values(db, "AFSPV");
        // Keeps only the rows whose val5 changed. A row that is new has no earlier value, so
        // Arrays.equals gets null and the row is kept. Exactly one row must differ after
        // setStoredData and unlockCard.
        written.keySet().removeIf(id -> Arrays.equals(written.get(id), before.get(id)));
        assertEquals(1, written.size());
        // A bit flipped in the first block: the padding block stays intact, so each value still
        // decrypts, and only the tag over the data can tell.
        flipFirstBit(db, "AFSPV", written);
        // Every row of NRIVT is corrupted as well, and getAllCards below has to leave those
        // entries out.
        flipFirstBit(db, "NRIVT", values(db, "NRIVT"));

        // The argument to fail is built by calling getStoredSettings first, so the call has to
        // throw. If it returns, fail raises an AssertionError, and the ErrorException catch does
        // not catch that.
        try {
            fail("tampered value returned: " + core.getStoredSettings());
        } catch (ErrorException e) {
            assertEquals(ResultCode.INVALID_STORAGE_DATA.getCode(), e.getStatus().getReason().getCode());
        }
        // a file that fails its check is left out
        assertTrue(core.getAllCards().isEmpty());
    }

    /**
     * Maps each row id to its val5 blob. The table name is joined into the SQL because
     * placeholders cannot bind identifiers, and try-with-resources closes the cursor.
     */
    private static Map<Long, byte[]> values(SQLiteDatabase db, String table) {
        Map<Long, byte[]> rows = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT id, val5 FROM " + table, null)) {
            while (c.moveToNext()) {
                rows.put(c.getLong(0), c.getBlob(1));
            }
        }
        return rows;
    }

    private static void flipFirstBit(SQLiteDatabase db, String table, Map<Long, byte[]> rows) {
        for (Map.Entry<Long, byte[]> row : rows.entrySet()) {
            byte[] value = row.getValue();
            // Flips the lowest bit of the first byte in the array that was read. The changed array
            // is written back through bound parameters, one update per row id.
            value[0] ^= 1;
            db.execSQL("UPDATE " + table + " SET val5 = ? WHERE id = ?", new Object[]{value, row.getKey()});
        }
    }

    @Test
    public void unreadableStorageIsSetUpAgain() throws Exception {
        SdkController core = start();
        core.setStoredData("instance-1");
        SQLiteDatabase db = DatabaseHelper.getPrimaryHelper(context, "", 1).getWritableDatabase();
        // Overwrites val5 in every AFSPV row with 48 zero bytes.
        db.execSQL("UPDATE AFSPV SET val5 = zeroblob(48)");

        // the keys and magic words no longer read: the tables are dropped and made anew
        core = restart();
        // After the restart the category returns to SW_PROTECTION and the setting reads "NOT SET"
        // again, so the instance-1 written earlier is gone.
        assertEquals(SecurityCategory.SW_PROTECTION, core.getStatusInfo());
        assertEquals("NOT SET", core.getStoredSettings());
    }

    /**
     * insertOrThrow throws on a duplicate id, because id is the primary key of each table.
     */
    private static void put(SQLiteDatabase db, String table, String id, byte[] record) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("record", record);
        db.insertOrThrow(table, null, row);
    }

    /**
     * An SDK of the V2.3 layout left its key material and magic words in the config table and
     * its values unprotected; no security category is stored.
     */
    @Test
    public void v23LayoutIsOpenedWithoutProtectionAndReadsBack() throws Exception {
        // The older database is built by hand before any start, so the SDK finds it already on
        // disk.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ARFAD").getPath(), null);
        for (String table : new String[]{"JDRJK", "LHTEG", "HVGAO", "RUNWC", "JPXBG"}) {
            // All five tables use the same schema, with the stored value in the record column.
            db.execSQL("CREATE TABLE '" + table + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
        }
        // per table: IV, key, key version; magic word key and value
        String[][] tables = {{"VZZGG", "FNCXI", "FSKSV", "TOLYM", "WMJYL"}, {"GBDEJ", "LDDAB", "FFHBZ", "NJRLJ", "RYIBO"},
                {"GNMUQ", "HLZGL", "OYRDM", "VVZMW", "HHPHM"}, {"YBHEY", "SSCVY", "DBIYD", "YMKXY", "YNCRK"},
                {"OMXXQ", "EATIO", "YZIRQ", "QTJQP", "BEXKM"}, {"XLMUM", "FILCM", "ZZATF", "TYVEI", "IXPZN"},
                {"NJSGS", "MVPPR", "ZGUKU", "ZXTAF", "FJEAI"}};
        // For each of the seven rows, three config entries are written: a 16-byte zero IV, a
        // 32-byte zero key and a 4-byte key version of 1. A fourth entry, keyed by t[3], holds the
        // UTF-8 text of t[4].
        for (String[] t : tables) {
            put(db, "JDRJK", t[0], new byte[16]);
            put(db, "JDRJK", t[1], new byte[32]);
            put(db, "JDRJK", t[2], new byte[]{0, 0, 0, 1});
            put(db, "JDRJK", t[3], t[4].getBytes(StandardCharsets.UTF_8));
        }
        put(db, "LHTEG", "FBOAO", new byte[]{0});
        put(db, "LHTEG", "UWXTR", "old-instance".getBytes(StandardCharsets.UTF_8));
        put(db, "HVGAO", "CDTRZ", "low".getBytes(StandardCharsets.UTF_8));
        put(db, "HVGAO", "CCWFM", new byte[]{-1, -1, -1, -70});
        put(db, "RUNWC", "FPUIB", "old-model".getBytes(StandardCharsets.UTF_8));
        put(db, "RUNWC", "IGSPQ", "2.3.0".getBytes(StandardCharsets.UTF_8));
        db.close();

        // No security category is stored in this layout, and start reports NONE. The old instance
        // and model values are read back unchanged.
        SdkController core = start();
        assertEquals(SecurityCategory.NONE, core.getStatusInfo());
        assertEquals("old-instance", core.getStoredSettings());
        assertEquals("old-model", core.getLastError());
        core.setStoredData("new-instance");
        core.unlockCard(file());

        // Values written under NONE read back after a restart, and the category stays NONE.
        core = restart();
        assertEquals(SecurityCategory.NONE, core.getStatusInfo());
        assertEquals("new-instance", core.getStoredSettings());
        assertEquals(1, core.getAllCards().size());
    }

    @Test
    public void legacyDatabaseIsMigratedOnce() throws Exception {
        // A legacy helix.db with config, BLE, card and active tables, which start is expected to
        // migrate.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("helix.db").getPath(), null);
        db.execSQL("CREATE TABLE TABLE_CONFIG (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE TABLE_BLE (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE TABLE_CARDS (id TEXT PRIMARY KEY, data BLOB)");
        db.execSQL("CREATE TABLE TABLE_ACTIVE (id TEXT PRIMARY KEY)");
        db.execSQL("INSERT INTO TABLE_CONFIG VALUES ('registered', 'false'), ('walletInstanceId', 'wallet-1')");
        // The device id is stored as the blob {1, 2, 3, 4}; after migration getStoredData returns
        // its Base64 form, "AQIDBA==".
        db.execSQL("INSERT INTO TABLE_CONFIG VALUES ('deviceId', ?)", new Object[]{new byte[]{1, 2, 3, 4}});
        db.execSQL("INSERT INTO TABLE_CARDS VALUES ('1', ?)", new Object[]{legacyCard()});
        db.close();

        SdkController core = start();
        assertEquals("wallet-1", core.getStoredSettings());
        assertEquals("AQIDBA==", core.getStoredData());
        List<SdkFile> files = core.getAllCards();
        assertEquals(1, files.size());
        // Project id 42 is taken from the last part of the card's "app#org#42" string.
        assertEquals(42, files.get(0).getFileIdentifier().getProjectId());
        core.setStoredData("instance-2");

        // After a restart the value set after migration is kept, not the legacy "wallet-1", and
        // the card is not added a second time.
        core = restart();
        assertEquals("instance-2", core.getStoredSettings());
        assertEquals(1, core.getAllCards().size());
    }

    /** A deployed card as the older SDK serialized it (RawCertEntry, WalletMetadata's first format). */
    private static byte[] legacyCard() throws IOException {
        // Writes with DataOutputStream, so each int is four big-endian bytes and writeUTF puts a
        // two-byte length before the text. Every string here is an int 1 followed by the text, an
        // unset string is an int 0, and -1 marks an absent list.
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        DataOutputStream meta = new DataOutputStream(metadata);
        meta.writeInt(1);
        meta.writeUTF("Room 101");
        for (int i = 0; i < 11; i++) {
            meta.writeInt(0); // the other strings, not set
        }
        meta.writeInt(-1); // no images
        meta.writeInt(-1); // no custom parameters

        ByteArrayOutputStream card = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(card);
        out.writeInt(1);
        out.writeUTF("app#org#42"); // customer app id, organization, project id
        out.writeInt(0); // no parent
        out.writeInt(1);
        out.writeUTF("1"); // metadata version
        out.writeInt(1);
        out.writeUTF("deployed");
        out.writeInt(0); // technology, not set
        out.writeInt(0); // SE type, not set
        out.writeInt(5); // qualifier
        // The metadata goes in as a length followed by its bytes, so a reader knows where the card
        // record ends.
        out.writeInt(metadata.size());
        out.write(metadata.toByteArray());
        return card.toByteArray();
    }
}

package app.secure.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plugin.message.FileId;
import app.storage.manager.StorageManagerTest;
import app.types.FileManagerConfig;
import file.sync.FileObjectManager;
import file.sync.SecureFile;

/**
 * SDK part 3: the reader plugin's file records in SecureStore, opened as PluginWrapper opens it
 * (applySession configures it with the session's protection, disconnect imports legacy files).
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    private static final byte[] FILE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    private Context context;
    private FileId id;

    @Before
    public void freshProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        id = new FileId(7, FILE);
        // Databases are closed so each test starts as a new process would.
        StorageManagerTest.closeDatabases();
    }

    @After
    public void endProcess() throws Exception {
        StorageManagerTest.closeDatabases();
    }

    private SecureStore open(FileManagerConfig config) throws Exception {
        // Closes what is open first, so every open reads the store back as after a restart.
        StorageManagerTest.closeDatabases();
        SecureStore store = new SecureStore(context);
        store.configure(config);
        store.load();
        return store;
    }

    @Test
    public void fileRecordIsFoundAfterReopeningAndDeleted() throws Exception {
        // SW_PROTECTION is what a new install gets, NONE what the V2.3 layout keeps.
        for (FileManagerConfig config : new FileManagerConfig[]{FileManagerConfig.SW_PROTECTION, FileManagerConfig.NONE}) {
            StorageManagerTest.closeDatabases();
            // Each config starts from an empty install; otherwise the second pass would find the
            // first pass's record.
            for (String db : context.databaseList()) {
                context.deleteDatabase(db);
            }
            SecureStore store = open(config);
            byte[] blob = {9, 8, 7, 6, 5};
            store.beginTransaction();
            store.writeRecord(id, id, blob);
            // Committed before reopening, so the record must come back from disk.
            store.commit();

            store = open(config);
            // The config name shows which pass failed.
            assertArrayEquals(config.toString(), blob, store.findRecord(id).getKey());
            assertEquals(Collections.singletonList(id), store.listRecords());
            store.deleteEntry(id);
            // The deletion is synced before it is checked.
            store.sync();
            assertNull(store.findRecord(id));
            assertTrue(store.listRecords().isEmpty());
        }
    }

    @Test
    public void legacyPluginFileIsImportedAndRemoved() throws Exception {
        // An older plugin kept each file in files/telmerex, named by the hex of its id:
        // version 0, type 0, the read key at 4..20, the file size at 40.
        byte[] legacy = new byte[42];
        for (int i = 0; i < 16; i++) {
            // The read key is the bytes 1..16 at offsets 4..19.
            legacy[4 + i] = (byte) (i + 1);
        }
        // The size field starting at 40 holds 0 and 32, read back as 32.
        legacy[41] = 32;
        File dir = new File(context.getFilesDir(), "telmerex");
        dir.mkdirs();
        // The hex of project 7 as four bytes followed by the 12 bytes of FILE.
        File old = new File(dir, "00000007000102030405060708090a0b");
        Files.write(old.toPath(), legacy);

        SecureStore store = open(FileManagerConfig.SW_PROTECTION);
        // Opening imports the legacy file and deletes it.
        assertFalse(old.exists());
        SecureFile file = new FileObjectManager(store).loadFile(id, true);
        assertEquals(32, file.getFileSize());
        assertArrayEquals(Arrays.copyOfRange(legacy, 4, 20), file.getKeyRo());

        // imported once: found again after a restart, with nothing left to import
        assertEquals(Collections.singletonList(id), open(FileManagerConfig.SW_PROTECTION).listRecords());
    }

    /**
     * An older plugin (data version 1, the V2.3 names) kept its files table in the config database,
     * each row named by the hex of its id; opening moves the rows into the files database.
     */
    @Test
    public void olderPluginDatabaseIsMigrated() throws Exception {
        // Creates both databases with the NONE layout, then closes them so they can be edited
        // directly.
        open(FileManagerConfig.NONE);
        StorageManagerTest.closeDatabases();
        // Removes the files database, so its rows can only come from the config database.
        context.deleteDatabase("FIZF");
        SQLiteDatabase config = SQLiteDatabase.openDatabase(context.getDatabasePath("FHEH").getPath(), null, 0);
        // Puts the config database into the older plugin's state described above.
        config.execSQL("UPDATE ROURI SET record = ? WHERE id = 'XPOVP'", new Object[]{new byte[]{0, 0, 0, 1}});
        config.execSQL("CREATE TABLE 'XUVNB' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
        // The row is named by the hex of the id, as in the legacy file above.
        config.execSQL("INSERT INTO XUVNB (id, record) VALUES ('00000007000102030405060708090a0b', ?)", new Object[]{new byte[]{9, 8, 7}});
        config.close();

        SecureStore store = open(FileManagerConfig.NONE);
        // After opening, the moved row is the store's only record, with its blob intact.
        assertEquals(Collections.singletonList(id), store.listRecords());
        assertArrayEquals(new byte[]{9, 8, 7}, store.findRecord(id).getKey());
    }
}

/*
 * Stores plugin configuration values and file records in SQLite through SqlStorage objects, with a
 * PluginDbSpec backend supplying table codes, key names or numbers, record builders and crypto
 * helpers. initStorage must run first: it picks the storage class and backend by id format, opens
 * the config and files databases and binds them. Config values go through configTable, file
 * records are written to indexTable or dataTable and read back through cacheTable, and fileTable
 * is an alias of indexTable used for table creation and cleanup. When persistEnabled is set, some
 * reads and writes also pass records through backend crypto and the CryptoChannel given to
 * setCallback, keyed by a per-key or per-table number. Most failures from the layers below are
 * rethrown as PluginStorageException, while migrateDatabase reports false and the clear methods
 * swallow them.
 */
package app.db.spec;

import android.content.Context;

import app.crypto.CryptoChannel;
import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;
import app.secure.store.SecureStoreException;
import app.storage.sqlite2.SqlHelper;
import app.storage.sqlite2.SqlStorage;
import app.storage.sqlite2.SqliteStorage;
import app.storage.sqlite2.SqliteStorage2;
import app.util.ByteUtils;

import java.util.List;

public class PluginStorage  {

    /**
     * Reads the config value with enableCrypto false, so the record's bytes come straight from the
     * table with no callback or checksum step; storage errors arrive already wrapped by loadData.
     */
    public byte[] readConfigRaw(SpecKey key) throws PluginStorageException {
        byte[] ret = loadBytes(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key,false);
        return ret;
    }

    /**
     * Same plain config read as readConfigRaw and readConfigBytes; any exception, including one
     * loadData already wrapped, is wrapped again as PluginStorageException.
     */
    public byte[] readConfigData(SpecKey key) throws PluginStorageException {
        try {
            byte[] retVal = null;
            retVal = loadBytes(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key,false);
            return retVal;
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    public byte[] readConfigBytes(SpecKey key) throws PluginStorageException {
        try {
            return loadBytes(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key, false);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Decodes the stored bytes with ByteUtils.bytesToInt; a conversion error becomes a
     * SecureStoreException and is then wrapped in PluginStorageException.
     */
    public int readConfigInt(SpecKey key) throws PluginStorageException {
        try {
            return bytesToInt(loadBytes(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key, false));
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Unlike the plain reads, the number passed down comes from getMagicWordNumber rather than the
     * table number, and persistEnabled is passed as enableCrypto, so the record goes through
     * finishEntry before its bytes are decoded as UTF-8.
     */
    public String readConfigString(SpecKey key) throws PluginStorageException {
        try {
            int number = backend.getMagicWordNumber(key);
            return decodeUtf8(loadData(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key, persistEnabled, number));
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Reads through the key's data-version number with persistEnabled as the crypto flag,
     * mirroring writeVersion; migrateDatabase uses this to decide whether version 1 data needs
     * converting.
     */
    public int readVersion(SpecKey key) throws PluginStorageException {
        try {
            int number = backend.getDataVersionNumber(key);
            return bytesToInt(loadData(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, key, persistEnabled, number));
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }


    public String readConfigKey(SpecKey key) throws PluginStorageException {
        try {
            // Answers from the backend alone, without touching any database.
            return backend.getMagicWord(key);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /* list the main file ids of the files table */
    public List<String> listFiles() throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            // Reads through cacheTable, which initTables binds to the readable helper's database.
            return cacheTable.listMainIds(code);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Deletes the rows that addIndexRecord marked in the files table, giving a mark-then-sweep
     * pair.
     */
    public void pruneIndex() throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            indexTable.deleteMarkedRecords(code);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Ends the index transaction opened by flushIndex via endTransaction; resetIndex closes it
     * with commitTransaction instead.
     */
    public void commitIndex() throws PluginStorageException {
        try {
            indexTable.endTransaction();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Ends the config transaction opened by flushConfig via endTransaction; resetConfig closes it
     * with commitTransaction instead.
     */
    public void commitConfig() throws PluginStorageException {
        try {
            configTable.endTransaction();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    public void resetConfig() throws PluginStorageException {
        try {
            configTable.commitTransaction();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    public void resetIndex() throws PluginStorageException {
        try {
            indexTable.commitTransaction();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Opens the config transaction that commitConfig or resetConfig later closes on the same
     * storage.
     */
    public void flushConfig() throws PluginStorageException {
        try {
            configTable.beginTransaction();
       } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Opens the index transaction that commitIndex or resetIndex later closes.
     */
    public void flushIndex() throws PluginStorageException {
        try {
            indexTable.beginTransaction();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }


    /* create the given table */
    public void clearTableData(PluginDbSpec.TableId tableId) throws PluginStorageException {
        try {
            String code = backend.getTableCode(tableId);
            // Routed to fileTable, i.e. the index storage, for every table id, including the
            // config table id.
            fileTable.createTable(code);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /* create an index on the given table */
    public void updateTableRow(PluginDbSpec.TableId tableId, String leftCmp, String rightCmp) throws PluginStorageException {
        try {
            String code = backend.getTableCode(tableId);
            // Passes the two column arguments straight to createIndex on fileTable, whatever table
            // id is given.
            fileTable.createIndex(code, leftCmp, rightCmp);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Requires initStorage to have run, since backend is null until then and this call has no try;
     * the channel is what saveEntry and finishEntry use, so it must be set before any persisted
     * read or write.
     */
    public void setCallback(CryptoChannel newCallback) {
        callback = newCallback;
        backend.bindCrypto(callback, fileTable);
    }

    /* migrate file identifiers from old format */
    public boolean migrateDatabase() {
        try {
            // Codes for the migration come from the V23 spec whatever backend initStorage chose.
            PluginDbSpec newSpec = new PluginDbSpecV23();

            // Only version 1 data is converted; any other stored version, including 2 after a
            // successful run, returns true at once, and a failing read lands in the outer catch
            // and returns false.
            int oldVersion = readVersion(SpecKey.kDbConfigDataVersion);
            int newVersion = 2;
            if (oldVersion != 1) {
                return true;
            }
            String dbName = "filesDb";
            try {
                String newCode = newSpec.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
                String newDbCode = newSpec.getDbCode(PluginDbSpec.DbId.DB_PLUGIN_CONFIG);
                String indexPath = indexTable.getPath();
                // Attaches the file index database file to the config connection under dbName, so
                // the INSERT below can address its table as filesDb.<code>.
                configTable.attachDatabase(indexPath, dbName);
                configTable.beginTransaction();
                List<String> ids = configTable.listIds(newCode);
                // Each legacy id is hex text rewritten as base64 of the same bytes; one id that
                // cannot be converted aborts the whole transaction.
                for (String key : ids) {
                    String newKey = convertLegacyName(key);
                    if (newKey == null) {
                        throw new SecureStoreException("Error during base64 conversion from old file names");
                    }
                    configTable.renameRecord(newDbCode, newCode, key, newKey);
                }
                // Copies every renamed row into the attached database, setting val4 to 0 and
                // filling the extra record and mainfile columns, mainfile from id; the source
                // table is dropped only after the copy.
                String sql = String.format("INSERT INTO %s.%s SELECT id, val0, val1, val2, val3, 0 AS val4, %s, id AS %s FROM %s",
                                           dbName, newCode, "record", "mainfile", newCode);
                configTable.executeMigration(sql);
                configTable.dropTable(newCode);
                // The new version is written inside the same transaction, so a failure before
                // commit leaves version 1 for the next attempt; writeVersion also goes through the
                // callback, which must already be set.
                writeVersion(SpecKey.kDbConfigDataVersion, newVersion);
                configTable.commitTransaction();
            } catch (Exception ex) {
                // Ends the transaction without committing, then rethrows so the outer catch
                // returns false.
                configTable.endTransaction();
                throw new SecureStoreException("Error during conversion", ex);
            } finally {
                // Detach runs on success and failure alike, so dbName is free for a later attach.
                configTable.detachDatabase(dbName);
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    /* save record in config db */
    public void writeConfigInt(SpecKey key, int val) throws PluginStorageException {
        try {
            // The int is stored as ByteUtils bytes with enableCrypto false, so saveEntry is
            // skipped.
            byte[] temp = intToBytes(val);
            PlainRecord record = backend.createValueBlock(key, temp);
            storeEntry(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }


    /* save record in config db */
    public void writeVersion(SpecKey key, int val) throws PluginStorageException {
        try {
            // Uses the key's data-version number and persistEnabled, matching readVersion, so a
            // value written here is read back along the same path.
            int number = backend.getDataVersionNumber(key);
            byte[] temp = intToBytes(val);
            PlainRecord record = backend.createValueBlock(key, temp);
            storeInTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, persistEnabled, number);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /* save record in config db */
    public void writeConfigBytes(SpecKey key, byte[] data) throws PluginStorageException {
        try {
            PlainRecord record = backend.createValueBlock(key, data);
            storeEntry(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Same as writeConfigBytes and writeConfigData: a value block stored under the config table
     * number with no crypto step.
     */
    public void writeConfigRaw(SpecKey key, byte[] data) throws PluginStorageException {
        try {
            PlainRecord record = backend.createValueBlock(key, data);
            storeEntry(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /* save record in config db */
    public void writeConfigString(SpecKey key, String val) throws PluginStorageException {
        try {
            // Encodes as UTF-8 and uses the magic-word number with persistEnabled, the counterpart
            // of readConfigString.
            int number = backend.getMagicWordNumber(key);
            byte[] temp = encodeUtf8(val);
            PlainRecord record = backend.createValueBlock(key, temp);
            storeInTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, persistEnabled, number);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    public void writeConfigData(SpecKey key, byte[] val) throws PluginStorageException {
        try {
            PlainRecord record = backend.createValueBlock(key, val);
            storeEntry(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Builds a secure record from the timestamp, both ids and the bytes, sends it through
     * saveEntry with number 11 when persistEnabled is set, then updates the files table on
     * indexTable; because saveEntry runs first, a crypto or callback failure leaves the table
     * unchanged.
     */
    public void saveIndexDataRecord(long startTimestamp, FileId mainFileId, FileId dataId, byte[] mainFileRecord) throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            SecureRecord secureRecord = backend.createRecord(startTimestamp, mainFileId, dataId, mainFileRecord);
            if (persistEnabled) {
                saveEntry(secureRecord, 11);
            }
            indexTable.updateEntry(code, secureRecord);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Same steps as saveIndexDataRecord, but the update goes to dataTable, which is bound to the
     * secondary files database.
     */
    public void saveDataRecord(long startTimestamp, FileId mainFileId, FileId dataId, byte[] mainFileRecord) throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            SecureRecord secureRecord = backend.createRecord(startTimestamp, mainFileId, dataId, mainFileRecord);
            if (persistEnabled) {
                saveEntry(secureRecord, 11);
            }
            dataTable.updateEntry(code, secureRecord);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Only marks the file id in the index table; the row stays until pruneIndex deletes marked
     * records.
     */
    public void addIndexRecord(FileId mainFileId) throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            indexTable.markDeleted(code, mainFileId);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Unlike the two timestamped saves, the record is built from the ids alone and written with
     * insertOrReplace rather than updateEntry.
     */
    public void saveFileRecord(FileId mainFileId, FileId dataId, byte[] dataRecord) throws PluginStorageException {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            SecureRecord secureRecord = backend.createRecordFromIds(mainFileId, dataId, dataRecord);
            if (persistEnabled) {
                saveEntry(secureRecord, 11);
            }
            indexTable.insertOrReplace(code, secureRecord);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Reads through cacheTable; a missing record returns null without touching the callback,
     * otherwise finishEntry runs with number 11, the same number the save methods send with.
     */
    public SecureRecord loadFileRecord(FileId mainFileId) throws PluginStorageException {
        try {
            SecureRecord secureRecord = null;
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            secureRecord = cacheTable.loadEntry(code, mainFileId);
            if (secureRecord == null) {
                return null;
            }
            if (persistEnabled) {
                finishEntry(secureRecord, 11);
            }
            return secureRecord;
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }


    /**
     * Each drop has its own try, so a failure on the config table does not stop the files table
     * drop; all errors are swallowed.
     */
    public void clearTables() {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG);
            configTable.dropTable(code);
        } catch (Exception ex) {

        }
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            fileTable.dropTable(code);
        } catch (Exception ex) {

        }
    }

    /**
     * Errors are swallowed, so callers get no signal on failure.
     */
    public void clearFileTable() {
        try {
            String code = backend.getTableCode(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            fileTable.clearTable(code);
        } catch (Exception ex) {

        }
    }

    public void flushTable(PluginDbSpec.TableId tableId) throws PluginStorageException {
        try {
            String code = backend.getTableCode(tableId);
            // Creates the table on configTable for any table id given.
            configTable.createSimpleTable(code);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Must be the first call after construction, since backend and all storages are null until
     * here. shortIds true selects SqliteStorage with the V23 spec and key-name lookups in
     * loadData; false selects SqliteStorage2 with V24 and key-number lookups. The three file-side
     * storages share indexDbLock while config has its own lock.
     */
    public void initStorage(boolean shortIds) throws PluginStorageException {
        try {
            this.shortIds = shortIds;
            if (shortIds) {
                configTable = new SqliteStorage(configDbLock);
                dataTable = new SqliteStorage(indexDbLock);
                indexTable = new SqliteStorage(indexDbLock);
                cacheTable = new SqliteStorage(indexDbLock);
                backend = new PluginDbSpecV23();
            } else {
                configTable = new SqliteStorage2(configDbLock);
                dataTable = new SqliteStorage2(indexDbLock);
                indexTable = new SqliteStorage2(indexDbLock);
                cacheTable = new SqliteStorage2(indexDbLock);
                backend = new PluginDbSpecV24();
            }
            // fileTable is an alias, so table creation, indexing and drops on the files table run
            // on the index storage.
            fileTable = indexTable;

            // initTables needs the storage objects and backend assigned above before it binds
            // databases.
            initTables();
            // Busy timeout is turned off only for the file-side storages, not for configTable.
            indexTable.disableBusyTimeout();
            dataTable.disableBusyTimeout();
            cacheTable.disableBusyTimeout();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    public void clearTable(PluginDbSpec.TableId tableId) throws PluginStorageException {
        try {
            // Any id other than the config table goes to fileTable.
            SqlStorage targetTable = tableId == PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG ? configTable : fileTable;
            targetTable.enableAutoVacuum();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /* check whether the given table exists */
    public boolean hasEntry(PluginDbSpec.TableId tableId) throws PluginStorageException {
        try {
            String code = backend.getTableCode(tableId);
            if (tableId == PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG) {
                return configTable.hasTable(code);
            } else {
                return fileTable.hasTable(code);
            }
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }


    /* version passed to the database helpers */
    private static final int kDbConfigVersion = 1;

    /**
     * Chosen by initStorage and null before it; supplies codes, key lookups, record building and
     * crypto helpers.
     */
    private PluginDbSpec backend;
    private SqlStorage configTable = null;
    private SqlStorage cacheTable = null;
    private SqlStorage dataTable = null;
    private SqlStorage indexTable = null;
    /**
     * Same object as indexTable after initStorage.
     */
    private SqlStorage fileTable;
    /**
     * Shared by the data, index and cache storages, which all open the files database.
     */
    private Object indexDbLock;
    private Object configDbLock;
    private Context context;
    private SqlHelper configDb;
    private SqlHelper fileDb;
    private SqlHelper fileIndexDb;
    private SqlHelper fileCacheDb;
    /**
     * Starts true and is not reassigned in this class; it gates saveEntry and finishEntry and is
     * passed as enableCrypto by the string and version accessors.
     */
    private boolean persistEnabled = true;
    /**
     * Set by setCallback; saveEntry and finishEntry dereference it when persistEnabled is true.
     */
    private CryptoChannel callback;
    /**
     * Selects key-name versus key-number lookups in loadData.
     */
    private boolean shortIds;


    /**
     * Only stores the context and creates the two locks; initStorage must follow before any other
     * method.
     */
    public PluginStorage(Context cx) {
      this.context = cx;
      this.indexDbLock = new Object();
      this.configDbLock = new Object();
    }

    /**
     * Opens one helper for the config database and three for the files database, each through a
     * different SqlHelper getter, then binds config to the tertiary, data to the secondary, index
     * to the primary and cache to the readable database.
     */
    private void initTables() throws PluginStorageException {
      try {
            String dbCode = backend.getDbCode(PluginDbSpec.DbId.DB_PLUGIN_CONFIG);
            configDb = SqlHelper.getTertiaryHelper(context, dbCode, kDbConfigVersion);

            dbCode = backend.getDbCode(PluginDbSpec.DbId.DB_PLUGIN_FILES);
            fileDb = SqlHelper.getSecondaryHelper(context, dbCode, kDbConfigVersion);

            dbCode = backend.getDbCode(PluginDbSpec.DbId.DB_PLUGIN_FILES);
            fileIndexDb = SqlHelper.getPrimaryHelper(context, dbCode, kDbConfigVersion);

            dbCode = backend.getDbCode(PluginDbSpec.DbId.DB_PLUGIN_FILES);
            fileCacheDb = SqlHelper.getReadableHelper(context, dbCode, kDbConfigVersion);


            configTable.setDatabase(configDb.getTertiaryDatabase());
            dataTable.setDatabase(fileDb.getSecondaryDatabase());
            indexTable.setDatabase(fileIndexDb.getPrimaryDatabase());
            cacheTable.setDatabase(fileCacheDb.getReadableDatabase());

        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    private void storeEntry(PluginDbSpec.TableId tableId, PlainRecord record, boolean enableCrypto) throws PluginStorageException {
        // Uses the table-wide number from the backend, which the plain config reads and writes
        // rely on.
        int number = backend.getTableNumber(tableId);
        storeInTable(tableId, record, enableCrypto, number);
    }

    /**
     * When enableCrypto is set the record passes through saveEntry before the upsert; the upsert
     * targets configTable whatever table id is passed.
     */
    private void storeInTable(PluginDbSpec.TableId tableId, PlainRecord record, boolean enableCrypto, int number) throws PluginStorageException {
        try {
            String code = backend.getTableCode(tableId);
            if (enableCrypto) {
                saveEntry(record, number);
            }
            configTable.upsertRecord(code, record);
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Encrypts the record through the backend, then sends it on the callback with the given
     * number; both are skipped when persistEnabled is false, and a null callback fails here as a
     * wrapped exception.
     */
    private void saveEntry(FileSource storeable, int number) throws PluginStorageException {

        try {
            if (persistEnabled) {
                backend.encryptPayload(storeable);
                callback.sendPacket(number, storeable);
            }
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    private byte[] loadBytes(PluginDbSpec.TableId tableId, SpecKey key, boolean enableCrypto) throws PluginStorageException {
        int number = backend.getTableNumber(tableId);
        byte[] retVal = loadData(tableId, key, enableCrypto, number);

        return retVal;
    }

    /**
     * shortIds picks lookup by the backend's key name or by its key number. With enableCrypto the
     * record goes through finishEntry, otherwise its getKey bytes are returned directly; a null
     * record fails on dereference and is wrapped.
     */
    private byte[] loadData(PluginDbSpec.TableId tableId, SpecKey key, boolean enableCrypto, int number) throws PluginStorageException {
        try {
            PlainRecord temp;

            String code = backend.getTableCode(tableId);
            if (shortIds) {
                String keyCode = backend.getKeyName(key);
                temp = configTable.loadRecord(code, keyCode);
            } else {
                int index = backend.getKeyNumber(key);
                temp = configTable.getRecordByIndex(code, index);
            }
            byte[] retVal = enableCrypto ? finishEntry(temp, number) : temp.getKey();
            return retVal;
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    /**
     * Queues the record on the callback before the backend checksum check, then returns its getKey
     * bytes; with persistEnabled false the bytes are returned without either step.
     */
    private byte[] finishEntry(FileSource retrieved, int number) throws PluginStorageException {
        try {
            if (!persistEnabled) {
                return retrieved.getKey();
            }
            callback.queuePacket(number, retrieved);
            backend.verifyChecksum(retrieved);
            return retrieved.getKey();
        } catch (Exception ex) {
            throw new PluginStorageException(ex);
        }
    }

    private int bytesToInt(byte[] data) throws SecureStoreException {
        try {
            return ByteUtils.bytesToInt(data);
        } catch (Exception ex) {
            throw new SecureStoreException(ex);
        }
    }

    private byte[] intToBytes(int value) throws SecureStoreException {
        try {
            return ByteUtils.intToBytes(value);
        } catch (Exception ex) {
            throw new SecureStoreException(ex);
        }
    }


    /**
     * Reads the name as hex pairs, high digit first, and base64-encodes the bytes: for example
     * 0aff becomes bytes 0x0A 0xFF and then Cv8=. An odd-length name reads past the end at the
     * last pair, and any exception yields null, which migrateDatabase treats as fatal.
     */
    private String convertLegacyName(String legacyName) {
        try {
            String hexString = legacyName;
            int len = hexString.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                        + Character.digit(hexString.charAt(i+1), 16));
            }
            String newName = ByteUtils.toBase64(data);
            return newName;
        } catch (Exception ex) {
            return  null;
        }
    }

    /**
     * Encoding errors, including a null input, are rethrown as SecureStoreException.
     */
    private byte[] encodeUtf8(String in) throws SecureStoreException {
        try {
            return in.getBytes("UTF-8");
        } catch (Exception ex) {
            throw new SecureStoreException(ex);
        }

    }

    /**
     * Decoding errors, including a null array, are rethrown as SecureStoreException.
     */
    private String decodeUtf8(byte[] in) throws SecureStoreException {
        try {
            return new String(in, "UTF-8");
        } catch (Exception ex) {
            throw new SecureStoreException(ex);
        }
    }

}

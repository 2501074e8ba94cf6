/*
 * Declares the storage operations a backing store offers: transaction control, table and index
 * management, keyed blob reads and writes, and a flag-then-delete cycle over versioned records.
 * Every data operation reports failure through StoreException, while the attach methods only
 * choose which helper database backs the store.
 */
package app.storage.sqlite;

import app.storage.manager.BlobRecord;
import app.storage.manager.EncryptedRecord;
import app.storage.manager.MessageRecord;
import app.plugin.message.FileSource;
import app.plugin.request.SdkFile;

import java.util.ArrayList;
import java.util.List;

public interface RecordStore {

    /**
     * Must be followed by commitTransaction or rollbackTransaction on the same store.
     */
    void beginTransaction() throws StoreException;

    void commitTransaction() throws StoreException;

    void enableAutoVacuum() throws StoreException;

    void rollbackTransaction() throws StoreException;

    boolean tableExists(String tableName) throws StoreException;

    void dropTable(String tableName) throws StoreException;

    ArrayList<EncryptedRecord> loadAllRecords(String tableName) throws StoreException;

    /**
     * In SqliteRecordStore, this removes the rows that markFlagged set, so markFlagged runs first.
     */
    int deleteFlagged(String tableName) throws StoreException;

    List<MessageRecord> loadFlaggedRecords(String tableName) throws StoreException;

    void createIndex(String tableName, String indexName, String columnName) throws StoreException;

    void updateRecord(String nameOrId, FileSource fileSource) throws StoreException;

    void createTable(String tableName) throws StoreException;

    long getStorageSize(String tableName) throws StoreException;

    BlobRecord loadRecord(String tableName, String id) throws StoreException;

    BlobRecord loadRecordAt(String tableName, int i) throws StoreException;

    int countRecords(String tableName) throws StoreException;

    void deleteRecord(String tableName, String id) throws StoreException;

    List<Integer> loadVal4Values(String tableName) throws StoreException;

    long addRecord(String tableName, SdkFile file) throws StoreException;

    void insertVersionedRecord(String tableName, MessageRecord versioned) throws StoreException;

    /**
     * In SqliteRecordStore, this flags the count rows with the lowest ids and returns how many
     * were updated.
     */
    int markFlagged(String tableName, int count) throws StoreException;

    void replaceRecord(String tableName, EncryptedRecord encryptedRecord) throws StoreException;

    void attachPrimaryDatabase(DatabaseHelper dbHelper);

    void setValue(String tableName, long value) throws StoreException;

    void attachSecondaryDatabase(DatabaseHelper dbHelper);

}

/*
 * Declares table-level operations on one SQLite database: creating, indexing, attaching and
 * dropping tables; storing and loading record blobs by id; soft deletion followed by purging; and
 * explicit transaction control. Every operation except getPath and setDatabase reports failure as
 * StorageException. setDatabase supplies the handle that all the other operations work on.
 */
package app.storage.sqlite2;

import android.database.sqlite.SQLiteDatabase;

import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;

import java.util.List;

public interface SqlStorage {
    /**
     * Returns the single row keyed by the id's encoded name, or null when no row matches.
     */
    SecureRecord loadEntry(String table, FileId key) throws StorageException;

    void updateEntry(String table, SecureRecord secure) throws StorageException;

    /**
     * Marks the open transaction successful and ends it; calling endTransaction alone ends it
     * without that mark.
     */
    void commitTransaction() throws StorageException;

    void disableBusyTimeout() throws StorageException;

    void beginTransaction() throws StorageException;

    void endTransaction() throws StorageException;

    void enableAutoVacuum() throws StorageException;

    void clearTable(String table) throws StorageException;

    void detachDatabase(String name) throws StorageException;

    /**
     * Second step of soft deletion: removes the rows that markDeleted flagged.
     */
    void deleteMarkedRecords(String name) throws StorageException;

    void executeMigration(String statement) throws StorageException;

    boolean hasTable(String table) throws StorageException;

    void createIndex(String table, String coll, String index) throws StorageException;

    /**
     * Updates the blob of the row named by the source, and inserts the row when none matched.
     */
    void upsertRecord(String table, FileSource secure) throws StorageException;

    List<String> listMainIds(String table) throws StorageException;

    void dropTable(String from) throws StorageException;

    void attachDatabase(String path, String name) throws StorageException;

    PlainRecord getRecordByIndex(String table, int key) throws StorageException;

    void createTable(String name) throws StorageException;

    PlainRecord loadRecord(String table, String id) throws StorageException;

    List<String> listIds(String name) throws StorageException;

    void renameRecord(String table, String name, String id, String newName) throws StorageException;

    long estimateSize(String table, FileId main, FileId name) throws StorageException;

    void insertOrReplace(String table, SecureRecord record) throws StorageException;

    String getPath();

    void createSimpleTable(String table) throws StorageException;

    void markDeleted(String table, FileId entry) throws StorageException;

    /**
     * Must be called before any method that reads or writes the database.
     */
    void setDatabase(SQLiteDatabase key);
}

/*
 * Storage contract for records and blobs: options are set and read, the store is opened and
 * closed, and records are inserted, updated, looked up by FileId, flagged and migrated, with
 * failures reported as DbException. Of all its methods, only reset and isCompatible declare no
 * checked exception.
 */
package app.db.sync;

import app.types.AddressingModeNative;
import app.types.Answer;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.FileManagerConfig;
import app.plugin.message.FileId;
import app.db.error.DbException;

import java.util.ArrayList;
import java.util.Map;

public interface DbStore {
    void setOptions(Map<String, String> dbOptions) throws DbException;
    ArrayList<FileId> listRecordIds() throws DbException;
    void open() throws DbException;
    void close() throws  DbException;
    /**
     * insertRecord and updateRecord return a boolean to the caller, while saveBlob returns
     * nothing.
     */
    boolean insertRecord(long key, AddressingModeNative blobWrapper, CommInterface iface) throws DbException;
    void reset();
    String getOption(String option) throws DbException;
    boolean updateRecord(long key, AddressingModeNative blobWrapper, CommInterface iface) throws DbException;
    Answer findRecord(FileId fileId) throws DbException;
    /**
     * The three flags are passed together, so a caller must supply all of them on every call, even
     * to change just one.
     */
    void setRecordFlags(FileId fileId1, boolean orphan, boolean toBeDeleted, boolean deleting) throws DbException;
    void saveBlob(byte[] key, BlobWrapper blobWrapper, CommInterface iface) throws DbException;
    boolean isCompatible(CommInterface iface);
    void migrateTable(FileManagerConfig tableMigration) throws DbException;
}

/*
 * Stores byte records in named SQLite tables through one SQLiteDatabase, which an attach method
 * reads from the shared DatabaseHelper slots. Each public operation synchronizes on the caller's
 * lock, checks that a database is attached, runs one statement or query, and turns any failure
 * into a StoreException whose status comes from toStoreError. Text-keyed tables hold id/record
 * pairs written by the upsert path. The journal layout uses auto-assigned integer ids, a val4
 * column and a val1 flag that markFlagged, loadFlaggedRecords and deleteFlagged work through. A
 * transaction spans separate calls, so each begin must be paired with a commit or rollback.
 */
package app.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.plugin.message.FileSource;
import app.plugin.message.SdkStatus;
import app.plugin.request.SdkFile;
import app.storage.manager.BlobRecord;
import app.storage.manager.EncryptedRecord;
import app.storage.manager.MessageRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteRecordStore implements RecordStore {
    /**
     * Stores that share this object serialize against each other. It is held only for one call,
     * never from begin to commit.
     */
    private final Object lock;
    /**
     * Null until an attach method runs. Each attach replaces it, so the last one called decides
     * which database every later call uses.
     */
    private SQLiteDatabase database;

    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    /**
     * A -1 from executeInsert raises a StoreException inside the try, which the catch below wraps
     * again. Callers therefore get a GENERAL_ERROR status with the first exception as its cause.
     */
    private void insertBlob(String table, String idColumn, byte[] record) throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            String query = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";
            SQLiteStatement insertStmt = database.compileStatement(query);
            insertStmt.bindString(1, idColumn);
            insertStmt.bindBlob(2, record);
            if (insertStmt.executeInsert() == -1) {
                throw new StoreException(CoreUtils
                        .createError(ResultCode.GENERAL_ERROR, "Error while inserting data"));
            }
        } catch (Exception ex) {
            throw new StoreException(toStoreError(ex));
        }
    }

    /**
     * Updates the row with this id first and inserts only when the update touched no rows, so the
     * first write creates the record and later writes overwrite it. A StoreException from the
     * insert passes through unchanged, and any other failure is mapped by toStoreError.
     */
    private void upsertBlob(String table, String idColumn, byte[] record) throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            String query = "UPDATE '" + table + "' SET record=? WHERE id=?";
            SQLiteStatement updateStmt = database.compileStatement(query);
            updateStmt.bindBlob(1, record);
            updateStmt.bindString(2, idColumn);
            if (updateStmt.executeUpdateDelete() <= 0) {
                insertBlob(table, idColumn, record);
            }
        } catch (StoreException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new StoreException(toStoreError(ex));
        }
    }

    /**
     * An id that matches no row counts as an error. The zero count raises a StoreException, which
     * the catch wraps again as GENERAL_ERROR with that exception as cause.
     */
    private void deleteById(String table, String idColumn) throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            String query = "DELETE FROM '" + table + "' WHERE id=?";
            SQLiteStatement deleteStmt = database.compileStatement(query);
            deleteStmt.bindString(1, idColumn);
            if (deleteStmt.executeUpdateDelete() <= 0) {
                throw new StoreException(CoreUtils
                        .createError(ResultCode.GENERAL_ERROR, "Error while removing data"));
            }
        } catch (Exception ex) {
            throw new StoreException(toStoreError(ex));
        }
    }

    /**
     * A non-null id is compared as an escaped, quoted literal, while null returns every row. Only
     * the record column is fetched, highest id first, and the caller must close the returned
     * cursor.
     */
    private Cursor queryById(String table, String idColumn) throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        if (idColumn != null) {
            builder.appendWhere("id=");
            builder.appendWhereEscapeString(idColumn);
        }
        return builder.query(database, new String[]{"record"}, null, null, null, null, "id DESC");
    }

    private void ensureOpen() throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
    }

    /**
     * The single projection string "id, record" goes straight into the SELECT list, so the cursor
     * carries both columns in descending id order. The caller closes it.
     */
    private Cursor queryAllById(String table) throws StoreException {
        if (database == null) {
            throw new StoreException(CoreUtils
                    .createError(ResultCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        return builder.query(database, new String[]{"id, record"}, null, null, null, null, "id DESC");
    }

    /**
     * Any failure maps to GENERAL_ERROR except SQLiteFullException, which becomes
     * DEVICE_STORAGE_FULL so callers can tell a full disk apart from other errors.
     */
    private SdkStatus toStoreError(Exception ex) {
        SdkStatus status =
                CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", ex);
        if (ex instanceof SQLiteFullException) {
            status = CoreUtils.createErrorWithCause(ResultCode.DEVICE_STORAGE_FULL, "Disk full", ex);
        }
        return status;
    }

    /**
     * Not declared in RecordStore. getTertiaryHelper must have run first, because the helper reads
     * the static tertiary slot.
     */
    public void attachTertiaryDatabase(DatabaseHelper dbHelper) {
        this.database = dbHelper.getTertiaryDatabase();
    }

    @Override
    public void beginTransaction() throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Begins in immediate rather than exclusive mode. Android ties the transaction to
                // the calling thread, so commit or rollback must run on that same thread.
                database.beginTransactionNonExclusive();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void commitTransaction() throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Marking success before endTransaction is what makes the end a commit.
                // rollbackTransaction skips this step, so its endTransaction discards the changes.
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void enableAutoVacuum() throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                SQLiteStatement stmt = database.compileStatement("PRAGMA auto_vacuum = '1';");
                stmt.execute();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void rollbackTransaction() throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                database.endTransaction();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // The name is bound as a parameter. DISTINCT folds the table row and its index
                // rows, which share tbl_name, so any row found means the table exists.
                String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(query, new String[]{tableName});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void dropTable(String table) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Without IF EXISTS, dropping a missing table fails and surfaces as a
                // StoreException.
                String query = "DROP TABLE '" + table + "'";
                SQLiteStatement stmt =  database.compileStatement(query);
                stmt.execute();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public ArrayList<EncryptedRecord> loadAllRecords(String table) throws StoreException {
        synchronized (lock) {
            ArrayList<EncryptedRecord> records = new ArrayList<>();
            Cursor cursor = null;
            try {
                ensureOpen();
                cursor = queryAllById(table);
                if (cursor.getCount() <= 0) {
                    return records;
                }
                int idCol = cursor.getColumnIndex("id");
                int recordCol = cursor.getColumnIndex("record");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(idCol);
                    byte[] rec = cursor.getBlob(recordCol);
                    records.add(new EncryptedRecord(id, rec));
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return records;
        }
    }

    @Override
    public int deleteFlagged(String table) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Removes every row whose val1 flag is set and returns the number removed, which
                // is 0 when none are flagged.
                final String query = "DELETE FROM '" + table + "' where val1=1";
                SQLiteStatement flaggedRecordsStmt =
                        database.compileStatement(query);
                return flaggedRecordsStmt.executeUpdateDelete();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public List<MessageRecord> loadFlaggedRecords(String table) throws StoreException {
        synchronized (lock) {
            List<MessageRecord> records = new ArrayList<>();
            Cursor cursor = null;
            try {
                ensureOpen();
                // No ORDER BY is given, so SQLite picks the row order. id is read as int and val4
                // as long. createTable gives val4 only to the journal layout, so on any other
                // table this query fails with a StoreException. The fourth MessageRecord argument
                // is always an empty array.
                cursor = database.query(table,
                        new String[] { "id, val4, record" },
                        "val1=1", null, null, null, null);
                if (cursor.getCount() <= 0) {
                    return records;
                }
                int idCol = cursor.getColumnIndex("id");
                int val4Col = cursor.getColumnIndex("val4");
                int recordCol = cursor.getColumnIndex("record");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(idCol);
                    long val4 = cursor.getLong(val4Col);
                    byte[] rec = cursor.getBlob(recordCol);
                    records.add(new MessageRecord(id, val4, rec, new byte[0]));
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return records;
        }
    }

    @Override
    public void createIndex(String tableName, String idx, String indexField) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Names are joined unquoted, so all three must be plain identifiers. For example,
                // ("T", "a", "c") gives "CREATE INDEX T_a on T (c)". If an index with that name
                // exists, the statement fails.
                final String query = "CREATE INDEX " + tableName + "_" + idx + " on " + tableName + " (" + indexField + ")";
                SQLiteStatement stmt = database.compileStatement(query);
                stmt.execute();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void updateRecord(String table, FileSource record) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Upserts using the source's name as id and its key bytes as the stored record.
                upsertBlob(table, record.getName(), record.getKey());
            } catch (StoreException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void createTable(String table) throws StoreException {
        synchronized (lock) {
            // this table uses integer ids and an extra val4 column
            boolean isJournalTable = table.equals("OWPAC");
            try {
                ensureOpen();
                final String query;
                // In the journal layout, INTEGER PRIMARY KEY aliases the rowid, which lets
                // insertVersionedRecord omit the id. The text layout needs ids supplied through
                // the upsert path. Creating a table that already exists fails.
                if (isJournalTable) {
                    query = "CREATE TABLE '" + table + "'(id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)";
                } else {
                    query = "CREATE TABLE '" + table + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)";
                }
                SQLiteStatement stmt = database.compileStatement(query);
                stmt.execute();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public long getStorageSize(String path) throws StoreException {
        throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR,
                "Not Implemented in V2.3"));
    }

    @Override
    public BlobRecord loadRecord(String table, String primaryKey) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                cursor = queryById(table, primaryKey);
                int count = cursor.getCount();
                // This error is raised inside the try, so the catch below wraps it again as
                // GENERAL_ERROR. No match returns null rather than throwing.
                if (count > 1) {
                    String msg = "Error while loading record, more found as expected, count:"
                            + count;
                    throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR, msg));
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    int recordCol = cursor.getColumnIndex("record");
                    byte[] rec = cursor.getBlob(recordCol);
                    // The returned record carries the requested key, not a value read from the
                    // row.
                    return new BlobRecord(primaryKey, rec);
                }
                return null;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public BlobRecord loadRecordAt(String table, int index) throws StoreException {
        throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR,
                "Not Implemented in V2.3"));
    }

    @Override
    public int countRecords(String table) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // A null id means no filter, so this is the table's full row count, or 0 when the
                // table is empty.
                cursor = queryById(table, null);
                int count = cursor.getCount();
                return count;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void deleteRecord(String table, String id) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Throws when no row has this id, as deleteById treats that as an error.
                deleteById(table, id);
            } catch (StoreException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public List<Integer> loadVal4Values(String table) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            List<Integer> values = new ArrayList<>();
            try {
                ensureOpen();
                // Values come in ascending id order. Tables without a val4 column fail here.
                cursor = database.query(table,
                        new String[]{"val4"}, null, null, null, null, "id ASC");
                if (cursor.getCount() <= 0) {
                    return values;
                }
                int val4Index = cursor.getColumnIndex("val4");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int val4 = cursor.getInt(val4Index);
                    values.add(val4);
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return values;
        }
    }

    @Override
    public long addRecord(String path, SdkFile record) throws StoreException {
        throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR,
                "Not Implemented in V2.3"));
    }

    @Override
    public void insertVersionedRecord(String table, MessageRecord record) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // The id is left out, so SQLite assigns a new integer id. Any id inside the
                // MessageRecord is ignored, and val0 to val3 take their defaults.
                final String query = "INSERT INTO '" + table + "' (record, val4) VALUES(?, ?)";
                SQLiteStatement stmt = database.compileStatement(query);
                stmt.bindBlob(1, record.getRecord());
                stmt.bindLong(2, record.getVal4());
                if (stmt.executeInsert() == -1) {
                    throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR,
                            "Error while inserting data"));
                }
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public int markFlagged(String table, int limit) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Sets val1=1 on the limit rows with the lowest ids and returns how many were
                // updated, counting rows already flagged. For example, ids 3, 5 and 8 with limit 2
                // flag 3 and 5 and return 2. A negative limit means no limit in SQLite, so every
                // row is flagged.
                final String query = "UPDATE '" + table +
                        "' set val1=1 WHERE id IN (select id from '" + table + "'" +
                        " ORDER BY id ASC LIMIT ?)";
                SQLiteStatement stmt = database.compileStatement(query);
                stmt.bindLong(1, limit);
                return stmt.executeUpdateDelete();
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void replaceRecord(String table, EncryptedRecord record) throws StoreException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Uses the same upsert as updateRecord, taking the id from getName and the bytes
                // from getKey.
                upsertBlob(table, record.getName(), record.getKey());
            } catch (StoreException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new StoreException(toStoreError(ex));
            }
        }
    }

    @Override
    public void attachPrimaryDatabase(DatabaseHelper dbHelper) {
        // getPrimaryHelper must have run first, since the helper reads the static primary slot.
        // This method does not take the lock.
        this.database = dbHelper.getPrimaryDatabase();
    }

    @Override
    public void setValue(String table, long value) throws StoreException {
        throw new StoreException(CoreUtils.createError(ResultCode.GENERAL_ERROR,
                "Not Implemented in V2.3"));
    }

    @Override
    public void attachSecondaryDatabase(DatabaseHelper dbHelper) {
        // getSecondaryHelper must have run first, and this method does not take the lock.
        this.database = dbHelper.getSecondaryDatabase();
    }
}

package app.storage.sqlite2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteStorage2 implements SqlStorage {
    /**
     * Monitor supplied by the constructor's caller and used by every synchronized block here. Java
     * monitors are reentrant, so a method holding it can call another locked method, as
     * upsertRecord does with insertRow.
     */
    private final Object lock;
    /**
     * Null until setDatabase is called; checkOpen and queryById throw while it is null, and
     * getPath returns an empty string.
     */
    private SQLiteDatabase database;

    public SqliteStorage2(Object lock) {
        this.lock = lock;
    }


    @Override
    public void dropTable(String tableName) throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The table name is placed in the SQL text inside single quotes rather than bound,
                // since SQLite binds only values, not identifiers.
                String sqlStatement = "DROP TABLE '" + tableName + "'";
                stmt = database.compileStatement(sqlStatement);
                stmt.execute();
            } catch (Exception exp) {
                throw new StorageException("error while create database table",
                        exp);
            } finally {
                if (stmt != null) {
                    // Closing in finally releases the compiled statement whether execute succeeded
                    // or threw.
                    stmt.close();
                }
            }
        }
    }

    @Override
    public String getPath() {
        return this.database != null ? this.database.getPath() : "";
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        // Takes no lock; later calls read this handle, so it has to be set before they run.
        this.database = database;
    }

    @Override
    public void createSimpleTable(String name) throws StorageException {
        // Uses the same nine-column schema as createTable; no separate simpler layout exists here.
        createTable(name);
    }

    @Override
    public void clearTable(String name) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                // With no WHERE clause every row goes, but the table itself stays, unlike
                // dropTable.
                String sqlStatement = "DELETE FROM '" + name + "'";
                SQLiteStatement stmt = database
                        .compileStatement(sqlStatement);
                stmt.execute();
            } catch (final Exception exp) {
                throw new StorageException("Error while deleting data", exp);
            }
        }

    }

    @Override
    public void disableBusyTimeout() throws StorageException {
        // Runs without the shared lock and without checkOpen, yet a null handle still ends in
        // StorageException. A busy timeout of zero makes SQLite report a locked database at once
        // instead of retrying.
        if (database != null) {
            database.rawQuery("PRAGMA busy_timeout = 0;", null).close();
        } else {
            throw new StorageException("Unable to disable busy timeout");
        }
    }

    @Override
    public long estimateSize(String name, FileId filename, FileId id)
            throws StorageException {
        // Checked here because loadEntry calls getEncodedName on the file, and inside its try
        // block a null would only surface as a generic error.
        if (filename == null) {
            throw new StorageException("Filename is null");
        }
        // Returns the id of an existing record, otherwise inserts a new one
        SecureRecord secureRecord = this.loadEntry(name, filename);
        if (secureRecord != null) {
            // Returns the record's getTimestamp value, which updateEntry and insertOrReplace match
            // against the id column; the other branch returns the new row id.
            return secureRecord.getTimestamp();
        } else {
            // id is read only on this path; if it is null, getEncodedName throws in insertRecord
            // before its try block, so that exception is not turned into StorageException.
            return insertRecord(name, id, filename);
        }
    }

    @Override
    public void enableAutoVacuum() throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Value 1 selects full auto-vacuum; SQLite applies a change to this setting only
                // on a database without tables yet or after a VACUUM.
                stmt = database
                        .compileStatement("PRAGMA auto_vacuum = '1';");
                stmt.execute();
            } catch (Exception exp) {
                throw new StorageException("unable to set auto_vacuum", exp);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void attachDatabase(String path, String s) throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The path is quoted as a string literal while the alias is appended bare, so the
                // alias has to be a plain identifier; for example path /x/old.db and alias old
                // give ATTACH DATABASE '/x/old.db' AS old.
                String dbUpgrade = "ATTACH DATABASE '" + path
                        + "' AS " + s;

                stmt = database.compileStatement(dbUpgrade);
                stmt.execute();

            } catch (Exception exp) {
                throw new StorageException("unable to attach database", exp);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void detachDatabase(String s) throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Takes the alias given to attachDatabase, not the file path.
                String dbUpgrade = "DETACH DATABASE " + s;
                stmt = database.compileStatement(dbUpgrade);
                stmt.execute();

            } catch (Exception exp) {
                throw new StorageException("unable to detach database", exp);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void executeMigration(String query) throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The caller's SQL runs unchanged under the shared lock, and no result is read
                // back.
                stmt = database.compileStatement(query);
                stmt.execute();

            } catch (Exception exp) {
                throw new StorageException("unable to migrate data", exp);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public boolean hasTable(String s) throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // Searches the main database's sqlite_master with the name bound as a parameter;
                // index rows carry their table's tbl_name too, and DISTINCT folds them into one,
                // so count is 0 or 1.
                String Query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(Query, new String[]{s});

                // A count above zero means the table exists; a null cursor counts as absent.
                if (cursor != null) {
                    final int count = cursor.getCount();
                    if (count > 0) {
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    return false;
                }
            } catch (Exception exp) {
                throw new StorageException("error while check database", exp);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void createIndex(String table, String indexName, String column) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                // The index name joins table and indexName with an underscore; for example table
                // files, indexName src and column val0 give CREATE INDEX files_src ON files(val0).
                String sqlStatement = "CREATE INDEX " + table + "_" + indexName + " ON " + table + "(" + column + ")";
                SQLiteStatement stmt = database
                        .compileStatement(sqlStatement);
                stmt.execute();
            } catch (final Exception exp) {
                throw new StorageException("Error while create index", exp);
            }
        }
    }

    @Override
    public SecureRecord loadEntry(String scope, FileId file)
            throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // scope is the table name; the selection matches val0 against the file's encoded
                // name.
                queryBuilder.setTables(scope);
                cursor = queryBuilder.query(database, new String[]{"id",
                        "val1", "val5", "val6"}, "val0=?",
                        new String[]{file.getEncodedName()}, null, null, null);

                final int count = cursor.getCount();

                // More than one row for a file breaks the one-row-per-file rule. This exception,
                // like any other inside the try, is caught below and replaced, so callers see only
                // "Error while loading record".
                if (count > 1) {
                    throw new StorageException(
                            "Error while loading record, more found as expected, count:"
                                    + count);
                }
                if (count == 1) {
                    cursor.moveToFirst();

                    // Columns are found by name, so their order in the projection does not matter.
                    int idCol = cursor.getColumnIndex("id");
                    int signatureIdCol = cursor.getColumnIndex("val1");
                    int loadKeyCol = cursor.getColumnIndex("val5");

                    int dataCol = cursor.getColumnIndex("val6");

                    int idEntry = cursor.getInt(idCol);
                    String signatureIdString = cursor.getString(signatureIdCol);
                    byte[] loadKey = cursor.getBlob(loadKeyCol);
                    byte[] loadData = cursor.getBlob(dataCol);
                    FileId signatureId = null;
                    // val1 can be NULL, for instance in rows made by insertRow, which sets only
                    // id, val5 and val6; the signature id then stays null.
                    if (signatureIdString != null) {
                        signatureId = FileId
                                .fromString(signatureIdString);
                    }
                    SecureRecord secureRecord = new SecureRecord(idEntry, loadKey, file,
                            signatureId, loadData);

                    return secureRecord;
                } else {
                    // No match yields null rather than an exception; estimateSize relies on this
                    // to decide whether to insert.
                    return null;
                }
            } catch (final Exception exp) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void renameRecord(String scope, String oldScope, String oldFingerPrint, String newFingerPrint) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                // Rewrites the id column in the oldScope table: rows whose id equals
                // oldFingerPrint get newFingerPrint.
                String sqlStatement = "UPDATE " + oldScope + " SET id=? where id=?";
                SQLiteStatement statement = database.compileStatement(sqlStatement);

                statement.bindString(1, newFingerPrint);
                statement.bindString(2, oldFingerPrint);

                // executeUpdateDelete returns the count of changed rows, so zero matching rows
                // passes without error here, unlike updateEntry.
                final long id = statement.executeUpdateDelete();

                if (id == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    @Override
    public PlainRecord getRecordByIndex(String scope, int entryId) throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;
            PlainRecord entry = null;
            try {
                checkOpen();
                // The projection is one string holding three names; it goes into the SELECT list
                // as written, giving the columns id, val5 and val6.
                cursor = queryById(scope, entryId, new String[]{"id, val5, val6"});

                final int count = cursor.getCount();

                // As in loadEntry, this is caught below and replaced by a generic message.
                if (count > 1) {
                    throw new StorageException(
                            "Error while loading record, more found as expected, count:" + count);
                }

                if (count == 1) {
                    cursor.moveToFirst();
                    int idCol = cursor.getColumnIndex("id");
                    int loadKeyCol = cursor.getColumnIndex("val5");

                    int dataCol = cursor.getColumnIndex("val6");

                    long idEntry = cursor.getLong(idCol);
                    byte[] loadKey = cursor.getBlob(loadKeyCol);
                    byte[] loadData = cursor.getBlob(dataCol);

                    entry = new PlainRecord(idEntry, loadKey, loadData);
                }
            } catch (final Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Null when no row has that id; the cursor is already closed by the finally block.
            return entry;
        }
    }

    @Override
    public PlainRecord loadRecord(String scope, String key) throws StorageException {
        // Always throws; no lookup by key is done.
        throw new StorageException("Not Implemented in V2.4");
    }

    @Override
    public List<String> listIds(String scope) throws StorageException {
        synchronized (lock) {
            List<String> files = new ArrayList<>();
            Cursor cursor = null;
            try {
                checkOpen();

                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(scope);
                // No selection, so every row of the table is read, in no set order.
                cursor = queryBuilder.query(database, new String[]{"id"}, null, null,
                        null, null, null);
                final int count = cursor.getCount();

                if (count > 0) {
                    int idCol = cursor.getColumnIndex("id");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // id is an INTEGER column read with getString, so row 42 comes back as
                        // "42".
                        String filename = cursor.getString(idCol);
                        files.add(filename);
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception exp) {
                throw new StorageException("Error while loading records", exp);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return files;
        }
    }

    @Override
    public List<String> listMainIds(String scope) throws StorageException {
        synchronized (lock) {
            List<String> files = new ArrayList<>();
            Cursor cursor = null;
            try {
                checkOpen();

                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(scope);
                // Keeps only rows whose val0 equals val1. insertRecord writes the encoded file
                // name to val0 and the encoded id to val1, so a row qualifies when both encode to
                // the same name. Rows with NULL in either column never match, since NULL = NULL is
                // not true in SQL.
                cursor = queryBuilder.query(database, new String[]{"val0"}, "val0=val1", null,
                        null, null, null);
                final int count = cursor.getCount();

                if (count > 0) {
                    int idCol = cursor.getColumnIndex("val0");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String filename = cursor.getString(idCol);
                        files.add(filename);
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception exp) {
                throw new StorageException("Error while loading records", exp);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return files;
        }
    }

    @Override
    public void updateEntry(String scope, SecureRecord secureRecord)
            throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                // The record's getTimestamp value picks the row by id; only the key and data blobs
                // change, and val0 and val1 keep their values.
                String sqlStatement = "UPDATE '" + scope + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sqlStatement);

                statement.bindBlob(1, secureRecord.getKey());
                statement.bindBlob(2, secureRecord.getData());
                statement.bindLong(3, secureRecord.getTimestamp());

                // Zero changed rows counts as failure. The exception is caught below, so the
                // message becomes "Error while updating data No rows modified".
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (final Exception exp) {
                throw new StorageException("Error while updating data " + exp.getLocalizedMessage(), exp);
            }
        }
    }

    @Override
    public void upsertRecord(String scope, FileSource fileSource) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();
                // Same update as updateEntry, but taking key, data and id from the FileSource.
                String sqlStatement = "UPDATE '" + scope + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sqlStatement);

                statement.bindBlob(1, fileSource.getKey());
                statement.bindBlob(2, fileSource.getData());
                statement.bindLong(3, fileSource.getTimestamp());
                final int updatedRows = statement.executeUpdateDelete();
                // No existing row was updated, so insert a new one
                if (updatedRows <= 0) {
                    // The new row's id is the timestamp value, and val0 and val1 stay NULL, so
                    // loadEntry cannot find this row by file name.
                    insertRow(scope, fileSource);
                }
            } catch (final Exception exp) {
                throw new StorageException("Error while updating data " + exp.getLocalizedMessage(), exp);
            }
        }
    }

    @Override
    public void insertOrReplace(String scope, SecureRecord secureRecord) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();
                // Performs only the update; no insert branch follows, so the row has to exist
                // beforehand.
                String sqlCheckStatement = "UPDATE " + scope + "  SET val5=?, val6=? where id=?";
                SQLiteStatement statement = database.compileStatement
                        (sqlCheckStatement);

                statement.bindBlob(1, secureRecord.getKey());
                statement.bindBlob(2, secureRecord.getData());
                statement.bindLong(3, secureRecord.getTimestamp());

                final long id = statement.executeUpdateDelete();

                // executeUpdateDelete returns the number of rows changed. The row was made by
                // estimateSize, so an update that matches no row is rejected like -1.
                if (id <= 0) {
                    throw new StorageException("Error while inserting data");
                }

            } catch (Exception exp) {
                throw new StorageException("Error while inserting data", exp);
            }
        }
    }

    @Override
    public void createTable(String name) throws StorageException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The rest of this class relies on these columns: val0 as the file lookup key,
                // val1 as the reference written by insertRecord, val2 as the flag set by
                // markDeleted and read by deleteMarked, and val5 and val6 as the key and data
                // blobs. Plain CREATE TABLE fails if the table already exists, and that surfaces
                // as StorageException.
                String sqlStatement = "CREATE TABLE '" + name + "'"
                        + " (id INTEGER PRIMARY KEY, " //row id
                        + "val0 TEXT DEFAULT NULL, " //file source
                        + "val1 TEXT DEFAULT NULL, " //source id
                        + "val2 INTEGER DEFAULT 0, " //is deleted flag
                        + "val3 INTEGER DEFAULT 0, " //unused
                        + "val4 INTEGER DEFAULT 0, " //unused
                        + "val5 BLOB DEFAULT NULL, " //key
                        + "val6 BLOB DEFAULT NULL, " //data
                        + "val7 BLOB DEFAULT NULL)"; //unused
                stmt = database.compileStatement(sqlStatement);
                stmt.execute();

            } catch (Exception exp) {
                throw new StorageException("error while create database table",
                        exp);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        }
    }

    @Override
    public void beginTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            // Starts the transaction in immediate mode, so other connections can still read.
            // Android ties the transaction to the calling thread, so commitTransaction or
            // endTransaction has to follow on that same thread.
            database.beginTransactionNonExclusive();
        }
    }

    @Override
    public void commitTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            // Setting success before endTransaction is what makes the changes commit;
            // endTransaction alone rolls them back.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public void endTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            // Without setTransactionSuccessful, all work since beginTransaction is rolled back, so
            // this is the abort path.
            database.endTransaction();
        }
    }

    @Override
    public void markDeleted(String tableName, FileId entityHash) throws StorageException {
        // checkOpen runs here before the lock is taken; the private overload checks again while
        // holding it.
        checkOpen();
        String sourceHash = entityHash.getEncodedName();
        // The same encoded name is bound to both val0 and val1, so one update flags the file's own
        // row and each row that names it in val1.
        markDeleted(tableName, sourceHash, sourceHash);
    }

    @Override
    public void deleteMarkedRecords(String tableName) throws StorageException {
        // Removes only rows already flagged by markDeleted; unflagged rows are kept.
        deleteMarked(tableName);
    }

    /**
     * Checks only that setDatabase supplied a non-null handle.
     */
    private void checkOpen() throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    private long insertRecord(final String scope, FileId id,
                              final FileId filename) throws StorageException {
        String source = filename.getEncodedName();
        String reference = id.getEncodedName();
        // The names are encoded before the lock is taken.
        synchronized (lock) {
            try {
                checkOpen();
                String sqlStatement = "INSERT INTO " + scope
                        + " (val0, val1) VALUES(?, ?)";
                SQLiteStatement statement = database.compileStatement(sqlStatement);
                statement.bindString(1, source);
                statement.bindString(2, reference);

                // With id INTEGER PRIMARY KEY, executeInsert returns the new row's id value, or -1
                // on failure.
                final long row = statement.executeInsert();
                if (row == -1) {
                    throw new StorageException("Error while inserting data");
                }
                return row;
            } catch (Exception exp) {
                throw new StorageException("Error while inserting data", exp);
            }
        }
    }

    /**
     * Takes no lock itself; getRecordByIndex calls it inside its synchronized block. The int is
     * bound as text, and the INTEGER affinity of the id column still lets it match, so 7 is sent
     * as "7".
     */
    private Cursor queryById(String scope, int id, String[] columns) throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(scope);
        return queryBuilder.query(database, columns,
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
    }

    private void markDeleted(String table, String val0, String val1) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();
                // Sets the deletion flag; with OR, one call flags rows that match on either
                // column.
                String sqlStatement = "UPDATE '" + table + "' SET val2=1 WHERE val0=? OR val1=?";
                SQLiteStatement statement = database
                        .compileStatement(sqlStatement);

                statement.bindString(1, val0);
                statement.bindString(2, val1);

                final int updated = statement.executeUpdateDelete();
                // Flagging nothing is reported as an error, so an unknown or already-removed name
                // throws; rows already flagged still match and count.
                if (updated <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    private void deleteMarked(String table) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                // Flagged rows are removed for good; zero flagged rows is not an error here.
                String sqlStatement = "DELETE FROM '" + table + "' WHERE val2=1";
                SQLiteStatement statement = database
                        .compileStatement(sqlStatement);

                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

    private void insertRow(final String scope,
                           FileSource fileSource) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();
                // id is set from the timestamp value instead of being assigned by SQLite.
                // upsertRecord calls this only after its update matched no row with that id, and
                // it still holds the lock, so the id is free.
                String sqlStatement = "INSERT INTO '" + scope + "' (id, val5, val6) VALUES(?, ?, ?)";
                SQLiteStatement statement = database.compileStatement(sqlStatement);
                statement.bindLong(1, fileSource.getTimestamp());

                statement.bindBlob(2, fileSource.getKey());
                statement.bindBlob(3, fileSource.getData());

                final long id = statement.executeInsert();
                // executeInsert returns -1 on failure; the exception raised here is wrapped again
                // by the catch below.
                if (id == -1) {
                    throw new StorageException("Error while inserting data");
                }

            } catch (Exception exp) {
                throw new StorageException("Error while inserting data", exp);
            }
        }
    }
}

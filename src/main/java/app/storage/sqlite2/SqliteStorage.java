/*
 * Implements SqlStorage over one SQLiteDatabase handle set through setDatabase, building SQL for
 * each operation and wrapping failures in StorageException. Most methods synchronize on a lock
 * object supplied by the caller, so instances that share one lock serialize their database work.
 * Rows in full tables carry an id key, a record blob, a mainfile link and a val4 deletion flag.
 * markDeleted sets the flag and deleteMarkedRecords later removes the flagged rows. A transaction
 * is opened with beginTransaction and closed by either commitTransaction or endTransaction.
 */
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

public class SqliteStorage implements SqlStorage {
    /**
     * Null until setDatabase runs; database operations check it first and fail with "Unable to
     * open database" while it is null.
     */
    private SQLiteDatabase database;
    /**
     * Monitor supplied by the caller. Holding it across a whole method keeps statement compilation
     * and execution from interleaving with other code that uses the same lock.
     */
    private final Object lock;


    public SqliteStorage(Object lock) {
        this.lock = lock;
    }

    /**
     * Builds a SELECT of the given columns from table. When id is not null it adds id='…', with
     * the value escaped as an SQL string literal; a null id selects every row. The caller owns the
     * returned cursor and closes it.
     */
    private Cursor queryRecord(String table, String id, String[] columns) throws StorageException {

        if (database == null) {
            throw new StorageException("Unable to open database");
        }
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(table);

        if (id != null) {
            sqb.appendWhere("id=");
            sqb.appendWhereEscapeString(id);
        }

        return sqb.query(database, columns, null, null, null, null, null);
    }

    /**
     * Inserts a row holding only id and record, so the other columns take their defaults. A -1
     * result from executeInsert, and any other exception, is rethrown with the same message.
     */
    private void insertRecord(String table, String name, byte[] blob) throws StorageException {
        synchronized (lock) {
            try {

                checkOpen();



                String sql = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, name);
                statement.bindBlob(2, blob);
                if (statement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * Sets val4 to 1 on the row whose id is filename and on every row whose mainfile is mainFile,
     * so a main entry and its dependents are flagged together. Matching no rows is an error; for
     * example, marking an id that was never stored throws.
     */
    private void markRecordDeleted(String table, String filename, String mainFile) throws StorageException {
        synchronized (lock) {
            try {

                checkOpen();

                String sql = "UPDATE '" + table + "' SET val4=1 WHERE id=? OR mainfile=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, filename);
                statement.bindString(2, mainFile);
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Throws when no handle has been set. It does not take the lock itself; the synchronized
     * callers already hold it.
     */
    private void checkOpen() throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    /**
     * Physically deletes rows whose val4 is 1. Deleting nothing is not an error here, unlike in
     * markRecordDeleted.
     */
    private void purgeMarked(String table) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                String sql = "DELETE FROM '" + table + "' WHERE val4=1";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }


    /**
     * Looks up the row by the key's encoded name and returns its blob wrapped in a SecureRecord.
     * The mainfile column is parsed back into a FileId, and that slot stays null when the column
     * is NULL. Returns null when no row matches.
     */
    @Override
    public SecureRecord loadEntry(String table, FileId name) throws StorageException {
        synchronized (lock) {
            Cursor c = null;
            try {
                checkOpen();
                String sql = "SELECT record, mainfile FROM "+ table+ " WHERE id=?";
                c = database.rawQuery(sql, new String[]{name.getEncodedName()});

                int count = c.getCount();
                // Exactly one row is expected, so two or more matches are rejected.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    FileId keyB = null;
                    c.moveToFirst();
                    int indexName = c.getColumnIndex("record");
                    String mainFile = c.getString(c.getColumnIndex("mainfile"));
                    byte[] blob = c.getBlob(indexName);
                    if (mainFile != null) {
                        keyB = FileId.fromString(mainFile);
                    }

                    // Only the blob, the key and the main-file link come from the row; the first
                    // argument is fixed at 0 and the last at an empty array.
                    return new SecureRecord(0, blob, name, keyB, new byte[0]);
                }
            } catch (Exception e) {
                // Any failure, including the count exception thrown above, surfaces with this
                // generic message and with no cause attached.
                throw new StorageException("Error while loading record");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }
    }

    /**
     * Replaces the blob of the row whose id equals the record's name. Updating zero rows is an
     * error, so this never creates a row; upsertRecord does.
     */
    @Override
    public void updateEntry(String table, SecureRecord secure) throws StorageException {
        synchronized (lock) {
            try {

                checkOpen();

                String sql = "UPDATE '" + table + "' SET record=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindBlob(1, secure.getKey());
                statement.bindString(2, secure.getName());
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Marking success before ending keeps the writes made since beginTransaction. Call it on the
     * same thread that began the transaction, because SQLiteDatabase binds each transaction to its
     * thread.
     */
    @Override
    public void commitTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public void disableBusyTimeout() throws StorageException {
        synchronized (lock) {
            if (database == null) {
                throw new StorageException("Unable to disable busy timeout");
            }
            Cursor c = null;
            try {

                c = database.rawQuery("PRAGMA busy_timeout = 0;", null);
                c.moveToFirst();

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Opens an IMMEDIATE transaction, so other connections can still read while this one holds the
     * write reservation. Nested calls are allowed, and the outermost transaction commits only if
     * every inner one was marked successful.
     */
    @Override
    public void beginTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            database.beginTransactionNonExclusive();
        }
    }

    /**
     * Ends the transaction without marking it successful, so its changes are rolled back unless an
     * enclosing commit path applies.
     */
    @Override
    public void endTransaction() throws StorageException {
        synchronized (lock) {
            checkOpen();
            database.endTransaction();
        }
    }

    /**
     * Setting auto_vacuum to 1 (FULL) lets SQLite shrink the file at each commit. On a database
     * that already has tables the setting only takes effect after a VACUUM, and none is run here.
     */
    @Override
    public void enableAutoVacuum() throws StorageException {
        synchronized (lock) {

            SQLiteStatement statement = null;

            try {
                checkOpen();

                String sql = "PRAGMA auto_vacuum = '1';";
                statement = database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to set auto_vacuum", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Deletes every row but keeps the table, its schema and its indexes.
     */
    @Override
    public void clearTable(String table) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();
                SQLiteStatement statement = database.compileStatement("DELETE FROM '" + table + "'");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while deleting data", e);
            }
        }
    }

    /**
     * Reverses attachDatabase for the same alias, closing the compiled statement even when the
     * call fails.
     */
    @Override
    public void detachDatabase(String name) throws StorageException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {

                checkOpen();

                String sql = "DETACH DATABASE " + name + "";
                statement = database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to detach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * The filename argument is passed on as the name of the table to purge.
     */
    @Override
    public void deleteMarkedRecords(String filename) throws StorageException {
        purgeMarked(filename);
    }

    /**
     * Runs one caller-supplied SQL statement exactly as given, closing the compiled statement even
     * on failure.
     */
    @Override
    public void executeMigration(String statement) throws StorageException {
        synchronized (lock) {

            SQLiteStatement sqlStatement = null;

            try {
                checkOpen();


                sqlStatement = database.compileStatement(statement);
                sqlStatement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to migrate data", e);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }

            }
        }

    }

    /**
     * Searches only the main database's sqlite_master, so a table in an attached database is not
     * found. A view with the same name also yields a match.
     */
    @Override
    public boolean hasTable(String table) throws StorageException {
        synchronized (lock) {

            Cursor cursor = null;
            try {
                checkOpen();

                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                // String.valueOf turns a null table into the text "null", so a value is still
                // bound.
                cursor = database.rawQuery(sql, new String[]{String.valueOf(table)});
                if (cursor != null) {
                    return cursor.getCount() > 0;
                }
            } catch (Exception e) {
                throw new StorageException("error while check if database table is existing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }
    }

    /**
     * Names the index table_coll and indexes the column list given in index. For example,
     * ("files", "main", "mainfile") runs CREATE INDEX files_main ON files(mainfile). Creating the
     * same name twice fails, because IF NOT EXISTS is not used.
     */
    @Override
    public void createIndex(String table, String coll, String index) throws StorageException {
        synchronized (lock) {
            try {
                checkOpen();

                String sql = "CREATE INDEX " + table+ "_" + coll +" ON " + table + "(" + index +")";

                SQLiteStatement statement = database.compileStatement(sql);

                statement.execute();

            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    /**
     * Tries an UPDATE of the blob first and falls back to insertRecord when no row has that id, so
     * an existing row keeps its other columns such as mainfile and val4. insertRecord takes the
     * same lock again, which Java monitors allow because they are reentrant.
     */
    @Override
    public void upsertRecord(String table, FileSource secure) throws StorageException {
        synchronized (lock) {
            try {

                checkOpen();

                String sql = "UPDATE '" + table + "' SET record=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindBlob(1, secure.getKey());
                statement.bindString(2, secure.getName());
                if (statement.executeUpdateDelete() <= 0) {
                    insertRecord(table, secure.getName(), secure.getKey());
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Returns the ids of rows whose mainfile equals their own id, that is, rows that are their own
     * main entry. Rows with a NULL mainfile are excluded, because NULL never compares equal.
     */
    @Override
    public List<String> listMainIds(String table) throws StorageException {
        synchronized (lock) {
            List<String> entries = new ArrayList<>();
            Cursor c = null;
            try {

                checkOpen();

                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                sqb.setTables(table);
                sqb.appendWhere("id=mainfile");

                c = sqb.query(database, new String[]{"id"}, null, null, null, null, null);
                // An empty result returns the empty list early; the finally block still closes the
                // cursor.
                if (c.getCount() <= 0) {
                    return entries;
                }
                int indexrecordid = c.getColumnIndex("id");

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    entries.add(c.getString(indexrecordid));
                }

            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return entries;
        }
    }

    @Override
    public void dropTable(String table) throws StorageException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {

                checkOpen();

                String sql = "DROP TABLE '" + table + "'";
                statement = database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }


    /**
     * Makes another database file available on this connection under the alias name. For example,
     * the alias old lets later statements refer to old.sometable. The path is quoted in the SQL,
     * but the alias is not.
     */
    @Override
    public void attachDatabase(String path, String name) throws StorageException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {

                checkOpen();

                String sql = "ATTACH DATABASE '" + path + "' AS " + name;
                statement = database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to attach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Always throws; this class offers no lookup by index.
     */
    @Override
    public PlainRecord getRecordByIndex(String table, int key) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    /**
     * Full schema: id is the primary key, val4 is the deletion flag, record holds the blob and
     * mainfile links a row to its main entry. This class never writes val0 to val3. Fails if the
     * table already exists.
     */
    @Override
    public void createTable(String table) throws StorageException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                String sql = "CREATE TABLE '" + table + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , val4 INTEGER DEFAULT 0, record BLOB, mainfile TEXT DEFAULT NULL)";
                statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Reads only the record column for id through queryRecord and returns it as a PlainRecord, or
     * null when absent. A null id removes the id filter, so a one-row table returns that row while
     * larger tables fail the count check.
     */
    @Override
    public PlainRecord loadRecord(String table, String id) throws StorageException {
        synchronized (lock) {
            Cursor c = null;
            try {
                checkOpen();
                c = queryRecord(table, id, new String[]{"record"});

                int count = c.getCount();
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    c.moveToFirst();
                    int indexName = c.getColumnIndex("record");
                    return new PlainRecord(id, c.getBlob(indexName));
                }
            } catch (Exception e) {
                // As in loadEntry, the count exception and every other failure lose their detail
                // here.
                throw new StorageException("Error while loading record");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }
    }

    /**
     * Returns every id in whatever order SQLite yields, since there is no ORDER BY; an empty table
     * gives an empty list.
     */
    @Override
    public List<String> listIds(String table) throws StorageException {
        synchronized (lock) {
            List<String> entries = new ArrayList<>();
            Cursor c = null;
            try {

                checkOpen();

                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                sqb.setTables(table);

                c = sqb.query(database, new String[]{"id"}, null, null, null, null, null);
                if (c.getCount() <= 0) {
                    return entries;
                }
                int indexrecordid = c.getColumnIndex("id");

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    entries.add(c.getString(indexrecordid));
                }

            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return entries;
        }
    }

    /**
     * Changes a row's id from oldName to newName in realTable. Rows whose mainfile names oldName
     * keep the old value. Renaming onto an id that already exists fails when id is the primary
     * key, as in createTable.
     */
    @Override
    public void renameRecord(String table, String realTable, String oldName, String newName) throws StorageException {
        synchronized (lock) {
            try {

                checkOpen();

                String sql = "UPDATE " + realTable + " SET id=? where id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, newName);
                statement.bindString(2, oldName);

                if (statement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while updating data");
                }

            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }

    }

    /**
     * Always throws; size estimation is not offered by this class.
     */
    @Override
    public long estimateSize(String table, FileId main, FileId newB) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    /**
     * INSERT OR REPLACE deletes any row with the same id and inserts a new one, so unlisted
     * columns fall back to their defaults. For example, a row flagged with val4=1 comes back
     * unflagged.
     */
    @Override
    public void insertOrReplace(String table, SecureRecord record) throws StorageException {
        String name = record.getName();
        // Read before the lock is taken.
        String mainFile = record.getKeyB() != null ? record.getKeyB().getEncodedName() : null;
        synchronized (lock) {
            try {
                checkOpen();
                String sql = "INSERT OR REPLACE INTO " + table + " (id, record, mainfile) VALUES(?, ?, ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, name);
                statement.bindBlob(2, record.getKey());
                // A NULL mainfile leaves the row out of listMainIds and makes loadEntry return no
                // main-file key.
                if (mainFile != null) {
                    statement.bindString(3, mainFile);
                } else {
                    statement.bindNull(3);
                }
                if (statement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * Returns an empty string instead of throwing when no database is set, and runs without the
     * lock.
     */
    @Override
    public String getPath() {
        return database != null ? database.getPath() : "";
    }

    /**
     * Same as createTable but without val4 and mainfile. markDeleted, deleteMarkedRecords,
     * listMainIds, loadEntry and insertOrReplace therefore fail on such a table, because they name
     * those columns.
     */
    @Override
    public void createSimpleTable(String table) throws StorageException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                String sql = "CREATE TABLE '" + table + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)";
                statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Passes the encoded name as both id and mainfile, which flags the entry itself plus every row
     * that names it as its main file.
     */
    @Override
    public void markDeleted(String table, FileId entry) throws StorageException {
        checkOpen();
        String mainFile = entry.getEncodedName();
        markRecordDeleted(table, mainFile, mainFile);
    }

    /**
     * Not synchronized. Each call swaps the handle used by all later operations, and passing null
     * makes them fail until a handle is set again.
     */
    @Override
    public void setDatabase(SQLiteDatabase key) {
        database = key;
    }
}

/*
 * Stores records in SQLite tables that all share one generic schema, an integer id plus columns
 * val0 to val7, on whichever SQLiteDatabase was attached last. Most public methods take the lock
 * object given to the constructor, check that a database is attached, and then run compiled
 * statements or query-builder queries through private helpers that expect the caller to hold that
 * lock already. Failures come back as a StoreException carrying an SdkStatus. Where wrapError
 * builds that status, a full disk is reported as DEVICE_STORAGE_FULL. Rows can be flagged through
 * val2, read back as a batch and deleted together, and callers open and close transactions
 * explicitly with begin, commit and rollback.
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

/**
 * Every query names its table by string and expects the column layout that createTable builds, so
 * tables made elsewhere must use the same column names.
 */
public class SqliteDataStore implements RecordStore {
	/**
	 * Null until attachPrimaryDatabase or attachSecondaryDatabase runs, and ensureOpen turns that
	 * null into an "Unable to open database" error. Both attach methods write this one field, so
	 * the later call decides which database all later operations use.
	 */
	private SQLiteDatabase database;
	/**
	 * Supplied by the caller so that other objects can serialise on the same monitor. Java
	 * monitors are reentrant, so findFile and queryCount can lock it again inside a method that
	 * already holds it.
	 */
	private final Object lock;

	public SqliteDataStore(Object lock) {
		this.lock = lock;
	}

	/**
	 * The id is not bound, so the INTEGER PRIMARY KEY column gets a new rowid from SQLite, which
	 * is returned. When the file has an identifier, val0 is 'FILE' and val1 holds the customer app
	 * id; otherwise val0 is 'DEF' and val1 holds the definition name. Every failure here, a full
	 * disk included, is reported as GENERAL_ERROR without its cause.
	 */
	private long insertData(String table, SdkFile file) throws StoreException {
		try {
			SQLiteStatement stmt;
			if (file.hasFileIdentifier()) {
				stmt = database.compileStatement("INSERT INTO " + table
						+ " (val0, val1) VALUES('FILE', ?)");
				stmt.bindString(1, file.getCustomerAppId());
			} else {
				stmt = database.compileStatement("INSERT INTO " + table
						+ " (val0, val1) VALUES('DEF', ?)");
				stmt.bindString(1, file.getFileDefinitionName());
			}
			long result = stmt.executeInsert();
			// executeInsert reports a failed insert as -1 rather than throwing.
			if (result == -1) {
				SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
						"Error while inserting data");
				throw new StoreException(status);
			}
			return result;
		} catch (Exception e) {
			SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
					"Error while inserting data");
			throw new StoreException(status);
		}
	}

	/**
	 * Writes explicit zeros into val2 and val3 and returns the new id. Without AUTOINCREMENT
	 * SQLite normally picks the largest id plus one, so with a largest id of 41 this returns 42.
	 */
	private long insertEmptyRow(String table) throws StoreException {
		try {
			SQLiteStatement stmt;
			String sql = "INSERT INTO " + table
					+ " (val2, val3) VALUES(0, 0)";
			stmt = database.compileStatement(sql);
			long result = stmt.executeInsert();
			if (result == -1) {
				SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
						"Error while inserting data");
				throw new StoreException(status);
			}
			return result;
		} catch (Exception e) {
			SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
					"Error while inserting data");
			throw new StoreException(status);
		}
	}

	/**
	 * Finding no matching row counts as a failure, so deleting an absent id raises an error
	 * instead of doing nothing.
	 */
	private void deleteRowById(String table, long id) throws StoreException {
		try {
			String sql = "DELETE FROM '" + table + "' WHERE id=?";
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindLong(1, id);
			int rows = stmt.executeUpdateDelete();
			if (rows <= 0) {
				SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
						"Error while removing data");
				throw new StoreException(status);
			}
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	/**
	 * Both branches keep the original exception as the cause. Only SQLiteFullException gets its
	 * own code; every other exception maps to GENERAL_ERROR.
	 */
	private SdkStatus wrapError(Exception e) {
		SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR,
				"Error", e);
		if (e instanceof SQLiteFullException) {
			error = CoreUtils.createErrorWithCause(
					ResultCode.DEVICE_STORAGE_FULL, "Disk full", e);
		}
		return error;
	}

	/**
	 * Looks up the row whose id equals the file's timestamp. It returns null when there is none
	 * and throws when more than one row matches.
	 */
	private EncryptedRecord findFile(String table, SdkFile file)
			throws StoreException {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				ensureOpen();
				cursor = queryById(table, file.getTimestamp(),
						new String[] { "id, val0, val1, val5, val6" });
				int count = cursor.getCount();
				if (count > 1) {
					SdkStatus status = CoreUtils.createError(
							ResultCode.GENERAL_ERROR, "Error while reading file");
					throw new StoreException(status);
				}
				if (count == 1) {
					cursor.moveToFirst();
					int idIndex = cursor.getColumnIndex("id");
					int val0Index = cursor.getColumnIndex("val0");
					int val1Index = cursor.getColumnIndex("val1");
					int val5Index = cursor.getColumnIndex("val5");
					int val6Index = cursor.getColumnIndex("val6");
					long id = cursor.getLong(idIndex);
					String val0 = cursor.getString(val0Index);
					String val1 = cursor.getString(val1Index);
					byte[] val5 = cursor.getBlob(val5Index);
					byte[] val6 = cursor.getBlob(val6Index);
					// The constructor takes the blobs and strings in the order id, val5, val0,
					// val1, val6, which differs from the column order in the query.
					return new EncryptedRecord(id, val5, val0, val1, val6);
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * Uses the record's timestamp as the row id. A row with that id already present violates the
	 * primary key, and the error goes through wrapError.
	 */
	private void insertRecord(String table, FileSource record)
			throws StoreException {
		try {
			String sql = "INSERT INTO '" + table
					+ "' (id, val5, val6) VALUES(?, ?, ?)";
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindLong(1, record.getTimestamp());
			stmt.bindBlob(2, record.getKey());
			stmt.bindBlob(3, record.getData());
			long result = stmt.executeInsert();
			if (result == -1) {
				SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
						"Error while inserting data");
				throw new StoreException(status);
			}
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	/**
	 * Called first in every locked public method, so no query builder ever receives a null
	 * database.
	 */
	private void ensureOpen() throws StoreException {
		if (database == null) {
			SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
					"Unable to open database");
			throw new StoreException(status);
		}
	}

	/**
	 * Returns an open cursor that the caller must close. countRecords does this in its finally
	 * block.
	 */
	private Cursor queryCount(String table) throws StoreException {
		Cursor cursor;
		synchronized (lock) {
			try {
				// COUNT(id) equals the row count because an INTEGER PRIMARY KEY is never null. The
				// alias COUNT is the name countRecords looks up.
				String sql = "SELECT COUNT(id) as COUNT from " + table;
				cursor = database.rawQuery(sql, null);
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
		return cursor;
	}

	/**
	 * The projection arrays used with these builders hold one comma-joined string. The builder
	 * pastes it into the SELECT list as it is, so getColumnIndex still finds each column name.
	 */
	private Cursor queryAllColumns(String table, String[] columns)
			throws StoreException {
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			return builder.query(database, columns, null, null, null, null, null);
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	private Cursor queryFiltered(String table, String[] columns, String selection)
			throws StoreException {
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			return builder.query(database, columns, selection, null, null, null, null);
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	private Cursor queryOrdered(String table, String[] columns, String orderBy)
			throws StoreException {
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			return builder.query(database, columns, null, null, null, null, orderBy);
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	/**
	 * The id travels as a text argument. Because the id column has INTEGER affinity, SQLite
	 * compares the two values numerically, so "5" matches the row with id 5.
	 */
	private Cursor queryById(String table, long id, String[] columns)
			throws StoreException {
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			return builder.query(database, columns, "id=?",
					new String[] { String.valueOf(id) }, null, null, null);
		} catch (Exception e) {
			SdkStatus status = wrapError(e);
			throw new StoreException(status);
		}
	}

	@Override
	public void attachPrimaryDatabase(DatabaseHelper helper) {
		// Not locked and not checked for null. A later attach of either kind replaces this
		// database.
		database = helper.getPrimaryDatabase();
	}

	@Override
	public void attachSecondaryDatabase(DatabaseHelper helper) {
		database = helper.getSecondaryDatabase();
	}

	@Override
	public void enableAutoVacuum() throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// In SQLite, auto_vacuum only takes effect on a database that has no tables yet,
				// or after a VACUUM, so this call belongs before createTable.
				database.compileStatement("PRAGMA auto_vacuum = '1';").execute();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public boolean tableExists(String tableName) throws StoreException {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				ensureOpen();
				// The name is bound rather than concatenated. DISTINCT folds a table's own row and
				// its index rows in sqlite_master, which share the same tbl_name, into one row.
				String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
				cursor = database.rawQuery(sql, new String[] { String.valueOf(tableName) });
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;
		}
	}

	@Override
	public void beginTransaction() throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Each begin must be matched by exactly one commitTransaction or
				// rollbackTransaction on the same database. Otherwise the transaction stays open
				// across later calls.
				database.beginTransactionNonExclusive();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void commitTransaction() throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// The successful flag must be set before endTransaction, or the end call rolls the
				// work back instead of committing it.
				database.setTransactionSuccessful();
				database.endTransaction();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void rollbackTransaction() throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Ending without setTransactionSuccessful makes SQLite discard every change made
				// since beginTransaction.
				database.endTransaction();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public int countRecords(String table) throws StoreException {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				ensureOpen();
				cursor = queryCount(table);
				// An aggregate query always yields exactly one row, so moveToFirst succeeds even
				// for an empty table, and the result is then 0.
				cursor.moveToFirst();
				int countIndex = cursor.getColumnIndex("COUNT");
				return cursor.getInt(countIndex);
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	@Override
	public ArrayList<EncryptedRecord> loadAllRecords(String table)
			throws StoreException {
		synchronized (lock) {
			ArrayList<EncryptedRecord> records = new ArrayList<EncryptedRecord>();
			Cursor cursor = null;
			try {
				ensureOpen();
				cursor = queryAllColumns(table,
						new String[] { "id, val0, val1, val5, val6" });
				// An empty table yields an empty list, never null.
				if (cursor.getCount() <= 0) {
					return records;
				}
				int idIndex = cursor.getColumnIndex("id");
				int val0Index = cursor.getColumnIndex("val0");
				int val1Index = cursor.getColumnIndex("val1");
				int val5Index = cursor.getColumnIndex("val5");
				int val6Index = cursor.getColumnIndex("val6");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(idIndex);
					String val0 = cursor.getString(val0Index);
					String val1 = cursor.getString(val1Index);
					byte[] val5 = cursor.getBlob(val5Index);
					byte[] val6 = cursor.getBlob(val6Index);
					records.add(new EncryptedRecord(id, val5, val0, val1, val6));
					cursor.moveToNext();
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return records;
		}
	}

	@Override
	public void updateRecord(String table, FileSource record)
			throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				String sql = "UPDATE '" + table
						+ "' SET val5=?, val6=? WHERE id=?";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindBlob(1, record.getKey());
				stmt.bindBlob(2, record.getData());
				stmt.bindLong(3, record.getTimestamp());
				// Works as an upsert keyed on the timestamp. If no row has id 500, the update
				// changes 0 rows and insertRecord then creates row 500 with the same key and data.
				int rows = stmt.executeUpdateDelete();
				if (rows <= 0) {
					insertRecord(table, record);
				}
			} catch (StoreException e) {
				// Lets a StoreException from insertRecord leave with its own status instead of
				// wrapping it again as a general error.
				throw e;
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	// Deletes the row with the given id.
	@Override
	public void setValue(String table, long id) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// A missing id surfaces as an error from deleteRowById, not as a silent no-op.
				deleteRowById(table, id);
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void dropTable(String table) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Without IF EXISTS, dropping a table that is absent makes SQLite raise an error,
				// which comes back as a StoreException.
				String sql = "DROP TABLE '" + table + "'";
				database.compileStatement(sql).execute();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void createIndex(String table, String name, String column)
			throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// The index name joins the table and name with an underscore. For table msgs, name
				// ts and column val3 this gives "CREATE INDEX msgs_ts on msgs (val3)". Running it
				// twice fails because the name already exists.
				String sql = "CREATE INDEX " + table + "_" + name + " on "
						+ table + " (" + column + ")";
				database.compileStatement(sql).execute();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	// Updates an existing message row; fails if no row matched.
	@Override
	public void insertVersionedRecord(String table, MessageRecord record)
			throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Stores the record's value in val3, its payload in val5 and its extra in val6.
				// The row must exist already, for example one whose id getStorageSize returned,
				// because there is no insert fallback here as there is in updateRecord.
				String sql = "UPDATE '" + table
						+ "' SET val3=?, val5=?, val6=? WHERE id=?";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindLong(1, record.getValue());
				stmt.bindBlob(2, record.getPayload());
				stmt.bindBlob(3, record.getExtra());
				stmt.bindLong(4, record.getId());
				long rows = stmt.executeUpdateDelete();
				if (rows <= 0) {
					SdkStatus status = CoreUtils.createError(
							ResultCode.GENERAL_ERROR,
							"Error while storing lc message");
					throw new StoreException(status);
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void replaceRecord(String table, EncryptedRecord record)
			throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Rewrites only the two blob columns of an existing row and leaves val0, val1 and
				// the flag untouched.
				String sql = "UPDATE '" + table
						+ "' SET val5=?, val6=? WHERE id=?";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindBlob(1, record.getPayload());
				stmt.bindBlob(2, record.getExtra());
				stmt.bindLong(3, record.getId());
				int rows = stmt.executeUpdateDelete();
				if (rows <= 0) {
					SdkStatus status = CoreUtils.createError(
							ResultCode.GENERAL_ERROR, "Error while storing file");
					throw new StoreException(status);
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public int markFlagged(String table, int limit) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Flags the rows with the lowest ids and returns how many rows the update touched.
				// With ids 3, 7, 9 and 12 and a limit of 2, rows 3 and 7 get val2=1 and the result
				// is 2. Rows that are already flagged still count toward the limit, and in SQLite
				// a negative limit means no bound.
				String sql = "UPDATE '"
						+ table
						+ "' set val2=1 WHERE id IN (select id from '"
						+ table + "' ORDER BY id ASC LIMIT ?)";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindLong(1, limit);
				return stmt.executeUpdateDelete();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	// Inserts an empty row and returns its row id.
	@Override
	public long getStorageSize(String table) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// Each call adds a row with val2 and val3 at zero and returns its id, so repeated
				// calls grow the table.
				return insertEmptyRow(table);
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public List<MessageRecord> loadFlaggedRecords(String table)
			throws StoreException {
		synchronized (lock) {
			ArrayList<MessageRecord> records = new ArrayList<MessageRecord>();
			Cursor cursor = null;
			try {
				ensureOpen();
				// No ORDER BY is given, so callers should not depend on the order of the returned
				// records.
				cursor = queryFiltered(table,
						new String[] { "id, val3, val5, val6" }, "val2=1");
				if (cursor.getCount() <= 0) {
					return records;
				}
				int idIndex = cursor.getColumnIndex("id");
				int val3Index = cursor.getColumnIndex("val3");
				int val5Index = cursor.getColumnIndex("val5");
				int val6Index = cursor.getColumnIndex("val6");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(idIndex);
					long val3 = cursor.getLong(val3Index);
					byte[] val5 = cursor.getBlob(val5Index);
					byte[] val6 = cursor.getBlob(val6Index);
					records.add(new MessageRecord(id, val3, val5, val6));
					cursor.moveToNext();
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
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
				// Finding no flagged rows returns 0 and is not an error, unlike deleteRowById.
				String sql = "DELETE FROM '" + table + "' where val2=1";
				SQLiteStatement stmt = database.compileStatement(sql);
				int rows = stmt.executeUpdateDelete();
				return rows;
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public void createTable(String table) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// id is an INTEGER PRIMARY KEY and so doubles as the SQLite rowid. Without IF NOT
				// EXISTS, creating an existing table fails, which tableExists can check first.
				String sql = "CREATE TABLE '"
						+ table
						+ "' (id INTEGER PRIMARY KEY, val0 TEXT DEFAULT NULL, val1 TEXT DEFAULT NULL, val2 INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, val4 INTEGER DEFAULT 0, val5 BLOB DEFAULT NULL, val6 BLOB DEFAULT NULL, val7 BLOB DEFAULT NULL)";
				database.compileStatement(sql).execute();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public long addRecord(String table, SdkFile file) throws StoreException {
		synchronized (lock) {
			try {
				ensureOpen();
				// The null check comes after ensureOpen, so with no database attached the open
				// error is reported even for a null file.
				if (file == null) {
					SdkStatus status = CoreUtils.createError(
							ResultCode.GENERAL_ERROR, "SDK file is null");
					throw new StoreException(status);
				}
				// If a row with id equal to the file's timestamp exists, its id is returned and
				// nothing is written. Otherwise insertData adds a row and returns the id that
				// SQLite assigned.
				EncryptedRecord existing = findFile(table, file);
				if (existing == null) {
					return insertData(table, file);
				}
				return existing.getId();
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			}
		}
	}

	@Override
	public BlobRecord loadRecord(String table, String key) throws StoreException {
		SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
				"Not Implemented in V2.4");
		throw new StoreException(status);
	}

	@Override
	public void deleteRecord(String table, String key) throws StoreException {
		SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR,
				"Not Implemented in V2.4");
		throw new StoreException(status);
	}

	@Override
	public BlobRecord loadRecordAt(String table, int index) throws StoreException {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				ensureOpen();
				// The index is used as a row id, not as a position. An index of 3 returns the row
				// with id 3, or null if there is none, not the third row.
				cursor = queryById(table, index,
						new String[] { "id, val5, val6" });
				int count = cursor.getCount();
				if (count > 1) {
					SdkStatus status = CoreUtils.createError(
							ResultCode.GENERAL_ERROR,
							"Error while loading record, more found as expected, count:"
									+ count);
					throw new StoreException(status);
				}
				if (count == 1) {
					cursor.moveToFirst();
					int idIndex = cursor.getColumnIndex("id");
					int val5Index = cursor.getColumnIndex("val5");
					int val6Index = cursor.getColumnIndex("val6");
					long id = cursor.getLong(idIndex);
					byte[] val5 = cursor.getBlob(val5Index);
					byte[] val6 = cursor.getBlob(val6Index);
					return new BlobRecord(id, val5, val6);
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}

	// Reads val3 of every row, ordered by id.
	@Override
	public List<Integer> loadVal4Values(String table) throws StoreException {
		synchronized (lock) {
			ArrayList<Integer> values = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				ensureOpen();
				// Ordering by id keeps the list in insertion order for ids that SQLite assigned. A
				// table with no rows gives an empty list.
				cursor = queryOrdered(table, new String[] { "val3" }, "id ASC");
				if (cursor.getCount() <= 0) {
					return values;
				}
				int val3Index = cursor.getColumnIndex("val3");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					values.add(cursor.getInt(val3Index));
					cursor.moveToNext();
				}
			} catch (Exception e) {
				SdkStatus status = wrapError(e);
				throw new StoreException(status);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return values;
		}
	}
}

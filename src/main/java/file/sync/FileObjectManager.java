package file.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.message.FileId;
import app.plugin.message.FileIdException;
import app.secure.store.SecureRecord;
import app.secure.store.SecureStore;
import app.util.CodecException;

/**
 * The plugin's file objects over the secure store: loads, caches, writes and stages the
 * SecureFile records kept in the store's file table. A deploy or delete runs as one store
 * transaction: clearStorage begins it, save and removeFile stage the changes, flushPending drops
 * the removed records, commit ends it successfully and resetStorage rolls it back.
 */
public class FileObjectManager {

  private final SecureStore store;

  /**
   * Files loaded since the last clearCaches, by file id.
   */
  private final HashMap<FileId, SecureFile> cache = new HashMap<>();

  public FileObjectManager(SecureStore store) {
    this.store = store;
  }

  /**
   * Returns the stored file. Unless reload is set, a file loaded earlier is served from the cache.
   *
   * @throws FileStorageException when the file is not stored or cannot be read
   */
  public synchronized SecureFile loadFile(FileId fileId, boolean reload) throws FileStorageException {
    // Reload skips only the lookup; the fresh result below still replaces the cached entry.
    if (!reload) {
      SecureFile cached = cache.get(fileId);
      if (cached != null) {
        return cached;
      }
    }
    SecureRecord record;
    try {
      // Any failure, checked or not, reaches callers as FileStorageException.
      record = store.findRecord(fileId);
    } catch (Exception e) {
      throw new FileStorageException(e);
    }
    if (record == null) {
      throw new FileStorageException("File not found");
    }
    try {
      // the record's blob (the stored file) comes back as its key, its serial as the timestamp
      SecureFile file = SecureFile.parse(record.getTimestamp(), record.getKey(), record.getKeyB());
      // The cache holds this object itself, so in-place changes such as writeData in updateChunk
      // show in every later cached load.
      cache.put(fileId, file);
      return file;
    } catch (StorageException e) {
      throw new FileStorageException(e);
    }
  }

  /**
   * Overwrites whole pages of the file's data and stores the file with its new precondition.
   */
  public synchronized void updateChunk(SecureFile file, long offset, byte[] data) throws StorageException {
    file.writeData(offset, data);
    try {
      save(file);
    } catch (StorageException e) {
      // the cached object no longer matches the store
      cache.remove(file.getFileId());
      throw e;
    }
  }

  /**
   * Returns length bytes of the file's data from offset.
   */
  public byte[] getBytes(SecureFile file, int offset, int length) throws StorageException {
    // This takes no lock and makes no store call; it reads the object's own data.
    return file.readData(offset, length);
  }

  /**
   * Builds a file from its LC JSON description, owned by callerId.
   */
  public SecureFile fromJson(JSONObject json, FileId callerId) throws StorageException, FileIdException, JSONException {
    try {
      return SecureFile.fromJson(json, callerId);
    } catch (CodecException e) {
      throw new StorageException(e);
    }
  }

  /**
   * Writes the file into the store, under its file id and caller id.
   */
  public void save(SecureFile file) throws StorageException {
    try {
      store.writeRecord(file.getFileId(), file.getCallerId(), SecureFile.toBytes(file));
    } catch (StorageException e) {
      // Passed on unwrapped so a StorageException, FileStorageException included, is not wrapped a
      // second time.
      throw e;
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Marks the file, and the records stored under it, as removed.
   */
  public void removeFile(FileId fileId) throws StorageException {
    try {
      // The store call runs outside the lock. The cache entry is dropped only after it succeeds,
      // so a failed delete keeps the file cached.
      store.deleteEntry(fileId);
    } catch (Exception e) {
      throw new StorageException(e);
    }
    synchronized (this) {
      cache.remove(fileId);
    }
  }

  /**
   * The ids of all stored main files.
   */
  public ArrayList<FileId> listFiles() throws StorageException {
    try {
      return store.listRecords();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Begins the store transaction that the next save and removeFile calls are staged in.
   */
  public void clearStorage() throws StorageException {
    try {
      store.beginTransaction();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Drops the records marked as removed.
   */
  public void flushPending() throws StorageException {
    try {
      store.sync();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Ends the store transaction successfully.
   */
  public void commit() throws StorageException {
    try {
      store.commit();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Rolls the store transaction back and forgets the cached files.
   */
  public void resetStorage() throws StorageException {
    // Clearing first means no cached object outlives the rollback, even when rollback throws;
    // cached objects may hold changes the rollback undoes.
    clearCaches();
    try {
      store.rollback();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * True when both preconditions are the same bytes.
   */
  public boolean hashMatches(byte[] stored, byte[] given) {
    // Arrays.equals treats two nulls as equal, but not null and an empty array.
    return Arrays.equals(stored, given);
  }

  public synchronized void clearCaches() {
    cache.clear();
  }

  /**
   * Clears the store's file table.
   */
  public void shutdown() {
    store.closeDatabase();
  }
}

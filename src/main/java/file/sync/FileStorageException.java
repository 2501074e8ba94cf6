package file.sync;

/**
 * StorageException subtype raised when a stored file cannot be found or loaded.
 */
public class FileStorageException extends StorageException {

  /**
   * loadFile uses the message form for a missing record and the cause form for store and parse
   * failures.
   */
  public FileStorageException(String s) {
    super(s);
  }

  public FileStorageException(Throwable cause) {
    super(cause);
  }
}

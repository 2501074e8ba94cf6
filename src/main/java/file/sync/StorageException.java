/*
 * Checked exception SecureFile raises for malformed data, invalid fields and out-of-range access.
 */
package file.sync;

public class StorageException extends Exception {

  public StorageException(String s) {
    super(s);
  }

  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }

  public StorageException(Throwable cause) {
    super(cause);
  }
}

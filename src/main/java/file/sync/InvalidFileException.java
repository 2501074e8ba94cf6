/*
 * A StorageException subtype with message-only or cause-only constructors.
 */
package file.sync;

public class InvalidFileException extends StorageException {

  public InvalidFileException(String s) {
    super(s);
  }

  public InvalidFileException(Throwable cause) {
    super(cause);
  }
}

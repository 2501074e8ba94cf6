/*
 * File key modes; the constructor discards its number, leaving only name and ordinal.
 */
package app.config;

public enum FileKeyMode {
  UNKNOWN(0),
  PLAIN(1),
  ENCRYPTED_MACED_FILE_KEYS(2);

  FileKeyMode(int value) {
  }
}

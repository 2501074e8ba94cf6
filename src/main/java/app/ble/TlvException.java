/*
 * Checked exception that TlvStream raises for bad input or a truncated stream.
 */
package app.ble;

public class TlvException extends Exception {
  public TlvException(String msg) {
    super(msg);
  }

  public TlvException(Throwable e) {
    super(e);
  }
}

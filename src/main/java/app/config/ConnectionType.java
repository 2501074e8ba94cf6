/*
 * Connection kinds; the constructor discards its number, leaving only name and ordinal.
 */
package app.config;

public enum ConnectionType {
  UNKNOWN(0),
  BLE(1),
  HCE(2);

  ConnectionType(int value) {
  }
}

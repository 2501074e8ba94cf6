/*
 * Hardware statuses; the constructor discards its number, leaving only name and ordinal.
 */
package app.config;

public enum HwStatus {
  UNKNOWN(0),
  OTHER(1),
  NOT_HW_ENABLED(2),
  HW_ENABLED(3),
  NOT_SUPPORTED(4),
  ACTIVATED(5),
  DEACTIVATED(6);

  HwStatus(int value) {
  }
}

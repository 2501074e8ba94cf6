/*
 * Enumerates keys, each paired with a fixed string that toString returns in place of the constant
 * name.
 */
package app.plugin.api;

public enum KeyId {
  RSSI("rssi"),
  POWER_LEVEL("powerlevel"),
  BLE_ROLE("bleRole"),
  DEVICE_ID("deviceId"),
  SDK_VERSION("sdkVersion");

  private String value;

  KeyId(String value){
    this.value=value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return getValue();
  }
}

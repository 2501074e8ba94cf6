/*
 * Setting levels; the constructor discards its number, leaving only name and ordinal.
 */
package app.config;

public enum SettingLevel {
  GLOBAL_DEFAULT(0),
  PROJECT_DEFAULT(1);

  SettingLevel(int value) {
  }
}

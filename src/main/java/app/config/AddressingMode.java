/*
 * Addressing modes, each holding a number that toString maps to a readable label.
 */
package app.config;

public enum AddressingMode {
  Unknown(0),
  ProjectIdMode(1),
  MobileAppIdMode(2);

  private int value;

  AddressingMode(int i) {
    value = i;
  }

  /**
   * Each of the three constants matches a case, so the label is chosen by its stored number.
   */
  @Override
  public String toString() {

    switch (value) {
      case 0: return "Unknown";
      case 1: return "Addressing Mode Project Id";
      case 2: return "Addressing Mode Mobile App Id";
    }

    return "Unknown Addressing Mode";
  }
}

/*
 * Holds named int constants: a group of error_ fields and one status bar field.
 */
package lock.plugin;

public final class ResourceIds {

  public static final int error_113;

  public static final int error_117;

  public static final int error_122;

  public static final int error_123;

  public static final int error_127;

  public static final int error_128;

  public static final int error_129;

  public static final int error_134;

  public static final int error_135;

  public static final int error_136;

  public static final int error_137;

  public static final int error_141;

  public static final int error_149;

  public static final int error_150;

  public static final int error_152;

  public static final int error_154;

  public static final int error_178;

  public static final int error_255;
  public static final int status_bar_notification_info_overflow = 2131689666;

  static {
    error_113 = 2131689571;
    error_117 = 2131689572;
    error_122 = 2131689573;
    error_123 = 2131689574;
    error_127 = 2131689575;
    error_128 = 2131689576;
    error_129 = 2131689577;
    error_134 = 2131689578;
    error_135 = 2131689579;
    error_136 = 2131689580;
    error_137 = 2131689581;
    error_141 = 2131689582;
    error_149 = 2131689583;
    error_150 = 2131689584;
    error_152 = 2131689585;
    error_154 = 2131689586;
    error_178 = 2131689587;
    error_255 = 2131689588;
  }

}

/*
 * Tells whether a string is non-null and holds at least one character.
 */
package com.zallania.alv2core.ble;

public class TextUtil {
    private TextUtil() {}

    public static boolean isValid(String text) {
        return text != null && !text.isEmpty();
    }
}

/*
 * Reads one attribute value as a Long, a String or a Base64 string.
 */
package telmerex.sdk.api.model;

public interface FileAttribute {
    Long getLongValue();
    String getStringValue();
    String getBase64Value();
}

package app.plugin.request;

/**
 * Meta value types which determine which Object type present in MetaValue
 */
public enum MetaValueType {

    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3),
    emptyValue(4);

    /**
     * The number passed in is discarded, and the constants are told apart only by name and
     * ordinal.
     */
    MetaValueType(int value) {}
}

/*
 * The kinds of attribute value, each with an integer code; unknownValue holds 0 and the others
 * hold 1 to 3.
 */
package telmerex.sdk.api.model;

public enum ValueType {
    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3);

    private final int mValue;

    ValueType(int value){ this.mValue = value;}

    public int getValue(){
        return mValue;
    }
}

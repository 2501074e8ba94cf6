package app.plugin.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.spec.MetaValueSpec;

/**
 * The meta value of a parameter.
 * It holds a string, a long or a base64 value, as given by its MetaValueType
 *
 */
public final class MetaValue {

    /**
     * Each field defaults to an empty or zero value rather than null, so equals can call methods
     * on them without null checks.
     */
    private String stringValue = "";
    private Long longValue = 0L;
    private String base64Value = "";
    MetaValueType valueType = MetaValueType.emptyValue;

    public MetaValue() {}

    /**
     * Constructor for the class
     *
     * @param stringValue Value stores as a string
     * @param valueType Type of value that is being stored
     */
    public MetaValue(String stringValue, MetaValueType valueType) {
        this();
        this.valueType = valueType;
        // Only the field that matches valueType is set. For any other type the string is dropped
        // and the field keeps its default.
        if (valueType == MetaValueType.stringValue) {
            this.stringValue = stringValue;
        } else if (valueType == MetaValueType.base64Value) {
            this.base64Value = stringValue;
        }
    }

    /**
     * Constructor for the class
     *
     * @param longValue Value stores as a long
     * @param valueType Type of value that is being stored
     */
    public MetaValue(long longValue, MetaValueType valueType) {
        this();
        this.valueType = valueType;
        // The long is stored only for longValue; for any other type it is silently dropped.
        if (valueType == MetaValueType.longValue) {
            this.longValue = longValue;
        }
    }

    /**
     * Factory function which returns an MetaValue based on MetaValueSpec
     *
     * @param metaValueSpec MetaValueSpec that saves the value
     * @return MetaValue that got extracted from MetaValueSpec
     */
    public static MetaValue fromSpec(MetaValueSpec metaValueSpec) {
        MetaValue metaValue = new MetaValue();

        // Checks run in the order string, long, base64, so the first non-null value wins when a
        // spec sets more than one.
        if (metaValueSpec.getStringValue() != null) {
            metaValue.stringValue = metaValueSpec.getStringValue();
            metaValue.valueType = MetaValueType.stringValue;
        } else if (metaValueSpec.getLongValue() != null) {
            metaValue.longValue = metaValueSpec.getLongValue();
            metaValue.valueType = MetaValueType.longValue;
        } else if (metaValueSpec.getBase64Value() != null) {
            metaValue.base64Value = metaValueSpec.getBase64Value();
            metaValue.valueType = MetaValueType.base64Value;
        } else {
            metaValue.valueType = MetaValueType.emptyValue;
        }
        return metaValue;
    }

    /**
     * Function which returns an MetaValue based on JSONObject
     *
     * @param object JSONObject containing the parameter value
     * @return MetaValue that got extracted from JSONObject
     * @throws JSONException
     */
    public static MetaValue fromJson(JSONObject object) throws JSONException {
        MetaValue metaValue = new MetaValue();
        // unknownValue is only temporary: every branch below replaces it, so fromJson never
        // returns an unknownValue.
        metaValue.valueType = MetaValueType.unknownValue;

        if (object.has("stringValue")) {
            metaValue.stringValue = object.getString("stringValue");
            metaValue.valueType = MetaValueType.stringValue;
        } else if (object.has("longValue")) {
            metaValue.longValue = object.getLong("longValue");
            metaValue.valueType = MetaValueType.longValue;
        } else if (object.has("base64BinaryValue")) {
            metaValue.base64Value = object.getString("base64BinaryValue");
            metaValue.valueType = MetaValueType.base64Value;
        } else {
            metaValue.valueType = MetaValueType.emptyValue;
        }
        return metaValue;
    }


    /**
     * Function which returns JSONObject value from the MetaValue
     *
     * @param value MetaValue that is being converted into JSONObject
     * @return JSONObject containing the MetaValue
     * @throws JSONException
     */
    public static JSONObject toJson(MetaValue value) throws JSONException {
        JSONObject jsonEntry = new JSONObject();
        // An empty value produces "{}". unknownValue can only come from a constructor call, and it
        // throws here.
        switch(value.valueType) {
            case stringValue:
                jsonEntry.put("stringValue", value.getStringValue());
                break;
            case longValue:
                jsonEntry.put("longValue", value.getLongValue());
                break;
            case base64Value:
                jsonEntry.put("base64BinaryValue", value.getBase64Value());
                break;
            case emptyValue:
                break;
            case unknownValue:
                throw new JSONException("Unknown meta value type");
        }
        return jsonEntry;
    }

    /**
     * Getter for Base 64 Value in MetaValue
     *
     * @return string value of base64Value
     */
    public String getBase64Value() {
        return base64Value;
    }

    /**
     * Getter for Long Value in MetaValue
     *
     * @return long value of longValue
     */
    public Long getLongValue() {
        return longValue;
    }

    /**
     * Getter for String Value in MetaValue
     *
     * @return string value of stringValue
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Getter for type of value stored in MetaValue
     *
     * @return MetaValueType type of value stored in MetaValue
     */
    public MetaValueType getValueType() {
        return valueType;
    }

    /**
     * Function for comparing two MetaValues
     *
     * @param o MetaValue to compare with
     * @return boolean that is true in case the MetaValues are the same
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != MetaValue.class) {
            return false;
        }

        MetaValue that = (MetaValue) o;

        // valueType is not compared. An empty value and a long value of 0 are therefore equal,
        // since both have all default fields.
        if (!this.stringValue.equals(that.stringValue)) {
            return false;
        } else if (!this.longValue.equals(that.longValue)) {
            return false;
        } else {
            return this.base64Value.equals(that.base64Value);
        }
    }

    /**
     * Returns the hash code of the meta value based on stringValue, long Value, and base64Value
     * @return integer of hash code.
     */
    @Override
    public int hashCode() {
        // The added constants are only seeds. The result is built from the same three fields that
        // equals compares, so the two stay consistent.
        int result = (stringValue != null ? stringValue.hashCode() : 0) + 242905 + 6565;
        result = result + (37 * result + (longValue != null ? longValue.hashCode() : 0));
        result = result + (37 * result + (base64Value != null ? base64Value.hashCode() : 0));
        return result;
    }

}

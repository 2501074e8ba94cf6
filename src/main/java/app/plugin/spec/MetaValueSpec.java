package app.plugin.spec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata value as the backend sends it: at most one of string, long and Base64 value is set;
 * an absent value is null. The JSON keys are those of app.plugin.request.MetaValue.
 */
public class MetaValueSpec {

    private final String stringValue;
    private final Long longValue;
    private final String base64Value;

    public MetaValueSpec(String stringValue, Long longValue, String base64Value) {
        this.stringValue = stringValue;
        this.longValue = longValue;
        this.base64Value = base64Value;
    }

    public static MetaValueSpec fromJson(JSONObject json) throws JSONException {
        // Each key is read on its own, and an absent key leaves its field null. A "longValue" that
        // cannot be read as a long throws JSONException. The Base64 text is kept as text, not
        // decoded.
        String stringValue = json.has("stringValue") ? json.getString("stringValue") : null;
        Long longValue = json.has("longValue") ? json.getLong("longValue") : null;
        String base64Value = json.has("base64BinaryValue") ? json.getString("base64BinaryValue") : null;
        return new MetaValueSpec(stringValue, longValue, base64Value);
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getBase64Value() {
        return base64Value;
    }
}

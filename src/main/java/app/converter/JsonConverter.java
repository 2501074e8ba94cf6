package app.converter;

import org.json.JSONObject;

/**
 * Turns a stored LC message into the form sent to the backend. The stored form is the one
 * LcMessage.toJson writes, which the backend takes as it is.
 */
public final class JsonConverter {

    private JsonConverter() {
    }

    public static JSONObject convert(JSONObject stored) {
        // Returns the same object, not a copy, so changes made by the caller reach the stored
        // message.
        return stored;
    }
}

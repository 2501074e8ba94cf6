/*
 * Holds a numeric reason code with a description, defaulting to 0 and OK, and converts to and from
 * JSON under the keys code and description.
 */
package app.plugin.message;

import org.json.JSONException;
import org.json.JSONObject;

final public class StatusReason {

    private int code;
    private String description;

    public StatusReason() {
        this.code = 0;
        this.description = "OK";
    }

    public StatusReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Both keys are required; a missing or wrongly typed key makes the org.json getters throw
     * JSONException.
     */
    public StatusReason(JSONObject json) throws JSONException {
        code = json.getInt("code");
        description = json.getString("description");
    }

    /**
     * Writes the same keys the JSON constructor reads, so a reason with a non-null description
     * survives a round trip.
     */
    public static JSONObject toJson(StatusReason reason) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("code", reason.code);
        json.put("description", reason.description);

        return json;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "code: " + code + ", description: " + description;
    }

}

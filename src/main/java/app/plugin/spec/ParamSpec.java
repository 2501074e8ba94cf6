package app.plugin.spec;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.request.ParamName;

/**
 * A metadata parameter as the backend sends it: a system parameter or a custom one, with its
 * value. The JSON keys are those of app.plugin.request.ParamReference.
 */
public class ParamSpec {

    private final ParamName systemParamName;
    private final String customParamName;
    private final MetaValueSpec value;

    public ParamSpec(ParamName systemParamName, String customParamName, MetaValueSpec value) {
        this.systemParamName = systemParamName;
        this.customParamName = customParamName;
        this.value = value;
    }

    /**
     * A system parameter name that ParamName does not know is kept as ParamName.unknown.
     */
    public static ParamSpec fromJson(JSONObject json) throws JSONException {
        // A missing "value" leaves the value null. One that is present but not an object throws
        // JSONException.
        MetaValueSpec value = json.has("value") ? MetaValueSpec.fromJson(json.getJSONObject("value")) : null;
        ParamName systemParamName = null;
        String customParamName = null;
        // The system name wins: when both keys are present, "customParamName" is ignored. With
        // neither key, both names stay null.
        if (json.has("systemParamName")) {
            String name = json.getString("systemParamName");
            systemParamName = ParamName.unknown;
            // The match is case-sensitive on the constant name. The loop has no break, but
            // constant names are unique, so at most one matches.
            for (ParamName candidate : ParamName.values()) {
                if (candidate.name().equals(name)) {
                    systemParamName = candidate;
                }
            }
        } else if (json.has("customParamName")) {
            customParamName = json.getString("customParamName");
        }
        return new ParamSpec(systemParamName, customParamName, value);
    }

    public MetaValueSpec getValue() {
        return value;
    }

    /**
     * Null for a custom parameter.
     */
    public ParamName getSystemParamName() {
        return systemParamName;
    }

    /**
     * Null for a system parameter.
     */
    public String getCustomParamName() {
        return customParamName;
    }
}

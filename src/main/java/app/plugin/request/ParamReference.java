package app.plugin.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.spec.ParamSpec;

/**
 * ParamReferences reference a single ParamValue of the File Definition identified by a FileName
 *
 * The ParamReference can either identify an unique System Defined Param
 * or an unique Custom Param of the SDK caller.
 *
 */
public final class ParamReference {
    private ParamName systemParam;
    private String customParamName;
    private MetaValue value;

    private boolean hasSystemParam;
    private boolean hasCustomParam;

    /**
     * The default constructor marks neither kind of param, so hasExactlyOneParam returns false
     * until a factory sets one.
     */
    public ParamReference() {
        systemParam = ParamName.unknown;
        customParamName = "";
        value = new MetaValue();
        hasSystemParam = false;
        hasCustomParam = false;
    }

    /**
     * customParamName is set to an empty string here, as in the default constructor, since
     * equals treats null and empty as different.
     */
    public ParamReference(ParamName systemParam, MetaValue value) {
        this.systemParam = systemParam;
        this.customParamName = "";
        this.value = value;
        this.hasSystemParam = true;
        this.hasCustomParam = false;
    }

    /**
     * systemParam is left null here, whereas the default constructor sets it to unknown.
     */
    public ParamReference(String customParamName, MetaValue value) {
        this.customParamName = customParamName;
        this.value = value;
        this.hasSystemParam = false;
        this.hasCustomParam = true;
    }

    /**
     * Factory function to create ParamReference based on instance of ParamSpec
     * @param paramSpec ParamSpec based on which the new ParamReference is created
     * @return ParamReference that corresponds to the input ParamSpec
     */
    public static ParamReference fromParamSpec(ParamSpec paramSpec) {
        ParamReference paramRef = new ParamReference();
        // A spec with no value yields an empty MetaValue rather than null, so toJson always writes
        // a "value" entry.
        paramRef.value = paramSpec.getValue() != null ? MetaValue.fromSpec(paramSpec.getValue()) : new MetaValue();

        if (paramSpec.getSystemParamName() != null) {
            // Spec names that have no matching case still count as system params, but they map to
            // unknown.
            switch(paramSpec.getSystemParamName()) {
                case displayName:
                    paramRef.systemParam = ParamName.displayName;
                    break;
                case icon:
                    paramRef.systemParam = ParamName.icon;
                    break;
                case description:
                    paramRef.systemParam = ParamName.description;
                    break;
                case vcp:
                    paramRef.systemParam = ParamName.vcp;
                    break;
                case rfInterfaceBleEnabled:
                    paramRef.systemParam = ParamName.rfInterfaceBleEnabled;
                    break;
                case rfInterfaceHceEnabled:
                    paramRef.systemParam = ParamName.rfInterfaceHceEnabled;
                    break;
                default:
                    paramRef.systemParam = ParamName.unknown;
            }
            paramRef.hasSystemParam = true;
            paramRef.hasCustomParam = false;
        } else if (paramSpec.getCustomParamName() != null) {
            paramRef.customParamName = paramSpec.getCustomParamName();
            paramRef.hasSystemParam = false;
            paramRef.hasCustomParam = true;
        }
        return paramRef;
    }

    /**
     * Factory function to create Param Reference based on JSON
     *
     * @param json JSONObject containing the param reference
     * @return paramReference that is created from JSON
     */
    public static ParamReference fromJson(JSONObject json) throws JSONException {
        ParamReference paramReference = new ParamReference();
        paramReference.hasSystemParam = false;
        paramReference.hasCustomParam = false;

        // Set meta data
        if (json.has("value")) {
            // Without a "value" key the default empty MetaValue remains in place.
            paramReference.value = MetaValue.fromJson(json.getJSONObject("value"));
        }

        // A name that matches no constant is reported as a JSONException. A system name takes
        // priority when both keys are present.
        if (json.has("systemParamName")) {
            try {
                paramReference.systemParam = ParamName.valueOf(json.getString("systemParamName"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown systemParamName");
            }
            paramReference.hasSystemParam = true;
        } else if (json.has("customParamName")) {
            paramReference.customParamName = json.getString("customParamName");
            paramReference.hasCustomParam = true;
        }
        return paramReference;
    }

    /**
     * Function to convert ParamReference to JSON
     *
     * @return JSONObject that corresponds to the ParamReference
     */
    public static JSONObject toJson(ParamReference param) throws JSONException {
        JSONObject json = new JSONObject();

        if (param.value != null) {
            json.put("value", MetaValue.toJson(param.value));
        }

        if (param.isSystemParam()) {
            // The enum is put directly into the JSON object; for the result to round-trip through
            // fromJson's valueOf, its string form must equal the constant name.
            json.put("systemParamName", param.systemParam);
        } else if (param.isCustomParam()){
            json.put("customParamName", param.customParamName);
        }
        return json;
    }

    /**
     * Getter for Custom Param Name
     *
     * @return value of Custom Param Name
     */
    public String getCustomParamName() {
      return this.customParamName;
    }

    /**
     * Getter for System Param
     *
     * @return value of System Param Name
     */
    public ParamName getSystemParam() {
      return this.systemParam;
    }

    /**
     * Function to compare two ParamReferences
     *
     * @param o Object to compare ParamReference to
     * @return boolean that is true if o is the same as ParamReference
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != ParamReference.class) {
            return false;
        }
        ParamReference that = (ParamReference) o;
        // The flags are compared before the names, so a system param and a custom param never
        // match even if their other fields agree.
        if (hasSystemParam != that.hasSystemParam) {
            return false;
        } else if (hasCustomParam != that.hasCustomParam) {
            return false;
        } else if (this.systemParam != that.systemParam) {
            return false;
        } else if (this.customParamName != null ? !this.customParamName
                .equals(that.customParamName) : that.customParamName != null) {
            return false;
        } else if (this.value != null ? !this.value.equals(that.value) : that.value != null) {
            return false;
        }
        return true;
    }

    /**
     * Getter for the Value of the Param
     *
     * @return metaValue of the Param
     */
    public MetaValue getValue() {
        return value;
    }

    /**
     * Checks if the Param is a Custom Param
     *
     * @return true if the param is a Custom Param and false otherwise
     */
    public boolean isCustomParam() {
        return hasCustomParam;
    }

    /**
     * Checks if the Param is a System Param
     *
     * @return true if the param is a System Param and false otherwise
     */
    public boolean isSystemParam() {
        return hasSystemParam;
    }

    /**
     * Returns the hash code of the ParamReference based following elements:
     * systemParam, customParamName, value, hasSystemParam, and, hasCustomParam
     *
     * @return int containing the hashcode
     */
    @Override
    public int hashCode() {
        int result = (systemParam != null ? systemParam.hashCode() : 0) + 11563;
        result = 31 * result + (customParamName != null ? customParamName.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (hasSystemParam ? 1 : 0);
        result = 31 * result + (hasCustomParam ? 1 : 0);
        return result;
    }

    /**
     * Returns the whether the ParamReference has exactly one of the following:
     * systemParam, hasSystemParam or customParamName, and, hasCustomParam
     *
     * @return boolean stating if there is exactly one input for System Param or Custom Param
     */
    public boolean hasExactlyOneParam() {
        // The result is true only when exactly one of the two flags is set.
        return hasSystemParam ^ hasCustomParam;
    }

}

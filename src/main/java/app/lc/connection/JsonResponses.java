/*
 * Builds the JSON replies for operations: an "operation" name plus a "status" object with a
 * numeric code, a description and an optional info text.
 */
package app.lc.connection;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {
    /**
     * The info key is written only when the text is non-empty.
     */
    private static JSONObject buildStatus(ResultCode code, String desc, String info) throws OperationException {
        JSONObject status = new JSONObject();

        try {
            status.put("code", code.getCode());
            status.put("description", desc);
            if (info != null && info.length() > 0) {
                status.put("info", info);
            }
        } catch (JSONException e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return status;
    }

    /**
     * Produces code 0 with an empty description and no info key.
     */
    public static JSONObject successResponse(String op) throws OperationException {
        JSONObject response = new JSONObject();

        try {
            JSONObject status = buildStatus(ResultCode.SUCCESS, "", "");
            response.put("operation", op).put("status", status);
        } catch (JSONException e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return response;
    }

    /**
     * An OperationException supplies its own code, description and message; any other exception
     * becomes GENERAL_ERROR with its localized message as info. Description and info are cut to
     * 4000 characters. Any failure while building is swallowed, leaving the response empty or
     * partly filled.
     */
    public static JSONObject errorResponse(String op, Exception e) {
        JSONObject response = new JSONObject();
        ResultCode code;
        String desc, info;

        if (e instanceof OperationException) {
            OperationException oe = (OperationException)e;
            code = oe.getErrorCode();
            desc = oe.getErrorDescription();
            info = oe.getErrorMessage();
        }
        else {
            code = ResultCode.GENERAL_ERROR;
            desc = OperationException.describeCode(code);
            info = e.getLocalizedMessage();
        }

        try {
            // Limit texts to 4000 characters
            if (desc.length() > 4000) {
                desc = String.copyValueOf(desc.toCharArray(), 0, 4000);
            }
            else {
                desc = String.copyValueOf(desc.toCharArray(), 0, desc.length());
            }
            if (info != null) {
                if (info.length() > 4000) {
                    info = String.copyValueOf(info.toCharArray(), 0, 4000);
                }
                else {
                    info = String.copyValueOf(info.toCharArray(), 0, info.length());
                }
            }

            JSONObject status = buildStatus(code, desc, info);
            response.put("operation", op).put("status", status);
        } catch (Exception x) {
        }
        return response;
    }
}

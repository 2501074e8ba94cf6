package app.push.provider;

import app.common.error.CoreInterface;
import app.common.error.CoreUtils;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.plugin.message.SdkStatusError;
import hce.exchange.store.JsonTransformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the backend's SE operations, LC JSON requests, one by one through the plugin's LC JSON API
 * and returns their answers in the same order.
 */
public class BackendCryptoStore implements JsonTransformer {

    private final CoreInterface core;

    public BackendCryptoStore(CoreInterface core) {
        this.core = core;
    }

    @Override
    public JSONArray transform(JSONArray seOperations) throws SdkStatusError {
        JSONArray results = new JSONArray();
        try {
            // Answers are added in request order, so the i-th result belongs to the i-th
            // operation. The first failure ends the batch, and no partial array is returned.
            for (int i = 0; i < seOperations.length(); i++) {
                String answer = core.getProperty(seOperations.get(i).toString());
                // Each answer must parse as a JSON object; any other text ends in a GENERAL_ERROR
                // status.
                results.put(new JSONObject(answer));
            }
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        } catch (JSONException e) {
            throw new SdkStatusError(CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error while running SE operations", e), e);
        }
        return results;
    }
}

package sdk.callback;

import telmerex.sdk.network.Result;

import org.json.JSONObject;

/**
 * Receives the result of one backend request.
 */
public interface Callback {

    /**
     * Success and failure both arrive here, in the same Result of JSONObject.
     */
    void onResult(Result<JSONObject> result);
}

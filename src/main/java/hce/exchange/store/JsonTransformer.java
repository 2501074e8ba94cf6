package hce.exchange.store;

import app.plugin.message.SdkStatusError;

import org.json.JSONArray;

/**
 * Runs the SE operations that the backend sends and returns their results.
 */
public interface JsonTransformer {

    /**
     * Failures come as SdkStatusError instead of a result array.
     */
    JSONArray transform(JSONArray seOperations) throws SdkStatusError;
}

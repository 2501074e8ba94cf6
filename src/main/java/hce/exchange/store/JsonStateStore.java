package hce.exchange.store;

import app.plugin.message.SdkStatusError;

import org.json.JSONArray;

/**
 * The LC messages waiting for the backend: open marks them as sent with the next request,
 * loadJson gives them, close removes them once the backend has taken them.
 */
public interface JsonStateStore {

    /**
     * The order is open, then loadJson, then close only after the backend has taken the messages.
     */
    void open() throws SdkStatusError;

    JSONArray loadJson() throws SdkStatusError;

    void close() throws SdkStatusError;
}

package app.push.provider;

import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.plugin.message.SdkStatusError;
import hce.exchange.store.JsonStateStore;

import org.json.JSONArray;

/**
 * The core's LC messages waiting for the backend.
 */
public class BackendSettingsStore implements JsonStateStore {

    private final CoreInterface core;

    public BackendSettingsStore(CoreInterface core) {
        this.core = core;
    }

    /**
     * Marks the waiting messages as pending for this request.
     */
    @Override
    public void open() throws SdkStatusError {
        try {
            // Call open before loadJson, so the messages returned are the ones marked pending,
            // which close then removes.
            core.open();
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }

    @Override
    public JSONArray loadJson() throws SdkStatusError {
        try {
            return core.getFilesJson();
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }

    /**
     * Removes the pending messages once the backend has answered.
     */
    @Override
    public void close() throws SdkStatusError {
        try {
            // close maps to the core's resume, which removes the pending messages.
            core.resume();
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }
}

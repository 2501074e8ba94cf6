package sdk.listener;

import app.plugin.message.SdkStatus;

/**
 * Receives the states of a synchronization: busy while the backend asks to wait, then its final
 * status (OK when done).
 */
public interface StateStore {

    void onStatus(SdkStatus status);

    /**
     * onBusy carries no status; the final one comes through onStatus.
     */
    void onBusy();

    void reportError(SdkStatus status);
}

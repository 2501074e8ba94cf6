package app.push.provider;

import app.common.error.CoreInterface;
import app.plugin.message.SdkStatus;
import sdk.listener.StateStore;

/**
 * Hands the states of a synchronization on to the core.
 */
public class BackendStateStore implements StateStore {

    private final CoreInterface core;

    public BackendStateStore(CoreInterface core) {
        this.core = core;
    }

    /**
     * The synchronization has ended with this status (OK when done).
     */
    @Override
    public void onStatus(SdkStatus status) {
        // Success and failure both arrive here; the core tells them apart by the status.
        core.onSynchronized(status);
    }

    /**
     * The backend asks to wait; the synchronization goes on, and the core has nothing to do.
     */
    @Override
    public void onBusy() {
    }

    /**
     * The synchronization could not start. MobileSdkClient rethrows the same status, and the core
     * hands that on to the listeners (SdkController.reset), so nothing more is done here.
     */
    @Override
    public void reportError(SdkStatus status) {
    }
}

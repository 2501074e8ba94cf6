package app.push.provider;

import app.common.error.CoreInterface;
import telmerex.sdk.api.listener.EventListener;

/**
 * The event listener MobileSdkClient is given; the client sends it nothing.
 */
public class BackendEventListener implements EventListener {

    private final CoreInterface core;

    public BackendEventListener(CoreInterface core) {
        this.core = core;
    }
}

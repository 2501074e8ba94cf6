package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.Transport;

/**
 * Carries raw received bytes plus the transport only, with no FileKeyMode, unlike
 * DataListener.onBytesReceived.
 */
public interface ByteDataListener extends EventListener {

    /**
     * Reports received data bytes.
     *
     * @param data          The data bytes.
     * @param iface         The used transport interface.
     */
    void onBytesReceived(byte[] data, Transport iface);
}

package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.FileKeyMode;
import telmerex.sdk.api.model.IdType;
import telmerex.sdk.api.model.Transport;

/**
 * Superset of LegacyDataListener, adding onErrorCode for errors not tied to a session message.
 */
public interface DataListener extends EventListener {
    /**
     * Reports that data has been received.
     *
     * @param keyMode   The transmission mode of data transmission.
     * @param iface     The used transport interface.
     */
    void onDataReceived(FileKeyMode keyMode, Transport iface);

    /**
     * Reports a session event.
     *
     * @param messageId     The ID of the corresponding message.
     * @param evType        The identifier type.
     * @param errorCode     The error code.
     * @param iface         The used transport interface.
     */
    void onSessionEvent(long messageId, IdType evType, int errorCode, Transport iface);


    /**
     * Reports received data bytes.
     *
     * @param data          The data bytes.
     * @param fileKeyMode   The transmission mode of data transmission.
     * @param iface         The used transport interface.
     */
    void onBytesReceived(byte[] data, FileKeyMode fileKeyMode, Transport iface);

    /**
     * Reports an error code.
     *
     * @param errorCode The error code
     * @param iface     The used transport interface.
     */
    void onErrorCode(int errorCode, Transport iface);
}

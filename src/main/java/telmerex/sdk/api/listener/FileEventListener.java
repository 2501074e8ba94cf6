package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.HardwareState;
import telmerex.sdk.api.model.IdType;
import telmerex.sdk.api.model.Transport;

/**
 * File transfer and hardware notifications; fileId is a long here while SdkCallback reports file
 * ids as String.
 */
public interface FileEventListener extends EventListener {

    /**
     * File has been received over transport layer.
     *
     * @param fileId      The ID of the received file.
     * @param evType      The identifier type.
     * @param iface       The corresponding transport interface.
     */
    void onFileReceived(long fileId, IdType evType, Transport iface);

    /**
     * File has been send over transport layer.
     *
     * @param fileId    The ID of the send file.
     * @param evType    The identifier type.
     * @param iface     the corresponding transport interface.
     */
    void onFileSent(long fileId, IdType evType, Transport iface);

    /**
     * Reports the hardware state of a transport interface.
     *
     * @param interf       The interface on which the state changed.
     * @param supportType  The new hardware state
     */
    void onHardwareState(Transport interf, HardwareState supportType);
}

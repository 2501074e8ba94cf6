package mobile.sdk.api;

import mobile.sdk.api.exception.MobileSdkException;
import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.EventListener;
import telmerex.sdk.api.listener.FileEventListener;
import telmerex.sdk.api.listener.LegacyDataListener;
import telmerex.sdk.api.listener.LegacyFileListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileKeyMode;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.KeyOwner;
import telmerex.sdk.api.model.NotificationType;
import telmerex.sdk.api.model.Transport;

import java.util.List;

/**
 * Public entry point of the SDK; obtain an instance through MobileSdkFactory rather than
 * constructing one.
 */
public interface MobileSdk {

    /**
     * Declares no checked exception, unlike most methods here, so start-up failures cannot surface
     * as MobileSdkException from this call.
     */
    void synchronize();

    /**
     * Takes the marker type EventListener, so any of the listener subinterfaces can be passed.
     */
    void removeListener(EventListener listener);

    /**
     * Sends a notification message to the user.
     *
     * @param message           The message to the user.
     * @param notificationType  The notification type.
     */
    void sendNotification(String message, NotificationType notificationType);

    /**
     * Requests to add the given file to the device.
     *
     * @param file The corresponding file to be added to the device.
     */
    void deactivateFile(FileInfo file) throws MobileSdkException;

    /**
     * This method checks whether the registration is completed.
     *
     * @return    <ul>
     *             <li>True, if the registration was complete.
     *             <li>False, otherwise
     *            </ul>
     */
    boolean isRegistered() throws MobileSdkException;

    /**
     * Checks whether the given transport is supported by the device.
     *
     * @param transport     The transport to check for support.
     */
    boolean isSupported(Transport transport) throws MobileSdkException;

    /**
     * Activates or deactivates the given file.
     *
     * @param file     The file to activate/deactivate.
     * @param removeInDeactivation     The key owner.
     * @param enabled     Flag to enable the file.
     */
    void setDefaultFile(FileInfo file, KeyOwner removeInDeactivation, boolean enabled) throws MobileSdkException;

    /**
     * Deactivates the given file.
     *
     * @param file      The file to deactivate.
     */
    void activateFile(FileInfo file) throws MobileSdkException;

    /**
     * Configures the backend credentials.
     *
     * @param messageSignerKeyId        The identifier of the message signer key.
     * @param messageSignerKeyValue     Message signer key.
     * @param gcmSenderId               The sender ID.
     * @param gcmApiKey                 The API key.
     */
    void configureBackend(long messageSignerKeyId, String messageSignerKeyValue, String gcmSenderId, String gcmApiKey) throws MobileSdkException;

    /**
     * Sets the listener for legacy file callbacks.
     *
     * @param listener      The listener for legacy file callbacks from the sdk.
     */
    @Deprecated
    void requestIdentifier(LegacyFileListener listener) throws MobileSdkException;

    /**
     * Tests whether the given transport can be used.
     *
     * @param transport      The transport to test
     */
    boolean canUse(Transport transport) throws MobileSdkException;

    /**
     * Activates the requested transport interface.
     *
     * @param transport      The transport interface which should be used.
     */
    void activateTransport(Transport transport) throws MobileSdkException;

    /**
     * Sets the listener for activation callback.
     *
     * @param listener The listener for activation callbacks from the sdk.
     */
    void addActivationListener(ActivationListener listener) throws MobileSdkException;

    /**
     * Sets the listener for receive and send data callback.
     *
     * @param listener The listener for receive and send data callbacks from the sdk.
     */
    @Deprecated
    void setLegacyDataListener(LegacyDataListener listener) throws MobileSdkException;

    /**
     * Gets the list of files by their status
     *
     * @param status The status of the file.
     */
    List<FileInfo> getFiles(FileStatus status) throws MobileSdkException;

    /**
     * Sends data over the defined transport.
     *
     * @param data              The data to be sent.
     * @param fileKeyMode       The mode how the data should be transmitted
     * @param transport         The transport layer to be used.
     */
    void sendData(byte[] data, FileKeyMode fileKeyMode, Transport transport) throws MobileSdkException;

    /**
     * Returns true if the sdk is initialized
     */
    boolean isInitialized() throws MobileSdkException;

    /**
     * Enables or disables the sdk.
     *
     * @param enable true = enabled, false = disabled
     */
    void setEnabled(boolean enable) throws MobileSdkException;

    /**
     * Adds a file event listener.
     *
     * @param eventListener      The listener to receive the file events.
     */
    void addFileEventListener(FileEventListener eventListener) throws MobileSdkException;

    /**
     * Sets the reset listener.
     *
     * @param registerStatusListener The listener for the callbacks
     */
    void setErrorListener(ResetListener registerStatusListener) throws MobileSdkException;

    /**
     * close and setPassword declare no checked exception, so callers get no MobileSdkException
     * from them.
     */
    void close();

    /**
     * The password travels as a String, which stays in memory until collected.
     */
    void setPassword(String sePassword);
}

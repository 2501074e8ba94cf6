/*
 * Declares the connection operations a plugin provides: connecting and reconnecting by id,
 * addressing mode and connection type, scanning and listing devices, sending requests, and
 * applying configuration or session info. Every operation except setProvider reports failure by
 * throwing ConnectionTask, which carries an SdkStatus.
 */
package app.plugin.api;

import app.types.Answer;
import app.common.error.CoreInterface;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.FileKeyMode;
import app.plugin.message.FileId;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SecurityCategory;
import app.plugin.request.SdkFile;

import java.util.ArrayList;

public interface ConnectionService {
    boolean connect(long requestId, AddressingMode addressingMode, ConnectionType connectionType) throws ConnectionTask;

    ArrayList<FileId> listDevices() throws ConnectionTask;

    void startScan() throws ConnectionTask;

    void stopScan() throws ConnectionTask;

    RfInterfaces getDeviceStatus() throws ConnectionTask;

    void disconnect() throws ConnectionTask;

    boolean reconnect(long aid, AddressingMode mode, ConnectionType connectionType) throws ConnectionTask;

    public void configure(SdkFile message) throws ConnectionTask;
    void registerObserver(KeyId key, String data) throws ConnectionTask;
    public String resolveName(String name) throws ConnectionTask;
    public Answer toScanResult(FileId connectionObject) throws ConnectionTask;
    public void sendRequest(byte[] data, FileKeyMode mode, ConnectionType connectionType) throws ConnectionTask;

    void applySession(SecurityCategory sessionInfo) throws ConnectionTask;

    /**
     * setProvider is the only method that declares no exception, so supplying the CoreInterface
     * cannot fail through ConnectionTask.
     */
    void setProvider(CoreInterface provider);
}

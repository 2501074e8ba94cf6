/*
 * Forwards database-layer callbacks to a CoreInterface sink. Each handler first converts the
 * native enums (addressing mode, blob wrapper, communication interface, interface state) into the
 * app's config enums through the private mapping helpers, then calls the matching sink method.
 * Record events schedule work and then start the sink. Session events look up the card and either
 * update it or read or write a sub-record. Blob events pass the encoded bytes through, and state
 * changes either start the sink or open a card session.
 */
package app.plugin.callback;

import app.types.AddressingModeNative;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.InterfaceState;
import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.FileKeyMode;
import app.config.HwStatus;
import app.db.sync.DbEventListener;
import app.plugin.message.FileId;
import app.plugin.request.FileName;
import app.plugin.request.SdkFile;
import app.plugin.request.SubFile;

import java.util.UUID;

/**
 * Database event forwarder
 */
public class NfcEventForwarder implements DbEventListener {
    /**
     * Receives every forwarded call; it is set once by the constructor and never replaced.
     */
    private CoreInterface sink;

    public NfcEventForwarder(CoreInterface sink) {
        this.sink = sink;
    }

    /**
     * Any mode other than ProjectIdMode falls back to MobileAppIdMode, so a non-null input never
     * yields null; a null mode makes the enum switch throw NullPointerException.
     */
    private AddressingMode toAppIdMode(AddressingModeNative mode) {
        switch (mode) {
            case ProjectIdMode:
                return AddressingMode.ProjectIdMode;
            case MobileAppIdMode:
                return AddressingMode.MobileAppIdMode;
            default:
                return AddressingMode.MobileAppIdMode;
        }
    }

    /**
     * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS map directly; every other wrapper becomes
     * FileKeyMode.UNKNOWN.
     */
    private FileKeyMode toKeyType(BlobWrapper what) {
        switch (what) {
            case PLAIN:
                return FileKeyMode.PLAIN;

            case ENCRYPTED_MACED_FILE_KEYS:
                return FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return FileKeyMode.UNKNOWN;
        }
    }

    /**
     * The default branch maps any constant other than UNKNOWN, BLE and HCE to
     * ConnectionType.UNKNOWN.
     */
    private ConnectionType toInterfaceType(CommInterface interfaceType) {
        switch (interfaceType) {
            case UNKNOWN:
                return ConnectionType.UNKNOWN;
            case BLE:
                return ConnectionType.BLE;
            case HCE:
                return ConnectionType.HCE;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    /**
     * Connected, disconnected and general-error states all collapse into HwStatus.OTHER, which
     * onStateChanged later drops without notifying the sink.
     */
    private HwStatus toInterfaceState(InterfaceState state) {
        switch (state) {
            case InterfaceStateInitDone:
                return HwStatus.HW_ENABLED;
            case InterfaceStateDisabled:
                return HwStatus.DEACTIVATED;
            case InterfaceStateEnabled:
                return HwStatus.ACTIVATED;
            case InterfaceStateConnected:
                return HwStatus.OTHER;
            case InterfaceStateDisconnected:
                return HwStatus.OTHER;
            case InterfaceStateErrorNotSupported:
                return HwStatus.NOT_SUPPORTED;
            case InterfaceStateErrorNotActivated:
                return HwStatus.NOT_HW_ENABLED;
            case InterfaceStateErrorGeneral:
                return HwStatus.OTHER;
            default:
                return HwStatus.UNKNOWN;
        }
    }

    @Override
    public void onRecordInserted(long ticketNumber, AddressingModeNative mode, CommInterface interfaceType) {
        // The retry is scheduled before start is called, so the sink already holds the new work
        // when it starts.
        AddressingMode addressingMode = toAppIdMode(mode);
        ConnectionType interfaceCode = toInterfaceType(interfaceType);

        this.sink.scheduleRetry(ticketNumber, addressingMode, interfaceCode);
        this.sink.start();
    }

    @Override
    public void onRecordUpdated(long ticketNumber, AddressingModeNative mode, CommInterface interfaceType) {
        // Same flow as onRecordInserted, but a timeout is scheduled instead of a retry.
        AddressingMode addressingMode = toAppIdMode(mode);
        ConnectionType interfaceCode = toInterfaceType(interfaceType);

        this.sink.scheduleTimeout(ticketNumber, addressingMode, interfaceCode);
        this.sink.start();
    }

    @Override
    public void onSessionOpened(FileId parentId, FileId recordId, boolean isCard, CommInterface interfaceType, UUID smartphoneId, long contentVersion, long sessionDataLimit) {
        // The container is always looked up by recordId. An ErrorException from the lookup or the
        // update is swallowed, so a failure leaves no trace for the caller.
        try {
            SdkFile container = this.sink.findCardById(recordId);
            ConnectionType interfaceCode = this.toInterfaceType(interfaceType);

            if (isCard) {
                this.sink.updateCard(container, interfaceCode, contentVersion, sessionDataLimit);
            } else {
                // For a non-card session, the sub-file name is built from the parent's project and
                // file IDs rather than from the record's.
                FileName fileName = new FileName(parentId.getProjectId(), parentId.getFileId());
                SubFile subfile = new SubFile(fileName);
                this.sink.readRecord(subfile, container, interfaceCode, contentVersion, sessionDataLimit);
            }
        } catch (ErrorException e) {}
    }

    @Override
    public void onSessionClosed(FileId parentId, FileId recordId, boolean isCard, CommInterface interfaceType, UUID smartphoneId, long contentVersion, long sessionDataLimit) {
        // Closing counterpart of onSessionOpened: a card gets updateCardData, and a sub-record is
        // written instead of read. Errors are swallowed the same way.
        try {
            SdkFile container = this.sink.findCardById(recordId);
            ConnectionType interfaceCode = this.toInterfaceType(interfaceType);

            if (isCard) {
                this.sink.updateCardData(container, interfaceCode, contentVersion, sessionDataLimit);
            } else {
                FileName fileName = new FileName(parentId.getProjectId(), parentId.getFileId());
                SubFile subfile = new SubFile(fileName);
                this.sink.writeRecord(subfile, container, interfaceCode, contentVersion, sessionDataLimit);
            }
        } catch (ErrorException e) {}
    }

    @Override
    public void onBlobStored(byte[] encoded, BlobWrapper what, CommInterface interfaceType, UUID smartphoneId) {
        FileKeyMode codedWhat = this.toKeyType(what);
        ConnectionType interfaceCode = this.toInterfaceType(interfaceType);
        // Passes the encoded bytes to the sink unchanged; only the key mode and interface are
        // translated.
        this.sink.onDataReceived(encoded, codedWhat, interfaceCode);
    }

    @Override
    public void onBlobRequested(BlobWrapper what, CommInterface interfaceType, UUID smartphoneId) {
        FileKeyMode codedWhat = this.toKeyType(what);
        ConnectionType interfaceCode = this.toInterfaceType(interfaceType);
        this.sink.sendCommandAsync(codedWhat, interfaceCode);
    }

    @Override
    public boolean onBlobChecked(byte[] encoded, CommInterface interfaceType, FileId recordId, UUID smartphoneId) {
        try {
            FileName fileName = new FileName(recordId.getProjectId(), recordId.getFileId());
            ConnectionType interfaceCode = this.toInterfaceType(interfaceType);
            this.sink.transmit(encoded, interfaceCode, fileName);
            this.sink.cancel(interfaceCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBlobDeleted(byte[] encoded, CommInterface interfaceType, UUID smartphoneId) {
        ConnectionType interfaceCode = this.toInterfaceType(interfaceType);
        this.sink.sendEncrypted(encoded, interfaceCode);
    }

    @Override
    public void onStateChanged(CommInterface interfaceType, InterfaceState state) {
        ConnectionType interfaceCode = this.toInterfaceType(interfaceType);
        HwStatus interfaceState = this.toInterfaceState(state);

        // InterfaceStateErrorNotActivated maps to NOT_HW_ENABLED, which starts the sink and still
        // falls through to startCardSession. For example, InterfaceStateConnected maps to OTHER
        // and returns before any sink call.
        if (interfaceState == HwStatus.NOT_HW_ENABLED)
            this.sink.start();

        if (interfaceState == HwStatus.OTHER)
            return;

        this.sink.startCardSession(interfaceCode, interfaceState);
    }

    @Override
    public void onRecordRemoved(long ticketNumber, AddressingModeNative mode, int reason, CommInterface interfaceType) {
        ConnectionType interfaceCode = this.toInterfaceType(interfaceType);

        // ProjectIdMode routes the reason to setTimeoutValue and MobileAppIdMode routes it to
        // setDelay. Any other mode does nothing here, unlike toAppIdMode, which defaults to
        // MobileAppIdMode.
        switch (mode) {
            case ProjectIdMode:
                this.sink.setTimeoutValue(ticketNumber, reason, interfaceCode);
                break;
            case MobileAppIdMode:
                this.sink.setDelay(ticketNumber, reason, interfaceCode);
                break;
        }
    }
}

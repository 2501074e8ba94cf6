/*
 * Gives each ATT error its numeric code, from 0 for success up to 17 for insufficient resources,
 * in declaration order.
 */
package app.ble.core;

/**
 * ATT Error Codes as defined in the Bluetooth Core Specification
 */
public enum AttErrorCode {
	AttErrorSuccess(0),
    AttErrorInvalidHandle(1),
    AttErrorReadNotPermitted(2),
    AttErrorWriteNotPermitted(3),
    AttErrorInvalidPdu(4),
    AttErrorInsufficientAuthentication(5),
    AttErrorRequestNotSupported(6),
    AttErrorInvalidOffset(7),
    AttErrorInsufficientAuthorization(8),
    AttErrorPrepareQueueFull(9),
    AttErrorAttributeNotFound(10),
    AttErrorAttributeNotLong(11),
    AttErrorInsufficientEncryptionKeySize(12),
    AttErrorInvalidAttributeValueLength(13),
    AttErrorUnlikelyError(14),
    AttErrorInsufficientEncryption(15),
    AttErrorUnsupportedGroupType(16),
    AttErrorInsufficientResources(17);

    /**
     * The code is set once by the constructor and read back through getCode.
     */
    private int code;

    private AttErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

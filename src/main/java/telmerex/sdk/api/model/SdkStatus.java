/*
 * Status codes for SDK operations, grouped in tens: the 10s cover registration, the 30s file
 * operations and synchronizing, the 50s RF interfaces, and the 70s message and password sending.
 * It has no lookup from int, so a raw code must be compared with getValue.
 */
package telmerex.sdk.api.model;

public enum SdkStatus {
    OK(0),
    GENERAL_ERROR(1),
    REGISTRATION_FAILED(10),
    UNREGISTER_FAILED(11),
    REQUEST_ADD_FILE_FAILED(31),
    REQUEST_REMOVE_FILE_FAILED(32),
    SYNCHRONIZE_FAILED(33),
    ACTIVATE_FILE_FAILED(34),
    DEACTIVATE_FILE_FAILED(35),
    ACTIVATE_RF_INTERFACE_FAILED(50),
    DEACTIVATE_RF_INTERFACE_FAILED(51),
    LC_MESSAGE_SEND_FAILED(70),
    PASSWORD_SEND_FAILED(71),
    LC_MESSAGE_TO_BACKEND_FAILED(72);

    private int mValue;

    SdkStatus(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}

package app.common.error;

/**
 * Reason codes of CORE_ERROR statuses (the code inside the StatusReason that CoreUtils.createError
 * builds). The numbers mirror telmerex.sdk.api.model.SdkResult.ErrorCode where a code has a public
 * counterpart; the three storage and file codes have none and take free numbers.
 */
public enum ResultCode {
    OK(0),
    GENERAL_ERROR(1),
    WRONG_PARAMETER(2),
    NOT_STARTED(5),
    /**
     * Codes must stay unique, since fromCode returns the first match.
     */
    FILE_NOT_FOUND(10),
    WRONG_FILE_STATE(11),
    FILE_INVALID(12),
    FILE_CONVERSION_ERROR(13),
    INVALID_STORAGE_DATA(14),
    INTERFACE_NOT_REGISTERED(20),
    SDK_NOT_REGISTERED(40),
    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(51),
    DEVICE_STORAGE_FULL(70);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any unknown code falls back to GENERAL_ERROR.
     */
    public static ResultCode fromCode(int code) {
        for (ResultCode rc : values()) {
            if (rc.code == code) {
                return rc;
            }
        }
        // An unknown code never fails the lookup, but it can't be told apart from a real
        // GENERAL_ERROR: fromCode(99) gives GENERAL_ERROR.
        return GENERAL_ERROR;
    }
}

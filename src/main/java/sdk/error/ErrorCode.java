package sdk.error;

/**
 * Reason codes of the backend client's own failures (status BACKEND_ERROR).
 */
public enum ErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    INVALID_RESPONSE(2),
    HTTP_TIMEOUT(3),
    HTTP_SSL_PROBLEM(4),
    HTTP_SSL_PINNING(5),
    HTTP_NETWORK_PROBLEM(6),
    UNKNOWN_OPERATION(7),
    INVALID_BACKEND_PARAMETERS(8);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any unknown code gives GENERAL_ERROR.
     */
    public static ErrorCode fromCode(int code) {
        // fromCode(0) gives OK. A code with no entry, such as 42, gives GENERAL_ERROR, and its
        // number is lost.
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return GENERAL_ERROR;
    }
}

/*
 * Maps error constants to numeric codes and back: getCode returns a constant's number, and
 * fromCode turns a number into its constant.
 */
package app.types;

public enum ErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    ACTIVATE_INTERFACE_ERROR(10),
    DEACTIVATE_INTERFACE_ERROR(11),
    FILE_NOT_FOUND(30),
    LC_MESSAGE_QUEUE_FULL(40),
    LC_SERVICE0_QUEUE_FULL(50);

    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public static ErrorCode fromCode(int code) {
        switch (code) {
            case 0: return OK;
            case 1: return GENERAL_ERROR;
            case 10: return ACTIVATE_INTERFACE_ERROR;
            case 11: return DEACTIVATE_INTERFACE_ERROR;
            case 30: return FILE_NOT_FOUND;
            case 40: return LC_MESSAGE_QUEUE_FULL;
            case 50: return LC_SERVICE0_QUEUE_FULL;
            // Any unlisted number, such as 20, becomes GENERAL_ERROR, so fromCode(20).getCode()
            // returns 1 rather than 20; the round trip holds only for listed codes.
            default: return GENERAL_ERROR;
        }
    }

    public int getCode() {
        return code;
    }
}

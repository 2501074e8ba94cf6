/*
 * Result codes with the numbers sent as "code": 0 to 4 general, 100 to 104 file-related.
 */
package app.lc.connection;

public enum ResultCode {
    SUCCESS(0),
    GENERAL_ERROR(1),
    UNKNOWN_OPERATION(2),
    WRONG_API_VERSION(3),
    INVALID_PARAMETER(4),

    FILE_NOT_FOUND(100),
    FILE_LOCKED_FOR_WRITING(101),
    FILE_SAVE_ERROR(102),
    FILE_WRONG_PRECONDITION(103),
    INVALID_MAIN_OR_SUBFILE_USAGE(104);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

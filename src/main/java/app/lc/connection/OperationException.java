/*
 * Carries a ResultCode and a message text for the JSON error replies, and maps each code to a
 * fixed description.
 */
package app.lc.connection;

import app.util.ByteUtils;

public class OperationException extends Exception {
    private ResultCode errorCode;
    private String message;
    public OperationException(ResultCode errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
        this.message = error;
    }
    /**
     * Builds the message from bytes with ByteUtils; if that conversion fails, the code becomes
     * GENERAL_ERROR and the message is the conversion error's text. The base message is always
     * empty here, so only getErrorMessage returns the text.
     */
    public OperationException(ResultCode errorCode, byte [] error) {
        super("");
        String msg = null;
        try {
            msg = ByteUtils.bytesToString(error);
        }
        catch (Exception ex) {
            errorCode = ResultCode.GENERAL_ERROR;
            msg = ex.getLocalizedMessage();
        }
        this.errorCode = errorCode;
        this.message = msg;
    }


    /**
     * Codes without their own case, GENERAL_ERROR among them, are described as "General Error".
     */
    public static String describeCode(ResultCode code) {
        String result = "";

        switch (code) {
            case SUCCESS:
                result = "Success";
                break;
            case UNKNOWN_OPERATION:
                result = "Unknown Operation";
                break;
            case WRONG_API_VERSION:
                result = "Wrong API version";
                break;
            case INVALID_PARAMETER:
                result = "Invalid Parameter";
                break;
            case FILE_NOT_FOUND:
                result = "File not found";
                break;
            case FILE_LOCKED_FOR_WRITING:
                result = "File locked for writing";
                break;
            case FILE_SAVE_ERROR:
                result = "Error while saving file data";
                break;
            case FILE_WRONG_PRECONDITION:
                result = "Wrong Precondition";
                break;
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                result = "Invalid main- or subfile usage";
                break;
            default:
                result = "General Error";
                break;
        }
        return result;
    }

    public String getErrorMessage() {
        return message;
    }

    public ResultCode getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return describeCode(errorCode);
    }
}

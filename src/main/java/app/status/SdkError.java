/*
 * Carries an error origin, a numeric code and a description as an SdkResult. The code is decoded
 * as an ErrorCode only when the origin is SDK_ERROR.
 */
package app.status;

import telmerex.sdk.api.model.SdkResult;

/**
 * SdkError implements SDK status
 */
public class SdkError implements SdkResult {
    private int code;
    private String description;
    private ErrorOrigin status;

    public SdkError(final ErrorOrigin status, final int code, final String description) {
        this.status = status;
        this.code = code;
        this.description = description;
    }

    @Override
    public String getMessage() {
        return description;
    }

    public  ErrorCode resultCode() {
        // Codes of any other origin are raw values, so they are not decoded and report
        // GENERAL_ERROR.
        if (status == ErrorOrigin.SDK_ERROR) {
            return ErrorCode.fromInt(code);
        }
        return ErrorCode.GENERAL_ERROR;
    }

    @Override
    public String toString() {
        String des = description;
        if (des == null) {
            des = "None";
        }
        // For example, an HTTP_ERROR with code 404 prints the number 404, while an SDK error
        // prints the enum name.
        String code = status == ErrorOrigin.SDK_ERROR
                ? resultCode().toString()
                : Integer.toString(this.code);
        return "Type: " + status + " Error: " + code + " Description: " + des;
    }
}

/*
 * Pairs an overall result type with the detailed SdkResult and exposes both as an OperationResult;
 * ErrorUtils builds one for each status it converts.
 */
package app.status;

import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.api.model.SdkResult;

public final class SdkStatus
implements OperationResult {

    private SdkResult error;
    private telmerex.sdk.api.model.SdkStatus resultType;

    /**
     * Creates an instance from given values.
     * @param resultType {@link ResultType}
     * @param error {@link SdkResult}
     */
    public SdkStatus(final telmerex.sdk.api.model.SdkStatus resultType,
                               final SdkResult error) {
        this.resultType = resultType;
        this.error = error;
    }

    @Override
    public SdkResult getResult() {
        return  error;
    }

    @Override
    public boolean isSuccess() {
        // Success depends only on the result type and not on the error object, so a status can
        // count as successful while carrying a non-OK error.
        return resultType == telmerex.sdk.api.model.SdkStatus.OK;
    }

    @Override
    public String toString() {
        return "Acme Mobile SDK status, status: " + resultType + " " + error;
    }
}

/*
 * The outcome of an operation: a success flag plus an SdkResult that holds its message.
 */
package telmerex.sdk.api.model;

public interface OperationResult {
    SdkResult getResult();
    boolean isSuccess();
}

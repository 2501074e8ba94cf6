package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.OperationResult;

/**
 * onResult reports any outcome; onResetDone is a separate completion signal with no result
 * attached.
 */
public interface ResetListener extends EventListener {
    /**
     * Reports the reset result.
     *
     * @param operationResult   The operation result.
     */
    void onResult(OperationResult operationResult);

    /**
     * Reports reset successful
     */
    void onResetDone();
}

package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.OperationResult;

/**
 * Activation outcomes; success or failure is read from OperationResult.isSuccess.
 */
public interface ActivationListener extends EventListener {

    /**
     * Reports the result of an activation.
     *
     * @param result    The operation result.
     */

    void onActivated(OperationResult result);

    /**
     * Reports the result of a deactivation.
     *
     * @param result    The operation result.
     */

    void onDeactivated(OperationResult result);

    /**
     * Reports a failed activation.
     *
     * @param result    The operation result.
     */
    void onActivationFailed(OperationResult result);

}

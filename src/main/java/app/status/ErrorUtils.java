/*
 * Maps the plugin's internal status, a category plus a reason code, onto the SDK's
 * OperationResult. toSdkStatus picks an error origin and a numeric code for each status category,
 * translating core, plugin and backend reason codes into SdkResult.ErrorCode values and passing
 * HTTP and remote backend codes through unchanged. fromThrowable first turns an exception into an
 * internal status and then applies the same mapping. The other methods delegate to these two, so
 * every path ends in toSdkStatus.
 */
package app.status;

import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.api.model.SdkResult;
import app.common.error.ResultCode;
import app.plugin.message.StatusReason;
import app.types.ErrorCode;
import app.plugin.message.SdkBaseException;

public class ErrorUtils {
    /**
     * Converts the method result into a value of type OperationResult
     * @param state ResultType
     * @param result Result
     *
     * @return OperationResult resulting operation status
     *
     */
    public static OperationResult toSdkStatus(final telmerex.sdk.api.model.SdkStatus state,
                                              final app.plugin.message.SdkStatus result) {
        // These defaults apply wherever no branch overrides them: a category outside the switch,
        // or a reason code with no specific mapping, ends as origin SDK_ERROR with code
        // GENERAL_ERROR.
        SdkResult.ErrorOrigin origin = SdkResult.ErrorOrigin.SDK_ERROR;
        SdkResult.ErrorCode code = SdkResult.ErrorCode.GENERAL_ERROR;
        int errorCode = code.getValue();
        switch (result.getStatus()) {
            case OK:
                origin = SdkResult.ErrorOrigin.OK;
                code = SdkResult.ErrorCode.OK;
                errorCode = code.getValue();
                break;
            case CORE_ERROR: {
                // Codes with an empty branch, and any code not listed, keep GENERAL_ERROR; for
                // example WRONG_FILE_STATE becomes FILE_IN_WRONG_STATE, while FILE_INVALID stays
                // GENERAL_ERROR. The origin stays SDK_ERROR in both cases.
                ResultCode rc = ResultCode.fromCode(result.getReason().getCode());
                switch (rc) {
                    case FILE_NOT_FOUND:
                        code = SdkResult.ErrorCode.FILE_NOT_FOUND;
                        break;
                    case SDK_NOT_REGISTERED:
                        code = SdkResult.ErrorCode.SDK_NOT_REGISTERED;
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        code = SdkResult.ErrorCode.INTERFACE_NOT_REGISTERED;
                        break;
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        break;
                    case WRONG_FILE_STATE:
                        code = SdkResult.ErrorCode.FILE_IN_WRONG_STATE;
                        break;
                    case WRONG_PARAMETER:
                        code = SdkResult.ErrorCode.WRONG_PARAMETER;
                        break;
                    case NOT_STARTED:
                        code = SdkResult.ErrorCode.NOT_STARTED;
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        code = SdkResult.ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                        break;
                    case DEVICE_STORAGE_FULL:
                        code = SdkResult.ErrorCode.DEVICE_STORAGE_FULL;
                        break;
                    default:
                        break;
                }
                errorCode = code.getValue();
            }
            break;
            case PLUGIN_ERROR: {
                // Plugin reason codes are looked up in a separate code table from core ones, so
                // the same number can map to something different here than it does under
                // CORE_ERROR.
                ErrorCode rc = ErrorCode.fromCode((result.getReason().getCode()));
                switch (rc) {
                    case FILE_NOT_FOUND:
                        code = SdkResult.ErrorCode.FILE_NOT_FOUND;
                        break;
                    case LC_MESSAGE_QUEUE_FULL:
                        code = SdkResult.ErrorCode.LC_MESSAGE_QUEUE_FULL;
                        break;
                    case LC_SERVICE0_QUEUE_FULL:
                        code = SdkResult.ErrorCode.PASSWORD_QUEUE_FULL;
                        break;
                    default:
                        break;
                }
                errorCode = code.getValue();
            }
            break;
            // For HTTP and remote backend failures the reason code is passed through unchanged,
            // and the origin tells the caller that it is not an SdkResult.ErrorCode value.
            case BACKEND_HTTP_ERROR:
                origin = SdkResult.ErrorOrigin.HTTP_ERROR;
                errorCode = result.getReason().getCode();
                break;
            case BACKEND_REMOTE_ERROR:
                origin = SdkResult.ErrorOrigin.BACKEND_ERROR;
                errorCode = result.getReason().getCode();
                break;
            case BACKEND_ERROR:
                // Backend errors keep the SDK_ERROR origin. All network-level failures collapse
                // into BACKEND_COMMUNICATION_ERROR, so the caller cannot tell a timeout from an
                // SSL pinning failure.
                sdk.error.ErrorCode erc = sdk.error.ErrorCode.fromCode(result.getReason().getCode());
                switch (erc) {
                    case GENERAL_ERROR:
                    case OK:
                        break;
                    case INVALID_RESPONSE:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_SSL_PINNING:
                    case HTTP_NETWORK_PROBLEM:
                        code = SdkResult.ErrorCode.BACKEND_COMMUNICATION_ERROR;
                        break;
                    case UNKNOWN_OPERATION:
                        code = SdkResult.ErrorCode.GENERAL_ERROR;
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        code = SdkResult.ErrorCode.BACKEND_CONFIGURATION_ERROR;
                        break;
                    default:
                        break;
                }
                errorCode = code.getValue();
                break;
            default:
                break;
        }
        // The reason is read here for every category, including OK, so the incoming status must
        // always carry a non-null reason.
        SdkError error = new SdkError(origin, errorCode, result.getReason().getDescription());
        return new SdkStatus(state, error);
    }

    /**
     * Converts an exception into a value of type OperationResult
     * @param state ResultType
     * @param t Throwable
     *
     * @return OperationResult Returned failed operation status
     *
     */
    public static OperationResult fromThrowable(final telmerex.sdk.api.model.SdkStatus state,
                                                final Throwable t) {
        app.plugin.message.SdkStatus result;
        // An SDK exception already carries a status and is mapped as it is. Any other throwable is
        // wrapped as GENERAL_ERROR with reason code 1 and its message, or "GENERAL ERROR" when the
        // message is null or empty.
        if (t instanceof SdkBaseException) {
            result = ((SdkBaseException)t).getStatus();
        } else {
            String message = t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : "GENERAL ERROR";
            StatusReason reason = new StatusReason(1, message);
            // GENERAL_ERROR is not one of the cases in toSdkStatus, so such exceptions reach its
            // default branch and end with origin SDK_ERROR and code GENERAL_ERROR.
            result = new app.plugin.message.SdkStatus(app.plugin.message.SdkStatus.ErrorCode.GENERAL_ERROR, reason);
        }
        return toSdkStatus(state, result);
    }

    /**
     * Same as toSdkStatus; the name SdkFacade imports.
     */
    public static OperationResult fromStatus(final telmerex.sdk.api.model.SdkStatus state,
                                             final app.plugin.message.SdkStatus result) {
        return toSdkStatus(state, result);
    }

    /**
     * Same as toSdkStatus; the name CallbackDispatcher calls.
     */
    public static OperationResult toOperationResult(final telmerex.sdk.api.model.SdkStatus state,
                                                    final app.plugin.message.SdkStatus result) {
        return toSdkStatus(state, result);
    }

    /**
     * Same as fromThrowable; the name SdkFacade imports.
     */
    public static OperationResult toOperationResult(final telmerex.sdk.api.model.SdkStatus state,
                                                    final Throwable t) {
        return fromThrowable(state, t);
    }
}

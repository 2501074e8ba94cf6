/*
 * Static helpers shared by the network code build ApiException and SdkStatus values from error
 * codes, throwables and parsed responses. They also wrap or unwrap JSON objects under a single
 * named key. RequestTask uses wrapJson, capitalize, parseJson and getObject to shape each call.
 * unwrapResult turns a finished Result into either the response object or a thrown ApiException.
 */
package telmerex.sdk.network;

import sdk.error.ErrorCode;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;
import app.plugin.message.StatusReason;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {

    public static ApiException createError(ErrorCode code, String msg) {
        return new ApiException(new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, new StatusReason(code.getCode(), msg)));
    }

    public static ApiException wrapError(SdkBaseException fromException) {
        return new ApiException(fromException.getStatus(), fromException);
    }

    public static ApiException fromThrowable(Throwable fromException) {
        return new ApiException(new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, new StatusReason(ErrorCode.GENERAL_ERROR.getCode(), fromException.getLocalizedMessage())), fromException);
    }

    /**
     * Keeps the reason of an ApiException. Any other throwable is mapped by its fully qualified
     * class name, using case-insensitive patterns checked in order, so an SSL class wins over a
     * timeout one and both win over any other net class. For example,
     * javax.net.ssl.SSLHandshakeException gives HTTP_SSL_PROBLEM, java.net.SocketTimeoutException
     * gives HTTP_TIMEOUT and java.net.UnknownHostException gives HTTP_NETWORK_PROBLEM.
     */
    public static SdkStatus classifyError(SdkStatus.ErrorCode overally, Throwable fromException) {
        StatusReason statusReason = null;
        if (fromException instanceof ApiException) {
            statusReason = ((ApiException)fromException).getStatus().getReason();
        } else {
            String className = fromException.getClass().getName();
            if (className.matches("(?i).*net.*ssl.*")) {
                statusReason = new StatusReason(ErrorCode.HTTP_SSL_PROBLEM.getCode(), fromException.getLocalizedMessage());
            } else if (className.matches("(?i).*net.*timeout.*")) {
                statusReason = new StatusReason(ErrorCode.HTTP_TIMEOUT.getCode(), fromException.getLocalizedMessage());
            } else if (className.matches("(?i).*net.*")) {
                statusReason = new StatusReason(ErrorCode.HTTP_NETWORK_PROBLEM.getCode(), fromException.getLocalizedMessage());
            } else {
                statusReason = new StatusReason(ErrorCode.GENERAL_ERROR.getCode(), fromException.getLocalizedMessage());
            }
        }

        return new SdkStatus(overally, statusReason);
    }

    /**
     * A response whose status is missing or not an object gets an INVALID_RESPONSE reason instead
     * of an exception.
     */
    public static StatusReason parseStatus(JSONObject withStatusObject) {
        try {
            JSONObject statusObject = withStatusObject.getJSONObject("status");
            return new StatusReason(statusObject);
        } catch (JSONException _ex) {
            return new StatusReason(ErrorCode.INVALID_RESPONSE.getCode(), "Invalid response (missing status)");
        }
    }

    /**
     * Uppercases just the first character with English locale rules, so login becomes Login
     * regardless of the device locale; null and empty are returned as they are.
     */
    public static String capitalize(String string) {
        if (string == null || string.length() == 0) {
            return string;
        }
        return string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1);
    }

    /**
     * True only for codes below 30000: a code of 0 leaves 30000 and passes, while 30000 leaves 0
     * and fails.
     */
    public static boolean isWithinRetryWindow(StatusReason status) {
        int leftToRetry = 30000 - status.getCode();
        return leftToRetry > 0;
    }

    public static JSONObject getObject(String name, JSONObject from) throws JSONException {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }
        return from.getJSONObject(name);
    }

    /**
     * Without a value, the thrown status is the error's own status when it is an SdkBaseException,
     * comes from classifyError for other throwables, or is a general error with an empty message
     * when both are absent. With a value, a status code of 30000 or more raises
     * BACKEND_REMOTE_ERROR carrying the parsed reason.
     */
    public static JSONObject unwrapResult(Result<JSONObject> fromResult) throws ApiException {
        if (!fromResult.hasValue()) {
            SdkStatus status = null;
            if (fromResult.getError() != null) {
                Throwable error = fromResult.getError();
                if (error instanceof SdkBaseException) {
                    status = ((SdkBaseException) error).getStatus();
                } else {
                    status = classifyError(SdkStatus.ErrorCode.BACKEND_ERROR, fromResult.getError());
                }
            } else {
                status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, new StatusReason(ErrorCode.GENERAL_ERROR.getCode(), ""));
            }
            throw new ApiException(status);
        }

        JSONObject jsonObject = fromResult.getValue();
        StatusReason response = ApiUtils.parseStatus(jsonObject);
        if (!isWithinRetryWindow(response)) {
            SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_REMOTE_ERROR, response);
            throw new ApiException(status);
        }

        return jsonObject;
    }

    /**
     * Builds an object holding content under name; an empty or null name throws JSONException,
     * which sneakyThrow rethrows unchanged even though this method declares no checked exception.
     */
    public static JSONObject wrapJson(String name, JSONObject content) {
        try {
            if (name == null || name.length() == 0) {
                throw new JSONException("Name must not be empty or null");
            }
            JSONObject result = new JSONObject();
            result.put(name, content);
            return result;
        } catch (JSONException e) {
            throw ApiUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * The cast is erased, so the original checked throwable propagates as it is; the return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Unparseable text becomes an empty object, so the failure surfaces later when a named key is
     * looked up.
     */
    public static JSONObject parseJson(String fromString) {
        try {
            return new JSONObject(fromString);
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }
}

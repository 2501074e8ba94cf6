/*
 * Runs one backend call as an AsyncTask. doInBackground builds a POST to the base URL plus the
 * capitalized action, wraps the content under action plus Request, adds headers through the
 * ApiClient and executes the call synchronously on the shared client. The body is then unwrapped
 * from action plus Response. Every outcome, success or failure, is packed into a Result that
 * onPostExecute hands to the callback.
 */
package telmerex.sdk.network;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sdk.callback.Callback;
import sdk.error.ErrorCode;

import app.plugin.message.SdkStatus;
import app.plugin.message.StatusReason;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<Object, Void, Result<JSONObject>> {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private Callback callback;
    private ApiClient apiClient;

    public RequestTask(ApiClient from, Callback callback) {
        this.callback = callback;
        this.apiClient = from;
    }

    private Request buildRequest(String baseUrl, String action, JSONObject content) {
        // For action login the body sent is an object with the single key loginRequest holding
        // content.
        JSONObject wrappedRequest = ApiUtils.wrapJson(action + "Request", content);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, wrappedRequest.toString());
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl);
        requestBuilder.post(body);

        return requestBuilder.build();
    }


    private String readAll(Reader reader) {
        // The delimiter \A matches only at the start of input, so the whole reader is returned as
        // one token; an empty stream yields the empty string.
        Scanner scanner = new Scanner(reader).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Override
    protected Result<JSONObject> doInBackground(Object... args) {
        try {
            // execute must be given exactly the action string and the JSONObject content; wrong
            // types fail the casts below and end up as an error Result through the catch.
            if (args.length != 2) {
                return new Result<JSONObject>(new RuntimeException("Invalid parameters"));
            }

            String action = (String) args[0];
            JSONObject content = (JSONObject) args[1];

            String url = buildUrl(action);
            Request request = buildRequest(url, action, content);

            // Headers are added after the request is built; Authorization is set only when
            // ApiClient has credentials.
            request = apiClient.addAuthHeader(request);
            request = apiClient.addUserAgent(request);

            OkHttpClient client = apiClient.getClient();
            okhttp3.Response originalResponse = client.newCall(request).execute();
            try {
                JSONObject result = parseResponse(originalResponse, action);
                return new Result<JSONObject>(result);
            } finally {
                // The response is closed whether parsing succeeds or throws, releasing its
                // connection.
                originalResponse.close();
            }
        } catch (Exception ex) {
            // Report certificate pinning failures with their own error code
            if (apiClient.isPinned() && ex.getCause() instanceof CertificateException) {
                StatusReason reason = new StatusReason(ErrorCode.HTTP_SSL_PINNING.getCode(), ex.getLocalizedMessage());
                SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, reason);

                return new Result<JSONObject>(new ApiException(status));
            }
            // Only the direct cause is checked for pinning; every other exception, including
            // ApiExceptions from parseResponse, is returned unchanged.
            return new Result<JSONObject>(ex);
        }
    }

    /**
     * A slash is added only when missing, then the capitalized action: base api plus action login
     * gives api/Login.
     */
    String buildUrl(String action) {
        String baseUrl = apiClient.getBaseUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        baseUrl += ApiUtils.capitalize(action);

        return baseUrl;
    }

    /**
     * Non-2xx responses use the HTTP code as the reason code; a body declaring length 0 is
     * rejected, while an unknown length of -1 is read normally.
     */
    JSONObject parseResponse(okhttp3.Response response, String action) throws ApiException {
        if (!response.isSuccessful()) {
            String msg = String.format("HTTP status code %s (%s) received", response.code(), response.message());
            StatusReason reason = new StatusReason(response.code(), msg);
            SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_HTTP_ERROR, reason);

            throw new ApiException(status);
        }

        if (response.body().contentLength() == 0L) {
            StatusReason reason = new StatusReason(ErrorCode.INVALID_RESPONSE.getCode(), "Empty response received");
            SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, reason);

            throw new ApiException(status);
        }

        try {
            JSONObject baseObject = ApiUtils.parseJson(readAll(response.body().charStream()));
            // Invalid JSON has already become an empty object in parseJson, so it fails here as a
            // missing key and gets the same INVALID_RESPONSE reason.
            return ApiUtils.getObject(action + "Response", baseObject);
        } catch (JSONException e) {
            StatusReason reason = new StatusReason(ErrorCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
            SdkStatus status = new SdkStatus(SdkStatus.ErrorCode.BACKEND_ERROR, reason);

            throw new ApiException(status);
        }
    }

    /**
     * AsyncTask calls this on the main thread; ApiClient.post then reposts the result to its own
     * handler.
     */
    @Override
    protected void onPostExecute(Result<JSONObject> request) {
        callback.onResult(request);
    }
}

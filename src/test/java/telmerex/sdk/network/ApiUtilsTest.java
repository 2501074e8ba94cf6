/*
 * Checks how ApiUtils.unwrapResult turns a network Result into either its JSON or an ApiException.
 * A backend status code of 30000 or more becomes BACKEND_REMOTE_ERROR. Exceptions are classified
 * by their class into backend error codes that keep the exception's message. An ApiException
 * passes through unchanged, and a null value gives GENERAL_ERROR.
 */
package telmerex.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.message.SdkStatus;
import sdk.error.ErrorCode;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @Test
    public void backendStatusCodesFrom30000AreRemoteErrors() throws Exception {
        // These two bodies sit on either side of the boundary: 30000 is refused and 29999 is
        // returned as it is.
        JSONObject denied = new JSONObject("{\"status\":{\"code\":30000,\"description\":\"denied\"}}");
        JSONObject answered = new JSONObject("{\"status\":{\"code\":29999,\"description\":\"fine\"}}");

        SdkStatus status = unwrapFails(new Result<>(denied));
        assertEquals(SdkStatus.ErrorCode.BACKEND_REMOTE_ERROR, status.getStatus());
        // The reason formats as "code: N, description: D".
        assertEquals("code: 30000, description: denied", status.getReason().toString());
        assertEquals(answered, ApiUtils.unwrapResult(new Result<>(answered)));
        // A body with no status object parses as INVALID_RESPONSE.
        assertEquals(ErrorCode.INVALID_RESPONSE.getCode(), ApiUtils.parseStatus(new JSONObject()).getCode());
    }

    @Test
    public void failuresAreClassifiedByTheirClass() throws Exception {
        assertEquals(ErrorCode.HTTP_SSL_PROBLEM, classified(new SSLHandshakeException("closed")));
        assertEquals(ErrorCode.HTTP_TIMEOUT, classified(new SocketTimeoutException("slow")));
        assertEquals(ErrorCode.HTTP_NETWORK_PROBLEM, classified(new ConnectException("refused")));
        assertEquals(ErrorCode.HTTP_NETWORK_PROBLEM, classified(new UnknownHostException("nowhere")));
        // An IOException of no more specific class falls back to GENERAL_ERROR.
        assertEquals(ErrorCode.GENERAL_ERROR, classified(new IOException("unexpected end of stream")));

        ApiException pinning = ApiUtils.createError(ErrorCode.HTTP_SSL_PINNING, "pinned");
        // An ApiException inside the result is rethrown with its own status, without being
        // reclassified.
        assertEquals(pinning.getStatus(), unwrapFails(new Result<JSONObject>(pinning)));
        // A result whose value is null also fails, with GENERAL_ERROR.
        assertEquals(ErrorCode.GENERAL_ERROR.getCode(), unwrapFails(new Result<>((JSONObject) null)).getReason().getCode());
    }

    /**
     * Wraps the failure in a Result and requires BACKEND_ERROR with the exception's message as the
     * description. It returns the reason code as an ErrorCode for the caller to compare.
     */
    private static ErrorCode classified(Exception failure) {
        SdkStatus status = unwrapFails(new Result<JSONObject>(failure));
        assertEquals(SdkStatus.ErrorCode.BACKEND_ERROR, status.getStatus());
        assertEquals(failure.getMessage(), status.getReason().getDescription());
        return ErrorCode.fromCode(status.getReason().getCode());
    }

    private static SdkStatus unwrapFails(Result<JSONObject> result) {
        try {
            ApiUtils.unwrapResult(result);
            // The AssertionError from fail is not an ApiException, so it escapes the catch. The
            // return null that follows only satisfies the compiler.
            fail("unwrapped " + result);
            return null;
        } catch (ApiException e) {
            return e.getStatus();
        }
    }
}

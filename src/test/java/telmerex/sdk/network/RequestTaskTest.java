/*
 * Tests RequestTask with an ApiClient built by client(). A request really sent to a Loopback
 * server over http must be a JSON POST with the expected User-Agent, and a Basic header only when
 * both user and secret are non-empty. The client's authenticator must answer a 401 once.
 * parseResponse must unwrap a 2xx JSON reply or throw ApiException with a status and reason code.
 * Replies are built in memory by reply(), so only the first test touches the network.
 */
package telmerex.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.message.SdkStatus;
import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import sdk.error.ErrorCode;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    private static final String BASIC = "Basic dXNlcjpzZWNyZXQ="; // user:secret

    /** Over plain http (the https rule is MobileSdkClient's), so the loopback can read the request. */
    @Test
    public void requestIsAJsonPostToTheActionWithBasicAuthOnlyWhenUserAndSecretAreSet() throws Exception {
        try (Loopback server = new Loopback()) {
            String sent = send(server, "user", "secret");
            assertTrue(sent, sent.startsWith("POST /v4/sdk/Register HTTP/1.1\r\n"));
            assertTrue(sent, sent.contains("\r\nAuthorization: " + BASIC + "\r\n"));
            assertTrue(sent, sent.contains("\r\nUser-Agent: ExampleMobileSdk/V2.4.4.0\r\n"));
            // Expects action register to be posted to /Register under the base /v4/sdk, wrapped as
            // registerRequest; the body arrives whole because Loopback reads until Content-Length
            // is met.
            assertTrue(sent, sent.endsWith("\r\n\r\n{\"registerRequest\":{\"mobileAppInstanceId\":\"instance-1\"}}"));

            // An empty secret and a null user both leave the header out.
            assertFalse(send(server, "user", "").contains("Authorization"));
            assertFalse(send(server, null, "secret").contains("Authorization"));
        }
    }

    /** A 401 challenge is answered once with the credentials, and never without them. */
    @Test
    public void challengeIsAnsweredOnceWithTheCredentials() throws Exception {
        Request plain = new Request.Builder().url("https://127.0.0.1/v4/sdk/Register").build();
        // Stands for a request that already carried the credentials and was still refused.
        Request withAuth = plain.newBuilder().header("Authorization", BASIC).build();
        Authenticator authenticator = client("user", "secret", "https://127.0.0.1/v4/sdk").getClient().authenticator();

        assertEquals(BASIC, authenticator.authenticate(null, reply(plain, 401, "")).header("Authorization"));
        // OkHttp takes a null from authenticate as giving up, so refused credentials are not
        // retried again.
        assertNull(authenticator.authenticate(null, reply(withAuth, 401, "")));
        // An empty user gives OkHttp's NONE authenticator, which answers no challenge.
        assertEquals(Authenticator.NONE, client("", "secret", "https://127.0.0.1/v4/sdk").getClient().authenticator());
    }

    @Test
    public void repliesOtherThanAWrappedJson2xxAreErrors() throws Exception {
        RequestTask task = new RequestTask(client("user", "secret", "https://127.0.0.1/v4/sdk"), null);
        Request request = new Request.Builder().url("https://127.0.0.1/v4/sdk/Register").build();

        assertEquals("{\"deviceId\":\"d\"}",
                task.parseResponse(reply(request, 200, "{\"registerResponse\":{\"deviceId\":\"d\"}}"), "register").toString());
        // A non-2xx status wins over a well-formed body, and the reason code is the HTTP status
        // itself.
        assertFails(SdkStatus.ErrorCode.BACKEND_HTTP_ERROR, 503, task, reply(request, 503, "{\"registerResponse\":{}}"));
        // An empty body, non-JSON text and a wrapper key other than registerResponse all give
        // INVALID_RESPONSE.
        assertFails(SdkStatus.ErrorCode.BACKEND_ERROR, ErrorCode.INVALID_RESPONSE.getCode(), task, reply(request, 200, ""));
        assertFails(SdkStatus.ErrorCode.BACKEND_ERROR, ErrorCode.INVALID_RESPONSE.getCode(), task, reply(request, 200, "not json"));
        assertFails(SdkStatus.ErrorCode.BACKEND_ERROR, ErrorCode.INVALID_RESPONSE.getCode(), task, reply(request, 200, "{\"unregisterResponse\":{}}"));
    }

    private static void assertFails(SdkStatus.ErrorCode status, int code, RequestTask task, Response reply) {
        try {
            task.parseResponse(reply, "register");
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // reply fails the test.
            fail("accepted " + reply);
        } catch (ApiException e) {
            assertEquals(status, e.getStatus().getStatus());
            assertEquals(code, e.getStatus().getReason().getCode());
        }
    }

    private static String send(Loopback server, String user, String secret) throws Exception {
        // This call's entry lands at index before. Loopback records a request before closing its
        // connection, and with no reply coming, the client's call cannot end before that close.
        int before = server.received.size();
        RequestTask task = new RequestTask(client(user, secret, server.url("http") + "/v4/sdk"), null);
        task.doInBackground("register", new JSONObject().put("mobileAppInstanceId", "instance-1"));
        return server.received.get(before);
    }

    private static ApiClient client(String user, String secret, String url) throws ApiException {
        return new ApiClient(new Handler(Looper.getMainLooper()), url, user, secret, false, null, "2.4.4.0");
    }

    /**
     * OkHttp's Response.Builder needs a request, protocol, code and message to build, so all are
     * set.
     */
    private static Response reply(Request request, int code, String body) {
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("message")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }
}

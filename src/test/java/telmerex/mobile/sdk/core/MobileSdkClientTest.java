/*
 * Checks that normalizeBackendUrl trims surrounding spaces and adds a trailing slash. It also
 * checks that initialize rejects a non-https scheme, a missing scheme, a blank string and null,
 * each with BACKEND_ERROR and INVALID_BACKEND_PARAMETERS.
 */
package telmerex.mobile.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.message.SdkStatus;
import sdk.error.ErrorCode;

@RunWith(RobolectricTestRunner.class)
public class MobileSdkClientTest {

    @Test
    public void onlyHttpsBackendUrlsAreAccepted() throws Exception {
        MobileSdkClient client = new MobileSdkClient();
        assertEquals("https://127.0.0.1:8443/", client.normalizeBackendUrl(" https://127.0.0.1:8443 "));
        assertEquals("https://127.0.0.1:8443/", client.normalizeBackendUrl("https://127.0.0.1:8443/"));

        for (String url : Arrays.asList("ftp://127.0.0.1/", "127.0.0.1:8443", " ", null)) {
            try {
                client.initialize(url, "user", "secret", false, null, "2.4.4.0");
                // Reached only if the URL was accepted. The AssertionError it throws is not caught
                // by the SdkRuntimeException handler.
                fail(url);
            } catch (SdkRuntimeException e) {
                assertEquals(SdkStatus.ErrorCode.BACKEND_ERROR, e.getStatus().getStatus());
                assertEquals(ErrorCode.INVALID_BACKEND_PARAMETERS.getCode(), e.getStatus().getReason().getCode());
            }
        }
    }
}

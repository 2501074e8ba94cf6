/*
 * Tests MobileSdk as MobileSdkFactory returns it. The factory must return a single facade and
 * reject a null context. Calls made before configureBackend must fail with NOT_STARTED, sendData
 * must need a registration, and file calls must refuse null. Core and plugin errors must map to
 * public result codes, and a dispatcher must call back every listener. Before each test, the
 * facade's private static "instance" field is cleared by reflection, so each test builds a new
 * facade.
 */
package sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.common.error.SdkController;
import app.listeners.CallbackDispatcher;
import app.plugin.message.SdkStatus;
import app.plugin.message.StatusReason;
import app.status.ErrorUtils;
import app.types.ErrorCode;
import mobile.sdk.api.MobileSdk;
import mobile.sdk.api.MobileSdkFactory;
import mobile.sdk.api.exception.MobileSdkException;
import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileKeyMode;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.api.model.SdkResult;
import telmerex.sdk.api.model.Transport;

/**
 * SDK part 1: MobileSdk as LockPlugin gets it from MobileSdkFactory, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkFacadeTest {

    private Context context;

    @Before
    public void freshFacade() throws Exception {
        // The facade is a process-wide singleton; each test starts from a new one.
        Field instance = SdkFacade.class.getDeclaredField("instance");
        // The field is private, so it must be made accessible before it can be set.
        instance.setAccessible(true);
        // The null target applies because the field is static.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns a facade that has been started by configureBackend with test credentials.
     */
    private MobileSdk configured() throws MobileSdkException {
        MobileSdk sdk = MobileSdkFactory.getInstance(context);
        sdk.configureBackend(1234L, "user", "secret", "https://backend.invalid/");
        return sdk;
    }

    /**
     * Passes only if the call throws MobileSdkException and its message contains "Error: CODE "
     * followed by a space. The AssertionError from fail is not a MobileSdkException, so it escapes
     * the catch and fails the test. Any other exception also propagates.
     */
    private static void assertFails(String code, Call call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (MobileSdkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error: " + code + " "));
        }
    }

    /**
     * A functional interface whose run may throw the checked MobileSdkException, which a Runnable
     * lambda cannot do.
     */
    private interface Call {
        void run() throws MobileSdkException;
    }

    @Test
    public void factoryHandsOutOneFacade() throws Exception {
        MobileSdk sdk = MobileSdkFactory.getInstance(context);
        assertTrue(sdk instanceof SdkFacade);
        // A second call must return the very same object.
        assertSame(sdk, MobileSdkFactory.getInstance(context));
    }

    @Test
    public void nullContextFails() {
        assertFails("GENERAL_ERROR", () -> MobileSdkFactory.getInstance(null));
    }

    @Test
    public void callsBeforeConfigureBackendFailNotStarted() throws Exception {
        MobileSdk sdk = MobileSdkFactory.getInstance(context);
        assertFalse(sdk.isInitialized());
        assertFails("NOT_STARTED", sdk::isRegistered);
        assertFails("NOT_STARTED", () -> sdk.canUse(Transport.BLE));
        assertFails("NOT_STARTED", () -> sdk.getFiles(FileStatus.DEPLOYED));
        assertFails("NOT_STARTED", () -> sdk.activateTransport(Transport.BLE));
        // The listener setters work before the start.
        sdk.setErrorListener(new ResetListener() {
            @Override
            public void onResult(OperationResult operationResult) {
            }

            @Override
            public void onResetDone() {
            }
        });
    }

    @Test
    public void configureBackendStartsTheSdk() throws Exception {
        MobileSdk sdk = configured();
        assertTrue(sdk.isInitialized());
        // Once started, the SDK is initialized but not yet registered, and it has no deployed
        // files.
        assertFalse(sdk.isRegistered());
        List<FileInfo> files = sdk.getFiles(FileStatus.DEPLOYED);
        assertTrue(files.isEmpty());
    }

    @Test
    public void sendDataNeedsARegisteredSdk() throws Exception {
        MobileSdk sdk = configured();
        assertFails("SDK_NOT_REGISTERED",
                () -> sdk.sendData(new byte[10], FileKeyMode.PLAIN, Transport.BLE));
    }

    @Test
    public void fileCallsRefuseAFileThatIsNotValid() throws Exception {
        MobileSdk sdk = configured();
        // A null file is rejected with GENERAL_ERROR by both the activate and deactivate calls.
        assertFails("GENERAL_ERROR", () -> sdk.activateFile(null));
        assertFails("GENERAL_ERROR", () -> sdk.deactivateFile(null));
    }

    @Test
    public void coreErrorsMapToTheirPublicCodes() {
        // A core NOT_STARTED error maps to the public NOT_STARTED code and keeps its message.
        OperationResult notStarted = ErrorUtils.fromStatus(telmerex.sdk.api.model.SdkStatus.GENERAL_ERROR,
                CoreUtils.createError(ResultCode.NOT_STARTED, "not started"));
        assertFalse(notStarted.isSuccess());
        assertEquals(SdkResult.ErrorCode.NOT_STARTED.getValue(), code(notStarted));
        assertEquals("not started", notStarted.getResult().getMessage());

        // A plugin error whose reason code is LC_MESSAGE_QUEUE_FULL maps to the public code of the
        // same name.
        OperationResult queueFull = ErrorUtils.toOperationResult(telmerex.sdk.api.model.SdkStatus.LC_MESSAGE_SEND_FAILED,
                new SdkStatus(SdkStatus.ErrorCode.PLUGIN_ERROR,
                        new StatusReason(ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode(), "full")));
        assertEquals(SdkResult.ErrorCode.LC_MESSAGE_QUEUE_FULL.getValue(), code(queueFull));

        // Any other exception falls back to GENERAL_ERROR.
        OperationResult other = ErrorUtils.toOperationResult(telmerex.sdk.api.model.SdkStatus.GENERAL_ERROR,
                new IllegalStateException("boom"));
        assertEquals(SdkResult.ErrorCode.GENERAL_ERROR.getValue(), code(other));

        // A default SdkStatus counts as success.
        OperationResult ok = ErrorUtils.fromStatus(telmerex.sdk.api.model.SdkStatus.OK, new SdkStatus());
        assertTrue(ok.isSuccess());
    }

    private static int code(OperationResult result) {
        // Casts the result to SdkError and reads the numeric value of its result code. A result of
        // any other type throws ClassCastException.
        return ((app.status.SdkError) result.getResult()).resultCode().getValue();
    }

    @Test
    public void listenersAllGetTheCallback() throws Exception {
        CallbackDispatcher dispatcher = new CallbackDispatcher(new SdkController());
        // Waits for callbacks from both listeners; await below allows up to 5 seconds.
        CountDownLatch both = new CountDownLatch(2);
        // An array, because the anonymous class can only capture effectively final locals, but it
        // can still write to array elements.
        boolean[] success = new boolean[2];
        for (int i = 0; i < 2; i++) {
            // Copies the loop index into a final local so each listener writes to its own slot.
            final int n = i;
            dispatcher.addRegistrationListener(new ActivationListener() {
                @Override
                public void onActivated(OperationResult result) {
                }

                @Override
                public void onDeactivated(OperationResult result) {
                    success[n] = result.isSuccess();
                    both.countDown();
                }

                @Override
                public void onActivationFailed(OperationResult result) {
                }
            });
        }
        // The test expects notifyRegistered to reach each listener's onDeactivated with a
        // successful result.
        dispatcher.notifyRegistered(new SdkStatus());
        assertTrue(both.await(5, TimeUnit.SECONDS));
        assertTrue(success[0] && success[1]);
    }
}

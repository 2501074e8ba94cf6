package telmerex.mobile.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.common.error.CoreInterface;
import app.plugin.message.SdkStatus;
import app.storage.sqlite.DatabaseHelper;
import app.storage.sqlite2.SqlHelper;
import mobile.sdk.api.MobileSdk;
import mobile.sdk.api.MobileSdkFactory;
import mobile.sdk.api.exception.MobileSdkException;
import sdk.SdkFacade;
import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.NotificationType;
import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.network.Loopback;

/**
 * The backend jobs as LockPlugin drives them: each one runs through the SDK to a TLS connection to
 * the configured loopback address, where a socket records the first byte and closes; the failure
 * reaches the listeners LockPlugin registers. The real backend's answers can't be had (the SDK
 * pins its certificates), so the two answers the later jobs need (registration started, device
 * registered) are handed to the SDK's core where its backend callback hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private static final int TLS_HANDSHAKE = Loopback.TLS_HANDSHAKE;
    /**
     * The status every job ends with when the loopback closes the TLS connection unanswered.
     */
    private static final String FAILED = " Type: SDK_ERROR Error: BACKEND_COMMUNICATION_ERROR";

    /**
     * Listener callbacks as "event: status", in arrival order; expect takes them one at a time.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Listener listener = new Listener();
    private Loopback backend;
    private MobileSdk sdk;

    @Before
    public void start() throws Exception {
        // Cleared before each test as well, in case an earlier test left the singletons behind.
        endProcess();
        backend = new Loopback();
        sdk = startSdk();
    }

    @After
    public void stop() throws Exception {
        backend.close();
        endProcess();
    }

    @Test
    public void registrationStartReachesTheBackendAndItsFailureTheListener() throws Exception {
        sdk.sendNotification("public-registration-id", NotificationType.NONE);

        expect("registrationStart", "REGISTRATION_FAILED" + FAILED);
        // Exactly one connection, and it opened with a TLS handshake.
        assertEquals(List.of(TLS_HANDSHAKE), backend.firstBytes());
    }

    @Test
    public void registrationFinishSendsTheTokenOnceTheStartIsAnswered() throws Exception {
        startRegistration();
        sdk.setPassword("token");
        // With the start unanswered, the token is refused locally and no connection is made.
        expect("registrationFinish", "REGISTRATION_FAILED Type: SDK_ERROR Error: GENERAL_ERROR Description: no pending registration");

        // Stands in for the backend's "registration started" answer by handing it straight to the
        // core.
        core().onRegistrationInitiated(new SdkStatus(), "instance-1");
        expect("registrationStart", "OK");
        sdk.setPassword("token");

        expect("registrationFinish", "REGISTRATION_FAILED" + FAILED);
        assertEquals(List.of(TLS_HANDSHAKE), backend.firstBytes());
    }

    @Test
    public void anHttpBackendUrlIsRefused() throws Exception {
        try {
            sdk.configureBackend(7L, "user", "secret", backend.url("http"));
            fail("configured");
        } catch (MobileSdkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Type: SDK_ERROR Error: BACKEND_CONFIGURATION_ERROR Description: only https URLs are allowed"));
        }
    }

    @Test
    public void synchronizeAndUnregisterNeedARegistration() throws Exception {
        sdk.synchronize();
        expect("synchronize", "SYNCHRONIZE_FAILED Type: SDK_ERROR Error: SDK_NOT_REGISTERED");
        sdk.close();
        expect("unregister", "UNREGISTER_FAILED Type: SDK_ERROR Error: SDK_NOT_REGISTERED");
        // No connection at all: both jobs are refused before anything is sent.
        assertEquals(List.of(), backend.firstBytes());
    }

    @Test
    public void synchronizeReachesTheBackendAndItsFailureTheListener() throws Exception {
        register();
        sdk.synchronize();

        expect("synchronizeStart", "");
        expect("synchronize", "SYNCHRONIZE_FAILED" + FAILED);
        assertEquals(List.of(TLS_HANDSHAKE), backend.firstBytes());
    }

    /** The SDK's own failure to start a synchronize (here: a registration started with an empty instance id). */
    @Test
    public void aSynchronizeThatCannotStartReachesTheListenerOnce() throws Exception {
        // An empty instance id lets the registration complete but makes the synchronize fail to
        // start.
        register("");
        sdk.synchronize();

        expect("synchronize", "SYNCHRONIZE_FAILED Type: SDK_ERROR Error: BACKEND_CONFIGURATION_ERROR");
        // No second event arrives within 500 ms, so the failure is reported once.
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(List.of(), backend.firstBytes());
    }

    @Test
    public void unregisterReachesTheBackendAndAFailureKeepsTheRegistration() throws Exception {
        register();
        sdk.close();

        expect("unregister", "UNREGISTER_FAILED" + FAILED);
        assertEquals(List.of(TLS_HANDSHAKE), backend.firstBytes());
        assertTrue(sdk.isRegistered());
    }

    @Test
    public void changedDeviceInfoIsSentAtStartAndAFailedOneAgainAtTheNextSynchronize() throws Exception {
        register();
        // A changed model makes the next SDK start send device info.
        ShadowBuild.setModel("another model");
        sdk = startSdk();
        // The failed device info waits in this collection; awaiting it keeps the assertion on
        // firstBytes from racing the send.
        Collection<?> unsent = (Collection<?>) field(field(core(), "deviceInfoManager"), "pending");
        await(() -> !unsent.isEmpty());
        assertEquals(List.of(TLS_HANDSHAKE), backend.firstBytes());
        assertTrue("no listener hears of device info", events.isEmpty());

        sdk.synchronize();
        expect("synchronizeStart", "");
        expect("synchronize", "SYNCHRONIZE_FAILED" + FAILED);
        // The synchronize adds two connections: the device info sent again, and the synchronize
        // itself.
        assertEquals(List.of(TLS_HANDSHAKE, TLS_HANDSHAKE, TLS_HANDSHAKE), backend.firstBytes());
    }

    /** The SDK's instance and database helpers live as long as the app's process; a new process drops them. */
    private static void endProcess() throws Exception {
        setStatic(SdkFacade.class, "instance");
        for (Class<?> helper : new Class<?>[] {DatabaseHelper.class, SqlHelper.class}) {
            for (Field field : helper.getDeclaredFields()) {
                // Fields of the helper's own type hold its singleton. The open database is closed
                // before the field is dropped, so the next SDK opens a fresh one.
                if (field.getType() == helper) {
                    field.setAccessible(true);
                    SQLiteOpenHelper open = (SQLiteOpenHelper) field.get(null);
                    if (open != null) {
                        open.close();
                    }
                    field.set(null, null);
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A fresh SDK (as at an app start) over this test's storage, set up as LockPlugin's initSdk does. */
    private MobileSdk startSdk() throws Exception {
        // Reset here too, so a second call within one test builds a new SDK instead of returning
        // the cached one.
        setStatic(SdkFacade.class, "instance");
        MobileSdk started = MobileSdkFactory.getInstance(RuntimeEnvironment.getApplication());
        started.setErrorListener(listener);
        started.addActivationListener(listener);
        // https is required, so every job reaches the loopback as a TLS connection that fails.
        started.configureBackend(7L, "user", "secret", backend.url("https"));
        started.setEnabled(true);
        return started;
    }

    private CoreInterface core() throws Exception {
        return (CoreInterface) field(sdk, "core");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts a registration, which fails at the loopback; the connections so far are forgotten. */
    private void startRegistration() throws Exception {
        sdk.sendNotification("public-registration-id", NotificationType.NONE);
        expect("registrationStart", "REGISTRATION_FAILED" + FAILED);
        // Drops the start's connection, so later firstBytes checks see only what follows.
        backend.received.clear();
    }

    /** A registration with the backend's two answers: started (an instance id), then registered (a device id). */
    private void register() throws Exception {
        register("instance-1");
    }

    private void register(String instanceId) throws Exception {
        startRegistration();
        // The instance id is taken as given; an empty one is kept too.
        core().onRegistrationInitiated(new SdkStatus(), instanceId);
        expect("registrationStart", "OK");
        core().onRegistered(new SdkStatus(), "device-1");
        expect("registrationFinish", "OK");
        assertTrue(sdk.isRegistered());
    }

    private void expect(String event, String status) throws InterruptedException {
        String[] next = new String[1];
        // poll does not block, so the main looper keeps running between tries. The array lets the
        // lambda hand out what it polled.
        await(() -> (next[0] = events.poll()) != null);
        // startsWith, because a status may go on with a description.
        assertTrue(next[0], next[0].startsWith(event + ": " + status));
    }

    /** Runs the main looper (where the requests' results arrive) until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 10 s of real time have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }

    /** The listeners LockPlugin registers, under the names of the events LockPlugin sends. */
    private class Listener implements ResetListener, ActivationListener {
        private void add(String event, OperationResult result) {
            // Strips the prefix OperationResult.toString puts in front, so expectations name only
            // the status.
            events.add(event + ": " + result.toString().replace("Acme Mobile SDK status, status: ", ""));
        }

        /**
         * The events follow LockPlugin's naming, not the callbacks': onDeactivated, for instance,
         * is reported as registrationStart.
         */
        @Override public void onResult(OperationResult result) { add("synchronize", result); }
        @Override public void onResetDone() { events.add("synchronizeStart: "); }
        @Override public void onActivated(OperationResult result) { add("unregister", result); }
        @Override public void onDeactivated(OperationResult result) { add("registrationStart", result); }
        @Override public void onActivationFailed(OperationResult result) { add("registrationFinish", result); }
    }
}

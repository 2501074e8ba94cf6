/*
 * Drives SyncManager with no network by supplying stubs. An ApiClient subclass records each posted
 * request body. A StateStore turns each reported status into a string. An EntryStore either
 * applies files or throws a chosen failure. A JsonStateStore hands out waiting LC messages and
 * counts how often it is closed. Each test feeds backend answers through onResult and advances the
 * main looper's clock, then checks retry timing, request contents and the order of reported
 * states.
 */
package sync.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.message.SdkStatus;
import app.record.CardRecord;
import app.record.RecordRequest;
import hce.exchange.store.EntryStore;
import hce.exchange.store.JsonStateStore;
import app.common.error.ResultCode;
import app.plugin.message.SdkStatusError;
import app.plugin.message.StatusReason;
import sdk.callback.Callback;
import sdk.error.ErrorCode;
import sdk.listener.StateStore;
import telmerex.mobile.sdk.core.MobileSdkClient;
import telmerex.sdk.network.ApiClient;
import telmerex.sdk.network.Loopback;
import telmerex.sdk.network.Result;

/** synchronize's answers without a network: the requests it posts are recorded instead. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * Holds the body of each request SyncManager posts, in the order they were posted.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    /**
     * Entries are "OK", "busy", "error", or "STATUS reasonCode" for a failing status.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Returned by loadJson; tests replace it to change what the next request carries.
     */
    private JSONArray waitingLcMessages = new JSONArray();
    /**
     * Counts close calls, which the tests read as the waiting LC messages being cleared.
     */
    private int lcMessagesCleared;
    private final List<RecordRequest> applied = new ArrayList<>();
    /**
     * When not null, putEntry throws it instead of applying the file.
     */
    private SdkStatus applyFailure;
    /**
     * Shared with SyncManager; the last test initializes it against a loopback server.
     */
    private final MobileSdkClient client = new MobileSdkClient();
    private SyncManager sync;

    @Before
    public void start() throws Exception {
        ApiClient backend = new ApiClient(new Handler(Looper.getMainLooper()), "https://127.0.0.1/v4/sdk",
                "user", "secret", false, null, "2.4.4.0") {
            @Override
            public void post(String action, JSONObject content, Callback from) {
                requests.add(content);
            }
        };
        StateStore listener = new StateStore() {
            @Override public void onStatus(SdkStatus status) {
                states.add(status.isOk() ? "OK" : status.getStatus() + " " + status.getReason().getCode());
            }
            @Override public void onBusy() { states.add("busy"); }
            @Override public void reportError(SdkStatus status) { states.add("error"); }
        };
        EntryStore files = new EntryStore() {
            @Override public List<CardRecord> getEntries() { return new ArrayList<>(); }
            @Override public void putEntry(RecordRequest request) throws SdkStatusError {
                if (applyFailure != null) {
                    throw new SdkStatusError(applyFailure);
                }
                applied.add(request);
            }
        };
        JsonStateStore lcMessages = new JsonStateStore() {
            @Override public void open() { }
            @Override public JSONArray loadJson() { return waitingLcMessages; }
            @Override public void close() { lcMessagesCleared++; }
        };
        // The identity function hands operations on unchanged, so seOperations from an answer
        // reach the next request as they are.
        sync = new SyncManager(client, backend, listener, operations -> operations, files, lcMessages);
    }

    @Test
    public void nopIsRetriedThreeTimesAfter500And1000And2000MsThenTheCycleEnds() throws Exception {
        // The first request has forceSync true, and the requests that follow have it false.
        sync.start("instance-1", true);
        for (long delay : new long[] {500, 1000, 2000}) {
            int sent = requests.size();
            // Each NOP answer must schedule its retry on the main looper at exactly the given
            // delay.
            sync.onResult(answer("NOP"));
            // Nothing is sent 1 ms before the delay, and one request is sent at the delay itself,
            // which pins the timing exactly.
            idle(delay - 1);
            assertEquals(sent, requests.size());
            idle(1);
            assertEquals(sent + 1, requests.size());
        }
        // This fourth NOP comes after three retries, so it ends the cycle with OK and no more
        // requests follow, even after 60 s. That gives 4 requests and states of three busy then
        // OK.
        sync.onResult(answer("NOP"));
        idle(60_000);

        assertEquals(4, requests.size());
        assertEquals(List.of("busy", "busy", "busy", "OK"), states);
        assertEquals(true, requests.get(0).getJSONObject("syncContent").getBoolean("forceSync"));
        assertEquals(false, requests.get(1).getJSONObject("syncContent").getBoolean("forceSync"));
    }

    @Test
    public void moreAvailableAsksAtOnceAndStartsTheRetriesOver() throws Exception {
        sync.start("instance-1", false);
        sync.onResult(answer("NOP"));
        idle(500);
        sync.onResult(answer("NOP"));
        idle(1000);
        // MORE_AVAILABLE posts request 4 at once with no wait. The next NOP then waits 500 ms
        // again, so the backoff has started over.
        sync.onResult(answer("MORE_AVAILABLE"));
        assertEquals(4, requests.size());

        sync.onResult(answer("NOP"));
        idle(500);
        assertEquals(5, requests.size());
        sync.onResult(answer("DONE"));
        // The two NOPs before MORE_AVAILABLE and the one after it each give one busy; DONE gives
        // OK.
        assertEquals(List.of("busy", "busy", "busy", "OK"), states);
    }

    @Test
    public void lcMessagesGoUpAreClearedOnTheAnswerAndSeOperationResultsGoUpNext() throws Exception {
        waitingLcMessages = new JSONArray().put("lc-1");
        // The waiting message goes up with the first request but is not cleared until an answer
        // arrives.
        sync.start("instance-1", false);
        assertEquals("[\"lc-1\"]", requests.get(0).getJSONArray("lcMessages").toString());
        assertEquals(0, lcMessagesCleared);

        waitingLcMessages = new JSONArray();
        JSONArray seOperations = new JSONArray().put(new JSONObject().put("apdu", "00A4"));
        // The answer clears the LC messages, and the next request carries its seOperations. That
        // request has no lcMessages key, because the store is empty by then.
        sync.onResult(new Result<>(answer("MORE_AVAILABLE").getValue().put("seOperations", seOperations)));
        assertEquals(1, lcMessagesCleared);
        assertEquals(seOperations.toString(), requests.get(1).getJSONArray("seOperations").toString());
        assertEquals(false, requests.get(1).has("lcMessages"));
    }

    @Test
    public void answersWithoutAKnownOperationEndTheCycleWithABackendError() throws Exception {
        sync.start("instance-1", false);
        // REBOOT is not a known operation, so it is reported as BACKEND_ERROR with
        // UNKNOWN_OPERATION.
        sync.onResult(answer("REBOOT"));
        // An answer that has a status but no operation gives INVALID_RESPONSE; neither answer
        // posts another request.
        sync.onResult(new Result<>(new JSONObject().put("status", new JSONObject().put("code", 0).put("description", "OK"))));
        assertEquals(List.of("BACKEND_ERROR " + ErrorCode.UNKNOWN_OPERATION.getCode(),
                "BACKEND_ERROR " + ErrorCode.INVALID_RESPONSE.getCode()), states);
        assertEquals(1, requests.size());
    }

    /** The core's failure is reported to the backend (lastOperationResult, through the client's own connection). */
    @Test
    public void aFileTheCoreCannotApplyEndsTheCycleAndIsReportedToTheBackend() throws Exception {
        try (Loopback backend = new Loopback()) {
            // Pointing the client at the loopback lets the failure report reach a local socket.
            client.initialize(backend.url("https"), "user", "secret", false, null, "2.4.4.0");
            sync.start("instance-1", false);
            JSONObject file = new JSONObject().put("fileStatus", "deployed").put("metadataVersion", 1)
                    .put("fileId", new JSONObject().put("projectId", 7).put("fileId", "AAAAAAAAAAAAAAAB"));
            sync.onResult(new Result<>(answer("DONE").getValue().put("files", new JSONArray().put(file))));
            // The first DONE applies the one file and ends with OK.
            assertEquals(1, applied.size());
            assertEquals(List.of("OK"), states);

            applyFailure = new SdkStatus(SdkStatus.ErrorCode.CORE_ERROR, new StatusReason(ResultCode.DEVICE_STORAGE_FULL.getCode(), "full"));
            sync.onResult(new Result<>(answer("DONE").getValue().put("files", new JSONArray().put(file))));
            // A storage-full core error while applying the file ends the cycle with that code.
            assertEquals(List.of("OK", "CORE_ERROR " + ResultCode.DEVICE_STORAGE_FULL.getCode()), states);
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s for the loopback to receive a connection, which is made off the
            // test thread.
            while (backend.received.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // A TLS handshake as the first byte shows the report went out over the client's own
            // https connection.
            assertEquals(Loopback.TLS_HANDSHAKE, (int) backend.firstBytes().get(0));
        }
    }

    /**
     * A successful answer carrying status code 0 and the given operation.
     */
    private static Result<JSONObject> answer(String operation) throws Exception {
        return new Result<>(new JSONObject().put("operation", operation)
                .put("status", new JSONObject().put("code", 0).put("description", "OK")));
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

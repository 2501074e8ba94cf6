/*
 * Drives the reader plugin with JSON requests passed to core.getProperty. lc adds the operation,
 * apiVersion 3 and caller "LC", then parses the answer; code reads status.code, where 0 means
 * success. name builds a file name from project 7 and a 12-byte id, file builds a deploy entry
 * with keys and data, and pages fills byte arrays with seed + i. The tests deploy, read, write and
 * delete a main file with a subfile, activate and remove the BLE interface, and check the codes
 * for wrong version or caller, out-of-range reads and unaligned reads.
 */
package app.plugin.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.core.ShadowGattServer;
import app.common.error.SdkController;
import app.config.AddressingMode;
import app.config.ConnectionType;

/**
 * The reader plugin through the core that SdkFacade builds (initialize, finish, then logEvent from
 * configureBackend, which builds PluginWrapper, sets the core as its provider and starts it). LC
 * JSON arrives as the backend's SE operations do, through the core's getProperty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServer.class)
public class PluginWrapperTest {

    /**
     * The project id put into every file name.
     */
    private static final int PROJECT = 7;

    private SdkController core;

    @Before
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        core = new SdkController();
        core.initialize(RuntimeEnvironment.getApplication());
        core.finish();
        core.logEvent(1L, "key", "project", "https://127.0.0.1:9/");
        // Runs the work the core posted to the main looper while it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileWithSubfileIsDeployedReadWrittenAndDeleted() throws Exception {
        // 48 bytes holding the values 1 to 48; this is the subfile's content.
        byte[] data = pages(48, 1);
        // Deploys main file 1 (32 bytes seeded 9) together with subfile 2, under main file name 1.
        JSONObject deployed = lc("LC_DEPLOY_2", new JSONObject().put("mainFileName", name(1))
                .put("fileList", new JSONArray().put(file(1, pages(32, 9))).put(file(2, data))));
        assertEquals(0, code(deployed));
        assertEquals(2, deployed.getJSONArray("fileList").length());

        // Offset 16 plus length 32 is 48, exactly the subfile's size, so the read ends on its last
        // byte.
        JSONObject read = read(2, 16, 32);
        assertEquals(0, code(read));
        JSONObject sub = read.getJSONArray("fileList").getJSONObject(0);
        assertEquals(48, sub.getInt("fileSize"));
        assertEquals("{\"ble\":true,\"hce\":false}", sub.getJSONObject("rfInterfaces").toString());
        assertEquals(b64(Arrays.copyOfRange(data, 16, 48)), sub.getString("data"));

        // 16 bytes holding 100 to 115.
        byte[] page = pages(16, 100);
        // Overwrites bytes 32 to 47 of the subfile.
        JSONObject written = lc("LC_WRITE", new JSONObject().put("fileName", name(2)).put("data", b64(page)).put("dataOffset", 32));
        assertEquals(0, code(written));
        JSONObject reread = read(2, 16, 32).getJSONArray("fileList").getJSONObject(0);
        // Of the bytes read (16 to 47), 16 to 31 are the original data and 32 to 47 are the new
        // page.
        assertEquals(b64(concat(Arrays.copyOfRange(data, 16, 32), page)), reread.getString("data"));
        // The precondition returned by the write matches the one the following read reports.
        assertEquals(written.getString("precondition"), reread.getString("precondition"));

        JSONObject deleted = lc("LC_DELETE_2", new JSONObject().put("mainFileName", name(1))
                .put("fileList", new JSONArray().put(new JSONObject().put("fileName", name(1))).put(new JSONObject().put("fileName", name(2)))));
        assertEquals(0, code(deleted));
        // After deletion, reading the subfile fails with code 100.
        assertEquals(100, code(read(2, 0, 16)));
    }

    @Test
    public void interfaceIsActivatedAndDeactivated() throws Exception {
        // The device id the core sends once registered.
        core.configureDeviceId();
        // ChannelStateManager applies an id with waitForEvent and removes it with waitForResponse.
        assertTrue(core.waitForEvent(5L, AddressingMode.ProjectIdMode, ConnectionType.BLE));
        ShadowGattServer server = ShadowGattServer.last();
        // Activation added exactly one service and made one advertising request.
        assertEquals(1, server.services().size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Removes the same id with the same mode and type; this takes the service off the server.
        assertTrue(core.waitForResponse(5L, AddressingMode.ProjectIdMode, ConnectionType.BLE));
        assertTrue(server.services().isEmpty());
    }

    @Test
    public void requestsOfAnotherApiVersionOrCallerAreRefused() throws Exception {
        JSONObject request = new JSONObject().put("operation", "LC_READ_2").put("mainFileName", name(1))
                .put("fileList", new JSONArray().put(new JSONObject().put("fileName", name(1)).put("dataOffset", 0).put("dataLength", 16)));
        // Version 2 or no apiVersion gives code 3; with version 3, caller "SDK" or no caller gives
        // code 4.
        assertEquals(3, code(new JSONObject(core.getProperty(new JSONObject(request.toString()).put("apiVersion", 2).put("caller", "LC").toString()))));
        assertEquals(3, code(new JSONObject(core.getProperty(new JSONObject(request.toString()).put("caller", "LC").toString()))));
        assertEquals(4, code(new JSONObject(core.getProperty(new JSONObject(request.toString()).put("apiVersion", 3).put("caller", "SDK").toString()))));
        assertEquals(4, code(new JSONObject(core.getProperty(new JSONObject(request.toString()).put("apiVersion", 3).toString()))));
    }

    @Test
    public void readsPastTheFileOrOffPageAreRefused() throws Exception {
        // Deploys only a 32-byte main file.
        assertEquals(0, code(lc("LC_DEPLOY_2", new JSONObject().put("mainFileName", name(1))
                .put("fileList", new JSONArray().put(file(1, pages(32, 9)))))));
        // 16 + 16 = 32 fits the file.
        assertEquals(0, code(read(1, 16, 16)));
        // 16 + 32 = 48 runs past the 32-byte file.
        JSONObject pastEnd = read(1, 16, 32);
        assertEquals(4, code(pastEnd));
        assertEquals("dataOffset + dataLength out of file range", pastEnd.getJSONObject("status").getString("info"));
        // Offset 8 is refused as not page aligned, while offsets 0 and 16 are accepted.
        JSONObject offPage = read(1, 8, 16);
        assertEquals(4, code(offPage));
        assertEquals("dataOffset is not page aligned", offPage.getJSONObject("status").getString("info"));
    }

    private JSONObject read(int file, int offset, int length) throws Exception {
        // Reads one entry of the file, always under main file name 1.
        return lc("LC_READ_2", new JSONObject().put("mainFileName", name(1)).put("fileList", new JSONArray()
                .put(new JSONObject().put("fileName", name(file)).put("dataOffset", offset).put("dataLength", length))));
    }

    private JSONObject lc(String operation, JSONObject request) throws Exception {
        // Changes the caller's object in place before sending it.
        request.put("operation", operation).put("apiVersion", 3).put("caller", "LC");
        return new JSONObject(core.getProperty(request.toString()));
    }

    private static int code(JSONObject answer) throws Exception {
        return answer.getJSONObject("status").getInt("code");
    }

    private static JSONObject name(int file) throws Exception {
        // For example, file 2 gets the id bytes 2 to 13, base64-encoded.
        return new JSONObject().put("projectId", PROJECT).put("fileId", b64(pages(12, file)));
    }

    private static JSONObject file(int file, byte[] data) throws Exception {
        // A BLE-only file of type 1, with a 4-byte keyDeriveInfo and its data.
        JSONObject json = new JSONObject().put("fileName", name(file)).put("fileSize", data.length).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", false))
                .put("keyDeriveInfo", b64(pages(4, 2))).put("data", b64(data));
        // Each key field gets 16 bytes seeded with the length of its own name, so fields with
        // names of different lengths hold different values.
        for (String key : new String[] {"keyK2ROHash", "keyK2RWHash", "keyK2WOHash", "keyK2EHash", "keyRO", "keyRW", "keyWO"}) {
            json.put(key, b64(pages(16, key.length())));
        }
        return json;
    }

    private static byte[] pages(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low 8 bits, so values above 127 become negative bytes.
            bytes[i] = (byte) (seed + i);
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String b64(byte[] bytes) {
        // NO_WRAP leaves out line breaks, so the strings can be compared with the ones in the
        // plugin's answers.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

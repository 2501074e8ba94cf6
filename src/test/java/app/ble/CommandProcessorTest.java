/*
 * Deploys one 32-byte file through the plugin's LC JSON path and activates it, then plays the
 * reader by calling the private processCommand through reflection with raw BLE frames. Each frame
 * starts with a length byte that counts the bytes after it, then the command byte, and replies
 * carry their status in the third byte, 0 on success. authenticate runs select, challenge and
 * verify, then derives the session's MAC and encryption keys, which read, writeBinary and the
 * write-record test rely on. The CMAC chain is shared state: each mac call advances it, so reader
 * and phone must MAC the same frames in the same order.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import app.common.error.SdkController;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.plugin.bridge.PluginWrapper;
import app.plugin.message.SecurityCategory;
import app.plugin.request.SdkFile;
import app.types.CommInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A reader's LC session with the phone, driven through the CommandProcessor that PluginWrapper
 * builds, over a file deployed through the LC JSON API. The test plays the reader's side with
 * the JDK's AES.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandProcessorTest {

    /**
     * The file's project and id, its three access keys and its contents; bytes(n, first) counts up
     * from first, so KEY_RO runs 0x40 to 0x4F and DATA 0x60 to 0x7F.
     */
    private static final long PROJECT = 0x01020304L;
    private static final byte[] FILE_ID = bytes(12, 0x21);
    private static final byte[] KEY_RO = bytes(16, 0x40);
    private static final byte[] KEY_RW = bytes(16, 0x50);
    private static final byte[] KEY_WO = bytes(16, 0x70);
    private static final byte[] DATA = bytes(32, 0x60);
    /**
     * The fixed 16-byte IV for the verify step's CBC, and the value the MAC chain restarts from
     * after each authentication.
     */
    private static final byte[] INIT_IV = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);

    /** The id the reader selects: the file's full id, project first. */
    private final byte[] target = of(1, 2, 3, 4, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C);
    /**
     * Reflection handles on the plugin's command processor and its private processCommand, plus
     * the BLE context every frame is sent on.
     */
    private Object processor;
    private Method processCommand;
    private ConnectionContext ble;

    // the reader's session state
    private byte[] macKey;
    private byte[] encKey;
    /**
     * The running CMAC value; mac replaces it, read and the write-record test move it to the last
     * ciphertext block, and authenticate resets it to INIT_IV.
     */
    private byte[] chain;

    /**
     * n consecutive byte values from first, wrapping past 0xFF through the cast.
     */
    private static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    /**
     * Each int is cast to a byte, so 255 gives 0xFF and an offset keeps only its low eight bits.
     */
    private static byte[] of(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Only finds fields declared on the owner's own class, not inherited ones; access checks are
     * turned off to read private fields.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Runs before each test, so each test gets a new plugin with the file freshly deployed and
     * activated, and null session keys.
     */
    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkController core = new SdkController();
        core.initialize(context);
        core.finish();
        PluginWrapper plugin = new PluginWrapper(context);
        plugin.setProvider(core);
        plugin.startScan();
        plugin.applySession(SecurityCategory.NO_PROTECTION);

        JSONObject name = new JSONObject().put("projectId", PROJECT).put("fileId", b64(FILE_ID));
        JSONObject file = new JSONObject()
                .put("fileName", name).put("fileSize", DATA.length).put("fileType", 0)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", true))
                .put("keyK2ROHash", b64(bytes(16, 1))).put("keyK2RWHash", b64(bytes(16, 2)))
                .put("keyK2WOHash", b64(bytes(16, 3))).put("keyK2EHash", b64(bytes(16, 4)))
                .put("keyDeriveInfo", b64(bytes(4, 5)))
                .put("keyRO", b64(KEY_RO)).put("keyRW", b64(KEY_RW)).put("keyWO", b64(KEY_WO))
                .put("data", b64(DATA));
        JSONObject deploy = new JSONObject().put("operation", "LC_DEPLOY_2").put("apiVersion", 3)
                .put("caller", "LC").put("mainFileName", name).put("fileList", new JSONArray().put(file));
        // resolveName returns the deploy answer as JSON text; the assertion message is the whole
        // answer, so a failed deploy shows its reason.
        JSONObject answer = new JSONObject(plugin.resolveName(deploy.toString()));
        assertEquals(answer.toString(), 1, answer.getJSONArray("fileList").length());

        // the core activates the file (FileManager.activateFile) and hands its state to the plugin
        JSONObject sdkFile = new JSONObject().put("storageVersion", 3).put("fileStatus", "unknown")
                .put("fileType", 0).put("fileVersion", 0).put("RFU0", 0).put("RFU1", 0).put("RFU2", 0)
                .put("RFU3", 0).put("fileId", name).put("metadataVersion", 0).put("targetPlugin", "unknown")
                .put("missingSeData", false).put("fileValid", true);
        SdkFile active = SdkFile.fromJson(1L, "file", sdkFile);
        active.setActive(true);
        plugin.configure(active);

        // Both fields are private to PluginWrapper; the test bypasses the transport and hands
        // frames to processCommand directly.
        processor = field(plugin, "commandProcessor");
        processCommand = CommandProcessor.class.getDeclaredMethod("processCommand", ConnectionContext.class, byte[].class);
        processCommand.setAccessible(true);
        ble = ((ConnectionManager) field(plugin, "connectionManager")).getContext(CommInterface.BLE);
    }

    /**
     * Overwrites the first byte in place with the frame's length minus one, so callers can leave
     * it 0; an 18-byte select goes out with length byte 17.
     */
    private byte[] send(byte[] frame) throws Exception {
        frame[0] = (byte) (frame.length - 1);
        return (byte[]) processCommand.invoke(processor, ble, frame);
    }

    /**
     * A null IV selects the ECB form, which takes none; with NoPadding the data must be a whole
     * number of 16-byte blocks.
     */
    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        if (iv == null) {
            c.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    private static byte[] ecb(byte[] key, byte[] block) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, block);
    }

    /**
     * Doubles a block: shifts all 16 bytes left by one bit, carrying each byte's top bit into the
     * byte before, and XORs 0x87 into the last byte when the bit shifted out was set.
     */
    private static byte[] dbl(byte[] b) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((b[0] & 0x80) != 0) {
            r[15] ^= (byte) 0x87;
        }
        return r;
    }

    /** AES-CMAC (RFC 4493) whose chaining value starts at iv. */
    static byte[] cmac(byte[] key, byte[] iv, byte[] msg) throws Exception {
        // Subkeys come from encrypting a zero block: k1 is mixed into a full last block, k2 into a
        // padded one.
        byte[] k1 = dbl(ecb(key, new byte[16]));
        byte[] k2 = dbl(k1);
        // At least one block even for an empty message; 7 bytes give n = 1 and full = false, 32
        // bytes give n = 2 and full = true.
        int n = Math.max(1, (msg.length + 15) / 16);
        boolean full = msg.length > 0 && msg.length % 16 == 0;
        // Starting from iv instead of zeros lets each MAC continue from the previous one.
        byte[] x = iv.clone();
        for (int b = 0; b < n; b++) {
            byte[] block = new byte[16];
            int len = Math.min(16, msg.length - 16 * b);
            System.arraycopy(msg, 16 * b, block, 0, len);
            if (b == n - 1) {
                // A short or empty last block gets 0x80 right after its data and zeros behind; len
                // is below 16 here, so block[len] is in range.
                if (!full) {
                    block[len] = (byte) 0x80;
                }
                byte[] k = full ? k1 : k2;
                for (int i = 0; i < 16; i++) {
                    block[i] ^= k[i];
                }
            }
            for (int i = 0; i < 16; i++) {
                x[i] ^= block[i];
            }
            x = ecb(key, x);
        }
        return x;
    }

    /** The reader's MAC over msg, chained as the phone chains it. */
    private byte[] mac(byte[] msg) throws Exception {
        // The full 16-byte result becomes the next chain value while only 8 bytes are sent; after
        // a frame the phone refused, the tests authenticate again before checking another MAC.
        chain = cmac(macKey, chain, msg);
        return Arrays.copyOf(chain, 8);
    }

    /** Appends the 8-byte MAC to a request whose length byte counts the MAC too. */
    private byte[] macced(byte[] head) throws Exception {
        byte[] frame = Arrays.copyOf(head, head.length + 8);
        // The length byte is set before MACing so the MAC covers its final value; send writes the
        // same value again.
        frame[0] = (byte) (frame.length - 1);
        System.arraycopy(mac(Arrays.copyOf(frame, head.length)), 0, frame, head.length, 8);
        return frame;
    }

    /**
     * Selects the target and answers the phone's challenge for the key type; a wrong
     * answer echoes the challenge with one bit flipped. Returns the VerifyChallenge reply.
     */
    private byte[] authenticate(int keyType, byte[] key, boolean wrongAnswer) throws Exception {
        // Select frame: command 2 followed by the 16-byte target id.
        byte[] select = new byte[18];
        select[1] = 2;
        System.arraycopy(target, 0, select, 2, 16);
        assertEquals(0, send(select)[2]);

        // Challenge request: command 0xF0 with the key type, which the tests pair as 0 with
        // KEY_RO, 1 with KEY_RW and 2 with KEY_WO; reply bytes 3 to 18 are the phone's random
        // value encrypted under that key.
        byte[] challenge = send(of(0, 0xF0, keyType));
        assertEquals(0, challenge[2]);
        byte[] rndA = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, null, Arrays.copyOfRange(challenge, 3, 19));
        byte[] rndB = new byte[16];
        new SecureRandom().nextBytes(rndB);
        // The answer is the reader's rndB followed by the phone's rndA, encrypted as two CBC
        // blocks from INIT_IV; flipping the last bit corrupts the echoed rndA.
        byte[] answer = new byte[32];
        System.arraycopy(rndB, 0, answer, 0, 16);
        System.arraycopy(rndA, 0, answer, 16, 16);
        if (wrongAnswer) {
            answer[31] ^= 1;
        }
        byte[] verify = new byte[34];
        verify[1] = (byte) 0xF1;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", key, INIT_IV, answer), 0, verify, 2, 32);
        byte[] reply = send(verify);
        // On a refused verify nothing is derived, so macKey, encKey and chain keep their earlier
        // values.
        if (reply[2] == 0) {
            // the phone proves it holds the key too
            assertArrayEquals(ecb(key, rndB), Arrays.copyOfRange(reply, 3, 19));
            // The session key is rndA XOR rndB; the MAC and encryption keys are its ECB encryption
            // of two fixed 16-byte labels.
            byte[] k = new byte[16];
            for (int i = 0; i < 16; i++) {
                k[i] = (byte) (rndA[i] ^ rndB[i]);
            }
            macKey = ecb(k, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
            encKey = ecb(k, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
            chain = INIT_IV.clone();
        }
        return reply;
    }

    /** ReadFile (0x07) or ReadRecord (0x0A); returns the decrypted data after checking the reply's MAC. */
    private byte[] read(int command, int offset, int size) throws Exception {
        // Request: command, two zero bytes, big-endian offset, size, then the MAC; size must fit
        // in one byte and be a multiple of 16 for the CBC decryption.
        byte[] reply = send(macced(of(0, command, 0, 0, offset >> 8, offset, size)));
        assertEquals(0, reply[2]);
        // Byte 3 is skipped; the encrypted data starts at byte 4 and its 8-byte MAC follows it.
        byte[] enc = Arrays.copyOfRange(reply, 4, 4 + size);
        byte[] plain = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", encKey, chain, enc);
        // The chain moves to the last ciphertext block before the reply's MAC is checked, so the
        // MAC is verified from that block.
        chain = Arrays.copyOfRange(enc, size - 16, size);
        assertArrayEquals(mac(Arrays.copyOf(reply, 4 + size)), Arrays.copyOfRange(reply, 4 + size, 12 + size));
        return plain;
    }

    private byte[] writeBinary(int offset, byte[] data) throws Exception {
        // Command 4 with big-endian offset, a length byte and the data unencrypted, unlike the
        // write-record frame.
        byte[] head = new byte[5 + data.length];
        head[1] = 4;
        head[2] = (byte) (offset >> 8);
        head[3] = (byte) offset;
        head[4] = (byte) data.length;
        System.arraycopy(data, 0, head, 5, data.length);
        return send(macced(head));
    }

    @Test
    public void readerAuthenticatesWithTheFileKeyAndReadsTheFile() throws Exception {
        // Key type 0 with the read-only key, then all 32 bytes from offset 0.
        assertEquals(0, authenticate(0, KEY_RO, false)[2]);
        assertArrayEquals(DATA, read(7, 0, 32));
    }

    @Test
    public void wrongChallengeAnswerIsRefusedAndNoReadFollows() throws Exception {
        // A refused verify returns status 0x80, -128 as a byte, and nothing more.
        assertArrayEquals(new byte[]{2, (byte) 0xF1, -128}, authenticate(0, KEY_RO, true));
        // No keys exist yet, so this read carries eight zero bytes in place of a MAC; it gets
        // status 4.
        byte[] read = send(of(0, 7, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0));
        assertArrayEquals(new byte[]{3, 7, 4, 0}, read);
    }

    @Test
    public void writeLandsInsideTheFileAndIsRefusedPastItsSize() throws Exception {
        authenticate(1, KEY_RW, false);
        byte[] chunk = bytes(16, 0x90);
        // Offset 16 plus 16 bytes ends exactly at the file's 32-byte size.
        byte[] reply = writeBinary(16, chunk);
        assertEquals(0, reply[2]);
        // A successful write reply is MACed over its first three bytes.
        assertArrayEquals(mac(Arrays.copyOf(reply, 3)), Arrays.copyOfRange(reply, 3, 11));
        // 32 bytes from offset 16 would end at 48, past the file, and get status 3 with no MAC.
        assertArrayEquals(new byte[]{2, 4, 3}, writeBinary(16, bytes(32, 0)));

        // A fresh read-only session gives new keys and a reset chain for reading the file back.
        authenticate(0, KEY_RO, false);
        byte[] expected = DATA.clone();
        System.arraycopy(chunk, 0, expected, 16, 16);
        assertArrayEquals(expected, read(7, 0, 32));
    }

    @Test
    public void messagesWithAWrongMacAreRefused() throws Exception {
        authenticate(1, KEY_RW, false);
        byte[] write = macced(of(0, 4, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        write[write.length - 1] ^= 1;
        // A write with its MAC's last bit flipped gets status 0x80.
        assertArrayEquals(new byte[]{2, 4, -128}, send(write));

        // The corrupted write advanced the reader's chain, so a new session is opened first.
        authenticate(0, KEY_RO, false);
        byte[] read = macced(of(0, 7, 0, 0, 0, 0, 32));
        read[read.length - 1] ^= 1;
        // A read with a corrupted MAC gets status 1.
        assertArrayEquals(new byte[]{3, 7, 1, 0}, send(read));
    }

    /** WriteRecord (0x08) sends the chunk encrypted; ReadRecord (0x0A) reads whole blocks back. */
    @Test
    public void encryptedWriteLandsInTheFile() throws Exception {
        authenticate(2, KEY_WO, false);
        byte[] chunk = bytes(16, 0xA0);
        // The chunk is encrypted with encKey from the current chain, INIT_IV right after
        // authenticating, and the chain then moves to the ciphertext block, as in read.
        byte[] enc = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", encKey, chain, chunk);
        chain = Arrays.copyOfRange(enc, 0, 16);
        // WriteRecord frame: command 8, bytes 2 and 3 zero, offset 16 big-endian in bytes 4 and 5,
        // size 16 in byte 6, then the ciphertext.
        byte[] head = new byte[7 + 16];
        head[1] = 8;
        head[5] = 16;
        head[6] = 16;
        System.arraycopy(enc, 0, head, 7, 16);
        byte[] reply = send(macced(head));
        assertEquals(0, reply[2]);
        assertArrayEquals(mac(Arrays.copyOf(reply, 3)), Arrays.copyOfRange(reply, 3, 11));

        authenticate(0, KEY_RO, false);
        // ReadRecord, command 10, at offset 16 returns the chunk decrypted.
        assertArrayEquals(chunk, read(10, 16, 16));
    }

    @Test
    public void accessFollowsTheKeyTheReaderAuthenticatedWith() throws Exception {
        authenticate(0, KEY_RO, false);
        // The read-only key refuses a write with status 4.
        assertArrayEquals(new byte[]{2, 4, 4}, writeBinary(0, bytes(16, 0)));
        authenticate(2, KEY_WO, false);
        // The write-only key refuses a read with status 4.
        assertArrayEquals(new byte[]{3, 7, 4, 0}, send(macced(of(0, 7, 0, 0, 0, 0, 32))));
        // the read-write challenge answered with the read-only key
        assertArrayEquals(new byte[]{2, (byte) 0xF1, -128}, authenticate(1, KEY_RO, false));
    }

    /** A reader that leaves the file part of the id open gets the active file of its project. */
    @Test
    public void readerSelectingItsProjectGetsItsActiveFile() throws Exception {
        // another project has no active file here
        assertArrayEquals(new byte[]{2, 2, -128}, send(of(0, 2, 1, 2, 3, 5, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255)));
        // target is an instance field and JUnit makes a new instance per test, so marking the file
        // part 0xFF here affects only this test.
        Arrays.fill(target, 4, 16, (byte) 0xFF);
        authenticate(0, KEY_RO, false);
        assertArrayEquals(DATA, read(7, 0, 32));
    }
}

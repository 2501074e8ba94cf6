/*
 * Turns on NFC host card emulation in Robolectric and binds HceHostService so the SDK's bind
 * reaches a real instance. It then starts SdkController and activates HCE. OtherHceService is
 * bound as a HostApduService and sent command messages, and its answers go to the nfcService
 * messenger, which queues them in answers. apdu sends one command and waits for its answer. The
 * tests check SELECT answers and the answers that follow for a registered id, an unregistered id
 * and a foreign AID.
 */
package hce.exchange.emulation.host.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.common.error.SdkController;
import app.config.ConnectionType;
import hce.exchange.service.ShadowAidRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * NFC host card emulation as the SDK activates it (SdkController.authenticate, through the
 * PluginWrapper it builds), with a reader's APDUs handed to the app's HostApduService as Android's
 * NFC service does: command messages, answered on the reply messenger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAidRegistry.class)
public class OtherHceServiceTest {

    private static final long APP_ID = 1234;
    /**
     * The two-byte status answered to each SELECT that uses the app's AID prefix.
     */
    private static final byte[] SELECT_OK = {(byte) 0x90, 0};
    /**
     * The status answered when no registered id is selected.
     */
    private static final byte[] ERROR = {0x6F, 0};

    /**
     * Filled on whichever thread delivers a reply, and read with a timed poll.
     */
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private Messenger service;
    private Messenger nfcService;

    @Before
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, HceHostService.class),
                Robolectric.buildService(HceHostService.class).create().get().onBind(new Intent()));

        SdkController core = new SdkController();
        core.initialize(application);
        core.finish();
        core.logEvent(APP_ID, "user", "secret", "https://127.0.0.1:9/");
        core.configureDeviceId();
        // The SDK's queued start work has to run before HCE is activated.
        shadowOf(Looper.getMainLooper()).idle();
        core.authenticate(ConnectionType.HCE);
        shadowOf(Looper.getMainLooper()).idle();

        // Bound with the SERVICE_INTERFACE action, as the NFC service binds a HostApduService.
        service = new Messenger(Robolectric.buildService(OtherHceService.class).create().get()
                .onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        // Stands in for the NFC service's reply messenger and queues the "data" bytes of each
        // answer.
        nfcService = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message reply) {
                answers.add(reply.getData().getByteArray("data"));
            }
        });
    }

    private byte[] apdu(byte... command) throws Exception {
        Message message = Message.obtain(null, 0); // MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", command);
        message.setData(data);
        // The service answers on replyTo, so without it no answer would reach answers.
        message.replyTo = nfcService;
        service.send(message);
        // For up to two seconds, idles the main looper and then waits 5 ms for an answer. It
        // returns null if nothing arrives in time.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] answer = answers.poll(5, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    /** SELECT by name of the AID A0000003570007, the 4-byte id, mode 01 (mobile app id), 4 zero bytes. */
    private static byte[] select(int id) {
        // Bytes 0 to 4 are CLA 0, INS A4, P1 4, P2 0 and a length of 16. The 16 bytes that follow
        // are the 7-byte AID, the id in big-endian order, the mode and four zeros. For example, an
        // id of 1234 (0x4D2) gives 00 00 04 D2, because each cast keeps only the low byte of the
        // shift.
        return new byte[] {0, (byte) 0xA4, 4, 0, 16, (byte) 0xA0, 0, 0, 3, 0x57, 0, 7,
                (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 1, 0, 0, 0, 0};
    }

    @Test
    public void readerSelectingTheRegisteredAidGetsTheAnswers() throws Exception {
        assertArrayEquals(SELECT_OK, apdu(select((int) APP_ID)));
        // An unknown command gets CommandProcessor's error answer: length 2, the command, 5.
        assertArrayEquals(new byte[] {2, 0x7F, 5}, apdu((byte) 1, (byte) 0x7F));
    }

    @Test
    public void apduForAnAidThatIsNotRegisteredGetsTheErrorAnswer() throws Exception {
        // A SELECT for an unregistered id still gets the OK status, but the command after it gets
        // ERROR.
        assertArrayEquals(SELECT_OK, apdu(select(5)));
        assertArrayEquals(ERROR, apdu((byte) 1, (byte) 0x7F));
        // Not of the app's AID prefix at all.
        byte[] other = select((int) APP_ID);
        // Changes the AID's first byte from A0 to F0.
        other[5] = (byte) 0xF0;
        assertArrayEquals(ERROR, apdu(other));
        // After a failed SELECT, a following data command also gets ERROR.
        assertArrayEquals(ERROR, apdu((byte) 1, (byte) 0x7F));
    }
}

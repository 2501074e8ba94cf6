package hce.exchange.emulation.host.apdu;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.UUID;

import app.ble.core.BleUtils;
import hce.exchange.service.ChannelListener;
import hce.exchange.service.StateListener;

/**
 * The HostApduService the AIDs are registered for (CATEGORY_OTHER, at run time by
 * NfcConnectivity). A SELECT of one of them opens a reader session for the AID's service id and
 * mode; every later APDU goes to NfcConnectivity's ChannelListener, and the answer comes back
 * through HceHostService and goes to the reader with sendResponseApdu.
 */
public class OtherHceService extends HostApduService {

    /**
     * AID layout: prefix (7 bytes), service id (4 bytes), mode byte (01 = mobile app id), 4 zero
     * bytes.
     */
    private static final String AID_PREFIX = "A0000003570007";
    private static final int AID_LENGTH = 16;

    private static final byte[] SELECT_OK = {(byte) 0x90, 0x00};
    private static final byte[] ERROR_RESPONSE = {0x6F, 0x00};

    /**
     * The listener of the open session, or null while no AID of ours is selected.
     */
    private ChannelListener session;
    private long sessionId;
    private byte sessionMode;
    private String sessionUuid;

    private final StateListener.Stub handler = new StateListener.Stub() {

        @Override
        public void onAidSelected(String aid) {
            openSession(aid);
        }

        @Override
        public void onApduResponse(byte[] response) {
            sendResponseApdu(response);
        }
    };

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (isSelectAid(commandApdu)) {
            // Lc is read unsigned. isSelectAid has already checked that Lc bytes follow, so the
            // copy below stays in range.
            int length = commandApdu[4] & 0xFF;
            // The local stub is called directly, not across a binder.
            handler.onAidSelected(BleUtils.bytesToHex(Arrays.copyOfRange(commandApdu, 5, 5 + length)));
            // An AID that is not ours, or no bound channel, answers 6F00 instead of 9000.
            return session != null ? SELECT_OK : ERROR_RESPONSE;
        }

        ChannelListener listener = session;
        if (listener == null) {
            return ERROR_RESPONSE;
        }
        try {
            // The answer arrives through the handler's onApduResponse.
            listener.onDataReceived(sessionId, sessionMode, sessionUuid, commandApdu);
        } catch (RemoteException e) {
            return ERROR_RESPONSE;
        }
        // Null tells HostApduService that the answer comes later through sendResponseApdu.
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        // The listener is read before closeSession clears it, so the channel still hears of the
        // deactivation.
        ChannelListener listener = session;
        closeSession();
        if (listener != null) {
            try {
                listener.onDeactivated(reason);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        closeSession();
        super.onDestroy();
    }

    /**
     * SELECT by name: CLA 00, INS A4, P1 04, with the AID's length in Lc.
     */
    private static boolean isSelectAid(byte[] apdu) {
        if (apdu == null || apdu.length < 5) {
            return false;
        }
        // The cast matters because Java bytes are signed: an int 0xA4 (164) never equals a byte.
        if (apdu[0] != 0x00 || apdu[1] != (byte) 0xA4 || apdu[2] != 0x04) {
            return false;
        }
        // Trailing bytes such as Le are allowed after the AID.
        return apdu.length >= 5 + (apdu[4] & 0xFF);
    }

    /**
     * Opens the session for a selected AID of ours: the service id and mode come from the AID, the
     * session gets a new UUID, and the channel learns that a reader is connected. Any other AID,
     * or no bound channel, leaves no session open.
     */
    private void openSession(String aid) {
        // Every SELECT ends the previous session first, even when the new AID is then refused.
        closeSession();
        // 16 bytes is 32 hex digits. startsWith is case-sensitive against the uppercase prefix.
        if (aid.length() != AID_LENGTH * 2 || !aid.startsWith(AID_PREFIX)) {
            return;
        }
        ChannelListener listener = HceHostService.getChannel();
        if (listener == null) {
            return;
        }
        // Digits 14 to 21 are AID bytes 7 to 10. Eight hex digits can exceed int, hence a long:
        // "00000010" gives 16.
        long id = Long.parseLong(aid.substring(14, 22), 16);
        // Digits 22 and 23 are byte 11, the mode.
        byte mode = (byte) Integer.parseInt(aid.substring(22, 24), 16);

        sessionId = id;
        sessionMode = mode;
        sessionUuid = UUID.randomUUID().toString();
        session = listener;
        // The handler is set before onReaderConnected, so a response sent during that call reaches
        // this service.
        HceHostService.setApduHandler(handler);
        try {
            listener.onReaderConnected(id, mode, toBytes(aid));
        } catch (RemoteException e) {
            // With the session cleared, the SELECT being processed gets 6F00.
            closeSession();
        }
    }

    private void closeSession() {
        session = null;
        HceHostService.clearApduHandler(handler);
    }

    private static byte[] toBytes(String hex) {
        // Same parsing as ByteUtil.hexToByte: an odd last digit is dropped.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}

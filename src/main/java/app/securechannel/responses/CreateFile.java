/*
 * Handles a command that resets the connection context, reads a four-byte TLV value with tag 0
 * from the payload after the first two bytes, and uses it to move the context into the ready state
 * with a status word, type and operation count. The listener is then told through onRecordRemoved.
 * The reply carries the manager's context data and response data as TLVs with tags 0 and 1. Every
 * failure is turned into a three-byte error reply carried inside a thrown BleException.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.State;
import app.ble.TlvRecord;
import app.ble.TlvStream;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import java.io.ByteArrayOutputStream;

public class CreateFile extends FileVerifier {

    public byte[] process(byte[] rawData, ConnectionManager connectionManager, DbEventListener dbEventListener, ConnectionContext connectionContext) throws BleException {
        TlvStream tlvStream = new TlvStream();
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(16);

        try {
            // checks
            checkRange(7, 7, apduId, rawData.length);
            // The context is reset before any parsing, so a payload rejected below still leaves it
            // reset.
            connectionContext.reset();
            byte[] data = new byte[rawData.length - 2];
            System.arraycopy(rawData, 2, data, 0, rawData.length - 2);
            tlvStream.load(data);
            TlvRecord tlvData = tlvStream.findTlv(0);
            if (tlvData == null) {
                throw new BleException((byte) 3);
            } else if (tlvData.getLength() != 4) {
                throw new BleException((byte) 3);
            } else {
                connectionContext.markStarted();
                connectionContext.setStateAndReset(State.eLC_State_ready);
                byte header = tlvData.getValue()[0];
                // The low nibble of the header is the type and the high nibble is the operation
                // count; a header of 0x35 gives type 5 and count 3.
                byte type = (byte) (header & 0xF & 255);
                connectionContext.handleStatusWord(type, tlvData.getValue()[1], tlvData.getValue()[2], tlvData.getValue()[3]);
                connectionContext.setOperationCount((header & 240) >> 4);


                if (dbEventListener != null) {
                    dbEventListener.onRecordRemoved(connectionContext.getTicketNumber(), connectionContext.getStatus(), connectionContext.getOperationCount(), connectionContext.getType());
                }
                byte[] bytes = connectionManager.getContextData();
                if (bytes == null) {
                    throw new BleException((byte) 1);
                } else {
                    // Keeps the low nibble of the first byte and sets the high nibble to 2, so
                    // 0x47 becomes 0x27; this writes into the array the manager returned.
                    bytes[0] = (byte)((byte)(bytes[0] & 15) | 32);
                    byte[] tlvStatus = TlvStream.encodeTlv(0, bytes);
                    byte[] tlvResponse = TlvStream.encodeTlv(1, connectionManager.getResponseData());
                    // Reply layout: one length byte equal to both TLV lengths plus two, then the
                    // bytes 1 and 0, then both TLVs.
                    struct.write((byte)(tlvStatus.length + 2 + tlvResponse.length));
                    struct.write(1);
                    struct.write(0);
                    struct.write(tlvStatus);
                    struct.write(tlvResponse);
                    return struct.toByteArray();
                }
            }
        } catch (Exception exception) {

            // Exceptions other than BleException keep the default status 1.
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }

            struct.write(2);
            struct.write(1);
            struct.write(status);
            throw new BleException((byte) 1, status, struct.toByteArray());
        }
    }
}

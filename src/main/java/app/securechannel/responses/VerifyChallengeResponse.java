/*
 * Completes the challenge started by GetChallenge. In the challenged state it takes a 32-byte
 * response from bytes 2 to 33, passes it to the context's handler, and returns the data the
 * handler gives back. The key type recorded during the challenge decides which authenticated state
 * the context moves to: read-only, read-write or write-only.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.State;
import app.lc.connection.ConnectionContext;
import java.io.ByteArrayOutputStream;

public class VerifyChallengeResponse extends FileVerifier {
    public byte[] process(byte[] rawData, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(16);

        try {
            // checks
            checkSequence(33, apduId, rawData.length);
            State currentState = connectionContext.getState();
            // Any state other than challenged is refused with status 4.
            if (currentState != State.eLC_State_challenged) {
                throw new BleException((byte) 4);
            } else {
                byte[] response = new byte[32];
                // Copies exactly 32 bytes starting at offset 2; a shorter array throws here and
                // ends as status 1.
                System.arraycopy(rawData, 2, response, 0, 32);
                connectionContext.markStarted();
                if (connectionContext.getHandler() == null) {
                    throw new BleException((byte) 1);
                } else {
                    byte[] key = connectionContext.getHandler().completeAuthentication(response);
                    // Reply: the handler data length plus 2, command -15 (0xF1), status 0, then
                    // the data.
                    struct.write(key.length + 2);
                    struct.write(-15);
                    struct.write(0);
                    struct.write(key);
                    State newState;

                    // The state changes only after the reply is built; an unknown key type fails
                    // with status 1 and leaves the state as it was.
                    switch(connectionContext.getKeyType()) {
                        case eLC_KeyType_RO:
                            newState = State.eLC_State_file_ro_authenticated;
                            connectionContext.setStateAndReset(newState);
                            break;
                        case eLC_KeyType_RW:
                            newState = State.eLC_State_file_rw_authenticated;
                            connectionContext.setStateAndReset(newState);
                            break;
                        case eLC_KeyType_WO:
                            newState = State.eLC_State_file_wo_authenticated;
                            connectionContext.setStateAndReset(newState);
                            break;
                        case eLC_KeyType_Unknown:
                            throw new BleException((byte) 1);
                        default:
                            break;
                    }

                    return struct.toByteArray();
                }
            }
        } catch (Exception exception) {
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }
            // Clears the buffer because the success reply may already have been written when the
            // unknown key type is reached, so the error reply must not follow it.
            struct.reset();
            struct.write(2);
            struct.write(-15);
            struct.write(status);
            throw new BleException((byte) -15, status, struct.toByteArray());
        }
    }
}

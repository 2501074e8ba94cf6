/*
 * Starts challenge authentication for the file the context currently refers to. The request must
 * arrive in a file-selected or authenticated state and name a key type in its third byte: 0 picks
 * the file's read-only key, 1 the read-write key and 2 the write-only key. After waiting for the
 * manager to free the connection, the chosen key goes to the context's handler. The handler's
 * challenge is returned, and the context is left in the challenged state that
 * VerifyChallengeResponse requires. Errors produce a three-byte reply with the status code inside
 * a thrown BleException.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.KeyType;
import app.ble.CommandProcessor.State;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import file.sync.FileObjectManager;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;
import app.plugin.message.FileId;

public class GetChallenge extends FileVerifier {

    public byte[] process(byte[] rawData, FileObjectManager fom, ConnectionManager connectionManager, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(3);

        try {
            // checks
            checkSequence(2, apduId, rawData.length);
            State currentState = connectionContext.getState();

            // Any of the three authenticated states is accepted as well as plain selection, so a
            // new challenge can start from an already authenticated context.
            if (currentState != State.eLC_State_file_selected && currentState != State.eLC_State_file_rw_authenticated && currentState != State.eLC_State_file_wo_authenticated && currentState != State.eLC_State_file_ro_authenticated) {
                throw new BleException((byte) 4);
            } else {
                // The cast keeps only the byte, so values 128 to 255 become negative, pass the
                // check below and are rejected by the final else branch instead.
                byte kt = (byte) (rawData[2] & 0xFF);
                if (kt > 2) {
                    throw new BleException((byte) 3);
                } else {
                    // Fails with status -128 when the manager does not report the connection free
                    // within the 1.5 wait argument.
                    if (!connectionManager.waitUntilFree(connectionContext, 1.5D)) {
                        throw new BleException((byte) -128);
                    } else {
                        FileId id = connectionContext.getFirstRequest();
                        if (id == null) {
                            throw new BleException((byte) 1);
                        } else {
                            KeyType keyType;
                            byte[] key;
                            // Errors from loading that are not BleException end up as status 1 in
                            // the catch.
                            SecureFile file = fom.loadFile(id, false);

                            if (kt == 0) {
                                keyType = KeyType.eLC_KeyType_RO;
                                key = file.getKeyRo();
                            } else if (kt == 1) {
                                keyType = KeyType.eLC_KeyType_RW;
                                key = file.getKeyRw();
                            } else {
                                if (kt != 2) {
                                    throw new BleException((byte) 3);
                                }

                                keyType = KeyType.eLC_KeyType_WO;
                                key = file.getKeyWo();
                            }

                            connectionContext.markStarted();
                            if (connectionContext.getHandler() == null) {
                                throw new BleException((byte) 1);
                            }  else {
                                // The key type is stored so VerifyChallengeResponse can pick the
                                // matching authenticated state.
                                connectionContext.setKeyType(keyType);
                                byte[] still = connectionContext.getHandler().startAuthentication(key);
                                connectionContext.setStateAndReset(State.eLC_State_challenged);
                                // Reply: a length byte equal to the challenge length plus 2,
                                // command byte -16 (0xF0), status 0, then the challenge; a 16-byte
                                // challenge gives a first byte of 18.
                                struct.write(still.length + 2);
                                struct.write(-16);
                                struct.write(0);
                                struct.write(still);
                            }
                        }
                    }
                }
            }
            return struct.toByteArray();
        } catch (Exception exception) {
            // Exceptions other than BleException keep the default status 1.
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }
            struct.write(2);
            struct.write(-16);
            struct.write(status);
            throw new BleException((byte) -16, status, struct.toByteArray());
        }
    }
}

/*
 * Exchanges a data blob with the connection in one of two modes chosen from the context state. In
 * any of the three authenticated states the payload is encrypted and MACed with the session keys;
 * otherwise, provided the context is not locked, it is accepted in plain form. The incoming data,
 * or an empty request when it holds none, is handed to the listener. The reply is whatever the
 * context yields from pollApdu for that mode, padded, encrypted and MACed again in the encrypted
 * mode. The byte at position 2 gives the plain data size, at most 200.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.State;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import java.io.ByteArrayOutputStream;
import app.types.BlobWrapper;

public class WriteFile extends FileVerifier {
    public byte[] process(byte[] rawData, DbEventListener dbEventListener, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(219);
        try {
            // checks
            State currentState = connectionContext.getState();
            int minlen, maxlen;
            BlobWrapper blobWrapper;

            if (currentState != State.eLC_State_file_rw_authenticated && currentState != State.eLC_State_file_ro_authenticated && currentState != State.eLC_State_file_wo_authenticated) {
                // A locked context outside the authenticated states is refused with -127 instead
                // of falling back to plain mode.
                if (connectionContext.getLocked()) {
                    throw new BleException((byte) -127);
                } else {
                    blobWrapper = BlobWrapper.PLAIN;
                    minlen = 2;
                    maxlen = 202;
                }
            } else {
                blobWrapper = BlobWrapper.ENCRYPTED_MACED_FILE_KEYS;
                minlen = 10;
                maxlen = 218;
            }

            if (connectionContext.getHandler() == null) {
                throw new BleException((byte) 1);
            } else {
                // The length limits passed here depend on the mode chosen above.
                this.checkRange(minlen, maxlen, apduId, rawData.length);
                // This is the declared plain size; in encrypted mode the ciphertext may be longer
                // because of padding.
                int dataSize = rawData[2] & 0xFF;
                if (dataSize > 200) {
                    throw new BleException((byte) 3);
                } else {
                    connectionContext.markStarted();
                    byte[] data = new byte[dataSize];
                    byte[] bytes;
                    if (blobWrapper == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS) {
                        // The ciphertext lies between the three header bytes and the eight MAC
                        // bytes, so a 43-byte request carries 32 bytes of ciphertext.
                        int encryptionSize = rawData.length - 11;
                        this.checkAlignedLength(dataSize, encryptionSize);
                        byte[] encryptedData = new byte[encryptionSize];
                        System.arraycopy(rawData, 3, encryptedData, 0, encryptionSize);
                        // With no ciphertext, decryption is skipped and data keeps its zero-filled
                        // contents.
                        if (encryptionSize != 0) {
                            bytes = connectionContext.getHandler().decryptMessage(encryptedData);
                            // Only the first dataSize decrypted bytes are kept, dropping the
                            // padding.
                            System.arraycopy(bytes, 0, data, 0, dataSize);
                        }

                        // The MAC is checked only after decryption, and a mismatch is reported as
                        // -128.
                        if (!this.verifyMac(connectionContext.getHandler(), rawData)) {
                            throw new BleException((byte) -128);
                        }
                    } else {
                        // In plain mode the size byte must match the number of bytes after the
                        // three-byte header exactly.
                        this.checkEquals(dataSize, rawData.length - 3);
                        System.arraycopy(rawData, 3, data, 0, dataSize);
                    }

                    // A non-empty blob is stored through the listener; an empty one becomes a
                    // request for data.
                    if (dataSize > 0 && dbEventListener != null) {
                        dbEventListener.onBlobStored(data, blobWrapper, connectionContext.getType(), connectionContext.getSessionId());
                    } else if (dataSize <= 0 && dbEventListener != null) {
                        dbEventListener.onBlobRequested(blobWrapper, connectionContext.getType(), connectionContext.getSessionId());
                    }

                    // The reply comes from the context for the same mode, whatever the listener
                    // did.
                    bytes = connectionContext.pollApdu(blobWrapper);
                    short returnedDataSize = (short) bytes.length;
                    if (blobWrapper == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS) {
                        ByteArrayOutputStream encryptedData = new ByteArrayOutputStream(returnedDataSize);
                        encryptedData.write(bytes);
                        // Zero-pads the reply to a multiple of 16 before encryption, so 5 bytes
                        // become 16.
                        if (returnedDataSize % 16 != 0) {
                            int targetlen = 16 - returnedDataSize % 16 + returnedDataSize;

                            for (int i = 0; i < targetlen - returnedDataSize; ++i) {
                                encryptedData.write(0);
                            }
                        }

                        if (encryptedData.size() > 0) {
                            bytes = connectionContext.getHandler().encryptMessage(encryptedData.toByteArray());
                        }
                    }
                    // First byte: the payload length plus 3, plus 8 more for the MAC in encrypted
                    // mode.
                    struct.write(blobWrapper == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS ? bytes.length + 3 + 8 : bytes.length + 3);
                    struct.write(5);
                    struct.write(0);
                    // This carries the unpadded reply size, and write keeps only its low eight
                    // bits.
                    struct.write(returnedDataSize);
                    struct.write(bytes);
                    if (blobWrapper == BlobWrapper.ENCRYPTED_MACED_FILE_KEYS) {
                        struct.write(this.computeMac(connectionContext.getHandler(), struct));
                    }

                    return struct.toByteArray();
                }
            }
        } catch (Exception exception) {
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }
            // Error reply: length 3, command 5, the status and a zero byte.
            struct.write(3);
            struct.write(5);
            struct.write(status);
            struct.write(0);
            throw new BleException((byte) 5, status, struct.toByteArray());
        }
    }
}

/*
 * Serves an encrypted read of a file's bytes over an authenticated session. The request must
 * arrive in the read-only or read-write authenticated state and carry a MAC that the handler
 * verifies; it holds a four-byte offset in bytes 2 to 5 and a one-byte size in byte 6. The file
 * referenced by the context is loaded and checked, and the range is bounds-checked and read. The
 * data is zero-padded to a multiple of 16 and encrypted by the handler, and the reply ends with a
 * MAC over everything written before it. Successful reads are reported to the listener as session
 * events.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.State;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import file.sync.FileObjectManager;
import file.sync.FileStorageException;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import app.plugin.message.FileId;
import app.util.ByteUtils;

public class ReadFile extends FileVerifier {
    public byte[] process(byte[] rawData, FileObjectManager fileObjectManager, ConnectionManager connectionManager, DbEventListener dbEventListener, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(201);

        try {
            // checks
            checkSequence(14, apduId, rawData.length);

            State state = connectionContext.getState();
            if (state != State.eLC_State_file_ro_authenticated && state != State.eLC_State_file_rw_authenticated) {
                // When the state is wrong, a locked context is reported as -128 instead of the
                // usual 4.
                if (connectionContext.getLocked()) {
                    throw new BleException((byte) -128);
                } else {
                    throw new BleException((byte) 4);
                }
            } else if (!this.verifyMac(connectionContext.getHandler(), rawData)) {
                throw new BleException((byte) 1);
            } else {
                connectionContext.markStarted();
                FileId fd = connectionContext.getFirstRequest();
                if (fd == null) {
                    throw new BleException((byte) 1);
                } else {
                    SecureFile file;
                    try {
                        // Storage failures become status 1 rather than passing the
                        // FileStorageException on.
                        file = fileObjectManager.loadFile(fd, false);
                    } catch (FileStorageException fse) {
                        throw new BleException((byte) 1);
                    }

                    if (!this.checkEntryValid(file, connectionManager)) {
                        throw new BleException((byte) 1);
                    } else {
                        byte[] bufferdata = Arrays.copyOfRange(rawData, 2, 6);
                        // ByteUtils.readInt decodes the four bytes copied from positions 2 to 5
                        // into the offset.
                        int offset = ByteUtils.readInt(bufferdata);
                        int size = rawData[6] & 0xFF;
                        // checkBounds receives the requested size and offset together with the
                        // physical size of the file.
                        this.checkBounds(size, offset, file.getPhysicalSize());
                        byte[] data = fileObjectManager.getBytes(file, offset, size);
                        int realSize = data.length;
                        // A short read from storage is treated as an error rather than returning
                        // fewer bytes.
                        if (realSize != size) {
                            throw new BleException((byte) 1);
                        } else {
                            ByteArrayOutputStream blob = new ByteArrayOutputStream(realSize);
                            blob.write(data);
                            int targetlen;
                            // Pads with zeros to the next multiple of 16: 20 bytes need 12 more,
                            // giving a target length of 32; an exact multiple such as 48 is left
                            // as is.
                            if (realSize % 16 != 0) {
                                targetlen = 16 - realSize % 16 + realSize;

                                for (int i = 0; i < targetlen - realSize; ++i) {
                                    blob.write(0);
                                }
                            } else {
                                targetlen = realSize;
                            }
                            byte[] encryptedBlob;
                            // Only a zero-size read yields an empty buffer, which is sent without
                            // calling the handler.
                            if (blob.size() > 0) {
                                encryptedBlob = connectionContext.getHandler().encryptMessage(blob.toByteArray());
                            } else {
                                encryptedBlob = new byte[0];
                            }

                            if (dbEventListener != null) {
                                dbEventListener.onSessionOpened(file.getFileId(), file.getCallerId(), file.isOwner(), connectionContext.getType(), connectionContext.getSessionId(), offset, realSize);
                            }

                            // The first byte is the unpadded size plus 11, the next bytes are
                            // command 7, status 0 and the padded length, and the ciphertext
                            // follows.
                            struct.write((byte) (realSize + 3 + 8));
                            struct.write(7);
                            struct.write(0);
                            struct.write(targetlen);
                            struct.write(encryptedBlob);
                            // The MAC is computed over the reply bytes already written, so it must
                            // be appended last.
                            struct.write(this.computeMac(connectionContext.getHandler(), struct));
                            return struct.toByteArray();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }
            // Error reply: length 3, command 7, the status and a zero byte.
            struct.write(3);
            struct.write(7);
            struct.write(status);
            struct.write(0);
            throw new BleException((byte) 7, status, struct.toByteArray());
        }
    }
}

/*
 * Reads a block-aligned record from a file over an authenticated session and returns it encrypted
 * with a trailing MAC. It shares the state, MAC and file checks of the other read commands, then
 * enforces its own layout rules. The four-byte offset must be a multiple of 16, and the size must
 * be a nonzero multiple of 16, no larger than 224, that stays within the file's physical size. The
 * data is read, encrypted by the context's handler and written after a small header, and no
 * listener is notified.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor.State;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import file.sync.FileObjectManager;
import file.sync.FileStorageException;
import file.sync.SecureFile;
import file.sync.StorageException;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import app.plugin.message.FileId;
import app.util.ByteUtils;

public class ReadRecord extends FileVerifier {
    public byte[] process(byte[] rawData, FileObjectManager fileObjectManager, ConnectionManager connectionManager, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(201);
        try {
            // checks
            checkSequence(14, apduId, rawData.length);
            State state = connectionContext.getState();
            if (state != State.eLC_State_file_ro_authenticated && state != State.eLC_State_file_rw_authenticated) {
                // When not authenticated, a locked context reports -128 and any other state
                // reports 4.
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
                        file = fileObjectManager.loadFile(fd, false);
                    } catch (FileStorageException fse) {
                        throw new BleException((byte) 1);
                    }

                    if (!this.checkEntryValid(file, connectionManager)) {
                        throw new BleException((byte) 1);
                    } else {
                        byte[] bufferdata = Arrays.copyOfRange(rawData, 2, 6);
                        // The offset comes from bytes 2 to 5 through ByteUtils.readInt, and the
                        // size is the unsigned byte at position 6.
                        int offset = ByteUtils.readInt(bufferdata);
                        int size = rawData[6] & 0xFF;
                        // Each rule below fails with status 3; offset 32 with size 48 on a 64-byte
                        // file passes the alignment and size rules but fails the last one, since
                        // 80 exceeds 64.
                        if (offset % 16 != 0) {
                            throw new BleException((byte) 3);
                        } else if (size == 0) {
                            throw new BleException((byte) 3);
                        } else if (size % 16 != 0) {
                            throw new BleException((byte) 3);
                        } else if (size > 224) {
                            throw new BleException((byte) 3);
                        } else if (offset + size > file.getPhysicalSize()) {
                            throw new BleException((byte) 3);
                        } else {
                            byte[] data;
                            try {
                                // A StorageException from reading is reported as status 1.
                                data = fileObjectManager.getBytes(file, offset, size);
                            } catch (StorageException se) {
                                throw new BleException((byte) 1);
                            }

                            int realSize = data.length;
                            // Fewer bytes than requested counts as a failure with status 1.
                            if (realSize != size) {
                                throw new BleException((byte) 1);
                            } else {
                                ByteArrayOutputStream blob = new ByteArrayOutputStream(realSize);
                                blob.write(data);
                                int targetlen;
                                // Zero-pads to the next multiple of 16 before encryption, for
                                // instance 20 bytes to 32.
                                if (realSize % 16 != 0) {
                                    targetlen = 16 - realSize % 16 + realSize;

                                    for(int i = 0; i < targetlen - realSize; ++i) {
                                        blob.write(0);
                                    }
                                } else {
                                    targetlen = realSize;
                                }
                                byte[] encryptedBlob = blob.size() > 0 ? connectionContext.getHandler().encryptMessage(blob.toByteArray()) : new byte[0];
                                // Header: the size plus 11 in the first byte, then command 10,
                                // status 0 and the padded length, followed by the ciphertext.
                                struct.write((byte) (realSize + 3 + 8));
                                struct.write(10);
                                struct.write(0);
                                struct.write(targetlen);
                                struct.write(encryptedBlob);
                                // The MAC covers the header and ciphertext already in the buffer.
                                struct.write(this.computeMac(connectionContext.getHandler(), struct));
                                return struct.toByteArray();
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            if (exception instanceof BleException) {
                status = ((BleException) exception).getErrorCode();
            }
            // Error reply: length 3, command 10, the status and a zero byte.
            struct.write(3);
            struct.write(10);
            struct.write(status);
            struct.write(0);
            throw new BleException((byte) 10, status, struct.toByteArray());
        }
    }
}

/*
 * Reads a range of a file over an authenticated session and returns the bytes unencrypted but
 * followed by a MAC. It runs the same checks as the encrypted read: authenticated state, request
 * MAC, the file referenced by the context and the validity of its entry. It takes a two-byte
 * offset and reports failures with its own negative status codes. Successful reads are reported to
 * the listener with the offset and size.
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
import app.plugin.message.FileId;

public class ReadFileWithOffset extends FileVerifier {
    public byte[] process(byte[] rawData, FileObjectManager fileObjectManager, ConnectionManager connectionManager, DbEventListener dbEventListener, ConnectionContext connectionContext) throws BleException {
        int apduId = rawData[0] & 0xFF;
        byte status = 1;
        ByteArrayOutputStream struct = new ByteArrayOutputStream(201);

        try {
            // checks
            checkSequence(12, apduId, rawData.length);

            State state = connectionContext.getState();
            if (state != State.eLC_State_file_ro_authenticated && state != State.eLC_State_file_rw_authenticated) {
                // A locked context gives -126 here; other wrong states give 4.
                if (connectionContext.getLocked()) {
                    throw new BleException((byte) -126);
                } else {
                    throw new BleException((byte) 4);
                }
            } else if (!this.verifyMac(connectionContext.getHandler(), rawData)) {
                // A failed MAC check is reported as -128, before the file is loaded.
                throw new BleException((byte) -128);
            } else {
                connectionContext.markStarted();
                FileId fd = connectionContext.getFirstRequest();
                if (fd == null) {
                    throw new BleException((byte) -127);
                } else {
                    SecureFile file;
                    try {
                        file = fileObjectManager.loadFile(fd, false);
                    } catch (FileStorageException fse) {
                        throw new BleException((byte) -127);
                    }

                    if (!this.checkEntryValid(file, connectionManager)) {
                        throw new BleException((byte) -127);
                    } else {
                        // Big-endian 16-bit offset from bytes 2 and 3, so 0x01 0x02 gives 258 and
                        // the largest offset is 65535.
                        int offset = (rawData[2] & 0xFF) << 8 | rawData[3] & 0xFF;
                        // Size is one unsigned byte, 0 to 255.
                        int size = rawData[4] & 0xFF;
                        this.checkBounds(size, offset, file.getPhysicalSize());
                        byte[] data = fileObjectManager.getBytes(file, offset, size);
                        int realSize = data.length;
                        // A read returning fewer bytes than asked for gives status 1, unlike the
                        // negative codes used above.
                        if (realSize != size) {
                            throw new BleException((byte) 1);
                        } else {
                            if (dbEventListener != null) {
                                dbEventListener.onSessionOpened(file.getFileId(), file.getCallerId(), file.isOwner(), connectionContext.getType(), connectionContext.getSessionId(), offset, realSize);
                            }

                            // Reply: the first byte is the data size plus 11, then command 3,
                            // status 0, the size, the plain data and a MAC computed over all of
                            // these.
                            struct.write((byte) (realSize + 3 + 8));
                            struct.write(3);
                            struct.write(0);
                            struct.write(realSize);
                            struct.write(data);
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
            // Error reply: length 3, command 3, the status and a zero byte.
            struct.write(3);
            struct.write(3);
            struct.write(status);
            struct.write(0);
            throw new BleException((byte) 3, status, struct.toByteArray());
        }
    }
}

/*
 * Writes a plaintext chunk into the file chosen by the last selection, for connections in the
 * read-write or write-only authenticated state. After the MAC check it reloads that file,
 * bounds-checks offset and length, updates the chunk under the ConnectionManager's lock and
 * notifies the listener. It answers with command code 4, status 0 and an 8-byte MAC.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.plugin.message.FileId;
import file.sync.FileObjectManager;
import file.sync.FileStorageException;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;

public class WriteBinaryResponse extends FileVerifier {

    public byte[] process(byte[] input, FileObjectManager fileManager, ConnectionManager connMgr,
                          DbEventListener listener, ConnectionContext conn) throws BleException {

        ByteArrayOutputStream out = new ByteArrayOutputStream(10);
        int length = input[0] & 0xff;
        byte errCode = 1;

        try {
            checkRange(28, 236, length, input.length);

            CommandProcessor.State state = conn.getState();
            byte result;
            // Wrong state fails with -126 when the connection is locked and with 4 otherwise.
            if (state == CommandProcessor.State.eLC_State_file_rw_authenticated ||
                    state == CommandProcessor.State.eLC_State_file_wo_authenticated)
                result = 0;
            else if (conn.getLocked())
                throw new BleException((byte) -126);
            else throw new BleException((byte) 4);

            if (!verifyMac(conn.getHandler(), input)) {
                throw new BleException((byte) -128);
            }

            conn.markStarted();

            FileId macFileId = conn.getFirstRequest();
            if (macFileId == null)
                throw new BleException((byte) -127);

            SecureFile sFile = null;
            try {
                sFile = fileManager.loadFile(macFileId, false);
            } catch (FileStorageException e) {
                throw new BleException((byte) -127);
            }
            if (!checkEntryValid(sFile, connMgr))
                throw new BleException((byte) -127);

            // Two-byte big-endian offset: bytes 0x01, 0x20 give 288.
            int offset = (input[2] & 0xff) << 8 | (input[3] & 0xff);

            int fileLen = input[4] & 0xff;
            checkBounds(fileLen, offset, sFile.getPhysicalSize());
            // Declared data length must equal the length field minus 12, so a length field of 28
            // requires 16 data bytes.
            checkEquals(fileLen, length - 4 - 8);

            byte[] data = new byte[fileLen];
            System.arraycopy(input, 5, data, 0, fileLen);

            // Fails with status 1 if the lock is not obtained; release is called on the success
            // path after the MAC and again from the catch block on any failure.
            if (!connMgr.acquire())
                throw new BleException((byte) 1);
            fileManager.updateChunk(sFile, offset, data);

            if (listener != null)
                listener.onSessionClosed(sFile.getFileId(), sFile.getCallerId(), sFile.isOwner(), conn.getType(),
                        conn.getSessionId(), offset, fileLen);

            // Length 10 covers command, status and the 8-byte MAC.
            out.write(10);
            out.write(4);
            out.write(result);
            out.write(computeMac(conn.getHandler(), out));
            connMgr.release();

            return out.toByteArray();
        } catch (Exception e) {
            if (e instanceof BleException)
                errCode = ((BleException)e).getErrorCode();
            connMgr.release();
            out.write((byte)2);
            out.write(4);
            out.write(errCode);
            throw new BleException((byte) 4, errCode, out.toByteArray());
        }
    }

}

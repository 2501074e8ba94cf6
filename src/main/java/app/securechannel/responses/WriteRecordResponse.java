/*
 * Writes an encrypted record into the file chosen by the last selection, for connections in the
 * read-write or write-only authenticated state. The ciphertext is decrypted with the connection's
 * SecureChannel and the MAC is verified. The file is then reloaded and bounds-checked, and the
 * plaintext is written under the ConnectionManager's lock before the listener is told. The reply
 * uses command code 8, status 0 and an 8-byte MAC.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor;
import app.db.sync.DbEventListener;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.plugin.message.FileId;
import app.util.ByteUtils;
import file.sync.FileObjectManager;
import file.sync.FileStorageException;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WriteRecordResponse extends FileVerifier {

    public byte[] process(byte[] input, FileObjectManager fileManager, ConnectionManager connMgr,
                          DbEventListener listener, ConnectionContext conn) throws BleException {
        int length = input[0] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream(10);
        byte errCode = 1;

        try {
            checkRange(30, 238, length, input.length);

            CommandProcessor.State state = conn.getState();
            byte result;
            // Wrong state fails with -128 when the connection is locked and with 4 otherwise.
            if (state == CommandProcessor.State.eLC_State_file_rw_authenticated ||
                    state == CommandProcessor.State.eLC_State_file_wo_authenticated)
                result = 0;
            else if (conn.getLocked())
                throw new BleException((byte) -128);
            else {
                throw new BleException((byte) 4);
            }

            // Offset is a four-byte field at bytes 2 to 5, converted by ByteUtils.bytesToInt.
            int offset = ByteUtils.bytesToInt(Arrays.copyOfRange(input, 2, 6));

            int fileLen = input[6] & 0xff;
            // Allows 16 to 224 ciphertext bytes, at least the one cipher block decryptMessage
            // requires; anything else gives status 3.
            if (fileLen > 224 || fileLen < 16)
                throw new BleException((byte) 3);
            // Length field must equal fileLen plus 14, so the minimum of 30 matches 16 data bytes.
            checkEquals(fileLen, length - 6 - 8);

            byte[] data = new byte[fileLen];
            System.arraycopy(input, 7, data, 0, fileLen);

            // Decrypting advances the channel's chained IV before verifyMac is called.
            data = conn.getHandler().decryptMessage(data);

            if (!verifyMac(conn.getHandler(), input))
                throw new BleException((byte) 1);
            conn.markStarted();

            FileId fileId = conn.getFirstRequest();
            if (fileId == null)
                throw new BleException((byte) 1);
            SecureFile sFile = null;
            try {
                sFile = fileManager.loadFile(fileId, false);
            } catch (FileStorageException e) {
                throw new BleException((byte) 1);
            }
            if (!checkEntryValid(sFile, connMgr))
                throw new BleException((byte) 1);

            // Bounds are checked with fileLen, the number of ciphertext bytes received.
            checkBounds(fileLen, offset, sFile.getPhysicalSize());

            if (!(connMgr.acquire()))
                throw new BleException((byte) 1);
            fileManager.updateChunk(sFile, offset, data);
            if (listener != null)
                listener.onSessionClosed(sFile.getFileId(), sFile.getCallerId(), sFile.isOwner(),
                        conn.getType(), conn.getSessionId(), offset, fileLen);

            out.write(10);
            out.write(8);
            out.write(result);
            out.write(computeMac(conn.getHandler(), out));
            // The lock is released here on success and from the catch block on failure.
            connMgr.release();

            return out.toByteArray();
        } catch (Exception e) {
            if (e instanceof BleException)
                errCode = ((BleException)e).getErrorCode();
            connMgr.release();
            out.write((byte)2);
            out.write(8);
            out.write(errCode);
            throw new BleException((byte) 8, errCode, out.toByteArray());
        }
    }

}

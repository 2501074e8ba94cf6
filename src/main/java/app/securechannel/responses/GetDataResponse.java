/*
 * Resolves a 16-byte file id the same way as the other selection handlers, accepts only small
 * files of type 0 or 1, and marks the file selected. It replies with command code 2: a TLV tagged
 * 0 holding the key-derivation info, followed by the bytes TlvStream.encodeHeader produces for tag
 * 1 and the file size.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor;
import app.ble.TlvStream;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.plugin.message.FileId;
import file.sync.FileObjectManager;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;

public class GetDataResponse extends FileVerifier {

    public byte[] process(byte[] input, FileObjectManager fileManager, ConnectionManager connMgr,
                          ConnectionContext conn) throws BleException {

        int length = input[0] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] fileId = new byte[16];
        byte errorCode;

        try {
            checkSequence(17, length, input.length);
            System.arraycopy(input, 2, fileId, 0, 16);

            FileId directory = new FileId(fileId);
            FileId realFile = resolveFileDefinition(directory, connMgr);
            SecureFile sFile = selectEntry(conn, realFile != null ? realFile : directory, connMgr, fileManager);
            FileId realFileId = sFile.getFileId();
            byte fileType = sFile.getFileType();

            // Type is checked before markStarted and the state change, so a wrong type leaves both
            // untouched.
            if (fileType != 0 && fileType != 1)
                throw new BleException((byte) 1);

            conn.markStarted();
            conn.setStateAndReset(CommandProcessor.State.eLC_State_file_selected);
            conn.setFirstRequest(realFileId);

            // This check comes after selection, so a file that is not small is still recorded as
            // the connection's selected file.
            if (!sFile.isSmall())
                throw new BleException((byte) 1);

            // Only the low 16 bits are kept; masking 0x1ABCD this way gives 0xABCD.
            int size = (int)(sFile.getFileSize() & 0xffffL);

            byte[] keyInfo = sFile.getKeyDeriveInfo();
            byte[] fqnTlv = TlvStream.encodeTlv(0, keyInfo);
            byte[] sizeTlv = TlvStream.encodeHeader(1, size);
            out.write((byte)(2 + fqnTlv.length + sizeTlv.length));
            out.write(2);
            out.write(0);
            out.write(fqnTlv);
            out.write(sizeTlv);

            return out.toByteArray();
        } catch (Exception e) {
            // Any exception other than BleException reports status 1 in the three-byte frame 2, 2,
            // status.
            errorCode = 1;
            if (e instanceof BleException)
                errorCode = ((BleException)e).getErrorCode();

            out.write((byte)2);
            out.write(2);
            out.write(errorCode);
            throw new BleException((byte) 2, errorCode, out.toByteArray());
        }
    }

}

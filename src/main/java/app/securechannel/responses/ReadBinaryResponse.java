/*
 * Selects the file named by a 16-byte id, records it as the connection's first request and replies
 * with command code 11. The reply carries a fixed 17-byte block followed by the file id's filename
 * bytes; the block holds key-derivation info, two-byte prefixes of the four key hashes, the 32-bit
 * size and the file type. Unlike the authenticated read, any file type is accepted and the size is
 * always sent in four bytes.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.ble.CommandProcessor;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.plugin.message.FileId;
import file.sync.FileObjectManager;
import file.sync.SecureFile;
import java.io.ByteArrayOutputStream;

public class ReadBinaryResponse extends FileVerifier {

    public byte[] process(byte[] input, FileObjectManager fileManager, ConnectionManager connMgr,
                          ConnectionContext conn) throws BleException {
        int length = input[0] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] fileId = new byte[16];

        try {
            checkSequence(17, length, input.length);
            conn.markStarted();
            System.arraycopy(input, 2, fileId, 0, 16);

            FileId directory = new FileId(fileId);
            FileId realFile = resolveFileDefinition(directory, connMgr);
            // A resolved definition is used when present; otherwise the raw id from the request is
            // selected.
            SecureFile sFile = selectEntry(conn, realFile != null ? realFile : directory,connMgr, fileManager);
            FileId realFileId = sFile.getFileId();
            byte fileType = sFile.getFileType();

            conn.setStateAndReset(CommandProcessor.State.eLC_State_file_selected);
            conn.setFirstRequest(realFileId);

            long size = sFile.getFileSize();

            byte[] keyInfo = sFile.getKeyDeriveInfo();
            byte[] info = new byte[17];
            byte[] k1 = sFile.getKeyHashAro();
            byte[] k2 = sFile.getKeyHashArw();
            byte[] k3 = sFile.getKeyHashAwo();
            byte[] k4 = sFile.getKeyHashE();

            System.arraycopy(keyInfo, 0, info, 0, keyInfo.length);
            System.arraycopy(k1, 0, info, 4, 2);
            System.arraycopy(k2, 0, info, 6, 2);
            System.arraycopy(k3, 0, info, 8, 2);
            System.arraycopy(k4, 0, info, 10, 2);
            // Big-endian: size 70000 (0x00011170) gives 00 01 11 70.
            info[12] = (byte)(size >> 24 & 0xffL);
            info[13] = (byte)(size >> 16 & 0xffL);
            info[14] = (byte)(size >> 8 & 0xffL);
            info[15] = (byte)(size & 0xffL);
            info[16] = fileType;

            byte[] fileIdCode = realFileId.toFilenameBytes();
            // Length byte counts command and status, the 17-byte block and the filename bytes.
            out.write((byte)(2 + info.length + fileIdCode.length));
            out.write(11);
            out.write(0);
            out.write(info);
            out.write(fileIdCode);

            return out.toByteArray();
        } catch (Exception e) {
            // Non-BleException failures report status 1 in the frame 2, 11, status.
            byte errCode = 1;
            if (e instanceof BleException)
                errCode = ((BleException)e).getErrorCode();
            out.write((byte)2);
            out.write(11);
            out.write(errCode);
            throw new BleException((byte) 11, errCode, out.toByteArray());
        }
    }

}

/*
 * Answers a file-selection request: it reads a 16-byte file id from the frame, resolves it through
 * resolveFileDefinition and selectEntry to a SecureFile, and marks that file as selected on the
 * connection. It returns the file's key-derivation info, two-byte key-hash prefixes, size and type
 * in one TLV. The reply frame is a length byte counting everything after itself, command code 6, a
 * status byte and the TLV. Any failure becomes a three-byte error frame carried inside the
 * BleException, so the caller gets a reply frame either way.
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

public class AuthenticatedReadResponse extends FileVerifier {

    public byte[] process(byte[] input, FileObjectManager fileManager, ConnectionManager connMgr,
                                 ConnectionContext conn) throws BleException {
        // First byte of the request is its length field; it goes to checkSequence together with
        // the expected value 17 and the real array length.
        int openSecureChannel = input[0] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] fileId = new byte[16];

        try {
            checkSequence(17, openSecureChannel, input.length);
            conn.markStarted();
            // The file id occupies bytes 2 to 17, right after the two header bytes.
            System.arraycopy(input, 2, fileId, 0, 16);

            FileId directory = new FileId(fileId);
            FileId realFile = resolveFileDefinition(directory, connMgr);
            // A resolved definition takes priority; the raw id is selected only when
            // resolveFileDefinition returns null.
            SecureFile sFile = selectEntry(conn, realFile != null ? realFile : directory,connMgr, fileManager);
            FileId realFileId = sFile.getFileId();
            byte fileType = sFile.getFileType();

            // Only ids that resolved to another file are restricted: their file type must be 0, 1
            // or 2, otherwise status 1.
            if (realFile != null && fileType > 2)
                throw new BleException((byte) 1);

            conn.setStateAndReset(CommandProcessor.State.eLC_State_file_selected);
            conn.setFirstRequest(realFileId);

            boolean optimized = sFile.isSmall();
            long size = sFile.getFileSize();

            byte[] keyInfo = sFile.getKeyDeriveInfo();
            byte[] tlv;
            // Both layouts share offsets 0 to 11: key-derivation info at 0, then the first two
            // bytes of the ARO, ARW, AWO and E key hashes at 4, 6, 8 and 10; only the width of the
            // size and the TLV tag differ.
            byte[] shortInfo = new byte[15];
            byte[] longInfo = new byte[17];
            byte[] k1 = sFile.getKeyHashAro();
            byte[] k2 = sFile.getKeyHashArw();
            byte[] k3 = sFile.getKeyHashAwo();
            byte[] k4 = sFile.getKeyHashE();

            if (optimized) {
                // 16-bit file size
                System.arraycopy(keyInfo, 0, shortInfo, 0, keyInfo.length);
                System.arraycopy(k1, 0, shortInfo, 4, 2);
                System.arraycopy(k2, 0, shortInfo, 6, 2);
                System.arraycopy(k3, 0, shortInfo, 8, 2);
                System.arraycopy(k4, 0, shortInfo, 10, 2);
                // Big-endian low 16 bits: a size of 0x1234 gives bytes 0x12, 0x34, and any higher
                // bits are dropped.
                shortInfo[12] = (byte)(size >> 8 & 0xffL);
                shortInfo[13] = (byte)(size & 0xffL);
                shortInfo[14] = fileType;

                tlv = TlvStream.encodeTlv(1, shortInfo);
            } else {
                // 32-bit file size
                System.arraycopy(keyInfo, 0, longInfo, 0, keyInfo.length);
                System.arraycopy(k1, 0, longInfo, 4, 2);
                System.arraycopy(k2, 0, longInfo, 6, 2);
                System.arraycopy(k3, 0, longInfo, 8, 2);
                System.arraycopy(k4, 0, longInfo, 10, 2);
                // Big-endian 32 bits: size 0x00012345 becomes 00 01 23 45.
                longInfo[12] = (byte)(size >> 24 & 0xffL);
                longInfo[13] = (byte)(size >> 16 & 0xffL);
                longInfo[14] = (byte)(size >> 8 & 0xffL);
                longInfo[15] = (byte)(size & 0xffL);
                longInfo[16] = fileType;

                tlv = TlvStream.encodeTlv(2, longInfo);
            }

            // Length byte counts the command and status bytes plus the TLV, so a 17-byte TLV gives
            // 19.
            out.write((byte)(2 + tlv.length));
            out.write(6);
            out.write(0);
            out.write(tlv);

            return out.toByteArray();
        } catch (Exception e) {
            // Exceptions that are not BleException report status 1; the error frame is length 2,
            // command 6, status.
            byte errCode = 1;
            if (e instanceof BleException)
                errCode = ((BleException)e).getErrorCode();
            out.write((byte)2);
            out.write(6);
            out.write(errCode);
            throw new BleException((byte) 6, errCode, out.toByteArray());
        }
    }

}

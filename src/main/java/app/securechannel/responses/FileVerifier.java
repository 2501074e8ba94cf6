/*
 * Validation steps for serving a file over a secure channel. They locate the file, check that it
 * is allowed and enabled on the current interface, check chunk sequence numbers, offsets and
 * padded lengths, and compute or verify MACs. Failed checks throw a BleException with a one-byte
 * code of -128, 1, 2 or 3. verifyMac and checkEntryValid can also return false. The class holds no
 * state; selectEntry calls checkEntryValid, and checkAlignedLength calls checkEquals.
 */
package app.securechannel.responses;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.ble.BleException;

/**
 * Checks used while serving secure-channel file requests; each failure is a BleException whose
 * byte code goes back to the caller.
 */
class FileVerifier {

    /**
     * Loads the file, requires checkEntryValid to accept it, then requires the current connection
     * type, BLE or HCE, to be enabled for the file. A storage error, an invalid entry or a
     * disabled interface gives code -128, and any other connection type gives code 1.
     */
    file.sync.SecureFile selectEntry(app.lc.connection.ConnectionContext appContext, app.plugin.message.FileId fid,
                            app.lc.connection.ConnectionManager card, file.sync.FileObjectManager fileManager) throws BleException {
        try {

            file.sync.SecureFile entry = null;

            try {
                entry = fileManager.loadFile(fid, false);
            } catch (file.sync.FileStorageException e) {
                throw new BleException((byte) -128);
            }

            // Check if file object is valid
            if (!checkEntryValid(entry, card)) {
                throw new BleException((byte) -128);
            }

            app.plugin.message.RfInterfaces rfInterfaces = entry.getRfInterfaces();

            if (appContext.getType() == app.types.CommInterface.BLE) {
                if (!rfInterfaces.getBle()) {
                    throw new BleException((byte) -128);
                }
            } else if (appContext.getType() == app.types.CommInterface.HCE) {
                if (!rfInterfaces.getHce()) {
                    throw new BleException((byte) -128);
                }
            } else {
                throw new BleException((byte) 1);

            }

            return entry;

        } catch (Exception e) {
            // Rethrowing keeps the BleException code, while any other exception, such as a
            // null entry, collapses to code 1.
            if (e instanceof BleException) {
                throw new BleException(((BleException) e).getErrorCode());
            } else {
                throw new BleException((byte) 1);

            }
        }
    }

    /**
     * With a prefix set, the connection's ready entry is used; otherwise, with a file id set, the
     * entry found by the project id is used. Either lookup coming back null gives code -128, and
     * with neither set the result is null. The returned FileId comes from the found entry, not
     * from the argument.
     */
    app.plugin.message.FileId resolveFileDefinition(app.plugin.message.FileId fid, app.lc.connection.ConnectionManager card)
            throws BleException {
        try {
            app.types.Answer value = null;
            if (app.util.DataUtils.isSet(fid.getPrefix())) {
                value = card.findReadyEntry();
                if (value == null) {
                    throw new BleException((byte) -128);
                }
                fid = value.getFileId();
            } else if (app.util.DataUtils.isSet(fid.getFileId())) {
                value = card.findByTicket(fid.getProjectId());
                if (value == null) {
                    throw new BleException((byte) -128);
                }
                fid = value.getFileId();
            } else {
                return null;
            }

        } catch (Exception e) {
            if (e instanceof BleException) {
                throw new BleException(((BleException) e).getErrorCode());
            } else {
                throw new BleException((byte) 1);

            }
        }

        return fid;
    }

    void checkAlignedLength(int bytesRead, int bytesWrittenGross) throws BleException {
        // Pads to the next multiple of 16 and requires the result to equal the gross count: 20
        // bytes read gives rest 4 and 32 expected, while 32 read stays 32; a mismatch throws code
        // 3 from checkEquals.
        int rest = bytesRead % 16;
        int bytesWritten;

        if (rest > 0) {
            // Length not multiple of 16 bytes, round up
            bytesWritten = bytesRead + (16 - rest);
        } else {
            bytesWritten = bytesRead;
        }

        this.checkEquals(bytesWritten, bytesWrittenGross);
    }

    /**
     * Passes only when currentSeq equals offset and prevSeq is exactly one greater, for example
     * offset 5, currentSeq 5 and prevSeq 6; anything else throws code 2.
     */
    void checkSequence(int offset, int currentSeq, int prevSeq) throws BleException {
        if (currentSeq != offset) {
            throw new BleException((byte) 2);
        } else {
            if (currentSeq + 1 != prevSeq) {
                throw new BleException((byte) 2);
            }
        }
    }

    /**
     * Same rule as checkSequence, but with a window instead of an exact offset: minSeq 0, max 9
     * and currentSeq 4 need prevSeq 5.
     */
    void checkRange(int minSeq, int max, int currentSeq, int prevSeq) throws BleException {
        if (currentSeq < minSeq) {
            throw new BleException((byte) 2);
        } else if (currentSeq > max) {
            throw new BleException((byte) 2);
        } else {
            if (currentSeq + 1 != prevSeq) {
                throw new BleException((byte) 2);
            }
        }
    }

    /**
     * chunkSize must be 16-aligned within 16..224, offset a multiple of 16 (zero passes), and the
     * chunk must end inside fileSize.
     */
    void checkBounds(int chunkSize, int offset, long fileSize) throws BleException {
        // For example, chunkSize 32 at offset 48 needs fileSize of at least 80.
        if (chunkSize < 16 || chunkSize > 224) {
            throw new BleException((byte) 3);
        } else if ((offset % 16) != 0) {
            throw new BleException((byte) 3);
        } else if ((chunkSize % 16) != 0) {
            throw new BleException((byte) 3);
        } else if (offset + chunkSize > fileSize) {
            throw new BleException((byte) 3);
        }
    }

    /**
     * The last eight bytes of data are the received MAC, and the MAC is computed over everything
     * before them. For 24 bytes, bytes 0 to 15 are covered and compared with bytes 16 to 23. Data
     * of eight bytes or fewer returns false before crypto is checked for null.
     */
    boolean verifyMac(SecureChannel crypto, byte[] data) throws BleException {
        byte[] myDmac;

        ByteBuffer content = ByteBuffer.wrap(data);
        byte[] rxDmac = new byte[8];
        int optOffset = data.length - 8;

        if (optOffset < 1) return false;


        if (crypto == null) {
            throw new BleException((byte) 1);
        }

        myDmac = crypto.computeMac(data, optOffset);

        ((Buffer) content).position(optOffset);
        content.get(rxDmac, 0, 8);

        return Arrays.equals(myDmac, rxDmac);

    }

    /**
     * Uses the entry's definition file id when it has one, otherwise its file id, which must not
     * be null (code 1). The entry is valid only if the connection holds a matching request entry
     * that is allowed. A null entry throws NullPointerException, which the catch turns into code
     * 1.
     */
    boolean checkEntryValid(file.sync.SecureFile entry, app.lc.connection.ConnectionManager card) throws BleException {

        try {
            app.plugin.message.FileId fid = null;

            if (!entry.hasDefinitionId()) {
                fid = entry.getFileId();
                if (fid == null) {
                    throw new BleException((byte) 1);
                }
            } else {
                fid = entry.getDefinitionFileId();
            }

            app.types.Answer matchingEntry = card.getRequestEntry(fid);
            if (matchingEntry == null) {
                // Not found
                return false;
            }

            return matchingEntry.isAllowed();
        } catch (Exception e) {
            if (e instanceof BleException) {
                throw new BleException(((BleException) e).getErrorCode());
            } else {
                throw new BleException((byte) 1);

            }
        }
    }

    /**
     * Covers the whole buffer contents; crypto must not be null, else code 1.
     */
    byte[] computeMac(SecureChannel crypto, ByteArrayOutputStream bufferOut) throws BleException {
        if (crypto == null) {
            throw new BleException((byte) 1);
        }

        return crypto.computeMac(bufferOut.toByteArray(), bufferOut.size());
    }

    void checkEquals(int param1, int param2) throws BleException {
        if (param1 != param2) {
            throw new BleException((byte) 3);
        }
    }


}

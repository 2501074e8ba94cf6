/*
 * Wraps a stored file record built from a serial, two FileIds and a blob, and exposes it as a
 * FileSource. As in the plain record, the blob is served by getKey and replaced by setData, while
 * the extra bytes come back from getData. The name is keyA's encoded name, and the IV joins the
 * serial bytes with both ids' filename bytes. Arrays are cloned on entry and exit.
 */
package app.secure.store;

import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.util.ByteUtils;

public class SecureRecord implements FileSource {

    private long serial;

    private byte[] data;

    private byte[] extra;

    private FileId keyA;

    private FileId keyB;

    public SecureRecord(long serial, FileId keyA, FileId keyB, byte[] blob)
    {
        this.serial = serial;

        this.data = blob.clone();

        this.keyA = keyA;
        this.keyB = keyB;

        // The four-argument constructor has no extra bytes, so getData on such a record returns a
        // zero-length array.
        this.extra = new byte[0];
    }

    public SecureRecord(long serial, byte[] blob, FileId keyA, FileId keyB, byte[] extra)
    {
        this.serial = serial;

        this.data = blob.clone();

        this.keyA = keyA;
        this.keyB = keyB;

        this.extra = extra.clone();
    }

    @Override
    public String getName() {
        return keyA.getEncodedName();
    }

    @Override
    public byte[] getData() {
        return this.extra.clone();
    }

    @Override
    public long getTimestamp() {
        return this.serial;
    }

    @Override
    public byte[] getKey() {
        return this.data.clone();
    }

    @Override
    public void setData(byte[] blob) {
        this.data = blob.clone();
    }

    // serial bytes followed by both key ids
    @Override
    public byte[] getIv() {
        try {
            byte[] serial = ByteUtils.longToBytes(this.serial);
            byte[] keyA = this.keyA.toFilenameBytes();
            byte[] keyB = this.keyB.toFilenameBytes();

            // Sizes come from the actual arrays, with no separators between parts. For example, an
            // 8-byte serial with 4-byte ids gives 16 bytes, keyA at offset 8 and keyB at offset
            // 12.
            byte[] out = new byte[serial.length + keyA.length + keyB.length];

            System.arraycopy(serial, 0, out, 0, serial.length);
            System.arraycopy(keyA, 0, out, serial.length, keyA.length);
            System.arraycopy(keyB, 0, out, serial.length + keyA.length, keyB.length);

            return out;
        }
        catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Exposes the second id, which getIv uses only as raw bytes.
     */
    public FileId getKeyB() {
        return this.keyB;
    }
}

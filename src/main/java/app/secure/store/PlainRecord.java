/*
 * Wraps a labelled or serial-numbered blob as a FileSource. The blob is served by getKey and
 * replaced by setData, the extra bytes are served by getData, and the serial acts both as the
 * timestamp and, through ByteUtils.longToBytes, as the IV. Every array is cloned on the way in and
 * out, so callers never hold the stored buffers.
 */
package app.secure.store;

import app.plugin.message.FileSource;
import app.util.ByteUtils;

public class PlainRecord implements FileSource {

    private long serial;

    private byte[] data;

    private byte[] extra;

    private String label;

    public PlainRecord(long serial, byte[] blob, byte [] extra)
    {
        this.serial = serial;

        this.data = blob.clone();
        this.extra = extra.clone();
        this.label = "";
    }

    /**
     * Records built from a label have serial zero and empty extra bytes, so getTimestamp returns 0
     * and getData returns a zero-length array.
     */
    public PlainRecord(String label, byte[] blob)
    {
        this.serial = 0;
        this.label = label;

        this.data = blob.clone();
        this.extra = new byte[0];
    }

    @Override
    public String getName() {
        return this.label;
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

    @Override
    public byte[] getIv() {
        try {
            byte[] serial = ByteUtils.longToBytes(this.serial);
            return serial;
        }
        catch (Exception e) {
            return new byte[0];
        }
    }
}

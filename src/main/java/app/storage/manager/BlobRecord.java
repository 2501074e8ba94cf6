package app.storage.manager;

import app.plugin.message.FileSource;

/**
 * One stored value. The V2.3 layout keys it by name and keeps no IV; the V2.4 layout keys it by
 * number and keeps the IV next to it. The key bytes are the value, which setData replaces when
 * the value is protected or unwrapped.
 */
public class BlobRecord implements FileSource {

    private long id;

    private String name;

    private byte[] value;

    private byte[] iv;

    public BlobRecord(String name, byte[] value) {
        // Name-keyed records get id 0 and an empty IV.
        this.id = 0;
        this.name = name;
        this.value = value;
        this.iv = new byte[0];
    }

    public BlobRecord(long id, byte[] value, byte[] iv) {
        // Number-keyed records get an empty name.
        this(id, "", value, iv);
    }

    protected BlobRecord(long id, String name, byte[] value, byte[] iv) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.iv = iv;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * The IV the value is encrypted with.
     */
    @Override
    public byte[] getData() {
        return this.iv;
    }

    @Override
    public long getTimestamp() {
        // The timestamp is the record's id, not a time.
        return this.id;
    }

    @Override
    public byte[] getKey() {
        return this.value;
    }

    /**
     * The salt of the record's tag: the bytes of its id.
     */
    @Override
    public byte[] getIv() {
        // Eight bytes, big-endian; for example, id 258 gives 00 00 00 00 00 00 01 02.
        return Encoding.longToBytes(this.id);
    }

    @Override
    public void setData(byte[] bytes) {
        // Replaces the value that getKey returns; the IV and id stay.
        this.value = bytes;
    }
}

package app.storage.manager;

import app.plugin.message.FileSource;

/**
 * One stored LC message with its id, its length before protection, the payload and the IV.
 */
public class MessageRecord implements FileSource {

    private long id;

    private long length;

    private byte[] payload;

    private byte[] iv;

    public MessageRecord(long id, long length, byte[] payload, byte[] iv) {
        this.id = id;
        this.length = length;
        this.payload = payload;
        this.iv = iv;
    }

    public long getId() {
        return this.id;
    }

    public long getValue() {
        return this.length;
    }

    public long getVal4() {
        return this.length;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte[] getRecord() {
        return this.payload;
    }

    /**
     * The IV, stored next to the payload.
     */
    public byte[] getExtra() {
        return this.iv;
    }

    @Override
    public String getName() {
        return Long.toString(this.id);
    }

    @Override
    public byte[] getData() {
        return this.iv;
    }

    @Override
    public long getTimestamp() {
        return this.id;
    }

    @Override
    public byte[] getKey() {
        return this.payload;
    }

    @Override
    public byte[] getIv() {
        return Encoding.longToBytes(this.id);
    }

    @Override
    public void setData(byte[] bytes) {
        this.payload = bytes;
    }
}

package app.storage.manager;

import app.plugin.message.FileSource;

/**
 * One stored file. The V2.3 layout keys it by its title; the V2.4 layout keys it by row id and
 * keeps the kind of its remote id ("FILE" or "DEF"), the remote id and the IV.
 */
public class EncryptedRecord implements FileSource {

    private long id;

    private String name;

    private byte[] payload;

    private String remoteIdType;

    private byte[] iv;

    public EncryptedRecord(String name, byte[] json) {
        this.id = 0;
        this.name = name;
        this.payload = json;
        this.remoteIdType = "";
        this.iv = new byte[0];
    }

    public EncryptedRecord(long id, byte[] payload, String remoteIdType, String remoteId, byte[] iv) {
        this.id = id;
        this.payload = payload;
        this.remoteIdType = remoteIdType;
        this.name = remoteId;
        this.iv = iv;
    }

    public long getId() {
        return this.id;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * The IV, stored next to the payload.
     */
    public byte[] getExtra() {
        return this.iv;
    }

    /**
     * The title in the V2.3 layout, the remote id in the V2.4 layout.
     */
    @Override
    public String getName() {
        return this.name;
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

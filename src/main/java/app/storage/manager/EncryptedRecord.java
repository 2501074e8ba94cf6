package app.storage.manager;

/**
 * One stored file. The V2.3 layout keys it by its title; the V2.4 layout keys it by row id and
 * keeps the kind of its remote id ("FILE" or "DEF"), the remote id and the IV.
 */
public class EncryptedRecord extends BlobRecord {

    private String remoteIdType;

    public EncryptedRecord(String name, byte[] json) {
        super(name, json);
        // Title-keyed records carry no remote id kind.
        this.remoteIdType = "";
    }

    public EncryptedRecord(long id, byte[] payload, String remoteIdType, String remoteId, byte[] iv) {
        // The remote id fills BlobRecord's name slot, so getName returns it.
        super(id, remoteId, payload, iv);
        this.remoteIdType = remoteIdType;
    }

    public long getId() {
        // The row id, kept in BlobRecord's id slot.
        return getTimestamp();
    }

    public byte[] getPayload() {
        return getKey();
    }

    /**
     * The IV, stored next to the payload.
     */
    public byte[] getExtra() {
        return getData();
    }
}

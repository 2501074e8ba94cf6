package app.storage.manager;

/**
 * One stored LC message with its id, its length before protection, the payload and the IV.
 */
public class MessageRecord extends BlobRecord {

    private long length;

    public MessageRecord(long id, long length, byte[] payload, byte[] iv) {
        // The name is the id in decimal; for example, id 42 gives "42".
        super(id, Long.toString(id), payload, iv);
        // The length before protection, kept apart from the payload; getValue and getVal4 both
        // return it.
        this.length = length;
    }

    public long getId() {
        return getTimestamp();
    }

    public long getValue() {
        return this.length;
    }

    public long getVal4() {
        return this.length;
    }

    public byte[] getPayload() {
        return getKey();
    }

    public byte[] getRecord() {
        return getKey();
    }

    /**
     * The IV, stored next to the payload.
     */
    public byte[] getExtra() {
        return getData();
    }
}

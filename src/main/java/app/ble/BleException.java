/*
 * Carries a byte error code, an optional extra code that is -1 unless given, and a payload. The
 * payload is cloned on the way in and on the way out, so callers cannot change the stored bytes.
 */
package app.ble;

public class BleException
        extends Exception {
    private byte error;
    private byte[] payload;
    private byte extra = -1;

    public BleException(byte error) {
        this.error = error;
        this.payload = new byte[0];
    }

    /**
     * The second argument becomes the error code and the first the extra code. For example, (5, 7,
     * d) gives getErrorCode() 7 and getExtraCode() 5. A null d throws NullPointerException.
     */
    public BleException(byte error, byte points, byte[] d) {
        this.error = points;
        this.extra = error;
        this.payload = (byte[]) d.clone();
    }

    public BleException(byte error, Throwable details) {
        super(details);
        this.error = error;
        this.payload = new byte[0];
    }

    public byte getExtraCode() {
        return this.extra;
    }

    public byte[] getPayload() {
        return (byte[]) this.payload.clone();
    }

    public byte getErrorCode() {
        return this.error;
    }
}

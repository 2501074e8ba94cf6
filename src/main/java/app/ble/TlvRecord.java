/*
 * One parsed tag-length-value record whose stored value is a copy that callers cannot change.
 */
package app.ble;

public class TlvRecord {
  private int tag = 0;
  private byte[] value = null;

  public TlvRecord(int tlvTag, byte[] tlvData) {
    tag = tlvTag;

    // The tag and one-byte length are written into a local array here but not kept; only the tag
    // and value copy are stored.
    byte[] data = new byte[tlvData.length + 2];
    value = new byte[tlvData.length];

    System.arraycopy(tlvData, 0, value, 0, tlvData.length);

    data[0] = (byte)(tag & 0xFF);
    data[1] = (byte)(value.length & 0xFF);
    System.arraycopy(tlvData, 0, data, 2, tlvData.length);
  }

  public int getTag() {
    return tag;
  }

  public byte[] getValue() {
    // Returns a copy, so changing the returned array does not alter the record.
    return value.clone();
  }

  public int getLength() {
    return value.length;
  }
}

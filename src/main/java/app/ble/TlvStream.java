/*
 * Parses and builds simple tag-length-value byte streams in which each record has a one-byte tag,
 * a one-byte length (0 to 255) and that many value bytes. load copies the input into a buffer.
 * findTlv then scans it from the start on every call, returning the first record with the wanted
 * tag. The static encoders build records or headers without needing a loaded stream.
 */
package app.ble;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvStream {

  private ByteBuffer buffer = null;

  /**
   * Reads one record at the current position; masking with 0xFF makes the tag and length read as 0
   * to 255 rather than negative. Running out of bytes in the middle of a record raises
   * TlvException.
   */
  private TlvRecord readTlv() throws TlvException {
    int tlvTag;
    int tlvLength;
    byte [] value;

    try {
      tlvTag = (int)buffer.get() & 0xFF;
      tlvLength  = (int)buffer.get() & 0xFF;
      value = new byte[tlvLength];
      buffer.get(value, 0, tlvLength);
    }
    catch (BufferUnderflowException e) {
      throw new TlvException(e);
    }

    return new TlvRecord(tlvTag, value);
  }

  /**
   * Builds a 4-byte header with the tag, a fixed length byte of 2, and the length as a big-endian
   * 16-bit number. Length 300 gives bytes 0x01, 0x2C, and bits above 16 are dropped.
   */
  public static byte[] encodeHeader(int tag, int length) {
    byte[] tlv = new byte[4];
    tlv[0] = (byte)(tag & 0xFF);
    tlv[1] = 2;
    tlv[2] = (byte)((length >> 8) & 0xFF);
    tlv[3] = (byte)(length & 0xFF);

    return tlv;
  }

  /**
   * The length is stored in one byte, so data longer than 255 bytes wraps; 256 bytes would encode
   * length 0.
   */
  public static byte[] encodeTlv(int tag, byte[] data) {
    byte[] tlv = new byte[data.length + 2];
    tlv[0] = (byte)(tag & 0xFF);
    tlv[1] = (byte)(data.length & 0xFF);
    System.arraycopy(data, 0, tlv, 2, data.length);

    return tlv;
  }

  /**
   * Requires load to have been called. When no record carries the tag, the scan reads past the end
   * and ends in TlvException instead of returning null.
   */
  public TlvRecord findTlv(int sought) throws TlvException {

    if (buffer == null) {
      throw new TlvException("TlvStream not initialized.");
    }
    ((Buffer) buffer).rewind();

    TlvRecord tlv;

    do {
      tlv = readTlv();
    } while (tlv.getTag() != sought);

    return tlv;
  }

  /**
   * Replaces any earlier stream. The new buffer is sized exactly to the input, so its limit marks
   * the end of the data.
   */
  public void load(byte[] stream) throws TlvException {
    if (stream == null) {
      throw new TlvException("Stream is not valid");
    }

    buffer = ByteBuffer.allocateDirect(stream.length);
    buffer.order(ByteOrder.BIG_ENDIAN);
    buffer.put(stream);
  }
}

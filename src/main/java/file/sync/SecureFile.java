/*
 * Holds one stored file record: a fixed 154-byte header followed by data pages and a precondition
 * block. The header holds type, flags, attributes, file id, sizes, interface bits, key hashes,
 * key-derivation info and three keys. Records come from parse (binary), fromJson (version 3) or
 * fromLegacyBytes (a version 0 record converted to version 2). toBytes writes fields in the order
 * parse reads them and adds a CRC trailer for version 1. readData and writeData work on whole
 * 16-byte pages, and a write that changes data recomputes the precondition as a digest of the
 * data.
 */
package file.sync;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.message.FileId;
import app.plugin.message.RfInterfaces;
import app.util.ByteUtils;
import app.util.CodecException;
import app.secure.sdk.core.util.Preconditions;

public class SecureFile {


  /**
   * dataSize narrowed to int for array arithmetic; parse clamps it at Integer.MAX_VALUE.
   */
  private int intDataSize;


  /**
   * Stays -1 only until a factory sets it.
   */
  private int storageVersion = -1;
  private byte fileType = -1;
  private byte flags = 0x00;
  /**
   * Read from single header bytes and so sign-extended; toBytes writes only the low byte back, so
   * header byte 0xF0 becomes -16 here and 0xF0 again on output.
   */
  private short attr1 = 0x00;
  private short attr2 = 0x00;
  private short attr3 = 0x00;
  private short attr4 = 0x00;
  private FileId fileId = null;
  private FileId callerId = null;
  private long fileSize = 0x00;
  /**
   * Bit 0 means BLE and bit 1 means HCE, as set by fromJson and decoded by getRfInterfaces.
   */
  private int interfaces = 0x00;

  /**
   * Fixed widths matching the header: four 16-byte hashes, 4 bytes of derivation info, three
   * 16-byte keys.
   */
  private byte[] keyHashAro = new byte[16];
  private byte[] keyHashArw = new byte[16];
  private byte[] keyHashAwo = new byte[16];
  private byte[] keyHashE = new byte[16];
  private byte[] keyDeriveInfo = new byte[4];
  private byte[] keyRo = new byte[16];
  private byte[] keyRw = new byte[16];
  private byte[] keyWo = new byte[16];

  /**
   * After parse these come from the header; after fromJson they are taken from the decoded arrays.
   */
  private int preconditionLength = 0x0000;
  private long dataSize = 0x0000;
  private byte[] data = new byte[0];
  private byte[] precondition = new byte[0];

  /**
   * toBytes refuses a record while this is false.
   */
  private boolean initialized = false;

  /**
   * True when fileSize fits 16 bits, that is at most 0xFFFF.
   */
  private boolean isSmall = false;
  private boolean hasPrecondition = false;
  /**
   * True when no caller id is set or it equals fileId; see setCallerId.
   */
  private boolean isOwner;


  /**
   * Supplied to parse; the other factories leave it 0.
   */
  private long timestamp;


  private SecureFile() {
    this.hasPrecondition = false;
    this.isOwner = false;
    this.interfaces = 0;
    this.timestamp = 0;
  }

  private synchronized void invalidate() {

  }

  /**
   * Header layout: bytes 0-1 version, 2 type, 3 flags, 4-7 attributes, 8-23 file id, 24-27 file
   * size, 28-29 interface bits, 30-93 key hashes, 94-97 derivation info, 98-145 keys, 146-149
   * precondition length, 150-153 data size. Any exception while decoding is rethrown as
   * StorageException.
   */
  public static SecureFile parse(final long timestamp, byte[] data, FileId callerId) throws StorageException {
    if (data == null) {
      throw new StorageException("File data is null");
    }
    final SecureFile retVal = new SecureFile();
    try {
      final int version = readVersion(data);
      final byte type = data[2];
      // Only version 1 carries a trailing CRC, and it is checked before the version is validated
      // or any field is read.
      if (version == 1) { // check crc first
        verifyCrc(data);
      }
      if (!(version == 0 || version == 1 || version == 2 || version == 3)) {
        throw new StorageException("Unknown Storage version " + version);
      }

      int off = 0;

      retVal.timestamp = timestamp;

      retVal.storageVersion = version;
      retVal.fileType = type;
      retVal.flags = data[3];
      retVal.attr1 = data[4];
      retVal.attr2 = data[5];
      retVal.attr3 = data[6];
      retVal.attr4 = data[7];
      final byte[] fileId = Arrays.copyOfRange(data, 8, 24);
      retVal.fileId = new FileId(fileId);
      retVal.fileSize = ByteUtils.toUInt32(Arrays.copyOfRange(data, 24, 28));
      retVal.interfaces = ByteUtils.toUInt16(Arrays.copyOfRange(data, 28, 30));
      retVal.keyHashAro = Arrays.copyOfRange(data, 30, 46);
      retVal.keyHashArw = Arrays.copyOfRange(data, 46, 62);
      retVal.keyHashAwo = Arrays.copyOfRange(data, 62, 78);
      retVal.keyHashE = Arrays.copyOfRange(data, 78, 94);
      retVal.keyDeriveInfo = Arrays.copyOfRange(data, 94, 98);
      retVal.keyRo = Arrays.copyOfRange(data, 98, 114);
      retVal.keyRw = Arrays.copyOfRange(data, 114, 130);
      retVal.keyWo = Arrays.copyOfRange(data, 130, 146);
      retVal.preconditionLength = ByteUtils.toInt32(Arrays.copyOfRange(data, 146, 150));
      retVal.dataSize = ByteUtils.toUInt32(Arrays.copyOfRange(data, 150, 154));

      // Must follow the fileId assignment, because ownership is decided by comparing the caller id
      // with it.
      retVal.setCallerId(callerId);

      off = 154;

      // A size above Integer.MAX_VALUE is clamped so the int offsets below can be formed.
      long handleDataSizeTemp = retVal.dataSize;
      if (handleDataSizeTemp > Integer.MAX_VALUE) {
        retVal.intDataSize = Integer.MAX_VALUE;
      } else {
        retVal.intDataSize = (int) handleDataSizeTemp;
      }

      // Example: dataSize 32 and preconditionLength 16 take data from bytes 154-185 and
      // precondition from 186-201, and a version 1 CRC then occupies 202-205. copyOfRange
      // zero-pads past the input's end, and a negative preconditionLength makes it throw.
      int dataEnd = off + retVal.intDataSize;
      final int preconditionEnd = dataEnd + retVal.preconditionLength;
      retVal.data = Arrays.copyOfRange(data, off, dataEnd);
      retVal.precondition = Arrays.copyOfRange(data, dataEnd, preconditionEnd);
      retVal.hasPrecondition = retVal.preconditionLength > 0;
      retVal.isSmall = retVal.fileSize <= 0xFFFF;
      retVal.initialized = true;
    } catch (Exception e) {
      throw new StorageException(e);
    }
    return retVal;
  }

  /**
   * Flags and attributes keep their zero defaults. A missing JSON key throws JSONException rather
   * than StorageException.
   */
  protected static SecureFile fromJson(final JSONObject json, FileId callerId) throws CodecException, StorageException, JSONException {
    final SecureFile retVal = new SecureFile();
    retVal.storageVersion = 3;

    retVal.fileId = FileId.fromJson(json.getJSONObject("fileName"));
    retVal.setCallerId(callerId);
    long fileSize = json.getLong("fileSize");
    // Must fit the unsigned 32-bit field toBytes writes.
    if (fileSize > 0xFFFFFFFFL) {
      throw new StorageException("File size too large.");
    }
    retVal.fileSize = fileSize;

    final int fileType = json.getInt("fileType");
    // Only values above 0xFF are rejected; the low byte is kept.
    if (fileType > 0xFF) {
      throw new StorageException("File type too large.");
    }
    retVal.fileType = (byte) (fileType & 0x000000FF);

    final RfInterfaces rfInterfaces = RfInterfaces.fromJson(json.getJSONObject("rfInterfaces"));

    retVal.interfaces = 0;
    if (rfInterfaces.getBle()) {
      retVal.interfaces |= 0x01;
    }
    if (rfInterfaces.getHce()) {
      retVal.interfaces |= 0x02;
    }

    // Each hash and key must decode to exactly 16 bytes and the derivation info to 4, matching the
    // header widths parse reads.
    retVal.keyHashAro = ByteUtils.decodeBytes(json.getString("keyK2ROHash"));
    if (retVal.keyHashAro == null || retVal.keyHashAro.length != 16) {
      throw new StorageException("Key Hash K2ARO not valid");
    }

    retVal.keyHashArw = ByteUtils.decodeBytes(json.getString("keyK2RWHash"));
    if (retVal.keyHashArw == null || retVal.keyHashArw.length != 16) {
      throw new StorageException("Key Hash K2ARW not valid");
    }

    retVal.keyHashAwo = ByteUtils.decodeBytes(json.getString("keyK2WOHash"));
    if (retVal.keyHashAwo == null || retVal.keyHashAwo.length != 16) {
      throw new StorageException("Key Hash K2AWO not valid");
    }

    retVal.keyHashE = ByteUtils.decodeBytes(json.getString("keyK2EHash"));
    if (retVal.keyHashE == null || retVal.keyHashE .length != 16) {
      throw new StorageException("Key Hash K2E not valid");
    }

    retVal.keyDeriveInfo = ByteUtils.decodeBytes(json.getString("keyDeriveInfo"));
    if (retVal.keyDeriveInfo == null || retVal.keyDeriveInfo .length != 4) {
      throw new StorageException("KDF not valid");
    }

    retVal.keyRo = ByteUtils.decodeBytes(json.getString("keyRO"));
    if (retVal.keyRo == null || retVal.keyRo.length != 16) {
      throw new StorageException("Key RO not valid");
    }

    retVal.keyRw = ByteUtils.decodeBytes(json.getString("keyRW"));
    if (retVal.keyRw == null || retVal.keyRw.length != 16) {
      throw new StorageException("Key RW not valid");
    }

    retVal.keyWo = ByteUtils.decodeBytes(json.getString("keyWO"));
    if (retVal.keyWo == null || retVal.keyWo.length != 16) {
      throw new StorageException("Key WO not valid");
    }

    retVal.data = ByteUtils.decodeBytes(json.getString("data"));
    if (retVal.data == null) {
      throw new StorageException("data not valid");
    } else {
      retVal.dataSize = retVal.data.length;
      retVal.intDataSize = retVal.data.length;
    }

    // Data must be whole 16-byte pages covering fileSize; a fileSize of 20 needs at least 32
    // bytes.
    if (retVal.dataSize % 16 != 0) {
      throw new StorageException("The physical date size not page aligned.");
    }

    if (retVal.dataSize < retVal.fileSize) {
      throw new StorageException("The physical data size is smaller than the file size.");
    }

    // If absent, an empty precondition is stored and hasPrecondition is false.
    if (json.has("precondition")) {
      retVal.hasPrecondition = true;
      retVal.precondition = ByteUtils.decodeBytes(json.getString("precondition"));
      if (retVal.precondition == null) {
        throw new StorageException("Precondition is found but not valid");
      }
    } else {
      retVal.hasPrecondition = false;
      retVal.precondition = new byte[0];
    }
    retVal.preconditionLength = retVal.precondition.length;

    retVal.isSmall = retVal.fileSize <= 0xFFFF;
    retVal.initialized = true;

    return retVal;
  }


  /**
   * Compares ByteUtils.crc over all bytes but the last four with the signed 32-bit value stored in
   * those four.
   */
  private static boolean verifyCrc(byte[] data) throws StorageException {
    final int crc = ByteUtils.crc(Arrays.copyOfRange(data, 0, data.length - 4));
    if (crc != ByteUtils.toInt32(Arrays.copyOfRange(data, data.length - 4, data.length))) {
      throw new StorageException("wrong crc value " + crc);
    }
    return true;
  }

  /**
   * ByteArrayOutputStream.write(int) keeps only the low byte, which is how fileType, flags and the
   * attribute shorts become single bytes.
   */
  public static byte[] toBytes(final SecureFile o) throws StorageException {
    // Legacy conversions stay uninitialized until setFileIds, so they cannot be written before ids
    // are set.
    if (!o.initialized) {
      throw new StorageException("Object not valid");
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      out.write(ByteUtils.fromUInt16(o.storageVersion));
      out.write(o.fileType);
      out.write(o.flags);
      out.write(o.attr1);
      out.write(o.attr2);
      out.write(o.attr3);
      out.write(o.attr4);
      out.write(o.fileId.toFilenameBytes());
      out.write(ByteUtils.fromUInt32(o.fileSize));
      out.write(ByteUtils.fromUInt16(o.interfaces));
      out.write(o.keyHashAro);
      out.write(o.keyHashArw);
      out.write(o.keyHashAwo);
      out.write(o.keyHashE);
      out.write(o.keyDeriveInfo);
      out.write(o.keyRo);
      out.write(o.keyRw);
      out.write(o.keyWo);
      out.write(ByteUtils.fromInt32(o.preconditionLength));
      out.write(ByteUtils.fromUInt32(o.dataSize));
      out.write(o.data);
      out.write(o.precondition);
      // The CRC covers every byte written so far, the same span verifyCrc checks.
      if (o.storageVersion == 1) {
        out.write(ByteUtils.fromInt32(ByteUtils.crc(out.toByteArray())));
      }
    } catch (Exception e) {
      // A null fileId or key array fails during writing and ends up here.
      throw new StorageException(e);
    }
    return out.toByteArray();
  }

  /**
   * Legacy layout read here: bytes 4-19 read-only key, 20-35 read-write key (also used as
   * write-only key), 36-39 derivation info, 40-41 16-bit file size, data from byte 42 on. Key
   * hashes are zeroed and only the BLE interface bit is set.
   */
  public static SecureFile fromLegacyBytes(byte[] data) throws StorageException {
    if (data == null) {
      throw new StorageException("File data is null");
    }
    final SecureFile retVal = new SecureFile();
    final int version = readVersion(data);
    final byte type = data[2];
    if (type != 0x00) {
      throw new StorageException("File can not be converted");
    }
    if (version != 0) {
      throw new StorageException("File can not be converted");
    }
    retVal.storageVersion = 2;
    retVal.fileType = type;
    retVal.flags = 0x00;
    retVal.attr1 = 0x00;
    retVal.attr2 = 0x00;
    retVal.attr3 = 0x00;
    retVal.attr4 = 0x00;

    retVal.fileId = null;
    retVal.callerId = null;

    retVal.fileSize = ByteUtils.toUInt16(Arrays.copyOfRange(data, 40, 42));
    retVal.interfaces = 0x01;
    retVal.keyHashAro = new byte[16];
    retVal.keyHashArw = new byte[16];
    retVal.keyHashAwo = new byte[16];
    retVal.keyHashE = new byte[16];
    retVal.keyDeriveInfo = Arrays.copyOfRange(data, 36, 40);
    retVal.keyRo = Arrays.copyOfRange(data, 4, 20);
    retVal.keyRw = Arrays.copyOfRange(data, 20, 36);
    retVal.keyWo = Arrays.copyOfRange(data, 20, 36);

    retVal.preconditionLength = 16;
    retVal.dataSize = 0;
    retVal.intDataSize = 0;
    retVal.data = new byte[0];
    retVal.precondition = new byte[0];

    // Data, and a precondition derived from the whole legacy buffer, exist only when the input
    // extends past byte 42.
    if (data.length > 42) {
      retVal.data = Arrays.copyOfRange(data, 42, data.length);
      retVal.dataSize = retVal.data.length;
      retVal.intDataSize = (int) retVal.dataSize;
      retVal.precondition = Preconditions.fromLegacyFile(data);
      retVal.preconditionLength = 16;
      retVal.hasPrecondition = true;
    }
    retVal.isSmall = true;
    retVal.isOwner = false;
    // Left false because the record has no ids yet; setFileIds must run before toBytes.
    retVal.initialized = false;
    return retVal;
  }

  /**
   * Failures reading the first two bytes are rethrown as StorageException.
   */
  private static int readVersion(byte[] data) throws StorageException {
    try {
      final byte[] buf = Arrays.copyOfRange(data, 0, 2);
      return (buf[0] << 8 & 0xFF) + buf[1];
    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
      throw new StorageException(e);
    }
  }


  public final byte[] getKeyWo() {
    return this.keyWo.clone();
  }

  public final boolean hasPrecondition() {
    return hasPrecondition;
  }

  public final boolean isSmall() {
    return isSmall;
  }

  public final boolean isOwner() {
    return isOwner;
  }

  /**
   * The precondition becomes ByteUtils.digest over the whole data buffer, and its length field
   * follows the digest's length.
   */
  public final void updateDigest() throws StorageException {
    try {
      this.precondition = ByteUtils.digest(data);
    } catch (Exception e) {
      throw new StorageException(e);
    }
    this.preconditionLength = precondition.length;
    this.hasPrecondition = true;
  }

  /**
   * This is the stored page area; fileSize is the logical size, and fromJson requires this to be
   * at least fileSize.
   */
  public final long getPhysicalSize() {
    return this.dataSize;
  }

  /**
   * Overwrites whole 16-byte pages in place; the buffer never grows. With 64 bytes of data, 16
   * bytes at offset 48 fit, but 32 bytes at offset 48 are rejected.
   */
  public void writeData(long handleOffset, byte[] data) throws StorageException {
    int offset = (int) handleOffset;
    if (data == null) {
      throw new StorageException("Data is null..no valid object");
    }
    if (handleOffset < 0 || handleOffset > this.data.length) {
      throw new StorageException("offset out of range");
    }

    if (offset % 16 != 0) { // check if allowed
      throw new StorageException("offset not page aligned");
    }

    if (data.length % 16 != 0) { // check if allowed
      throw new StorageException("data is not page aligend");
    }

    if (data.length > this.data.length - offset) {
      throw new StorageException("data exceeds file length");
    }

    // The early return happens only when the new bytes equal everything from offset to
    // intDataSize; any other write is copied and re-digested.
    byte[] readData = Arrays.copyOfRange(this.data, offset, offset + (intDataSize - offset));
    if (Arrays.equals(data, readData)) {
      return;
    }
    invalidate();

    System.arraycopy(data, 0, this.data, offset, data.length);

    // recompute the precondition from the data
    updateDigest();
  }

  /**
   * With a non-null caller id, ownership needs equality with fileId, so fileId must be set first
   * for a true result.
   */
  public final void setCallerId(FileId callerId) {
    this.callerId = callerId;
    this.isOwner = true;
    if (callerId != null) {
      if (!callerId.equals(fileId)) {
        this.isOwner = false;
      }
    }
  }

  /**
   * Only type 0 records accept ids here; for them this also enables toBytes, and isOwner is not
   * recomputed.
   */
  public void setFileIds(FileId fileId, FileId callerId) {
    if (this.fileType == 0x00) {
      this.fileId = fileId;
      this.callerId = callerId;
      this.initialized = true;
    }
  }


  /**
   * Returns a copy of whole 16-byte pages. With 64 bytes of data, offset 32 and length 32 succeed,
   * offset 48 and length 32 fail the last range check, and length 0 yields an empty array.
   */
  public byte[] readData(long handleOffset, long handleLength) throws StorageException {
    if (this.data == null) {
      throw new StorageException("Data is null..no valid object");
    }

    int offset = (int) handleOffset;
    int length = (int) handleLength;

    if (handleOffset < 0 || handleOffset > this.data.length) {
      throw new StorageException("offset out of range");
    }

    if (handleLength < 0 || handleLength > Integer.MAX_VALUE) {
      throw new StorageException("length out of range");
    }

    if (offset % 16 != 0) { // check if allowed
      throw new StorageException("offset not page aligned");
    }

    if (length % 16 != 0) { // check if allowed
      throw new StorageException("Length not page aligned");
    }

    if (length > dataSize) {
      throw new StorageException("expected length (" + length + ") > file length (" + dataSize + ")");
    }

    if (length > this.data.length - offset) {
      throw new StorageException("offset + length out of range");
    }

    byte[] visibleData = new byte[length];
    System.arraycopy(this.data, offset, visibleData, 0, visibleData.length);
    return visibleData;
  }

  /**
   * Records are equal when their file ids are, whatever their contents; two null ids compare
   * equal, consistent with hashCode returning 0.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    return (o == null || SecureFile.class != o.getClass()) ? false : Objects.equals(getFileId(), ((SecureFile) o).getFileId());
  }

  @Override
  public int hashCode() {
    if (this.fileId == null) {
      return 0;
    }
    return this.fileId.hashCode();
  }


  public final long getTimestamp() {
    return this.timestamp;
  }

  public final long getFileSize() {
    return this.fileSize;
  }

  public final byte getFileType() {
    return this.fileType;
  }

  public final FileId getFileId() {
    return this.fileId;
  }

  public final int getInterfaces() {
    return this.interfaces;
  }

  public final RfInterfaces getRfInterfaces() {
    return new RfInterfaces((this.interfaces & 0x01) == 0x01, (this.interfaces & 0x02) == 0x02);
  }

  /**
   * The key getters return clones, so callers cannot change the stored arrays.
   */
  public final byte[] getKeyHashE() {
    return keyHashE.clone();
  }

  public final byte[] getKeyHashAro() {
    return keyHashAro.clone();
  }

  public final byte[] getKeyHashArw() {
    return keyHashArw.clone();
  }

  public final byte[] getKeyHashAwo() {
    return this.keyHashAwo.clone();
  }

  public final byte[] getKeyDeriveInfo() {
    return this.keyDeriveInfo.clone();
  }

  public final FileId getCallerId() {
    return this.callerId;
  }

  /**
   * True when the record names the file it was deployed for (its caller id), by which a reader's
   * request is matched.
   */
  public final boolean hasDefinitionId() {
    return this.callerId != null;
  }

  /**
   * Returns the same caller id as getCallerId.
   */
  public final FileId getDefinitionFileId() {
    return this.callerId;
  }

  public final byte[] getPrecondition() {
    return this.precondition.clone();
  }

  public final byte[] getKeyRo() {
    return this.keyRo.clone();
  }

  public final byte[] getKeyRw() {
    return this.keyRw.clone();
  }
}

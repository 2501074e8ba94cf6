/*
 * Software-only channel that accepts NO_PROTECTION or SW_PROTECTION with CORE or READER_PLUGIN
 * usage, both fixed at open. sendSecure sets a slot key from a CBC decryption using the caller's
 * key and the mixed data. sign creates a random slot key and returns data encrypted under it. Both
 * store the key by index for the base class's loadKey. Before each CBC call, the supplied bytes
 * are XORed in place with a 32-byte MixingTables table picked by category, usage and index: the
 * plain tables for NO_PROTECTION and the sw tables for SW_PROTECTION.
 */
package app.securechannel;

import android.util.SparseArray;

import app.crypto.CryptoException;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.securechannel.cipher.AesCrypto;

public class SoftwareSecureChannel extends SecureChannelBase {

  private SparseArray<byte[]> keys = new SparseArray<>();
  /**
   * Null before open, which makes every mixing call throw.
   */
  private KeystoreUsage deviceType;
  /**
   * Separate from the base class's cipher and created in open; used only for the CBC calls of
   * sendSecure and sign.
   */
  private AesCrypto cipher;

  public SoftwareSecureChannel() {
    super();
    setAlias("KeyStoreSc23");
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public byte[] readData() throws CryptoException {
    return super.randomBytes(32);
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public void open(SecurityCategory SecurityCategory, KeystoreUsage keystoreUsage) throws CryptoException {
    // The base cipher is built even when the checks below reject the call, and protection and
    // deviceType change only when both checks pass.
    super.initCipher();
    if ((SecurityCategory == SecurityCategory.NO_PROTECTION) || (SecurityCategory == SecurityCategory.SW_PROTECTION)) {
      if ((keystoreUsage == KeystoreUsage.CORE) || (keystoreUsage == KeystoreUsage.READER_PLUGIN)) {
        this.protection = SecurityCategory;
        this.deviceType = keystoreUsage;
        try {
          cipher = new AesCrypto();
        } catch (app.securechannel.cipher.CryptoException e) {
          throw new CryptoException("Error");
        }
      } else {
        throw new CryptoException("Error");
      }
    } else {
      throw new CryptoException("Only SC No_Protection and Sw_Protection are allowed");
    }
  }

  @Override
  public void sendSecure(int index, byte[] key, byte[] iv, byte[] data) throws CryptoException {
    // The in-place mix must come before decryptChannel, which reads the mixed array, and the
    // caller's data array stays changed. The result replaces any slot key already at index.
    mixByProtection(index, data);
    byte[] k = decryptChannel(key, data, iv);
    keys.put(index, k);
  }

  @Override
  public void verify(int index, byte[] iv, byte[] data) throws CryptoException {
    throw new CryptoException("Not Implemented in SC No Protection and SW");
  }

  @Override
  protected byte[] loadKey(int index) throws CryptoException {
    // Serves the base class's tag computation; an index not yet set by sendSecure or sign throws.
    byte[] key = keys.get(index);
    if (key == null) {
      throw new CryptoException("Error");
    } else {
      return key;
    }
  }

  @Override
  public byte[] sign(int index, byte[] data, byte[] iv) throws CryptoException {
    // The random key is stored before encryption, so it stays at index even if encryptChannel
    // throws. The caller's iv array is mixed in place first and stays mixed.
    byte[] channel = randomBytes(32);
    keys.put(index, channel);
    mixByProtection(index, iv);
    return encryptChannel(channel, iv, data);
  }

  @Override
  public byte[] decrypt(int keyIndex, byte[] ciphertext) throws CryptoException {
    throw new CryptoException("Not Implemented in SC No Protection and SW");
  }

  private byte[] decryptChannel(byte[] mixedData, byte[] key, byte[] iv) throws CryptoException {
    try {
      return cipher.cbcDecryptWithKeyIv(mixedData, key, iv);
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * XORs each of the 32 positions of mixedData exactly once with one table byte, in place, and
   * returns the same array; both arrays need at least 32 bytes. Because each position meets a
   * single fixed byte, a second call with the same table restores the input. For example, 0x0F at
   * position 30 with 0x03 at table position 29 becomes 0x0C, then 0x0F again.
   */
  public static byte[] mixReaderKey(byte[] mixedData, byte[] coreTable) {
    mixedData[30] ^= coreTable[29];
    mixedData[25] ^= coreTable[27];
    mixedData[26] ^= coreTable[7];
    mixedData[19] ^= coreTable[4];
    mixedData[15] ^= coreTable[22];
    mixedData[5] ^= coreTable[5];
    mixedData[1] ^= coreTable[25];
    mixedData[20] ^= coreTable[11];
    mixedData[6] ^= coreTable[31];
    mixedData[27] ^= coreTable[0];
    mixedData[3] ^= coreTable[1];
    mixedData[11] ^= coreTable[26];
    mixedData[13] ^= coreTable[28];
    mixedData[24] ^= coreTable[10];
    mixedData[0] ^= coreTable[30];
    mixedData[7] ^= coreTable[21];
    mixedData[8] ^= coreTable[13];
    mixedData[10] ^= coreTable[16];
    mixedData[29] ^= coreTable[18];
    mixedData[12] ^= coreTable[9];
    mixedData[9] ^= coreTable[15];
    mixedData[4] ^= coreTable[3];
    mixedData[2] ^= coreTable[23];
    mixedData[31] ^= coreTable[20];
    mixedData[14] ^= coreTable[6];
    mixedData[22] ^= coreTable[14];
    mixedData[23] ^= coreTable[2];
    mixedData[16] ^= coreTable[17];
    mixedData[21] ^= coreTable[12];
    mixedData[28] ^= coreTable[19];
    mixedData[17] ^= coreTable[8];
    mixedData[18] ^= coreTable[24];
    return mixedData;
  }

  /**
   * Callers ignore the return value and rely on the in-place change. A category other than the two
   * that open accepts throws, and so does a call made before open.
   */
  private byte[] mixByProtection(int index, byte[] mixedData) throws CryptoException {
    if (protection == SecurityCategory.NO_PROTECTION) {
      mixCoreByIndex(index, mixedData);
    } else if (protection == SecurityCategory.SW_PROTECTION) {
      unmixByIndex(index, mixedData);
    } else {
      throw new CryptoException("Error");
    }
    return mixedData;
  }

  /**
   * Wraps the cipher package's exception in the app-level CryptoException.
   */
  private byte[] encryptChannel(byte[] data, byte[] coreTable, byte[] iv) throws CryptoException {
    try {
      return cipher.cbcEncryptWithKeyIv(data, coreTable, iv);
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Same in-place scheme as mixReaderKey with a different position-to-table pairing; each position
   * from 0 to 31 is hit once, so two calls with one table leave the data unchanged.
   */
  public static byte[] mixCoreKey(byte[] mixedData, byte[] coreTable) {
    mixedData[1] ^= coreTable[29];
    mixedData[25] ^= coreTable[11];
    mixedData[17] ^= coreTable[5];
    mixedData[23] ^= coreTable[31];
    mixedData[14] ^= coreTable[6];
    mixedData[18] ^= coreTable[3];
    mixedData[6] ^= coreTable[21];
    mixedData[27] ^= coreTable[30];
    mixedData[15] ^= coreTable[15];
    mixedData[12] ^= coreTable[24];
    mixedData[31] ^= coreTable[26];
    mixedData[26] ^= coreTable[27];
    mixedData[7] ^= coreTable[9];
    mixedData[22] ^= coreTable[23];
    mixedData[4] ^= coreTable[10];
    mixedData[24] ^= coreTable[2];
    mixedData[20] ^= coreTable[7];
    mixedData[21] ^= coreTable[1];
    mixedData[2] ^= coreTable[14];
    mixedData[16] ^= coreTable[0];
    mixedData[28] ^= coreTable[16];
    mixedData[10] ^= coreTable[17];
    mixedData[11] ^= coreTable[25];
    mixedData[3] ^= coreTable[13];
    mixedData[5] ^= coreTable[18];
    mixedData[9] ^= coreTable[8];
    mixedData[29] ^= coreTable[20];
    mixedData[8] ^= coreTable[12];
    mixedData[19] ^= coreTable[4];
    mixedData[13] ^= coreTable[22];
    mixedData[0] ^= coreTable[19];
    mixedData[30] ^= coreTable[28];
    return mixedData;
  }

  /**
   * CORE accepts indices 1 to 7 and READER_PLUGIN only 10 and 11; any other index throws before
   * the data is touched. For example, CORE with index 4 XORs with coreTable4 through mixCoreKey.
   */
  private byte[] mixCoreByIndex(int index, byte[] mixedData) throws CryptoException {
    byte[] coreTable;
    if (deviceType == KeystoreUsage.CORE) {
      switch (index) {
        case 1: {
          coreTable = MixingTables.coreTable1;
        }
        break;
        case 2: {
          coreTable = MixingTables.coreTable2;
        }
        break;
        case 3: {
          coreTable = MixingTables.coreTable3;
        }
        break;
        case 4: {
          coreTable = MixingTables.coreTable4;
        }
        break;
        case 5: {
          coreTable = MixingTables.coreTable5;
        }
        break;
        case 6: {
          coreTable = MixingTables.coreTable6;
        }
        break;
        case 7: {
          coreTable = MixingTables.coreTable7;
        }
        break;
        default:
          throw new CryptoException("Error");
      }
      mixedData = mixCoreKey(mixedData, coreTable);
    } else if (deviceType == KeystoreUsage.READER_PLUGIN) {
      switch (index) {
        case 11: {
          coreTable = MixingTables.readerTable11;
        }
        break;
        case 10: {
          coreTable = MixingTables.readerTable10;
        }
        break;
        default:
          throw new CryptoException("Error");
      }
      mixedData = mixReaderKey(mixedData, coreTable);
    } else {
      throw new CryptoException("Error");
    }
    return mixedData;
  }

  /**
   * A single in-place pass over all 32 positions, paired differently from mixReaderKey; a second
   * call with the same table undoes the first.
   */
  public static byte[] unmixReaderKey(byte[] data, byte[] coreTable) {
    data[18] ^= coreTable[11];
    data[9] ^= coreTable[27];
    data[5] ^= coreTable[24];
    data[3] ^= coreTable[26];
    data[26] ^= coreTable[0];
    data[2] ^= coreTable[29];
    data[16] ^= coreTable[5];
    data[30] ^= coreTable[25];
    data[21] ^= coreTable[21];
    data[23] ^= coreTable[14];
    data[14] ^= coreTable[2];
    data[0] ^= coreTable[16];
    data[7] ^= coreTable[18];
    data[8] ^= coreTable[23];
    data[24] ^= coreTable[30];
    data[20] ^= coreTable[1];
    data[11] ^= coreTable[12];
    data[13] ^= coreTable[8];
    data[27] ^= coreTable[7];
    data[19] ^= coreTable[19];
    data[17] ^= coreTable[6];
    data[31] ^= coreTable[15];
    data[15] ^= coreTable[13];
    data[29] ^= coreTable[31];
    data[25] ^= coreTable[20];
    data[4] ^= coreTable[28];
    data[12] ^= coreTable[9];
    data[10] ^= coreTable[10];
    data[6] ^= coreTable[22];
    data[22] ^= coreTable[3];
    data[28] ^= coreTable[4];
    data[1] ^= coreTable[17];
    return data;
  }

  /**
   * Same index ranges and checks as mixCoreByIndex, but with the sw tables and the unmix
   * functions. For example, READER_PLUGIN with index 11 uses swReaderTable11 through
   * unmixReaderKey.
   */
  private byte[] unmixByIndex(int index, byte[] data) throws CryptoException {
    byte[] coreTable;
    if (deviceType == KeystoreUsage.CORE) {
      switch (index) {
        case 1: {
          coreTable = MixingTables.swCoreTable1;
        }
        break;
        case 2: {
          coreTable = MixingTables.swCoreTable2;
        }
        break;
        case 3: {
          coreTable = MixingTables.swCoreTable3;
        }
        break;
        case 4: {
          coreTable = MixingTables.swCoreTable4;
        }
        break;
        case 5: {
          coreTable = MixingTables.swCoreTable5;
        }
        break;
        case 6: {
          coreTable = MixingTables.swCoreTable6;
        }
        break;
        case 7: {
          coreTable = MixingTables.swCoreTable7;
        }
        break;
        default:
          throw new CryptoException("Error");
      }
      data = unmixCoreKey(data, coreTable);
    } else if (deviceType == KeystoreUsage.READER_PLUGIN) {
      switch (index) {
        case 11: {
          coreTable = MixingTables.swReaderTable11;
        }
        break;
        case 10: {
          coreTable = MixingTables.swReaderTable10;
        }
        break;
        default:
          throw new CryptoException("Error");
      }
      data = unmixReaderKey(data, coreTable);
    } else {
      throw new CryptoException("Error");
    }
    return data;
  }

  /**
   * Touches each position from 0 to 31 once with the table byte on its line, in place, so calling
   * it twice with the same table is the identity.
   */
  public static byte[] unmixCoreKey(byte[] data, byte[] coreTable) {
    data[4] ^= coreTable[19];
    data[12] ^= coreTable[28];
    data[16] ^= coreTable[13];
    data[9] ^= coreTable[18];
    data[14] ^= coreTable[14];
    data[27] ^= coreTable[23];
    data[21] ^= coreTable[12];
    data[3] ^= coreTable[10];
    data[0] ^= coreTable[8];
    data[28] ^= coreTable[11];
    data[6] ^= coreTable[20];
    data[26] ^= coreTable[21];
    data[17] ^= coreTable[5];
    data[2] ^= coreTable[4];
    data[29] ^= coreTable[29];
    data[19] ^= coreTable[17];
    data[20] ^= coreTable[27];
    data[23] ^= coreTable[24];
    data[5] ^= coreTable[25];
    data[13] ^= coreTable[15];
    data[22] ^= coreTable[6];
    data[24] ^= coreTable[7];
    data[25] ^= coreTable[26];
    data[15] ^= coreTable[16];
    data[1] ^= coreTable[9];
    data[10] ^= coreTable[2];
    data[7] ^= coreTable[31];
    data[11] ^= coreTable[3];
    data[8] ^= coreTable[30];
    data[18] ^= coreTable[1];
    data[30] ^= coreTable[22];
    data[31] ^= coreTable[0];
    return data;
  }
}

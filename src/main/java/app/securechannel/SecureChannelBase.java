/*
 * Common packet path for the channels. A subclass supplies per-index slot keys through loadKey.
 * queuePacket and sendPacket derive a 16-byte tag from the packet IV and that slot key, then
 * CBC-decrypt or CBC-encrypt the FileSource data with the packet's own key and write the result
 * back. initCipher must run first; subclasses call it at the start of open.
 */
package app.securechannel;

import app.crypto.CryptoChannel;
import app.crypto.CryptoException;
import app.plugin.message.FileSource;
import app.plugin.message.SecurityCategory;
import app.securechannel.cipher.AesCrypto;

public abstract class SecureChannelBase implements CryptoChannel {

  /**
   * Set by the subclass open; SoftwareSecureChannel reads it to choose between its two groups of
   * mixing tables.
   */
  SecurityCategory protection;
  private AesCrypto cipher;

  protected void setAlias(String alias) {

  }

  void initCipher() throws CryptoException {
    try {
      cipher = new AesCrypto();
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  protected abstract byte[] loadKey(int index) throws CryptoException;

  @Override
  public byte[] getKey() throws CryptoException {
    return randomBytes(16);
  }

  /**
   * Hashes iv followed by the slot key and keeps the first 16 bytes, one AES block. For example, a
   * 16-byte iv and a 32-byte slot key give a 48-byte input, a 32-byte digest and a 16-byte tag.
   */
  private byte[] computeTag(int index, FileSource source) throws CryptoException {
    try {
      byte[] iv = source.getIv();
      byte[] k = loadKey(index);

      byte[] tmp = new byte[iv.length + k.length];
      System.arraycopy(iv, 0, tmp, 0, iv.length);
      System.arraycopy(k, 0, tmp, iv.length, k.length);

      byte[] result = cipher.sha256(tmp);
      byte[] tag = new byte[16];

      System.arraycopy(result, 0, tag, 0, 16);
      return tag;
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public void queuePacket(int index, FileSource source) throws CryptoException {
    try {
      byte[] tag = computeTag(index, source);
      source.setData(cipher.cbcDecryptWithKeyIv(source.getKey(), tag, source.getData()));
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public void sendPacket(int index, FileSource source) throws CryptoException {
    try {
      byte[] tag = computeTag(index, source);
      source.setData(cipher.cbcEncryptWithKeyIv(source.getKey(), tag, source.getData()));
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public byte[] encrypt(byte[] data) throws CryptoException {
    try {
      return cipher.sha256(data);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  protected byte[] randomBytes(int length) throws CryptoException {
    try {
      return AesCrypto.randomBytes(length);
    } catch (app.securechannel.cipher.CryptoException e) {
      throw new CryptoException(e);
    }
  }
}

package app.securechannel;

import android.util.SparseArray;

import app.crypto.CryptoException;
import app.plugin.message.FileSource;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;

/**
 * Channel for the unprotected (V2.3) layout: only SecurityCategory NONE is accepted. Records pass
 * through unchanged, and the slot key handed over by sendSecure is kept as it is, unwrapped.
 */
public class NoneSecureChannel extends SecureChannelBase {

  /**
   * Maps slot index to the key given to sendSecure; a later put replaces the earlier key.
   */
  private SparseArray<byte[]> keys = new SparseArray<>();

  public NoneSecureChannel() {
    super();
  }

  @Override
  public boolean isReady() {
    return false;
  }

  /**
   * True, so the caller stores no table secret and hands over an empty one.
   */
  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public byte[] readData() throws CryptoException {
    // Each call returns 32 fresh random bytes, which are not stored.
    return super.randomBytes(32);
  }

  @Override
  public void open(SecurityCategory securityCategory, KeystoreUsage keystoreUsage) throws CryptoException {
    // The cipher is initialised before the category is checked, so even a refused open has run
    // initCipher.
    super.initCipher();
    if (securityCategory == SecurityCategory.NONE) {
      // Only the core and reader plugin keystores may use the unprotected channel; any other usage
      // is refused.
      if ((keystoreUsage == KeystoreUsage.CORE) || (keystoreUsage == KeystoreUsage.READER_PLUGIN)) {
        // protection is set only on success, so a refused open leaves the earlier value.
        this.protection = securityCategory;
      } else {
        throw new CryptoException("Error");
      }
    } else {
      throw new CryptoException("Only SC None is allowed");
    }
  }

  /**
   * Keeps data, the stored table key, as the secret of index; the secret and iv are not used.
   */
  @Override
  public void sendSecure(int index, byte[] key, byte[] iv, byte[] data) throws CryptoException {
    // The array is kept as given, not copied.
    keys.put(index, data);
  }

  @Override
  protected byte[] loadKey(int index) throws CryptoException {
    byte[] key = keys.get(index);
    // An index that sendSecure never received has no key and throws rather than returning null.
    if (key == null) {
      throw new CryptoException("Error");
    } else {
      return key;
    }
  }

  /**
   * The unprotected layout stores records as they are.
   */
  @Override
  public void sendPacket(int index, FileSource source) throws CryptoException {
  }

  @Override
  public void queuePacket(int index, FileSource source) throws CryptoException {
  }

  @Override
  public void verify(int index, byte[] iv, byte[] data) throws CryptoException {
    // The unprotected channel has no verify, sign or decrypt; each call throws in this mode.
    throw new CryptoException("Not Implemented in SC None");
  }

  @Override
  public byte[] sign(int index, byte[] data, byte[] iv) throws CryptoException {
    throw new CryptoException("Not Implemented in SC None");
  }

  @Override
  public byte[] decrypt(int keyIndex, byte[] ciphertext) throws CryptoException {
    throw new CryptoException("Not Implemented in SC None");
  }
}

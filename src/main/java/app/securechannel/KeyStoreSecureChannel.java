/*
 * Backs the channel's slot keys with an AES-256 CBC/PKCS7 key held in the Android keystore. open
 * maps the security category and usage to one of four aliases and creates the key on first use:
 * StrongBox for HW_PROTECTION, and for either category the new key must report secure hardware. It
 * then keeps that key and a cipher for later calls. decrypt and verify place slot keys in a
 * per-instance SparseArray, and the base class reads them through loadKey to build packet tags.
 * The KeyStore handle is static, so all instances share one lazily loaded store.
 */
package app.securechannel;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import app.crypto.CryptoException;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreSecureChannel extends SecureChannelBase {

  /**
   * Shared by every instance and loaded once by loadKeyStore; it stays null until the first open,
   * so the helpers that touch it must run after that call.
   */
  private static KeyStore keyStore;
  /**
   * Set together with cipher3 only at the end of a successful open; while both are null,
   * encryptAes and decryptAes fail with a CryptoException.
   */
  private SecretKey secretKey;
  private Cipher cipher3;
  /**
   * Filled by decrypt and verify, read by loadKey; a second put at the same index replaces the
   * earlier key.
   */
  private SparseArray<byte[]> keys = new SparseArray<>();

  public KeyStoreSecureChannel() {
    super();
    setAlias("KeyStoreSc45");
  }

  /**
   * Generates the key under keyName and returns whether the keystore reports it inside secure
   * hardware. Any failure, including the RuntimeException from isInsideHardware, is swallowed and
   * yields false, which open turns into an init error.
   */
  private boolean createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
    boolean isInside = false;
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyName,
          KeyProperties.PURPOSE_ENCRYPT |
              KeyProperties.PURPOSE_DECRYPT)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setKeySize(256)
          .setRandomizedEncryptionRequired(false)
          .build();
      keyGenerator.init(keyGenParameterSpec);
      keyGenerator.generateKey();
      isInside = isInsideHardware(keyName);
      if (invalidatedByBiometricEnrollment) {
        deleteKey(keyName);
      }
    } catch (Exception e) {
      // do nothing
    }
    return isInside;
  }

  /**
   * Re-initialises the shared cipher3 on every call, so the last init wins. The IV must be 16
   * bytes for AES-CBC, and any failure, bad padding included, becomes a CryptoException.
   */
  private byte[] decryptAes(byte[] in, byte[] iv) throws CryptoException {
    try {
      IvParameterSpec spec = new IvParameterSpec(iv);
      cipher3.init(Cipher.DECRYPT_MODE, secretKey, spec);
      return cipher3.doFinal(in);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Gives each of the four supported pairs its own fixed alias, so each pair keeps its own key
   * across runs; any other pair throws.
   */
  private String aliasFor(SecurityCategory SecurityCategory, KeystoreUsage keystoreUsage) throws CryptoException {
    switch (SecurityCategory) {
      case OS_PROTECTION:
        switch (keystoreUsage) {
          case CORE:
            return "ACQDE";
          case READER_PLUGIN:
            return "SGDKB";
          default:
            throw new CryptoException("Error");
        }
      case HW_PROTECTION:
        switch (keystoreUsage) {
          case CORE:
            return "EHZPC";
          case READER_PLUGIN:
            return "MTXEJ";
          default:
            throw new CryptoException("Error");
        }
      default:
        throw new CryptoException("Error");
    }
  }

  private boolean isInsideHardware(String keyName) {
    try {
      // A missing entry or one of another type fails here and ends in the RuntimeException below.
      KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyName, null);
      SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyEntry.getSecretKey().getAlgorithm(), "AndroidKeyStore");
      KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKeyEntry.getSecretKey(), KeyInfo.class);
      return keyInfo.isInsideSecureHardware();
    } catch (Exception e) {
      throw new RuntimeException("Invalid key");
    }
  }

  private boolean createStrongBoxKey(String keyName, boolean invalidatedByBiometricEnrollment) {
    boolean isInside = false;
    try {
      // StrongBox needs API 28; below that nothing is generated and false comes back, so open
      // fails for HW_PROTECTION.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyName,
            KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .setIsStrongBoxBacked(true)
            .build();
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
        isInside = isInsideHardware(keyName);
        if (invalidatedByBiometricEnrollment) {
          deleteKey(keyName);
        }
      }
    } catch (Exception e) {
      // do nothing
    }
    return isInside;
  }

  /**
   * Mirrors decryptAes in encrypt mode; PKCS7 always pads, so a 32-byte input yields 48 bytes.
   */
  private byte[] encryptAes(byte[] in, byte[] iv) throws CryptoException {
    try {
      IvParameterSpec spec = new IvParameterSpec(iv);
      cipher3.init(Cipher.ENCRYPT_MODE, secretKey, spec);
      return cipher3.doFinal(in);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  private void deleteKey(String keyName) throws CryptoException {
    try {
      keyStore.deleteEntry(keyName);
    } catch (KeyStoreException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * The store is loaded only while the static handle is null; a failed load leaves it null, so the
   * next open retries.
   */
  private void loadKeyStore() throws CryptoException {
    if (keyStore == null) {
      try {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
      } catch (Exception e) {
        throw new CryptoException(e);
      }
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public byte[] readData() throws CryptoException {
    throw new CryptoException("Not Implemented");
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public void open(SecurityCategory SecurityCategory, KeystoreUsage keystoreUsage) throws CryptoException {
    try {
      super.initCipher();
      String alias = this.aliasFor(SecurityCategory, keystoreUsage);
      this.protection = SecurityCategory;
      loadKeyStore();
      if (!keyStore.containsAlias(alias)) {
        if (SecurityCategory == SecurityCategory.HW_PROTECTION) {
          // must be StrongBox
          if (!createStrongBoxKey(alias, false)) {
            throw new CryptoException("Error during init");
          }
        } else if (!createKey(alias, false)) {
          throw new CryptoException("Error during init");
        }
      }
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
      if (entry == null) {
        throw new CryptoException("Error during init");
      } else {
        secretKey = entry.getSecretKey();
        cipher3 = Cipher.getInstance("AES/CBC/PKCS7Padding");
      }
    } catch (Exception e) {
      throw new CryptoException("Error initializing", e);
    }
  }

  @Override
  public void sendSecure(int index, byte[] key, byte[] iv, byte[] data) throws CryptoException {
    throw new CryptoException("Not Implemented");
  }

  @Override
  public void verify(int index, byte[] iv, byte[] data) throws CryptoException {
    // Recovers a slot key with decryptAes and stores it at index; nothing is stored when
    // decryption throws.
    byte[] k = decryptAes(iv, data);
    keys.put(index, k);
  }

  @Override
  public byte[] sign(int index, byte[] data, byte[] iv) throws CryptoException {
    throw new CryptoException("Not Implemented");
  }

  @Override
  public byte[] decrypt(int index, byte[] ciphertext) throws CryptoException {
    // Makes a fresh 32-byte slot key and stores it at index, then returns it encrypted under the
    // keystore key with the second argument as the 16-byte CBC IV. The result is 48 bytes, and the
    // key stays stored even if encryptAes throws.
    byte[] channel = randomBytes(32);
    keys.put(index, channel);
    return encryptAes(channel, ciphertext);
  }

  @Override
  protected byte[] loadKey(int index) throws CryptoException {
    byte[] key = keys.get(index);
    if (key == null) {
      throw new CryptoException("Error");
    } else {
      return key;
    }
  }
}

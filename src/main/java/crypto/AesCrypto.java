/*
 * Wraps two AES/CBC/PKCS5Padding ciphers, one per direction, and a SHA-256 digest. The constructor
 * only obtains the engines. setKeys, encryptWithKey or decryptWithKey must run before encrypt or
 * decrypt, because those calls are what initialize the ciphers. Both ciphers read the shared
 * keySpec and ivSpec fields. A key passed to either WithKey method therefore also becomes the one
 * any later re-initialization of the other cipher uses. A failed cipher operation re-initializes
 * that cipher from those fields and is reported as a CryptoException.
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

  // AES
  private byte[] iv;

  /**
   * key and iv hold the clones made by setKeys; encryptWithKey and decryptWithKey do not update
   * them.
   */
  private byte[] key;
  /**
   * The key and IV actually handed to the ciphers; setKeys and both WithKey methods replace them,
   * and every reset reads them.
   */
  private SecretKeySpec keySpec;
  private IvParameterSpec ivSpec;

  /**
   * Serializes every cipher operation, including the spec updates in the WithKey methods; sha256
   * locks on the digest instead, so hashing does not wait on a cipher call.
   */
  private final Object lock = new Object();

  private Cipher encryptCipher;
  private Cipher decryptCipher;
  private MessageDigest digest;

  /**
   * Re-initializing discards any partial cipher state and restarts from the current key and IV.
   */
  private void resetDecryptor() throws InvalidAlgorithmParameterException, InvalidKeyException {
    decryptCipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
  }

  /**
   * Zero is rejected; a negative len fails at the array allocation, which is outside the try, with
   * NegativeArraySizeException rather than a CryptoException.
   */
  public static byte[] randomBytes(int len) throws CryptoException {
    if (len == 0) {
      throw new CryptoException("Wrong length");
    }
    byte[] rand;
    int rndBytes = len;
    rand = new byte[rndBytes];
    try {
      SecureRandom random = new SecureRandom();
      random.nextBytes(rand);
    } catch (Exception e) {
      throw new CryptoException("Error during random generator", e);
    }
    return rand;
  }

  /**
   * The ciphers stay uninitialized here; using encrypt or decrypt before a key is set fails and
   * surfaces as a CryptoException.
   */
  public AesCrypto() throws CryptoException {
    try { // to check if everything is available
      Cipher.getInstance("AES/ECB/NoPadding");
      Cipher.getInstance("AES/CBC/NoPadding");
      encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      digest = MessageDigest.getInstance("SHA-256");

    } catch (GeneralSecurityException exp) {
      throw new CryptoException("Error during Crypto Lib init", exp);
    } catch (Exception exp) {
      throw new CryptoException("Error during Crypto Lib init", exp);
    }
  }

  private void resetEncryptor() throws InvalidAlgorithmParameterException, InvalidKeyException {
    encryptCipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
  }

  /**
   * The specs are assigned before init, so when an invalid key length or IV size makes init fail,
   * keySpec and ivSpec already hold the rejected values.
   */
  public void setKeys(byte[] iv, byte[] key) throws CryptoException {
    this.iv = iv.clone();
    this.key = key.clone();
    try {
      this.keySpec = new SecretKeySpec(this.key, "AES");
      this.ivSpec = new IvParameterSpec(this.iv);
      resetDecryptor();
      resetEncryptor();
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Decrypts using AES/CBC/PKCS5Padding.
   */
  public byte[] decrypt(byte[] data) throws CryptoException {
    // doFinal returns the cipher to its state at the last init, so each call handles one complete
    // message with the same key and IV. On failure, such as bad padding, the cipher is
    // re-initialized for the next call, and the original exception is what gets wrapped either
    // way.
    synchronized (lock) {
      byte[] retVal;
      try {
        retVal = decryptCipher.doFinal(data);
      } catch (Exception e) {
        try {
          resetDecryptor();
        } catch (Exception e1) {
          throw new CryptoException(e);
        }
        throw new CryptoException(e);
      }
      return retVal;
    }
  }

  /**
   * Decrypts with the given key and iv, which replace the current ones.
   *
   * @param data encrypted data
   * @param key AES key
   * @param iv initialization vector
   * @return decrypted data
   * @throws CryptoException if decryption fails
   */
  public byte[] decryptWithKey(byte[] data, byte[] key, byte[] iv) throws CryptoException {
    // The new specs are stored before init, so they persist after the call and even after a
    // failure, and the recovery reset reuses them.
    synchronized (lock) {
      byte[] retVal;
      try {
        this.ivSpec = new IvParameterSpec(iv);
        this.keySpec = new SecretKeySpec(key, "AES");
        resetDecryptor();
        retVal = decryptCipher.doFinal(data);
      } catch (Exception e) {
        try {
          resetDecryptor();
        } catch (Exception e1) {
          throw new CryptoException(e);
        }
        throw new CryptoException(e);
      }
      return retVal;
    }
  }

  /**
   * AES Encrypt.
   * <p>
   * Is a synchronized method and should not be used with on an object that could be called by the UI.
   */
  public byte[] encrypt(byte[] data) throws CryptoException {
    // Same recovery as decrypt: re-initialize on failure, then throw the original exception
    // wrapped.
    synchronized (lock) {
      byte[] retVal;
      try {
        retVal = encryptCipher.doFinal(data);
      } catch (Exception exp) {
        try {
          resetEncryptor();
        } catch (Exception e) {
          throw new CryptoException(exp);
        }
        throw new CryptoException(exp);
      }
      return retVal;
    }
  }

  /**
   * Mirrors decryptWithKey; the given key and IV also become what a later decryptor reset will
   * use.
   */
  public byte[] encryptWithKey(byte[] data, byte[] key, byte[] iv) throws CryptoException {
    synchronized (lock) {
      byte[] retVal;
      try {
        this.ivSpec = new IvParameterSpec(iv);
        this.keySpec = new SecretKeySpec(key, "AES");
        resetEncryptor();
        retVal = encryptCipher.doFinal(data);
      } catch (Exception exp) {
        try {
          resetEncryptor();
        } catch (Exception e) {
          throw new CryptoException(exp);
        }
        throw new CryptoException(exp);
      }
      return retVal;
    }
  }

  public final byte[] sha256(byte[] data) throws CryptoException {
    if (data == null) {
      throw new CryptoException("Data must not be null");
    }
    // reset discards any partial input before the one-shot digest of data.
    synchronized (digest) {
      digest.reset();
      return digest.digest(data);
    }
  }
}

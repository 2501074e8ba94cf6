/*
 * Wraps AES-128 and SHA-256 around three separate key slots: an ECB key for ECB encryption and the
 * unpadded CBC methods, a CMAC key and IV for the CMAC engine, and a key/IV pair for two
 * PKCS5-padded CBC ciphers. deriveSessionKeys XORs two keys into a temporary ECB key and encrypts
 * two blocks into subkey1 and subkey2. setSessionKey then installs subkey1 as the CMAC key and
 * subkey2 as the ECB key, so it must come after deriveSessionKeys. A CMAC is computed by
 * setCmacKey or cmacWithIv, then cmacUpdate calls, then finishCmac. Only the padded CBC methods
 * synchronize on lock.
 */
package app.securechannel.cipher;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
    private Cipher cbcCipher;
    private Cipher cbcDecryptCipher;
    private Cipher cbcEncryptCipher;
    private CmacEngine cmacEngine;
    private IvParameterSpec cmacIvSpec ;
    private SecretKeySpec cmacKeySpec ;
    private MessageDigest digest;
    private SecretKeySpec ecbKeySpec ;
    private byte[] iv;
    private IvParameterSpec ivSpec;
    private byte[] key;
    /**
     * Guards the two padded CBC ciphers and the keySpec/ivSpec pair they are re-initialised with;
     * the ECB, unpadded CBC and CMAC paths do not take it.
     */
    private final Object lock;
    private SecretKeySpec keySpec;
    private Cipher ecbCipher;
    /**
     * Holds the block results of deriveSessionKeys; it stays null until that method runs.
     */
    private byte[] subkey1;
    private byte[] subkey2;

    /**
     * Rejects any algorithm but AES-128 and any size that is not a non-zero multiple of 16. For
     * example, 20 & 15 is 4 and fails alignment, while 0 passes alignment but fails the
     * minimum-size test.
     */
    private void checkBlockData(CipherAlgorithm algorithm, int dataSize) throws CryptoException {
        if (algorithm != CipherAlgorithm.eAlgo_AES128) {
            throw new CryptoException("Not supported Algorithm");
        }
        if ((dataSize & 15) != 0) {
            throw new CryptoException("Data is not block aligned");
        }
        if (dataSize < 16) {
            throw new CryptoException("Be at least as large as the minimum block size");
        }
    }

    // The CMAC engine may rethrow an undeclared InvalidKeyException from the cipher.
    private void initCmac(SecretKeySpec key, IvParameterSpec iv) throws InvalidKeyException {
        this.cmacEngine.init(key, iv);
    }

    /**
     * Only a zero size is rejected by the check; the bytes come from a fresh SecureRandom on each
     * call.
     */
    public static byte[] randomBytes(int size) throws CryptoException {
        if (size == 0) {
            throw new CryptoException("Wrong length");
        }
        byte[] result = new byte[size];
        try {
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(result);
            return result;
        } catch (Exception e) {
            throw new CryptoException("Error during random generator", e);
        }
    }

    /**
     * XORs b into a in place and returns a. If the lengths differ or are not 16, it returns an
     * empty array and leaves a unchanged, so callers must pass one block each.
     */
    static byte[] xorBlock(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return new byte[0];
        }
        if (a.length != 16) {
            return new byte[0];
        }
        a[0] = (byte) (a[0] ^ b[0]);
        a[1] = (byte) (a[1] ^ b[1]);
        a[2] = (byte) (a[2] ^ b[2]);
        a[3] = (byte) (a[3] ^ b[3]);
        a[4] = (byte) (a[4] ^ b[4]);
        a[5] = (byte) (a[5] ^ b[5]);
        a[6] = (byte) (a[6] ^ b[6]);
        a[7] = (byte) (a[7] ^ b[7]);
        a[8] = (byte) (a[8] ^ b[8]);
        a[9] = (byte) (a[9] ^ b[9]);
        a[10] = (byte) (a[10] ^ b[10]);
        a[11] = (byte) (a[11] ^ b[11]);
        a[12] = (byte) (a[12] ^ b[12]);
        a[13] = (byte) (a[13] ^ b[13]);
        a[14] = (byte) (a[14] ^ b[14]);
        a[15] = (byte) (a[15] ^ b[15]);
        return a;
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE; the cipher takes whatever keySpec and ivSpec hold at call
     * time.
     */
    private void initCbcDecrypt() throws InvalidAlgorithmParameterException, InvalidKeyException {
        this.cbcDecryptCipher.init(2, this.keySpec, this.ivSpec);
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE; like the decrypt init, it uses the current keySpec and
     * ivSpec.
     */
    private void initCbcEncrypt() throws InvalidAlgorithmParameterException, InvalidKeyException {
        this.cbcEncryptCipher.init(1, this.keySpec, this.ivSpec);
    }

    /**
     * Every cipher and the digest are resolved here, so later methods fail on key, IV or data, not
     * on algorithm lookup. Any lookup failure is wrapped as a CryptoException.
     */
    public AesCrypto() throws CryptoException {
        this.ecbKeySpec = null;
        this.cmacKeySpec = null;
        this.cmacIvSpec = null;
        this.lock = new Object();
        try {
            this.ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            this.cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
            this.cmacEngine = new CmacEngine();
            this.cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        } catch (Exception e2) {
            throw new CryptoException("Error during Crypto Lib init", e2);
        }
    }

    /**
     * Zeroes the subkey arrays in place but keeps the references, so a later setSessionKey sees
     * the zeroed arrays.
     */
    public void wipeSubkeys() {
        if (this.subkey1 != null) {
            Arrays.fill(this.subkey1, (byte) 0);
        }
        if (this.subkey2 != null) {
            Arrays.fill(this.subkey2, (byte) 0);
        }
    }

    /**
     * Feeds only the first dataLength bytes into the running CMAC by copying them into an
     * exact-length array. A length of zero feeds an empty array, and a length beyond data.length
     * fails in the copy and is wrapped.
     */
    public void cmacUpdate(byte[] data, int dataLength) throws CryptoException {
        if (this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            byte[] tmpData = new byte[dataLength];
            if (dataLength > 0) {
                System.arraycopy(data, 0, tmpData, 0, dataLength);
            }
            this.cmacEngine.update(tmpData);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Restarts the CMAC with the stored CMAC key and this IV, then absorbs the data. The tag comes
     * only from finishCmac, and setCmacKey must have stored a key first.
     */
    public void cmacWithIv(byte[] data, int dataLength, byte[] iv) throws CryptoException {
        if (this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            initCmac(this.cmacKeySpec, new IvParameterSpec(iv));
            cmacUpdate(data, dataLength);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Both input keys need at least 16 bytes, and data1 and data2 must each be non-empty multiples
     * of 16 because ecbEncrypt checks them. The XOR key replaces the ECB key slot until setEcbKey
     * or setSessionKey runs.
     */
    public void deriveSessionKeys(byte[] inkey1, byte[] inkey2, byte[] data1, byte[] data2) throws CryptoException {
        byte[] sessionkey = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionkey[i] = (byte) (inkey1[i] ^ inkey2[i]);
        }
        try {
            setEcbKey(sessionkey);
            this.subkey1 = ecbEncrypt(data1);
            this.subkey2 = ecbEncrypt(data2);
        } catch (CryptoException exc) {
            throw new CryptoException("Error while generating session keys", exc);
        }
    }

    /**
     * The cipher is re-initialised on every call, so each call is independent; a 32-byte input has
     * each 16-byte block encrypted separately under the ECB key.
     */
    public final byte[] ecbEncrypt(byte[] data) throws CryptoException {
        byte[] result = null;
        if (this.ecbKeySpec == null) {
            throw new CryptoException("No such key");
        } else if (this.ecbCipher == null) {
            throw new CryptoException("ECB Algorithm not ready");
        } else {
            try {
                checkBlockData(CipherAlgorithm.eAlgo_AES128, data.length);
                this.ecbCipher.init(1, this.ecbKeySpec);
                result = this.ecbCipher.doFinal(data);
            } catch (InvalidKeyException e) {
                throw new CryptoException("Invalid key", e);
            } catch (IllegalBlockSizeException e2) {
                throw new CryptoException("Wrong Block size", e2);
            } catch (BadPaddingException e4) {
                throw new CryptoException("Wrong or missing padding", e4);
            } catch (IllegalStateException e5) {
                throw new CryptoException("Wrong state, not initialized for encryption or decryption", e5);
            } catch (Exception e) {
                throw new CryptoException("Crypto Lib Error", e);
            }
        }
        return result;
    }

    /**
     * Replaces the shared keySpec and ivSpec, so later finishDecrypt and finishEncrypt calls use
     * this key and IV. On failure the cipher is re-initialised before the throw so the next call
     * starts from a fresh state; if that also fails, the first error is still the one reported.
     */
    public byte[] cbcDecryptWithKeyIv(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        byte[] result;
        synchronized (this.lock) {
            try {
                this.ivSpec = new IvParameterSpec(iv);
                this.keySpec = new SecretKeySpec(key, "AES");
                initCbcDecrypt();
                result = this.cbcDecryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initCbcDecrypt();
                } catch (Exception e2) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
        return result;
    }

    /**
     * Only the length is checked. A 16-byte key becomes the key for ecbEncrypt and both unpadded
     * CBC methods.
     */
    public void setEcbKey(byte[] key) throws CryptoException {
        if (key.length != 16) {
            throw new CryptoException("Wrong key length");
        }
        try {
            this.ecbKeySpec = new SecretKeySpec(key, "AES");
        } catch (IllegalArgumentException e3) {
            throw new CryptoException("Wrong key", e3);
        } catch (Exception e4) {
            throw new CryptoException("Crypto Lib Error", e4);
        }
    }

    /**
     * Returns the tag over everything absorbed since the engine was last initialised.
     */
    public byte[] finishCmac() throws CryptoException {
        if (this.cmacEngine != null) {
            try {
                return this.cmacEngine.doFinal();
            } catch (Exception e) {
                throw new CryptoException("Crypto Lib Error", e);
            }
        }
        throw new CryptoException("CMAC engine not ready");
    }

    /**
     * Decrypts whole blocks with the ECB key in unpadded CBC mode under a caller-supplied IV, so
     * output length equals input length; for example, 48 bytes in gives 48 bytes out.
     */
    public final byte[] cbcDecryptWithKey(byte[] data, byte[] iv) throws CryptoException {
        byte[] result = null;
        if (this.ecbKeySpec == null) {
            throw new CryptoException("No such key");
        } else if (this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        } else {
            try {
                checkBlockData(CipherAlgorithm.eAlgo_AES128, data.length);
                this.cbcCipher.init(2, this.ecbKeySpec, new IvParameterSpec(iv));
                result = this.cbcCipher.doFinal(data);
            } catch (InvalidKeyException e) {
                throw new CryptoException("Invalid key", e);
            } catch (InvalidAlgorithmParameterException e2) {
                throw new CryptoException("Wrong IV", e2);
            } catch (IllegalBlockSizeException e3) {
                throw new CryptoException("Wrong block size", e3);
            } catch (BadPaddingException e4) {
                throw new CryptoException("Wrong or missing padding", e4);
            } catch (Exception e) {
                throw new CryptoException("Crypt Lib Error", e);
            }
        }
        return result;
    }

    /**
     * This is the encrypt counterpart of cbcDecryptWithKeyIv, with the same replacement of keySpec
     * and ivSpec and the same re-initialisation on failure. The output is padded, so 16 input
     * bytes give 32.
     */
    public byte[] cbcEncryptWithKeyIv(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        byte[] result;
        synchronized (this.lock) {
            try {
                this.ivSpec = new IvParameterSpec(iv);
                this.keySpec = new SecretKeySpec(key, "AES");
                initCbcEncrypt();
                result = this.cbcEncryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initCbcEncrypt();
                } catch (Exception e2) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
        return result;
    }

    /**
     * Uses the padded decrypt cipher as the last init left it, so setKeys or cbcDecryptWithKeyIv
     * must have run first. A failure re-initialises it with the current key and IV before
     * throwing.
     */
    public byte[] finishDecrypt(byte[] data) throws CryptoException {
        byte[] result;
        synchronized (this.lock) {
            try {
                result = this.cbcDecryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initCbcDecrypt();
                } catch (Exception e2) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
        return result;
    }

    /**
     * Unpadded CBC encryption under the ECB key with a caller-supplied IV; the data must be a
     * non-empty multiple of 16.
     */
    public final byte[] cbcEncryptWithKey(byte[] data, byte[] iv) throws CryptoException {
        byte[] result = null;
        if (this.ecbKeySpec == null) {
            throw new CryptoException("No such key");
        } else if (this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        } else {
            try {
                checkBlockData(CipherAlgorithm.eAlgo_AES128, data.length);
                this.cbcCipher.init(1, this.ecbKeySpec, new IvParameterSpec(iv));
                result = this.cbcCipher.doFinal(data);
            } catch (InvalidKeyException e) {
                throw new CryptoException("Invalid key", e);
            } catch (InvalidAlgorithmParameterException e2) {
                throw new CryptoException("Wrong IV", e2);
            } catch (IllegalBlockSizeException e3) {
                throw new CryptoException("Wrong Block size", e3);
            } catch (BadPaddingException e4) {
                throw new CryptoException("Wrong or missing padding", e4);
            }
        }
        return result;
    }

    /**
     * A null iv leaves cmacIvSpec null, which the engine treats as a zeroed starting block. The
     * key spec is stored so that cmacWithIv can restart with the same key.
     */
    public void setCmacKey(byte[] key, byte[] iv) throws CryptoException {
        if (this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        } else if (key.length != 16) {
            throw new CryptoException("Wrong key length");
        } else {
            try {
                this.cmacKeySpec = new SecretKeySpec(key, "AES");
                IvParameterSpec ivParameterSpec = iv == null ? null : new IvParameterSpec(iv);
                this.cmacIvSpec = ivParameterSpec;
                initCmac(this.cmacKeySpec, this.cmacIvSpec);
            } catch (IllegalArgumentException e2) {
                throw new CryptoException("Wrong key", e2);
            } catch (InvalidKeyException e3) {
                throw new CryptoException("Wrong key", e3);
            } catch (Exception e) {
                throw new CryptoException("Crypto Lib Error", e);
            }
        }
    }

    /**
     * Behaves like finishDecrypt, but for the padded encrypt cipher; on failure it re-initialises
     * for encryption.
     */
    public byte[] finishEncrypt(byte[] data) throws CryptoException {
        byte[] result;
        synchronized (this.lock) {
            try {
                result = this.cbcEncryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initCbcEncrypt();
                } catch (Exception e2) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
        return result;
    }

    /**
     * subkey1 becomes the CMAC key and initialises the engine at once, then subkey2 replaces the
     * ECB key. Both come from deriveSessionKeys and must be 16 bytes long.
     */
    public void setSessionKey(byte[] iv) throws CryptoException {
        setCmacKey(this.subkey1, iv);
        setEcbKey(this.subkey2);
    }

    /**
     * Clones both arrays so later changes by the caller do not alter the stored key or IV, then
     * initialises both padded ciphers with that pair.
     */
    public void setKeys(byte[] iv, byte[] key) throws CryptoException {
        this.iv = (byte[]) iv.clone();
        this.key = (byte[]) key.clone();
        try {
            this.keySpec = new SecretKeySpec(this.key, "AES");
            this.ivSpec = new IvParameterSpec(this.iv);
            initCbcDecrypt();
            initCbcEncrypt();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Resetting first discards any partial state in the shared digest before the whole input is
     * hashed.
     */
    public final byte[] sha256(byte[] data) throws CryptoException {
        if (data == null) {
            throw new CryptoException("Data must not be null");
        }
        this.digest.reset();
        return this.digest.digest(data);
    }
}

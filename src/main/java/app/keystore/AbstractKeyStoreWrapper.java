/*
 * Provides the shared half of a keystore-backed secure channel, built on an AesCrypto helper for
 * hashing, random bytes and AES work on a FileSource's data. The subclass supplies a key blob per
 * method id through getKey. deriveTag mixes that blob with the source's IV into a 16-byte tag that
 * queuePacket (encrypt) and sendPacket (decrypt) pass along with the source's own key. initCrypto
 * must run before any of these, because crypto stays null until then. getSessionInfo picks a
 * protection level, probing the Android keystore on API 23 and up.
 */
package app.keystore;

import android.os.Build;

import app.plugin.message.EmulatorDetector;
import app.plugin.message.FileSource;
import app.plugin.message.SecurityCategory;
import app.transport.SecureChannel;
import app.transport.SecureChannelException;
import crypto.AesCrypto;
import crypto.CryptoException;

public abstract class AbstractKeyStoreWrapper implements SecureChannel {

    /**
     * Package-private so that AndroidKeyStoreCipher.open, in this package, can record the level
     * the channel was opened with.
     */
    SecurityCategory protectionLevel;
    /**
     * Null until initCrypto runs, so deriveTag, queuePacket, sendPacket and encrypt throw
     * NullPointerException if called first.
     */
    private AesCrypto crypto;

    /**
     * Returns the subclass's blob for a method id; deriveTag appends it after the IV, so the same
     * id and blob are needed to reverse an operation.
     */
    protected abstract byte[] getKey(int method) throws SecureChannelException;

    /**
     * Has no body here; subclasses call it from their constructors.
     */
    protected void setAlias(String alias) {
    }

    void initCrypto() throws SecureChannelException {
        try {
            crypto = new AesCrypto();
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }


    /**
     * Concatenates IV then key blob, hashes them with SHA-256 and keeps the first 16 bytes. For
     * example, a 16-byte IV and a 32-byte blob fill a 48-byte buffer with the IV at offsets 0–15
     * and the blob at 16–47.
     */
    private byte[] deriveTag(int mode, FileSource fileSource) throws SecureChannelException {
        try {
            byte[] derivedKey1 = fileSource.getIv();
            byte[] derivedKey2 = getKey(mode);
            byte[] derivedKey = new byte[derivedKey1.length + derivedKey2.length];
            System.arraycopy(derivedKey1, 0, derivedKey, 0, derivedKey1.length);
            System.arraycopy(derivedKey2, 0, derivedKey, derivedKey1.length,
                    derivedKey2.length);
            byte[] fullHash = crypto.sha256(derivedKey);
            // The tag is 16 bytes whatever the input length, so only the digest's first 16 bytes
            // count.
            byte[] tag = new byte[16];
            System.arraycopy(fullHash, 0, tag, 0, 16);
            return tag;
        } catch (CryptoException cex) {
            throw new SecureChannelException(cex);
        }
    }

    @Override
    public SecurityCategory getSessionInfo() {
        SecurityCategory level;
        // Emulators get NO_PROTECTION without any keystore probe.
        if (EmulatorDetector.isEmulator()) {
            level = SecurityCategory.NO_PROTECTION;
        } else {
            level = SecurityCategory.SW_PROTECTION;
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    // Builds a fresh AndroidKeyStoreCipher that creates and deletes a test key; if
                    // detection throws, the SW_PROTECTION default stays.
                    level = new AndroidKeyStoreCipher().detectProtectionLevel();
                } catch (SecureChannelException ignore) {
                }
            }
        }
        return level;
    }

    protected byte[] generateRandomBytes(int length) throws SecureChannelException {
        try {
            return AesCrypto.randomBytes(length);
        } catch (CryptoException ex) {
            throw new SecureChannelException(ex);
        }
    }

    @Override
    public byte[] readBuffer() throws SecureChannelException {
        // Returns 16 new random bytes on each call.
        return generateRandomBytes(16);
    }

    @Override
    public void queuePacket(int method, FileSource fileSource) throws SecureChannelException {
        byte[] tag;
        try {
            // Throws if the subclass holds no blob for this method, before any data is touched.
            tag = deriveTag(method, fileSource);
            // Replaces the source's data in place with its encryption under the source's key and
            // the derived tag.
            fileSource.setData(crypto.encryptWithKey(fileSource.getKey(), tag,
                    fileSource.getData()));
        } catch (CryptoException cex) {
            throw new SecureChannelException(cex);
        }
    }

    @Override
    public void sendPacket(int method, FileSource fileSource) throws SecureChannelException {
        byte[] tag;
        try {
            // Uses the same derivation as queuePacket, so decrypting needs the same IV and the
            // same method blob that were used to encrypt.
            tag = deriveTag(method, fileSource);
            fileSource.setData(crypto.decryptWithKey(fileSource.getKey(), tag,
                    fileSource.getData()));
        }catch (CryptoException cex) {
            throw new SecureChannelException(cex);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws SecureChannelException {
        try {
            // Returns the SHA-256 digest of the input, not a ciphertext; any exception is wrapped.
            return crypto.sha256(data);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }

    }
}

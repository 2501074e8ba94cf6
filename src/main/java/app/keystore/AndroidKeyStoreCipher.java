/*
 * Backs the channel with the Android keystore on API 23 and up. open maps a protection level and
 * usage to a fixed alias, loads the shared KeyStore, and creates an AES-256 CBC/PKCS7 key under
 * that alias if none exists, StrongBox-backed for HW_PROTECTION. It then sets up a cipher for
 * encryptBlock and decryptBlock. decrypt makes a 32-byte random blob per method id, stores it and
 * returns it encrypted under the keystore key; verify decrypts such a blob and stores it. getKey
 * feeds the stored blobs into the base class's tag derivation. detectProtectionLevel probes the
 * device by creating and deleting a test key.
 */
package app.keystore;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.transport.SecureChannelException;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(23)
public class AndroidKeyStoreCipher extends AbstractKeyStoreWrapper {

    /**
     * Static and loaded once by loadKeyStore, so all instances share it; isInsideSecureHardware2
     * and deleteKey need it loaded first.
     */
    private static KeyStore keyStore;
    /**
     * secretKey and cipher are null until open succeeds, so encryptBlock and decryptBlock fail
     * before then.
     */
    private SecretKey secretKey;
    private Cipher cipher;
    /**
     * Maps a method id to its blob; a later put for the same id replaces the earlier value.
     */
    private SparseArray<byte[]> keyBlobs = new SparseArray<>();

    public AndroidKeyStoreCipher() {
        setAlias("KeyStoreSc45");
    }

    /**
     * Generates an AES-256 CBC/PKCS7 key without StrongBox; turning off randomized encryption lets
     * callers supply their own IVs. It returns true only if the key ends up in secure hardware,
     * and false on any exception.
     */
    private boolean createSoftwareKey(String alias, boolean deleteAfter) {
        boolean result = false;
        try {
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

            keyGenerator.init(keyBuilder.setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(false)
                    .build());

            keyGenerator.generateKey();
            // If this throws, the catch below returns false and deleteKey is skipped, so the key
            // stays in the store.
            result = isInsideSecureHardware2(alias);
            if (deleteAfter) deleteKey(alias);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Re-initializes the shared cipher with the given IV on every call, which for AES-CBC must be
     * 16 bytes; failures are wrapped.
     */
    private byte[] decryptBlock(byte[] secretData, byte[] iv) throws SecureChannelException {
        try {
            IvParameterSpec spec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            return cipher.doFinal(secretData);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Only OS_PROTECTION and HW_PROTECTION, each with CORE or READER_PLUGIN, have aliases. For
     * example, HW_PROTECTION with READER_PLUGIN gives "MTXEJ", while any other level or usage
     * throws, so open rejects NO_PROTECTION and SW_PROTECTION.
     */
    private String getKeyAlias(SecurityCategory level, KeystoreUsage intent) throws SecureChannelException {
        switch (level) {
            case OS_PROTECTION:
                switch (intent) {
                    case CORE:
                        return "ACQDE";
                    case READER_PLUGIN:
                        return "SGDKB";
                    default:
                        throw new SecureChannelException("Error");
                }

            case HW_PROTECTION:
                switch (intent) {
                    case CORE:
                        return "EHZPC";
                    case READER_PLUGIN:
                        return "MTXEJ";
                    default:
                        throw new SecureChannelException("Error");
                }

            default:
                throw new SecureChannelException("Error");
        }
    }

    /**
     * Reads the KeyInfo for the alias's key through an AndroidKeyStore SecretKeyFactory. A missing
     * alias gives a null entry and then an exception, which, like any failure here, becomes a
     * RuntimeException.
     */
    private boolean isInsideSecureHardware2(String alias) {
        KeyInfo keyInfo;
        boolean result;
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore
                    .getEntry(alias, null);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyEntry
                    .getSecretKey().getAlgorithm(), "AndroidKeyStore");
            keyInfo = (KeyInfo) factory.getKeySpec(secretKeyEntry.getSecretKey(), KeyInfo.class);
            result = keyInfo.isInsideSecureHardware();
        } catch (Exception e) {
            throw new RuntimeException("Invalid key");
        }
        return result;
    }

    /**
     * Same key spec as createSoftwareKey but StrongBox-backed. Below API 28 it returns false
     * without trying, and where StrongBox is absent generateKey throws, which also yields false.
     */
    private boolean createStrongBoxKey(String alias, boolean deleteAfter) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                KeyGenerator keyGenerator;
                keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

                keyGenerator.init(keyBuilder.setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(false)
                        .setIsStrongBoxBacked(true)
                        .build());

                keyGenerator.generateKey();
                result = isInsideSecureHardware2(alias);
                if (deleteAfter) deleteKey(alias);
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Mirror of decryptBlock: the first argument is the plaintext, the second the IV.
     */
    private byte[] encryptBlock(byte[] tableBuffer, byte[] iv) throws SecureChannelException {
        try {
            IvParameterSpec spec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            return cipher.doFinal(tableBuffer);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    private void deleteKey(String alias) throws SecureChannelException {
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException kse) {
            throw new SecureChannelException(kse);
        }
    }

    private void loadKeyStore() throws SecureChannelException {
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The Android keystore takes no input stream, so it loads with null.
                keyStore.load(null);
            } catch (Exception e) {
                throw new SecureChannelException(e);
            }
        }
    }

    /**
     * Tries a StrongBox test key first, then an ordinary one; both are deleted afterwards. If
     * neither reports secure hardware it throws, which getSessionInfo turns into SW_PROTECTION.
     */
    SecurityCategory detectProtectionLevel() throws SecureChannelException {
        loadKeyStore();
        if (createStrongBoxKey("TestKey", true)) {
            return SecurityCategory.HW_PROTECTION;
        } else {
            if (createSoftwareKey("TestKey", true)) {
                return SecurityCategory.OS_PROTECTION;
            } else {
                throw new SecureChannelException("Problem detecting Security category");
            }
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public byte[] readData() throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void open(SecurityCategory level, KeystoreUsage intent) throws SecureChannelException {

        try {
            // Runs first so the base class's crypto is ready; getKeyAlias then fails early for
            // unsupported levels, though protectionLevel is still set before later steps can fail.
            initCrypto();
            String alias = getKeyAlias(level, intent);
            protectionLevel = level;
            loadKeyStore();
            // An existing key under the alias is reused across opens; a new one is kept
            // (deleteAfter false) so later opens find it.
            if (!keyStore.containsAlias(alias)) {
                if (level == SecurityCategory.HW_PROTECTION) {
                    if (!createStrongBoxKey(alias, false)) {
                        throw new SecureChannelException("Error during init");
                    }
                } else {
                    if (!createSoftwareKey(alias, false)) {
                        throw new SecureChannelException("Error during init");
                    }
                }
            }
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.
                    SecretKeyEntry) keyStore.getEntry(alias, null);
            if (secretKeyEntry == null) {
                throw new SecureChannelException("Error during init");
            }
            secretKey = secretKeyEntry.getSecretKey();
            // Builds the transformation "AES/CBC/PKCS7Padding" to match the key's block mode and
            // padding.
            cipher = Cipher
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES
                            + "/"
                            + KeyProperties.BLOCK_MODE_CBC
                            + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            // Every failure, including the SecureChannelExceptions thrown above, is re-wrapped
            // with the message "Error initializing".
            throw new SecureChannelException("Error initializing", e);
        }

    }

    @Override
    public void sendSecure(int method, byte[] secretData, byte[] derivedKey, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    public byte[] sign(int method, byte[] derivedKey, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    public void verify(int method, byte[] secretData, byte[] iv) throws SecureChannelException {
        // Decrypts a blob produced by decrypt with the same IV and stores the plaintext for this
        // method, replacing any earlier entry.
        byte[] table = decryptBlock(secretData, iv);
        keyBlobs.put(method, table);
    }

    @Override
    public byte[] decrypt(int method, byte[] tableBuffer) throws SecureChannelException {
        // For example, 32 random bytes under CBC with PKCS7 pad to a full extra block, so the
        // returned ciphertext is 48 bytes; tableBuffer serves as the IV.
        byte[] table = generateRandomBytes(32);
        keyBlobs.put(method, table);
        return encryptBlock(table, tableBuffer);
    }

    @Override

    protected byte[] getKey(int method) throws SecureChannelException {
        byte[] value = keyBlobs.get(method);
        // A method with no earlier decrypt or verify throws here, so queuePacket and sendPacket
        // fail for it.
        if (value == null) throw new SecureChannelException("Error");
        return value;
    }
}

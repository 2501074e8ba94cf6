/*
 * Keeps per-slot secrets in memory and moves them in and out under a caller's key: sign makes a
 * random secret and returns it AES-encrypted, sendSecure decrypts a wrapped secret into its slot,
 * and getKey hands a slot's secret back. Before either cipher step the caller's key array goes
 * through mixByProtection, which picks a table by protection level, usage and slot number. open
 * must succeed first, since it sets the level, the usage and the cipher that the other steps need.
 */
package app.keystore;

import android.util.SparseArray;

import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.securechannel.SoftwareSecureChannel;
import app.transport.SecureChannelException;
import crypto.AesCrypto;
import crypto.CryptoException;

/**
 * Keeps one secret per slot in memory and wraps it with AES-CBC under the stored key of the slot,
 * mixed with the slot's table first. Only NO_PROTECTION and SW_PROTECTION are accepted, each with
 * CORE (slots 1 to 7) or READER_PLUGIN (slots 10 and 11) usage.
 */
public class SwProtectedKeyStore extends AbstractKeyStoreWrapper {

    private SparseArray<byte[]> keys = new SparseArray<>();
    private KeystoreUsage usage;
    private AesCrypto wrapCipher;

    public SwProtectedKeyStore() {
        super();
        // Unlike NoProtectionKeyStore, this store sets an alias at construction; open does not
        // change it.
        setAlias("KeyStoreSc23");
    }

    @Override
    public boolean isReady() {
        // Returns false in every case, even after open has succeeded.
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public byte[] readData() throws SecureChannelException {
        return generateRandomBytes(32);
    }

    @Override
    public void open(SecurityCategory level, KeystoreUsage intent) throws SecureChannelException {
        initCrypto();
        // Any other level throws with a message naming the two allowed levels; an allowed level
        // with any other usage throws a bare "Error".
        if ((level == SecurityCategory.NO_PROTECTION) || (level == SecurityCategory.SW_PROTECTION)) {
            if ((intent == KeystoreUsage.CORE) || (intent == KeystoreUsage.READER_PLUGIN)) {
                // Level and usage are assigned only once both checks pass, so a failed open keeps
                // the values of an earlier successful one.
                this.protectionLevel = level;
                this.usage = intent;
                try {
                    // Each successful open makes a new AesCrypto; if its construction fails, a
                    // SecureChannelException is thrown without the CryptoException attached.
                    wrapCipher = new AesCrypto();
                } catch (CryptoException e) {
                    throw new SecureChannelException("Error");
                }
            } else {
                throw new SecureChannelException("Error");
            }
        } else {
            throw new SecureChannelException("Only No_Protection and Sw_Protection are allowed");
        }
    }

    /**
     * Unwraps the stored secret of a slot: the stored key is mixed in place and then decrypts the
     * secret with the given IV.
     */
    @Override
    public void sendSecure(int method, byte[] secretData, byte[] iv, byte[] key) throws SecureChannelException {
        // Mixing runs before decryption, so a slot number outside the usage's range, or a usage
        // never set by open, throws before anything is decrypted.
        mixByProtection(method, key);
        try {
            // The plaintext replaces whatever the slot held; if decryption throws, the slot keeps
            // its previous value.
            keys.put(method, wrapCipher.decryptWithKey(secretData, key, iv));
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Makes a new 32-byte secret for the slot and returns it wrapped: the key is mixed in place
     * and then encrypts the secret with the given IV.
     */
    @Override
    public byte[] sign(int method, byte[] iv, byte[] key) throws SecureChannelException {
        byte[] secret = generateRandomBytes(32);
        // The slot is overwritten before mixing and encryption, so if either of them throws, the
        // new secret still sits in the slot.
        keys.put(method, secret);
        mixByProtection(method, key);
        try {
            return wrapCipher.encryptWithKey(secret, key, iv);
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void verify(int method, byte[] secretData, byte[] iv) throws SecureChannelException {
        // Of the slot operations, only sign, sendSecure and getKey work here; verify and decrypt
        // refuse every call.
        throw new SecureChannelException("Not Implemented in No Protection and SW");
    }

    @Override
    public byte[] decrypt(int method, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in No Protection and SW");
    }

    @Override
    protected byte[] getKey(int method) throws SecureChannelException {
        // SparseArray.get hands back the stored array itself, so the caller shares it with the
        // slot.
        byte[] value = keys.get(method);
        // A slot never set by sign or sendSecure, or set to null, throws here.
        if (value == null) throw new SecureChannelException("Error");
        return value;
    }

    /**
     * NO_PROTECTION mixes with the first nine tables, SW_PROTECTION with the other nine.
     */
    private byte[] mixByProtection(int method, byte[] mixedData) throws SecureChannelException {
        if (protectionLevel == SecurityCategory.NO_PROTECTION) {
            mixCoreByIndex(method, mixedData);
        } else if (protectionLevel == SecurityCategory.SW_PROTECTION) {
            unmixByIndex(method, mixedData);
        } else {
            // Both caller paths run only after open, which admits just these two levels.
            throw new SecureChannelException("Error");
        }
        return mixedData;
    }

    /**
     * Each slot has its own table, and core slots use mixCoreKey while reader slots use
     * mixReaderKey; for example slot 3 under CORE takes extraTableC, while slot 3 under
     * READER_PLUGIN falls to the default and throws.
     */
    private byte[] mixCoreByIndex(int method, byte[] mixedData) throws SecureChannelException {
        byte[] coreTable;
        if (usage == KeystoreUsage.CORE) {
            switch (method) {
                case 1:
                    coreTable = KeyConstantsExtra.extraTableA;
                    break;
                case 2:
                    coreTable = KeyConstantsExtra.extraTableB;
                    break;
                case 3:
                    coreTable = KeyConstantsExtra.extraTableC;
                    break;
                case 4:
                    coreTable = KeyConstantsExtra.extraTableD;
                    break;
                case 5:
                    coreTable = KeyConstantsExtra.extraTableE;
                    break;
                case 6:
                    coreTable = KeyConstantsExtra.extraTableF;
                    break;
                case 7:
                    coreTable = KeyConstantsExtra.extraTableG;
                    break;
                default:
                    throw new SecureChannelException("Error");
            }
            mixedData = SoftwareSecureChannel.mixCoreKey(mixedData, coreTable);
        } else if (usage == KeystoreUsage.READER_PLUGIN) {
            switch (method) {
                case 10:
                    coreTable = KeyConstantsExtra.extraTableH;
                    break;
                case 11:
                    coreTable = KeyConstantsExtra.extraTableI;
                    break;
                default:
                    throw new SecureChannelException("Error");
            }
            mixedData = SoftwareSecureChannel.mixReaderKey(mixedData, coreTable);
        } else {
            // Reached only while usage is unset, since open assigns nothing but CORE or
            // READER_PLUGIN.
            throw new SecureChannelException("Error");
        }
        return mixedData;
    }

    /**
     * Same slot layout as mixCoreByIndex but with the second set of tables and the unmix routines;
     * for example slot 10 under READER_PLUGIN takes extraTableQ, and slot 1 under CORE takes
     * extraTableJ.
     */
    private byte[] unmixByIndex(int method, byte[] data) throws SecureChannelException {
        byte[] coreTable;
        if (usage == KeystoreUsage.CORE) {
            switch (method) {
                case 1:
                    coreTable = KeyConstantsExtra.extraTableJ;
                    break;
                case 2:
                    coreTable = KeyConstantsExtra.extraTableK;
                    break;
                case 3:
                    coreTable = KeyConstantsExtra.extraTableL;
                    break;
                case 4:
                    coreTable = KeyConstantsExtra.extraTableM;
                    break;
                case 5:
                    coreTable = KeyConstantsExtra.extraTableN;
                    break;
                case 6:
                    coreTable = KeyConstantsExtra.extraTableO;
                    break;
                case 7:
                    coreTable = KeyConstantsExtra.extraTableP;
                    break;
                default:
                    throw new SecureChannelException("Error");
            }
            data = SoftwareSecureChannel.unmixCoreKey(data, coreTable);
        } else if (usage == KeystoreUsage.READER_PLUGIN) {
            switch (method) {
                case 10:
                    coreTable = KeyConstantsExtra.extraTableQ;
                    break;
                case 11:
                    coreTable = KeyConstantsExtra.extraTableR;
                    break;
                default:
                    throw new SecureChannelException("Error");
            }
            data = SoftwareSecureChannel.unmixReaderKey(data, coreTable);
        } else {
            // As in mixCoreByIndex, only a store whose usage open has not set gets here.
            throw new SecureChannelException("Error");
        }
        return data;
    }
}

package app.keystore;

import android.util.SparseArray;

import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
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
        setAlias("KeyStoreSc23");
    }

    @Override
    public boolean isReady() {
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
        if ((level == SecurityCategory.NO_PROTECTION) || (level == SecurityCategory.SW_PROTECTION)) {
            if ((intent == KeystoreUsage.CORE) || (intent == KeystoreUsage.READER_PLUGIN)) {
                this.protectionLevel = level;
                this.usage = intent;
                try {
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
        mixByProtection(method, key);
        try {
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
        throw new SecureChannelException("Not Implemented in No Protection and SW");
    }

    @Override
    public byte[] decrypt(int method, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in No Protection and SW");
    }

    @Override
    protected byte[] getKey(int method) throws SecureChannelException {
        byte[] value = keys.get(method);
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
            throw new SecureChannelException("Error");
        }
        return mixedData;
    }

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
            mixedData = mixCoreKey(mixedData, coreTable);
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
            mixedData = mixReaderKey(mixedData, coreTable);
        } else {
            throw new SecureChannelException("Error");
        }
        return mixedData;
    }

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
            data = unmixCoreKey(data, coreTable);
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
            data = unmixReaderKey(data, coreTable);
        } else {
            throw new SecureChannelException("Error");
        }
        return data;
    }

    private byte[] mixCoreKey(byte[] mixedData, byte[] coreTable) {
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

    private byte[] mixReaderKey(byte[] mixedData, byte[] coreTable) {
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

    private byte[] unmixCoreKey(byte[] data, byte[] coreTable) {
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

    private byte[] unmixReaderKey(byte[] data, byte[] coreTable) {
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
}

/*
 * Keeps each slot's key exactly as given, in memory under the slot number, and refuses the
 * signing, verifying and decrypting operations. sendSecure is the only method that writes the key
 * map, so getKey for a slot works only after sendSecure has stored that slot's key.
 */
package app.keystore;

import android.util.SparseArray;

import app.plugin.message.FileSource;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.transport.SecureChannelException;

/**
 * Keystore of the V2.3 layout, whose values are stored as they are: the packet methods leave the
 * data unchanged, and the stored key of a slot is only kept, never unwrapped.
 */
public class NoProtectionKeyStore extends AbstractKeyStoreWrapper {

    /**
     * Slot number to stored key; a later sendSecure for the same slot replaces the earlier key.
     */
    private SparseArray<byte[]> keys = new SparseArray<>();

    public NoProtectionKeyStore() {
    }

    @Override
    public void open(SecurityCategory level, KeystoreUsage intent) throws SecureChannelException {
        // Any level and usage are taken here; the usage is ignored and only the level is recorded
        // after initCrypto.
        initCrypto();
        protectionLevel = level;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public byte[] readData() throws SecureChannelException {
        // Returns whatever 32 bytes generateRandomBytes gives on each call, not anything stored.
        return generateRandomBytes(32);
    }

    @Override
    public void queuePacket(int method, FileSource fileSource) {
    }

    @Override
    public void sendPacket(int method, FileSource fileSource) {
    }

    @Override
    public void sendSecure(int method, byte[] secretData, byte[] iv, byte[] key) throws SecureChannelException {
        // The secret data and IV are ignored; only the key is kept, and it is the array getKey
        // later returns.
        keys.put(method, key);
    }

    @Override
    public byte[] sign(int method, byte[] iv, byte[] key) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in No Protection");
    }

    @Override
    public void verify(int method, byte[] secretData, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in No Protection");
    }

    @Override
    public byte[] decrypt(int method, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in No Protection");
    }

    @Override
    protected byte[] getKey(int method) throws SecureChannelException {
        byte[] value = keys.get(method);
        // A slot that sendSecure never filled, or filled with null, makes getKey throw.
        if (value == null) throw new SecureChannelException("Error");
        return value;
    }
}

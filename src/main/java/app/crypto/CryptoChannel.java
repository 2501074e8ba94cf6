package app.crypto;

import app.plugin.message.FileSource;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;

/**
 * Interface for all secure channel plugins.
 */
public interface CryptoChannel {

    /**
     * Opens the channel with the given session info.
     */
    void open(SecurityCategory sessionInfo, KeystoreUsage target) throws CryptoException;

    /**
     * Sends the packet read from the given source over the transport identified by transportType.
     */
    void sendPacket(int transportType, FileSource input) throws CryptoException;

    /**
     * Processes outgoing message for the specified transport.
     */
    void sendSecure(int transportType, byte[] data1, byte[] data2, byte[] target) throws CryptoException;

    /**
     * Wraps plaintext data into a protected packet.
     */
    byte[] encrypt(byte[] plaintext) throws CryptoException;

    /**
     * Reports whether the channel has been opened and can take traffic.
     */
    boolean isReady();

    byte[] readData() throws CryptoException;

    boolean isConnected();

    void queuePacket(int transportType, FileSource input) throws CryptoException;

    /**
     * Throws CryptoException when the signature does not match; there is no boolean result.
     */
    void verify(int keyType, byte[] data, byte[] signature) throws CryptoException;

    byte[] sign(int keyType, byte[] data, byte[] key) throws CryptoException;

    byte[] decrypt(int keyType, byte[] encKey) throws CryptoException;

    /**
     * Returns the key held by the channel.
     */
    byte[] getKey() throws CryptoException;
}

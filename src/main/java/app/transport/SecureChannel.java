package app.transport;

import app.plugin.message.FileSource;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;

/**
 * Interface for all secure channel plugins.
 */
public interface SecureChannel {

    /**
     * Opens the channel with the given session info.
     */
    void open(SecurityCategory sessionInfo, KeystoreUsage target) throws SecureChannelException;

    /**
     * Sends the packet read from the given source over the transport identified by transportType.
     */
    void sendPacket(int transportType, FileSource input) throws SecureChannelException;

    /**
     * Processes outgoing message for the specified transport.
     */
    void sendSecure(int transportType, byte[] data1, byte[] data2, byte[] target) throws SecureChannelException;

    /**
     * Wraps plaintext data into a protected packet.
     */
    byte[] encrypt(byte[] plaintext) throws SecureChannelException;

    /**
     * Returns the session info of this channel.
     */
    SecurityCategory getSessionInfo();

    /**
     * Reports whether the channel has been opened and can take traffic.
     */
    boolean isReady();

    /**
     * Returns the next block of received data.
     */
    byte[] readData() throws SecureChannelException;

    boolean isConnected();

    /**
     * Returns the bytes currently held in the receive buffer.
     */
    byte[] readBuffer() throws SecureChannelException;

    /**
     * Adds a packet from the source to the outgoing queue rather than sending it at once.
     */
    void queuePacket(int transportType, FileSource input) throws SecureChannelException;

    /**
     * Signs data and returns the signature.
     */
    byte[] sign(int keyType, byte[] data, byte[] key) throws SecureChannelException;

    /**
     * Verifies a signature.
     */
    void verify(int keyType, byte[] data, byte[] signature) throws SecureChannelException;

    /**
     * Decrypts encrypted data.
     */
    byte[] decrypt(int keyType, byte[] encKey) throws SecureChannelException;
}

package app.securechannel.cipher;

/**
 * CmacEngine's running state: the buffered last block, how many of its bytes are filled, and the
 * two CMAC subkeys.
 */
final class CmacBuffer {
    byte[] block = new byte[16];
    /**
     * Starts at 0 with an empty block.
     */
    int blockLength;
    byte[] subkey1 = new byte[16];
    byte[] subkey2 = new byte[16];

    CmacBuffer() {
        this.blockLength = 0;
    }
}

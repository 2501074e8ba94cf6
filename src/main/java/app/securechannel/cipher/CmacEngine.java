/*
 * Computes an AES-CMAC over data fed in pieces. init builds a fresh buffer, sets the chaining
 * value emk from the IV or zeros, prepares an ECB cipher with the key and derives two subkeys.
 * update absorbs bytes, encrypting each completed 16-byte block into emk but keeping the last
 * block buffered. doFinal masks that block with a subkey, encrypts once more and returns emk as
 * the tag, so init must come before update and doFinal. A cipher error that is not a runtime
 * exception replaces the affected value with zeros instead of failing.
 */
package app.securechannel.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public final class CmacEngine {

    private Cipher cipher;
    private CmacBuffer state;
    private byte[] emk;

    public CmacEngine() {
        this.cipher = null;
        this.state = null;
        this.emk = null;
    }

    /**
     * The strict comparison keeps a final full block buffered for doFinal. From an empty buffer,
     * 32 bytes pass the test once (0+32 > 16), which encrypts bytes 0-15; then 32 > 32 fails, so
     * bytes 16-31 stay buffered with blockLength 16. With 5 bytes buffered and 20 new ones, 11
     * bytes fill and encrypt the block, and the remaining 9 stay with blockLength 9.
     */
    private void absorb(byte[] data, int dataLen) {
        int dataRead = 0;
        while (this.state.blockLength + dataLen > dataRead + 16) {
            System.arraycopy(data, dataRead, this.state.block, this.state.blockLength, 16 - this.state.blockLength);
            dataRead += 16 - this.state.blockLength;
            this.state.blockLength = 0;
            this.emk = AesCrypto.xorBlock(this.emk, this.state.block);
            try {
                this.emk = this.cipher.doFinal(this.emk);
            } catch (RuntimeException runtimeException) {
                throw runtimeException;
            } catch (Exception e) {
                this.emk = newFilled(16, (byte) 0);
            }
        }
        System.arraycopy(data, dataRead, this.state.block, this.state.blockLength, dataLen - dataRead);
        this.state.blockLength += dataLen - dataRead;
    }

    private static byte[] newFilled(int length, byte value) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = value;
        }
        return out;
    }

    void init(Key key, AlgorithmParameterSpec params) {
        try {
            this.state = new CmacBuffer();
            if (params != null) {
                this.emk = ((IvParameterSpec) params).getIV();
            } else {
                this.emk = newFilled(16, (byte) 0);
            }
            try {
                this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
            } catch (NoSuchAlgorithmException ex) {
                throw new InvalidAlgorithmParameterException();
            } catch (NoSuchPaddingException e) {
                throw new InvalidAlgorithmParameterException();
            }

            this.cipher.init(Cipher.ENCRYPT_MODE, key);
            this.state.blockLength = 0;
            // k1
            Arrays.fill(this.state.subkey1, (byte) 0);
            try {
                this.state.subkey1 = this.cipher.doFinal(this.state.subkey1);
            } catch (RuntimeException runtimeException) {
                throw runtimeException;
            } catch (Exception e2) {
                this.state.subkey1 = newFilled(16, (byte) 0);
            }
            // Shifts the 16-byte value left by one bit, with each byte taking its neighbour's top
            // bit as its low bit. If the original top bit was set, the last byte is then XORed
            // with -121 (0x87).
            int firstBitSet = this.state.subkey1[0] & 128;
            for (int i = 0; i < 15; i++) {
                this.state.subkey1[i] = (byte) (this.state.subkey1[i] << 1);
                if ((this.state.subkey1[i + 1] & 128) == 128) {
                    this.state.subkey1[i] = (byte) (this.state.subkey1[i] | 1);
                }
            }
            this.state.subkey1[15] = (byte) (this.state.subkey1[15] << 1);
            if (firstBitSet > 0) {
                this.state.subkey1[15] = (byte) (this.state.subkey1[15] ^ -121);
            }
            // k2
            this.state.subkey2 = Arrays.copyOf(this.state.subkey1, this.state.subkey1.length);
            int firstBitSet2 = this.state.subkey2[0] & 128;
            for (int i = 0; i < 15; i++) {
                this.state.subkey2[i] = (byte) (this.state.subkey2[i] << 1);
                if ((this.state.subkey2[i + 1] & 128) == 128) {
                    this.state.subkey2[i] = (byte) (this.state.subkey2[i] | 1);
                }
            }
            this.state.subkey2[15] = (byte) (this.state.subkey2[15] << 1);
            if (firstBitSet2 > 0) {
                this.state.subkey2[15] = (byte) (this.state.subkey2[15] ^ -121);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    void update(byte[] data) {
        absorb(data, data.length);
    }

    byte[] doFinal() {
        if (this.emk == null) {
            throw new IllegalStateException("CMAC not initialized");
        }
        // A full buffered block is masked with subkey1. A partial block, including an empty
        // message, gets 128 XORed at the byte right after its data and is masked with subkey2;
        // with 3 bytes buffered that is index 3.
        if (this.state.blockLength == 16) {
            this.emk = AesCrypto.xorBlock(this.emk, this.state.block);
            this.emk = AesCrypto.xorBlock(this.emk, this.state.subkey1);
        } else {
            int i = 0;
            while (i < this.state.blockLength) {
                this.emk[i] = (byte) (this.emk[i] ^ this.state.block[i]);
                i++;
            }
            this.emk[i] = (byte) (this.emk[i] ^ 128);
            this.emk = AesCrypto.xorBlock(this.emk, this.state.subkey2);
        }
        try {
            this.emk = this.cipher.doFinal(this.emk);
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Exception e) {
            this.emk = newFilled(16, (byte) 0);
        }
        // emk is not reset, so further update calls chain from the returned tag unless init runs
        // again.
        this.state.blockLength = 0;
        return this.emk;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }
}

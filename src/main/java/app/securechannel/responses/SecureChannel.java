/*
 * Keeps the AES state of one secure session: a challenge-response handshake sets up session keys,
 * after which every decrypt, encrypt and MAC both uses and replaces a single chained IV.
 * startAuthentication must come before completeAuthentication, and the peer has to perform the
 * same operations in the same order or the IVs stop matching. reset returns the object to its
 * unauthenticated starting point so it can be used again.
 */
package app.securechannel.responses;

import app.ble.BleException;
import app.securechannel.cipher.AesCrypto;
import app.securechannel.cipher.CryptoException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureChannel {

    /**
     * Serves as the IV for the handshake decryption and as the first chained IV after it; reset
     * restores it.
     */
    private byte[] m_JABSInitVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
    private byte[] m_challenge;
    private byte[] m_macVector;
    private byte[] m_encVector;
    /**
     * Chained IV shared by decryptMessage, encryptMessage and computeMac; each call overwrites it
     * for the next one.
     */
    private byte[] k_chainedIV;
    private AesCrypto m_crypt;
    private ChannelState m_State;

    public SecureChannel() throws CryptoException {
        m_macVector = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
        m_encVector = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
        m_crypt = new AesCrypto();
        m_State = ChannelState.eCS_file_not_authenticated;
    }

    public void reset() {
        m_JABSInitVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        m_State = ChannelState.eCS_file_not_authenticated;
        if (m_challenge != null)
            Arrays.fill(m_challenge, (byte) 0);
        if (k_chainedIV != null)
            Arrays.fill(k_chainedIV, (byte) 0);
        m_crypt.wipeSubkeys();
    }

    public byte[] startAuthentication(byte[] key) throws BleException {
        byte[] result;
        try {
            // A fresh 16-byte challenge is ECB-encrypted under the given key;
            // completeAuthentication later compares the peer's echo against it.
            m_challenge = AesCrypto.randomBytes(16);
            m_crypt.setEcbKey(key);
            result = m_crypt.ecbEncrypt(m_challenge);
            m_State = ChannelState.eCS_file_challenge;
        } catch (CryptoException e) {
            throw new BleException((byte) 1, e);
        }
        return result;
    }

    public byte[] computeMac(byte[] msg, int length) throws BleException {
        byte[] mac;
        try {
            // The full CMAC becomes the next IV, although only its first 8 bytes are returned.
            m_crypt.cmacWithIv(msg, length, k_chainedIV);
            mac = m_crypt.finishCmac();
            k_chainedIV = mac;
        } catch (CryptoException e) {
            throw new BleException((byte) -128, e);
        }
        // only the first 8 bytes are sent
        byte[] shortMac = new byte[8];
        System.arraycopy(mac, 0, shortMac, 0 ,8);
        return shortMac;
    }

    public byte[] completeAuthentication(byte[] message) throws BleException {
        if (m_State != ChannelState.eCS_file_challenge)
            throw new BleException((byte) 1);
        // State drops back before any check, so a failed attempt needs a new startAuthentication.
        m_State = ChannelState.eCS_file_not_authenticated;

        byte[] result;
        byte[] peerRandom;
        byte[] echoedChallenge;

        try {
            result = m_crypt.cbcDecryptWithKey(message, m_JABSInitVector);
        } catch (CryptoException e) {
            throw new BleException((byte) 1, e);
        }

        // first block: peer random, second block: our challenge echoed back
        peerRandom = new byte[16];
        // The decrypted message is two 16-byte blocks, the peer random and then the echoed
        // challenge; a mismatch fails with -128.
        System.arraycopy(result, 0, peerRandom, 0, 16);
        echoedChallenge = new byte[16];
        System.arraycopy(result, 16, echoedChallenge, 0, 16);
        if (!Arrays.equals(m_challenge, echoedChallenge))
            throw new BleException((byte) -128);
        try {
            // The reply is the peer random ECB-encrypted under the same key.
            result = m_crypt.ecbEncrypt(peerRandom);
        } catch (CryptoException e) {
            throw new BleException((byte) 1, e);
        }

        try {
            // Session keys are derived from both randoms and the MAC and encryption vectors.
            m_crypt.deriveSessionKeys(peerRandom, echoedChallenge, m_macVector, m_encVector);
        } catch (CryptoException e) {
            throw new BleException((byte) 1, e);
        }

        if (m_JABSInitVector != null)
            k_chainedIV = m_JABSInitVector.clone();
        try {
            m_crypt.setSessionKey(k_chainedIV);
        } catch (CryptoException e) {
            throw new BleException((byte) 1, e);
        }
        m_State = ChannelState.eCS_file_authenticated;
        return result;
    }

    public byte[] decryptMessage(byte[] input) throws BleException {
        if (input.length < 16) {
            throw new BleException((byte) 1);
        }
        byte[] result;

        try {
            // the last cipher block chains into the next message
            byte[] lastBlock = new byte[16];
            // The last ciphertext block is saved before decrypting and becomes the IV only after
            // success, so a failed call leaves the chain unchanged.
            System.arraycopy(input, input.length - 16, lastBlock, 0, 16);
            result = m_crypt.cbcDecryptWithKey(input, k_chainedIV);
            k_chainedIV = lastBlock;
        } catch (Exception e) {
            throw new BleException((byte) 1, e);
        }
        return result;
    }

    public byte[] encryptMessage(byte[] input) throws BleException {
        byte[] result;
        try {
            result = m_crypt.cbcEncryptWithKey(input, k_chainedIV);
            byte[] lastBlock = new byte[16];
            // The last output block becomes the next IV, the same rule decryptMessage applies to
            // its input.
            System.arraycopy(result, result.length - 16, lastBlock, 0, 16);
            k_chainedIV = lastBlock;
        } catch (Exception e) {
            throw new BleException((byte) 1, e);
        }
        return result;
    }

    private enum ChannelState {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }

}

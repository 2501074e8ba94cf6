/*
 * Keys AesCrypto's CMAC with KEY and a 16-byte zero chaining value, MACs the message M for each
 * given length, and compares the tag, printed as hex, with fixed expected values.
 */
package app.securechannel.cipher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

/**
 * The CMAC the LC session MACs with, started from a zero chaining value, against the AES-CMAC
 * examples of RFC 4493 (section 4).
 */
@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

    private static final String KEY = "2b7e151628aed2a6abf7158809cf4f3c";
    private static final String M = "6bc1bee22e409f96e93d7e117393172a" + "ae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52ef" + "f69f2445df4f9b17ad2b417be66c3710";

    /**
     * Turns each pair of hex digits into one byte; an odd last digit is dropped because the length
     * is halved with truncation. For example, "2b7e" gives {0x2b, 0x7e}, and "f6" parses to 246,
     * which the cast keeps as -10.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Builds a fresh AesCrypto for each call, so no CMAC state carries over between lengths; the
     * tests use 0, 16, 40 and 64, and M holds 64 bytes.
     */
    private static String cmac(int length) throws Exception {
        AesCrypto aes = new AesCrypto();
        byte[] zero = new byte[16];
        aes.setCmacKey(hex(KEY), zero);
        aes.cmacWithIv(hex(M), length, zero);
        // BigInteger with signum 1 keeps a set top bit from making the value negative, and %032x
        // pads with leading zeros so a 16-byte tag always prints as 32 digits.
        return String.format("%032x", new BigInteger(1, aes.finishCmac()));
    }

    @Test
    public void cmacWithZeroIvMatchesRfc4493() throws Exception {
        assertEquals("bb1d6929e95937287fa37d129b756746", cmac(0));
        assertEquals("070a16b46b4d4144f79bdd9dd04a287c", cmac(16));
        assertEquals("dfa66747de9ae63030ca32611497c827", cmac(40));
        assertEquals("51f0bebf7e3b9d92fc49741779363cfe", cmac(64));
    }
}

// Stand-in for com.uecc (outside code: a wrapper of a native ECC library), with only the two calls
// BleTransferService makes, done by BouncyCastle on secp160r1, the curve the callers' sizes give.
package com.uecc;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Keys in the raw form: a 40-byte public key (X then Y, 20 bytes each, big-endian), a 20-byte
 * private key and a 20-byte shared secret (the X of the shared point).
 */
public class UEccUtility {
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp160r1");
    private static final int SIZE = 20;

    private final SecureRandom random = new SecureRandom();

    /** Fills publicKey (40 bytes) and privateKey (20 bytes); false if it can't. */
    public boolean generateKeyPair(byte[] publicKey, byte[] privateKey) {
        try {
            // The curve's order is above 2^160, so every non-zero 20-byte value is a private key.
            BigInteger d;
            byte[] secret = new byte[SIZE];
            do {
                random.nextBytes(secret);
                d = new BigInteger(1, secret);
            } while (d.signum() == 0);
            ECPoint q = CURVE.getG().multiply(d).normalize();
            System.arraycopy(q.getAffineXCoord().getEncoded(), 0, publicKey, 0, SIZE);
            System.arraycopy(q.getAffineYCoord().getEncoded(), 0, publicKey, SIZE, SIZE);
            System.arraycopy(secret, 0, privateKey, 0, SIZE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Fills secret (20 bytes) from the peer's public key and our private key; false for a bad key. */
    public boolean computeSharedSecret(byte[] publicKey, byte[] privateKey, byte[] secret) {
        try {
            byte[] encoded = new byte[1 + 2 * SIZE];
            encoded[0] = 0x04;
            System.arraycopy(publicKey, 0, encoded, 1, 2 * SIZE);
            // decodePoint rejects a point that is not on the curve.
            ECPoint p = CURVE.getCurve().decodePoint(encoded)
                    .multiply(new BigInteger(1, privateKey)).normalize();
            if (p.isInfinity()) {
                return false;
            }
            System.arraycopy(p.getAffineXCoord().getEncoded(), 0, secret, 0, SIZE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

package com.uecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UEccUtilityTest {

    @Test
    public void bothSidesOfTheExchangeAgree() {
        UEccUtility ecc = new UEccUtility();
        byte[] publicA = new byte[40];
        byte[] privateA = new byte[20];
        byte[] publicB = new byte[40];
        byte[] privateB = new byte[20];
        assertTrue(ecc.generateKeyPair(publicA, privateA));
        assertTrue(ecc.generateKeyPair(publicB, privateB));
        byte[] secretA = new byte[20];
        byte[] secretB = new byte[20];
        assertTrue(ecc.computeSharedSecret(publicB, privateA, secretA));
        assertTrue(ecc.computeSharedSecret(publicA, privateB, secretB));
        assertArrayEquals(secretA, secretB);
        assertFalse(java.util.Arrays.equals(secretA, new byte[20]));

        // A public key that is not on the curve gives no secret.
        publicB[39] ^= 1;
        assertFalse(ecc.computeSharedSecret(publicB, privateA, new byte[20]));
    }
}

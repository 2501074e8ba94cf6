/*
 * Eighteen package-private static arrays of 32 bytes each, twice the length of those in
 * KeyConstants. Being final fixes the array references but not their contents, so any code in the
 * package can write into them. Unlike KeyConstants, the class itself is not declared final.
 */
package app.keystore;

// Placeholder key material; the real 32-byte values must be supplied.
class KeyConstantsExtra {
    final static byte[] extraTableA = new byte[32];
    final static byte[] extraTableB = new byte[32];
    final static byte[] extraTableC = new byte[32];
    final static byte[] extraTableD = new byte[32];
    final static byte[] extraTableE = new byte[32];
    final static byte[] extraTableF = new byte[32];
    final static byte[] extraTableG = new byte[32];
    final static byte[] extraTableH = new byte[32];
    final static byte[] extraTableI = new byte[32];
    final static byte[] extraTableJ = new byte[32];
    final static byte[] extraTableK = new byte[32];
    final static byte[] extraTableL = new byte[32];
    final static byte[] extraTableM = new byte[32];
    final static byte[] extraTableN = new byte[32];
    final static byte[] extraTableO = new byte[32];
    final static byte[] extraTableP = new byte[32];
    final static byte[] extraTableQ = new byte[32];
    final static byte[] extraTableR = new byte[32];
}

/*
 * Nine package-private static arrays of 16 bytes each; final fixes only the references, so code in
 * this package can still change their contents.
 */
package app.keystore;

// Placeholder key material; the real 16-byte values must be supplied.
final class KeyConstants {
    final static byte[] keyTableA = new byte[16];
    final static byte[] keyTableB = new byte[16];
    final static byte[] keyTableC = new byte[16];
    final static byte[] keyTableD = new byte[16];
    final static byte[] keyTableE = new byte[16];
    final static byte[] keyTableF = new byte[16];
    final static byte[] keyTableG = new byte[16];
    final static byte[] keyTableH = new byte[16];
    final static byte[] keyTableI = new byte[16];
}

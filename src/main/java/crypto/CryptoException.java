/*
 * Checked exception AesCrypto uses to report setup, cipher, digest and randomness failures.
 */
package crypto;

public final class CryptoException extends Exception {

  public CryptoException(String message) {
    super(message);
  }

  public CryptoException(String message, Throwable cause) {
    super(message, cause);
  }

  public CryptoException(Throwable cause) {
    super(cause);
  }
}

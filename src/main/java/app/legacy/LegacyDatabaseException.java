package app.legacy;

/**
 * Failure while reading or changing the legacy database, or a value it does not hold.
 */
public class LegacyDatabaseException extends Exception {
    /**
     * Used for values the database lacks, where there is no cause.
     */
    public LegacyDatabaseException(String message) {
        super(message);
    }

    public LegacyDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

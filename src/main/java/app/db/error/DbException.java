package app.db.error;

/**
 * Failure of a synced database store.
 */
public class DbException extends Exception {
    /**
     * Holds a message only; no cause is kept.
     */
    public DbException(String message) {
        super(message);
    }
}

package app.storage.manager;

/**
 * Failure while moving the values of the legacy database into the storage.
 */
public class InitException extends Exception {
    /**
     * Its message is the cause's toString.
     */
    public InitException(Throwable cause) {
        super(cause);
    }
}

package app.backend.model;

/**
 * How the backend confirms a registration; the request carries its name.
 */
public enum ConfirmationMethod {
    /**
     * Renaming a constant changes the name the request carries.
     */
    NONE,
    SMS,
    EMAIL
}

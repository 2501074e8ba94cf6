/*
 * Names the callers; the LC request handler accepts only the LC name.
 */
package app.lc.connection;

public enum CallerType {
    LC,
    SDK;
}

package app.ble.callback;

/**
 * How a service id is addressed: by the project id or by the mobile app id.
 */
public enum AidMode {
    /**
     * Sent with each app id in BleLibraryCallback events to say how it addresses.
     */
    ProjectIdMode,
    MobileAppIdMode
}

package app.ble.callback;

/**
 * The transport library a callback comes from.
 */
public enum LibSource {
    /**
     * Tells the BleLibraryCallback receiver which library raised the event.
     */
    LibSourceBle,
    LibSourceHce
}

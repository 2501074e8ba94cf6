package app.ble.callback;

/**
 * The state a transport library reports; parallel to app.types.InterfaceState.
 */
public enum LibState {
    /**
     * Kept parallel to app.types.InterfaceState, so a change here needs one there.
     */
    LibStateUnknown,
    LibStateInitDone,
    LibStateDisabled,
    LibStateEnabled,
    LibStateConnected,
    LibStateDisconnected,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated,
    LibStateErrorGeneral
}

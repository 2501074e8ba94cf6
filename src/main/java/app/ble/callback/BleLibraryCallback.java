/*
 * Receiver for events from the BLE and HCE transports: every method names the LibSource it comes
 * from, app events also carry the app id and its AidMode, and isActive is the only one that
 * answers the transport.
 */
package app.ble.callback;

import java.util.UUID;

/**
 * Events of the BLE and HCE transport libraries, handed up to their owner.
 */
public interface BleLibraryCallback {

    void onStatusChanged(LibSource source, LibState state);

    void onData(LibSource source, long appId, AidMode addressingMode, byte[] data, UUID location);

    void onFinish(LibSource source, long appId, AidMode addressingMode, byte[] data, UUID location);

    void onStart(LibSource source, long appId, AidMode addressingMode);

    void onStop(LibSource source, long appId, AidMode addressingMode);

    boolean isActive(LibSource source, long appId, AidMode addressingMode, UUID location);

    void onDisconnect(LibSource source, UUID location);
}

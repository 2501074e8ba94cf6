package hce.exchange.service;

import app.ble.callback.AidMode;

import java.util.UUID;

/**
 * Events of NfcConnectivity: the AID services' life cycle, the adapter and HCE states, and the
 * APDUs exchanged with a reader.
 */
public interface SessionEventListener {

    /**
     * Each session event carries the session id and AidMode, so one listener can tell sessions of
     * different services apart.
     */
    void onSessionOpened(long sessionId, AidMode mode, UUID requestRefId);

    void onSessionClosed(long sessionId, AidMode mode);

    void onCardDetected(NfcAdapterState state);

    void onTransformReady(HceState state);

    void onMessageReceived(long sessionId, AidMode mode, byte[] apdu, UUID requestId);

    void onResponseReady(long sessionId, AidMode mode, byte[] apdu, UUID requestId);

    void onSessionReset(long sessionId, AidMode mode);

    void onSessionExpired(long sessionId, AidMode mode);

    void onSessionReleased(long sessionId, AidMode mode);
}

package com.zallania.alv2core.ble;

/**
 * Alv2Service's steps for one session; each handler overrides only the callbacks its session
 * uses, the rest do nothing.
 */
public abstract class PacketHandler {
    /**
     * The callbacks are empty, not abstract, so an event a handler does not override is silently
     * dropped.
     */
    public void onConnected() {}

    public void onEcdhResponse(byte[] data, int size) {}

    public void onKeyLoadResponse(byte[] data, int size) {}

    public void onKeyInfo(byte[] data, int size) {}

    public void onAttData(byte[] data, int size) {}

    public void onAuditRequest(byte[] data, int size) {}

    public void onAuthResult(byte[] data, int size) {}

    public void onTxEnd() {}
}

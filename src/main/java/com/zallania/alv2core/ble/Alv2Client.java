/*
 * Builds intents for Alv2Service, each with an action and the serial given at construction. It
 * starts the service with them, carrying the auth and receive requests' thresholds and scan
 * timeout as extras.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;

/** Sends the app's requests to Alv2Service as service intents. */
public class Alv2Client {
    private final Context context;
    private final String serial;

    public Alv2Client(Context context, String serial) {
        this.context = context;
        this.serial = serial;
    }

    public void startAuth(long keyId, int rssiTh, int commonRssiTh, int scanTimeout) {
        Intent intent = createIntent("action_auth");
        intent.putExtra("ext_key_id", keyId);
        intent.putExtra("ext_rssi_th", rssiTh);
        intent.putExtra("ext_common_rssi_th", commonRssiTh);
        intent.putExtra("ext_scan_timeout", scanTimeout);
        // A service started this way must call startForeground soon after, or Android stops it.
        context.startForegroundService(intent);
    }

    public void startReceiving(long room, int rssiTh, int scanTimeout) {
        Intent intent = createIntent("action_recv");
        intent.putExtra("ext_recv_room", room);
        intent.putExtra("ext_rssi_th", rssiTh);
        intent.putExtra("ext_scan_timeout", scanTimeout);
        context.startForegroundService(intent);
    }

    /** A plain start: stopping never puts the service in the foreground. */
    public void stopService() {
        context.startService(createIntent("action_scan_stop"));
    }

    /**
     * Every intent carries ext_serial, so the service gets the serial with each request, stop
     * included.
     */
    private Intent createIntent(String action) {
        Intent intent = new Intent(context, Alv2Service.class);
        intent.setAction(action);
        intent.putExtra("ext_serial", serial);
        return intent;
    }
}

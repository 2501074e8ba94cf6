/*
 * Runs one Bluetooth LE session per start request, in one of three modes: presenting a stored key
 * to a lock device, receiving a key from a device, or writing an RSSI threshold to a device.
 * onStartCommand sets up the mode and puts one of three PacketHandler objects into callback. It
 * then starts a scan, and parseScanRecord accepts only the devices that suit that mode. Received
 * packets pass through onReceiveEnd and the dispatch methods to the active handler, which replies
 * and moves its own step along. The shared resultCode starts at 254, each path refines it, and
 * onCleanup broadcasts the final value in a form chosen by which handler was active.
 */
package com.zallania.alv2core.ble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import app.store.db.Alv2Key;
import app.store.db.Alv2KeyDbHelper;
import app.store.db.AuditRecord;
import app.store.db.LogDbHelper;
import app.store.db.NgStatusStore;
import app.store.db.TempKeyStore;
import app.store.res.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alv2Service extends BleTransferService {

    /**
     * Steps of the key-presenting session. KEY_LOAD_REQ, KEY_EX_REQ and AUDIT_RES are set, but
     * onTxEnd acts only on KEY_ATT_DATA and KEY_SAVE, so a finished send in the other steps does
     * nothing.
     */
    private enum KeyStep {
        KEY_LOAD_REQ,
        KEY_EX_REQ,
        KEY_ATT_DATA,
        KEY_DATA,
        AUDIT_RES,
        KEY_SAVE
    };

    /**
     * Steps of the threshold-writing session; only SET_RSSI makes onTxEnd finish the session.
     */
    private enum RssiStep {
        KEY_EX_REQ,
        SET_RSSI
    };

    /**
     * Active handler for the current session. onCleanup and parseScanRecord compare it by identity
     * with recvCallback and setRssiCallback to tell which mode is running.
     */
    private PacketHandler callback;

    /**
     * Shared store that holds the 220-byte key received in receive mode and an index that is
     * bumped after each auth result with status 0 or 1.
     */
    private TempKeyStore keyStore;
    /**
     * 220 bytes taken from command 513 in receive mode; both this and responseData must be set
     * before verification can run.
     */
    private byte[] challengeData;
    private byte[] responseData;
    private KeyEntry keyEntry;
    /**
     * Room id requested by the caller in receive mode, defaulting to -1. Scan matching and
     * verifyChallenge both compare against it.
     */
    private long recvRoomId;
    /**
     * Value returned by computeValidUntil, broadcast by onCleanup as ext_key_id. It stays 0 if the
     * session never reaches a successful auth result.
     */
    private long recvResult;

    /**
     * Outcome code, set to 254 in onCreate, overwritten along each path, and read only by
     * onCleanup.
     */
    private int resultCode;
    /**
     * Base RSSI threshold; at scan time it is raised by the per-device offset in statusFlag.
     */
    private int rssiTh;
    private byte setRssiValue;
    /**
     * When false, the key-presenting session skips both the cached-record lookup and the key save
     * request.
     */
    private boolean useCache;
    /**
     * Threshold used instead of rssiTh for devices of type 0 in key-presenting mode; it defaults
     * to rssiTh when the extra is absent.
     */
    private int commonRssiTh;

    /**
     * Shared formatter for log lines. It has no explicit locale or time zone, so it follows the
     * device defaults.
     */
    @SuppressLint("SimpleDateFormat")
    private static DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");


    /**
     * The MAC address travels under the extra key ext_bt_max. Notify type 100 is the only value
     * that onCleanup passes here.
     */
    private void broadcastResult(String mac, int notifyType, int res, long roomId, int roomType) {
        addLog(String.format("sendBroadcast res=%02x", res));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");
        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", res);
        intent.putExtra("ext_unlock_room", roomId);
        intent.putExtra("ext_unlock_room_type", roomType);
        intent.putExtra("ext_bt_max", mac);
        sendBroadcast(intent);
    }

    /**
     * Result of receive mode, with notify type fixed at 101. keyId carries recvResult, which is
     * the insert result or -1.
     */
    private void broadcastKeyId(int res, long keyId) {
        addLog(String.format("sendBroadcastRecvKeyId res=%02x", res));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");
        intent.putExtra("ext_notify_type", 101);
        intent.putExtra("ext_result", res);
        intent.putExtra("ext_key_id", keyId);
        sendBroadcast(intent);
    }

    /**
     * Makes the service a foreground service. Tapping the notification sends action_scan_stop back
     * to this service, and onStartCommand handles that by stopping the scan. On Android O and
     * later a notification channel must exist before the notification is shown, so it is created
     * here each time.
     */
    private void showForegroundNotification() {
        Intent subIntent = new Intent(this, Alv2Service.class);
        subIntent.setAction("action_scan_stop");
        PendingIntent subPending = PendingIntent.getService(this, 100, subIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification;
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_search);
        builder.setContentTitle(getNotifyTitle());
        builder.setContentText(getNotifyMessage());
        builder.setContentIntent(subPending);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "default";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getNotifyTitle(), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId(CHANNEL_ID);
        }
        notification = builder.build();

        startForeground(1000, notification);
    }

    /**
     * Body is a 2-byte big-endian command type followed by its payload. For example, bytes 0x02
     * 0x05 give 517, which is routed to onAuthResult.
     */
    protected void dispatchCommand(byte[] command, int length) {
        if (command.length < 2) {
            addLog("データ異常");
            disconnectOrStop();
            return;
        }

        // The wrap is limited to length, so reads stay within the received part of the array even
        // when the array is longer.
        ByteBuffer buffer = ByteBuffer.wrap(command, 0, length);
        short commandType = buffer.getShort();
        byte statFlag;
        switch (commandType) {
            case 513:
                addLog("受信:キー情報通知");
                callback.onKeyInfo(command, length);
                break;
            case 514:
                addLog("受信:キー付属情報通知");
                callback.onAttData(command, length);
                break;
            case 515:
                addLog("受信:オーディット書込み要求");
                callback.onAuditRequest(command, length);
                break;
           case 517:
                // Reads the status byte just after the type, only for logging; the handler still
                // receives the whole array.
                statFlag = buffer.get();
                addLog("受信:有効判定結果通知:" + statFlag);

                callback.onAuthResult(command, length);
                break;

            default:
                addLog("受信:未対応のコマンド:");
                break;
        }
    }

    /**
     * Routes key-exchange replies by their first byte. Any value other than 2 or 5 is dropped with
     * no log and no disconnect.
     */
    protected void dispatchSubCommand(byte[] command, int length) {
        switch (command[0]) {
            case 2:
                callback.onEcdhResponse(command, length);
                break;

            case 5:
                callback.onKeyLoadResponse(command, length);
                break;
        }
    }

    @Override
    protected void onReceiveEnd(byte type, byte[] data, int length){
        addLog(String.format("受信:%02x:%s", type, ByteUtil.toHex(data, 0, length)));

        // Frame type 0 is an acknowledgement, 1 a key-exchange reply and 2 an application command.
        // Any other type is logged above and ignored.
        switch(type) {
            case 0:
                handleAck(data, length);
                break;
            case 1:
                dispatchSubCommand(data, length);
                break;
            case 2:
                dispatchCommand(data, length);
                break;
        }
    }

    @Override
    protected void onReady() {
        callback.onConnected();
    }

    /**
     * Runs when the session ends and sends exactly one broadcast, whose form depends on the active
     * handler. An unrefined 254 becomes 249 in receive mode when no device was found, and always
     * becomes 249 in threshold mode.
     */
    @Override
    protected void onCleanup() {
        if (callback == recvCallback) {
            if (resultCode == 254 && foundDevice == null) {
                resultCode = 249;
            }
            broadcastKeyId(resultCode, recvResult);
        }
        else if (callback == setRssiCallback) {
            if (resultCode == 254) {
                resultCode = 249;
            }
            sendNotifyBroadcast(102, resultCode);
        }
        else {
            if (foundDevice != null) {
                broadcastResult(foundDevice.address, 100, resultCode, foundDevice.deviceId, foundDevice.deviceType);
            }
            else {
                // Still unresolved: refine the result by how far the scan got
                if (resultCode == 254) {
                    if (scanCount == 0) {
                        resultCode = 249;
                    }
                    else if (scanCount == 1) {
                        resultCode = 250;
                    }
                }
                broadcastResult("", 100, resultCode, 0, 0);
            }
        }
    }

    @Override
    protected void onSendComplete() {
        callback.onTxEnd();
    }

    /**
     * The key store must be ready before any start request, because receive mode writes to it on
     * the first key packet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        keyStore = TempKeyStore.getInstance(this);
        resultCode = 254;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service; with nothing to do, it stops
        // at once.
        if (intent == null) {
            disconnectOrStop();
            return START_NOT_STICKY;
        }

        String serial = intent.getStringExtra("ext_serial");
        // A stop request needs no serial, but every other action must carry a valid one or the
        // service stops without scanning.
        if (!"action_scan_stop".equals(intent.getAction()) && !TextUtil.isValid(serial)) {
            disconnectOrStop();
            return START_NOT_STICKY;
        }

        if ("action_scan_stop".equals(intent.getAction())) {
            // A stop during a pending disconnect or stop is ignored, so 252 cannot replace a
            // result that has already been decided.
            if (state != ConnectionState.WAIT_DISC && state != ConnectionState.WAIT_STOP) {
                stopScan();
                resultCode = 252;
                disconnectOrStop();
            }
            return START_NOT_STICKY;
        }

        showForegroundNotification();

        // Scan timeout used when the action matches none of the three modes; each mode overrides
        // it with its extra, defaulting to 10000.
        int scanTimeout = 1000;
        if ("action_auth".equals(intent.getAction())) {
            // Mode setup runs only when idle. A start that arrives mid-session skips setup, and
            // also skips the scan block below, so the running session is left untouched.
            if (state == ConnectionState.DISC) {
                long keyId = intent.getLongExtra("ext_key_id", -1);
                // A missing key row ends the session with 251 before any scan starts.
                keyEntry = (KeyEntry)loadKey(keyId);
                if (keyEntry == null) {
                    addLog("鍵データがありません");
                    resultCode = 251;
                    disconnectOrStop();
                    return START_NOT_STICKY;
                }
                callback = authCallback;
                rssiTh = intent.getIntExtra("ext_rssi_th", -100);
                commonRssiTh = intent.getIntExtra("ext_common_rssi_th", rssiTh);
                scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
                useCache = intent.getBooleanExtra("ext_key_cache", true);
                filterAddresses = intent.getStringArrayExtra("ext_filter_mac");
                // Key-presenting mode uses txTimeout 0 and receive mode uses 60.
                txTimeout = 0;

                String msg = String.format(Locale.US, "scan_auth room=%d", keyEntry.getRoomId());
                addLog(msg);
            }
        }
        else if ("action_recv".equals(intent.getAction())) {
            if (state == ConnectionState.DISC) {
                callback = recvCallback;
                rssiTh = intent.getIntExtra("ext_rssi_th", -100);
                scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
                recvRoomId = intent.getLongExtra("ext_recv_room", -1);
                txTimeout = 60;

                String msg = String.format(Locale.US, "scan_recv room=%d", recvRoomId);
                addLog(msg);
            }
        }
        else if ("action_set_rssi".equals(intent.getAction())) {
            if (state == ConnectionState.DISC) {
                callback = setRssiCallback;
                rssiTh = intent.getIntExtra("ext_rssi_th", -100);
                commonRssiTh = intent.getIntExtra("ext_common_rssi_th", rssiTh);
                scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
                setRssiValue = intent.getByteExtra("ext_set_rssi", (byte)0);
            }
        }

        // An idle start that reaches here either starts scanning and returns, or stops with a
        // reason in resultCode: 253 when Bluetooth is not ready, 248 when location permission is
        // missing, or 254 unchanged when the scan fails to start.
        if (state == ConnectionState.DISC) {
            if (!isBluetoothReady()) {
                resultCode = 253;
            }
            else if (hasLocationPermission()) {
                if (startScan(scanTimeout)) {
                    return START_NOT_STICKY;
                }
                addLog("スキャンの開始に失敗しました");
            }
            else {
                resultCode = 248;
            }

            disconnectOrStop();
        }

        return START_NOT_STICKY;
    }

    /**
     * Rebuilds a key from the received key and response and accepts it only when its room id
     * equals the requested recvRoomId. On a mismatch resultCode is reset to 254.
     */
    public boolean verifyChallenge(byte[] key, byte[] challenge) {
        Alv2Key checkKey = new Alv2Key(key, challenge);
        if (checkKey.getRoomId() != recvRoomId) {
            resultCode = 254;
            return false;
        }

        return true;
    }

    protected String getNotifyMessage() {
        return getString(R.string.ble_notify_message);
    }

    protected String getNotifyTitle() {
        return getString(R.string.ble_notify_title);
    }

    /**
     * Opens the key database only for this lookup and closes the helper in finally, even when
     * findById throws.
     */
    public Alv2Key loadKey(long id) {
        Alv2KeyDbHelper helper = new Alv2KeyDbHelper(this);

        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            return KeyEntry.findById(db, id);
        } finally {
            helper.close();
        }
    }

    /**
     * Stores a received key and returns _key.insert's result, or -1 when nothing is stored. A key
     * for room 0 gets its checkout set to 2099-12-31 23:59 GMT (Calendar months start at 0, so 11
     * is December) and replaces every stored key. A key for any other room is refused while a
     * room-0 key is stored.
     */
    public long computeValidUntil(byte[] key, byte[] challenge) {
        Alv2Key _key = new Alv2Key(key, challenge);
        Alv2KeyDbHelper helper = new Alv2KeyDbHelper(this);

        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (_key.getRoomId() == 0) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.clear();
                calendar.set(2099, 11, 31, 23, 59);
                _key.setCheckOut(calendar.getTime());

                Alv2Key.deleteAll(db);

                return _key.insert(db);
            }
            else {
                boolean logicalDeletePresent = false;
                List<Alv2Key> keys = Alv2Key.loadAll(db);
                for (Alv2Key k : keys) {
                    if (k.getRoomId() == 0) {
                        logicalDeletePresent = true;
                        break;
                    }
                }
                if (logicalDeletePresent)
                    return -1;

                return _key.insert(db);
            }
        } finally {
            helper.close();
        }
    }

    /**
     * Needs at least 20 bytes, the 4 skipped plus 16 copied, which onAuthResult checks before
     * calling. The parsed status is saved so that later sendAttData calls can pass it on.
     */
    public void handleKeyPayload(byte[] data) {
        byte[] buffer = new byte[16];
        System.arraycopy(data, 4, buffer, 0, buffer.length);

        NgStatusStore status = NgStatusStore.getInstance(this);
        status.parse(buffer);
        status.save(this);

        addLog(String.format(Locale.US, "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
                status.getError(),
                status.getRoomType(),
                status.getSpNo(),
                status.getBattery(),
                dateFormat.format(status.getDate()),
                status.getRoom()));
    }

    /**
     * Returns false on any exception, including an array shorter than 12 bytes (4 skipped plus 8
     * copied). The caller turns that into the error flag of the audit response.
     */
    public boolean parseRecord(byte[] data) {
        AuditRecord record = null;
        LogDbHelper helper = new LogDbHelper(this);
        try {
            helper.open();

            byte[] entry = new byte[8];
            System.arraycopy(data, 4, entry, 0, entry.length);
            record = new AuditRecord(entry);

            addLog(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d",
                    dateFormat.format(record.getDate()),
                    record.getRoomType(), record.getRoom(), record.getBattery()));

            record.insert(helper.getDatabase());
        } catch (Exception e) {
            addLog(Log.getStackTraceString(e));
            return false;
        }
        finally {
            helper.close();
        }

        return true;
    }

    public void sendAttData() {
        // Allocates 138 bytes. ByteBuffer.allocate fills with zeros and array() returns the whole
        // backing array, so every byte after the last field is sent as zero.
        ByteBuffer buffer = ByteBuffer.allocate(230 - 92);
        buffer.putShort((short)514);
        buffer.put(keyEntry.getFlags());
        buffer.putInt((int)keyEntry.getRoomId());

        // Up to five additional room ids, each in a fixed 4-byte slot. Missing entries or a null
        // list give 0, and each long id is cast down to int.
        buffer.putInt((int)((keyEntry.getRoomIds() != null && keyEntry.getRoomIds().size() >= 1) ? keyEntry.getRoomIds().get(0) : 0));
        buffer.putInt((int)((keyEntry.getRoomIds() != null && keyEntry.getRoomIds().size() >= 2) ? keyEntry.getRoomIds().get(1) : 0));
        buffer.putInt((int)((keyEntry.getRoomIds() != null && keyEntry.getRoomIds().size() >= 3) ? keyEntry.getRoomIds().get(2) : 0));
        buffer.putInt((int)((keyEntry.getRoomIds() != null && keyEntry.getRoomIds().size() >= 4) ? keyEntry.getRoomIds().get(3) : 0));
        buffer.putInt((int)((keyEntry.getRoomIds() != null && keyEntry.getRoomIds().size() >= 5) ? keyEntry.getRoomIds().get(4) : 0));
        // Check-in and checkout are written as 8-byte epoch milliseconds.
        buffer.putLong(keyEntry.getCheckIn().getTime());
        buffer.putLong(keyEntry.getCheckOut().getTime());
        buffer.putShort((short)keyEntry.getLevel());
        // Key name is a fixed 30-byte field, truncated or zero-padded
        byte[] name = keyEntry.getKeyName().getBytes(Charset.forName("UTF-8"));
        // For example, an 8-byte name is written as 8 bytes followed by 22 zero bytes, and a
        // 40-byte name is cut to its first 30 bytes.
        if (name.length >= 30) {
            buffer.put(name, 0, 30);
        }
        else {
            buffer.put(name);
            buffer.put(new byte[30 - name.length]);
        }
        long date = 0;
        NgStatusStore status = NgStatusStore.getInstance(this);
        // The saved device status is forwarded only when it records a nonzero error; otherwise the
        // same 8 bytes and the date are written as zeros.
        if (status != null && status.getError() != 0) {
            buffer.putInt((int)status.getRoom());
            buffer.put((byte)status.getError());
            buffer.put((byte)status.getRoomType());
            buffer.put((byte)status.getSpNo());
            buffer.put((byte)status.getBattery());

            date = status.getDate().getTime();
        }
        else {
            buffer.putInt(0);
            buffer.put((byte)0);
            buffer.put((byte)0);
            buffer.put((byte)0);
            buffer.put((byte)0);
        }
        buffer.putLong(date);

        addLog("送信:ATTデータ");
        sendData(buffer.array(), (byte)3, 2000);
    }

    public void sendCardData() {
        // 222 bytes starting with command type 513, followed by the four card parts of the loaded
        // key.
        ByteBuffer buffer = ByteBuffer.allocate(222);
        buffer.putShort((short)513);
        buffer.put(keyEntry.getCardA());
        buffer.put(keyEntry.getCardB());
        buffer.put(keyEntry.getCardC());
        buffer.put(keyEntry.getCardD());

        addLog("送信:カードデータ");
        sendData(buffer.array(), (byte)3, 1500);
    }

    public void sendAuditResponse(boolean error) {
        // Three bytes: type 516, then 1 if the audit record could not be stored and 0 if it was.
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.putShort((short)516);
        buffer.put(error ? (byte)1 : (byte)0);

        addLog("送信:オーディット応答");
        sendData(buffer.array(), (byte)3, 200);
    }

    public void sendCardVerify() {
        // 3 + 219 = 222 bytes: the 2-byte type 513 and the 220-byte key saved from onKeyInfo, sent
        // back to the device.
        ByteBuffer buffer = ByteBuffer.allocate(3 + 219);
        buffer.putShort((short)513);
        buffer.put(keyStore.getKey());

        addLog("送信:カードデータVERIFY");
        sendData(buffer.array(), (byte)3, 2000);
    }

    public boolean sendRssiThreshold(byte value) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.putShort((short)769);
        buffer.put(value);

        addLog("送信:RSSI閾値");
        sendData(buffer.array(), (byte)3, 200);

        return true;
    }

    /**
     * Returns the device to connect to, or null to keep scanning. statusFlag is added to the
     * threshold as a per-device offset. For example, with rssiTh -80 and statusFlag 5 the limit is
     * -75, so an RSSI of -70 passes and -78 does not.
     */
    @Override
    protected BleTransferService.DeviceInfo parseScanRecord(byte[] scanRecord, int rssi) {
        DeviceInfo info = super.parseScanRecord(scanRecord, rssi);

        if (info != null) {
            String msg = String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d", info.deviceType, info.deviceId, info.statusFlag, rssi);
            Log.d(TAG, msg);
            addLog(msg);

            addLog(String.format(Locale.US, "rssiTh:%d, commonRssiTh:%d", rssiTh, commonRssiTh));

            if (callback == recvCallback) {
                // Receive mode accepts only a device whose normalized type is 0xff and whose id is
                // the requested room.
                if (rssiTh + info.statusFlag <= rssi &&
                        Alv2Key.LevelCode.normalize(info.deviceType) == 0xff &&
                        info.deviceId == recvRoomId) {
                    return info;
                }
            }
            else if (callback == setRssiCallback) {
                if (rssiTh + info.statusFlag <= rssi &&
                        Alv2Key.LevelCode.normalize(info.deviceType) != 255) {
                    return info;
                }
            }
            else {
                // Key-presenting mode handles two groups. Devices of normalized type 2 or raw type
                // 250 must also match a room of the key. Any other type except 255 needs only the
                // signal limit.
                if (Alv2Key.LevelCode.normalize(info.deviceType) == 2 || info.deviceType == 250) {
                    if (rssiTh + info.statusFlag <= rssi) {
                        boolean match = false;
                        // Type 250 requires an exact, nonzero room id on the key. The other type
                        // accepts any device when the key's room is 0, and otherwise accepts the
                        // key's room or any of its extra rooms.
                        if (info.deviceType == 250) {
                            if (keyEntry.getRoomId() != 0 && keyEntry.getRoomId() == info.deviceId) {
                                match = true;
                            }
                        }
                        else {
                            if (keyEntry.getRoomId() == 0 || keyEntry.getRoomId() == info.deviceId) {
                                match = true;
                            } else {
                                for (long id : keyEntry.getRoomIds()) {
                                    if (info.deviceId == id) {
                                        match = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (match) {
                            scanCount = 2;
                            return info;
                        }
                        else {
                            // Records that a device of a matching type was in range but for
                            // another room, so onCleanup can report 250 if the scan ends without a
                            // match.
                            scanCount = 1;
                        }
                    }
                }
                else if (info.deviceType != 255) {
                    int limit;
                    // Type 0 devices are checked against commonRssiTh and all other types against
                    // rssiTh, each plus the device offset.
                    if (info.deviceType == 0) {
                        limit = commonRssiTh + info.statusFlag;
                    }
                    else {
                        limit = rssiTh + info.statusFlag;
                    }

                    if (limit <= rssi) {
                        scanCount = 2;
                        return info;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Receive mode: after the key exchange the device sends key info and then attachment data.
     * Once the room id is verified, the key is echoed back; on a status-0 result the key is stored
     * and the link is closed after a delay.
     */
    private PacketHandler recvCallback = new PacketHandler() {
        @Override
        public void onConnected() {
            String mac = getDeviceAddress();
            addLog("CONNECTED-PC:" + mac);
            startKeyExchange();
        }

        @Override
        public void onEcdhResponse(byte[] data, int size) {
            if (!handleEcdhResponse(data, size)) {
                addLog("鍵交換失敗");
                disconnectOrStop();
            }
        }

        @Override
        public void onKeyInfo(byte[] data, int size) {
            // Needs at least 222 bytes, the 2-byte type plus 220 bytes of key. The key is stored
            // at once, before verification, because sendCardVerify and computeValidUntil read it
            // back from keyStore. Shorter packets are ignored without disconnecting.
            if (220 <= size - 2) {
                challengeData = new byte[220];
                System.arraycopy(data, 2, challengeData, 0, challengeData.length);

                keyStore.setKey(challengeData);
                keyStore.save(Alv2Service.this);
            }
        }

        @Override
        public void onAttData(byte[] data, int size) {
            if (120 <= size - 2) {
                responseData = new byte[120];
                System.arraycopy(data, 2, responseData, 0, responseData.length);
            }

            // Arriving before the key info, or too short to fill responseData, ends the session.
            if (challengeData == null || responseData == null) {
                addLog("不正な順序でコマンドを受信");
            }
            else if (verifyChallenge(challengeData, responseData)) {
                sendCardVerify();
                return;
            }
            else {
                // Room mismatch: command 5 is written with no payload before the session closes.
                writeCommand((short)5, null);
            }

            disconnectOrStop();
        }

        @Override
        public void onAuthResult(byte[] data, int size) {
            if (challengeData == null || responseData == null) {
                addLog("onAuthRes 不正な順序でコマンドを受診");
                disconnectOrStop();
                return;
            }
            if (size < 3) {
                addLog("onAuthRes 不正なコマンドを受診");
                disconnectOrStop();
                return;
            }

            // A nonzero status is logged and the handler returns without changing resultCode or
            // disconnecting.
            if (data[2] != 0) {
                addLog(String.format("onAuthRes ERROR:res=%02x", data[2]));
                return;
            }

            addLog("onAuthRes Success:00");
            // Storing needs both the key saved in keyStore and the attachment data. Its result
            // becomes the key id that onCleanup broadcasts along with resultCode 0.
            recvResult = computeValidUntil(keyStore.getKey(), responseData);
            resultCode = 0;
            sendMntBroadcast(111, 0);
            waitDisconnect(500);
        }
    };

    /**
     * Key-presenting mode, with step tracking the position in the exchange: session setup (cached
     * or fresh), optional ATT data, card data, optional audit replies, then the auth result and an
     * optional key save.
     */
    private PacketHandler authCallback = new PacketHandler() {
        private KeyStep step;

        @Override
        public void onConnected() {
            String mac = getDeviceAddress();
            addLog("CONNECTED MAC=" + mac);

            // A cached record is looked up by MAC only when caching is on. It lets the session
            // skip a fresh key exchange.
            keyRecord = null;
            if (mac != null && useCache) {
                keyRecord = loadKeyRecord(mac);
            }

            if (keyRecord != null) {
                step = KeyStep.KEY_LOAD_REQ;
                requestKeyLoad(keyRecord.getCreated());
            }
            else {
                step = KeyStep.KEY_EX_REQ;
                if (!startKeyExchange()) {
                    disconnectOrStop();
                }
            }
        }

        @Override
        public void onEcdhResponse(byte[] data, int size) {
            if (handleEcdhResponse(data, size)){
                // A device whose normalized type is 250 first receives ATT data; onTxEnd then
                // sends the card data. Other devices receive card data at once.
                if (Alv2Key.LevelCode.normalize(foundDevice.deviceType) == 250) {
                    step = KeyStep.KEY_ATT_DATA;
                    sendAttData();
                }
                else {
                    step = KeyStep.KEY_DATA;
                    sendCardData();
                }
            }
            else {
                addLog("鍵交換失敗");
                disconnectOrStop();
            }
        }

        @Override
        public void onKeyLoadResponse(byte[] data, int size) {
            if (handleKeyLoadResponse(data, size)){
                if (Alv2Key.LevelCode.normalize(foundDevice.deviceType) == 250) {
                    step = KeyStep.KEY_ATT_DATA;
                    sendAttData();
                }
                else {
                    step = KeyStep.KEY_DATA;
                    sendCardData();
                }
            }
            else {
                // If the cached record is rejected, it is dropped and a full key exchange runs
                // instead, so keyRecord stays null for the rest of this session.
                keyRecord = null;
                step = KeyStep.KEY_EX_REQ;

                startKeyExchange();
            }
        }

        @Override
        public void onTxEnd() {
            addLog("onTxEnd");
            switch (step) {
                case KEY_ATT_DATA:
                    step = KeyStep.KEY_DATA;
                    sendCardData();
                    break;

                case KEY_SAVE:
                    finishKeySave();
                    break;
            }
        }

        // The save request was made while keyRecord was null, so saveKeyRecord runs only if
        // keyRecord has been set by the time this send finishes.
        protected void finishKeySave() {
            if (keyRecord != null) {
                saveKeyRecord(keyRecord);
            }
            disconnectOrStop();
        }

        @Override
        public void onAuthResult(byte[] data, int size) {
            if (size < 3) {
                addLog("onAuthRes:lengthError");
                disconnectOrStop();
                return;
            }
            // Status 0 counts as a use of the key. It records which device and when, for the base
            // class's lastDeviceId and lastDetectTime.
            if (data[2] == 0) {
                addLog("onAuthRes: Success:00");

                keyStore.setIndex(keyStore.getIndex() + 1);
                lastDeviceId = foundDevice.deviceId;
                lastDetectTime = new Date();

                if (Alv2Key.LevelCode.normalize(foundDevice.deviceType) == 2) {
                    // For a type 2 device with caching on and no cached record, a key save is
                    // requested first. The disconnect is deferred to onTxEnd, which reaches
                    // finishKeySave through the KEY_SAVE step.
                    if (useCache && keyRecord == null) {
                        resultCode = data[2];
                        step = KeyStep.KEY_SAVE;

                        requestKeySave(keyEntry.getCheckOut());
                        return;
                    }
                }

                resultCode = data[2];
            }
            else if (data[2] == 1) {
                // Status 1 must be at least 20 bytes: the outcome code is taken from byte 4 and
                // the 16-byte status payload starting there is stored.
                if (20 <= size) {
                    addLog(String.format("onAuthRes: res=%02x", data[4]));

                    keyStore.setIndex(keyStore.getIndex() + 1);

                    resultCode = data[4];
                    handleKeyPayload(data);
                }
                else {
                    addLog("onAuthRes:lengthError");
                }
            }
            else {
                addLog("onAuthRes:lengthError");
            }
            disconnectOrStop();
        }

        @Override
        public void onAuditRequest(byte[] data, int size) {
            // Replies to each audit record whether it was stored. AUDIT_RES makes the following
            // onTxEnd do nothing, so the session continues.
            boolean saved = parseRecord(data);
            step = KeyStep.AUDIT_RES;
            sendAuditResponse(!saved);
        }
    };

    /**
     * Threshold mode: after the key exchange it sends the one-byte threshold, and when that send
     * completes it reports success and disconnects.
     */
    private PacketHandler setRssiCallback = new PacketHandler() {
        private RssiStep step;

        @Override
        public void onConnected() {
            String mac = getDeviceAddress();
            addLog("CONNECTED-PC:" + mac);

            step = RssiStep.KEY_EX_REQ;
            startKeyExchange();
        }
        @Override
        public void onEcdhResponse(byte[] data, int size) {
            if (handleEcdhResponse(data, size)){
                step = RssiStep.SET_RSSI;
                sendRssiThreshold(setRssiValue);
            }
            else {
                addLog("鍵交換失敗");
                disconnectOrStop();
            }
        }
        @Override
        public void onTxEnd() {
            switch (step) {
                case SET_RSSI:
                    finishRssi();

                default:
                    break;
            }
        }

        protected void finishRssi() {
            // Reaching here means the threshold was sent; onCleanup then broadcasts notify type
            // 102 with 0.
            resultCode = 0;
            addLog("RSSI設定完了");
            disconnectOrStop();
        }
    };
}

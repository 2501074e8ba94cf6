package com.zallania.alv2core.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.uecc.UEccUtility;

import app.store.db.Alv2KeyDbHelper;
import app.store.db.AesKey;
import app.store.db.TempKeyStore;
import app.store.db.TimedMessage;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Receives scan results directly through the LeScanCallback interface. Every protocol variable is
 * an instance field that GATT callbacks, the Timer thread and the public request methods all read
 * and write.
 */
public class BleTransferService extends Service implements BluetoothAdapter.LeScanCallback {
    protected static final String TAG = BleTransferService.class.getSimpleName();
    // BLE service and data characteristics
    private final static UUID SERVICE_UUID = UUID.fromString("");
    private final static UUID NOTIFY_CHAR_UUID = UUID.fromString("");
    private final static UUID WRITE_CHAR_UUID = UUID.fromString("");
    private final static UUID CCCD_UUID = UUID.fromString("");
    /**
     * Read by onLeScan to skip a device id seen again within 10 s. The initial -1 and the epoch
     * Date make no device count as recently seen. Because both are static, every instance of the
     * service shares them.
     */
    protected static long lastDeviceId = -1;
    protected static Date lastDetectTime = new Date(0);
    private final SecureRandom random = new SecureRandom();
    /**
     * Reference point for every timer timeout. Each step that starts a new wait resets it, so the
     * timeouts measure time since the last progress rather than since the state was entered.
     */
    protected Date lastActionTime;
    /**
     * Updated on every write completion. sendData and the WAIT_TX timer case start a transmission
     * only once more than 80 ms have passed since this time.
     */
    protected Date lastWriteTime;
    protected String[] filterAddresses;
    private BluetoothGatt gatt;
    protected UEccUtility eccUtility = new UEccUtility();
    // rx/tx buffer
    protected ArrayList<TimedMessage> logEntries;
    protected TempKeyStore sessionStats;
    protected DeviceInfo foundDevice;
    /**
     * When 0, each data-write completion sends the next packet at once. When nonzero, the TX timer
     * case sends the next packet only after txTimeout ms without activity and with no write
     * pending. Only onCreate sets it here, to 0.
     */
    protected int txTimeout;
    /**
     * Selects the write type for command frames only; data packets are always written without
     * response. setupGatt resets it to false on each connection.
     */
    protected boolean writeWithResponse;
    /**
     * The 16-byte AES key used for type 3 payloads. It is filled from the first 16 bytes of the
     * ECDH secret or from a stored key record.
     */
    protected byte[] sharedKey;
    protected boolean secureReady;
    protected int scanCount;
    protected AesKey keyRecord;
    protected int retryCount;
    protected ConnectionState state;
    /**
     * Sequence number of the next packet to write. Packet 0 is the header packet; packet n≥1
     * carries payload bytes starting at offset 16+(n-1)*19, so packet 2 starts at 35.
     */
    private int txSeq;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private Timer timer;
    private int scanDuration;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattDescriptor cccdDescriptor;
    /**
     * Both buffers are allocated in setupGatt. sendData later replaces txBuffer with the outgoing
     * payload, while rxBuffer stays a 282-byte reassembly area.
     */
    private byte[] rxBuffer;
    private byte[] txBuffer;
    private byte rxType;
    private byte txType;
    /**
     * Total payload length announced by the last accepted header frame. The RX logic compares it
     * against the bytes collected so far to detect completion.
     */
    private int rxLength;
    /**
     * Highest continuation sequence accepted in the RX state, used to spot duplicate and skipped
     * packets.
     */
    private int rxSeq;
    /**
     * Set just before each data-packet write and cleared in its completion callback. In paced mode
     * (txTimeout nonzero) the timer will not issue another packet while it is true.
     */
    private boolean writePending;
    /**
     * Milliseconds to wait in TX_END for a reply before the whole message is resent from sequence
     * 0. It is taken from the timeout argument of sendData.
     */
    private int ackTimeout;
    /**
     * Set by startKeyExchange and consumed by handleEcdhResponse in computeSharedSecret, so the
     * key exchange request must come before its response is handled.
     */
    private byte[] localPrivateKey;
    /**
     * Delay in milliseconds that the WAIT_DISC timer case waits before calling disconnectGatt.
     */
    private int disconnectDelay;
    /**
     * Created once in onCreate and reused by aesCrypt, which re-initialises it on every call.
     */
    private Cipher cipher;

    /**
     * Validates a raw notification before onReceivePacket copies it. Header frames (first byte 0)
     * need at least 4 bytes, and continuation frames need at least 2. Returning false makes the
     * caller disconnect; on oversize or undersize content the method first writes command 0x15
     * with error byte 5.
     */
    private boolean checkFrame(byte data[]) {
        if (data == null || data.length < 1) {
            return false;
        }

        // 最初のパケットの判定
        if (data[0] == 0) {
            if (data.length < 4) {
                addLog("invalid frame");
                return false;
            }
        } else {
            if (data.length < 2) {
                addLog("invalid frame");
                return false;
            }
        }

        // フレーム内容チェック
        if (data[0] == 0) {
            byte type= data[1];
            int length = (int)ByteUtil.readUInt(data,2,2);

            if (282 < length) {
                addLog("data too large");
                // 転送異常ACKを送信
                writeCommand((short) 0x15, new byte[]{0x05});
                return false;
            }
            if (type == 0x03 && length < 32) {
                addLog("enc data too short");
                // 転送異常ACKを送信
                writeCommand((short) 0x15, new byte[]{0x05});
                return false;
            }
            if (length == 0) {
                addLog("data too short");
                // 転送異常ACKを送信
                writeCommand((short) 0x15, new byte[]{0x05});
                return false;
            }
            if (type == 0x00) {
                if (data.length - 4 < length) {
                    addLog("frame length error");
                    return false;
                }
            } else if (282 < data.length - 4) {
                addLog("recv buffer over");
                // 転送異常ACKを送信
                writeCommand((short) 0x15, new byte[]{0x05});
                return false;
            }
        } else {
            // For a continuation frame with sequence s, the last byte would land at
            // 16+(s-1)*19+(len-1). For example, s=14 with 19 data bytes gives 16+19+13*19=282 and
            // passes, while s=15 with a single data byte gives 16+1+14*19=283 and is rejected. A
            // byte value of 0x80 or above reads as negative and is rejected too.
            if (data[0] < 0 || 282 < 16 + (data.length - 1) + (data[0] - 1) * 19) {
                addLog("recv buffer over");
                // 転送異常ACKを送信
                writeCommand((short) 0x15, new byte[]{0x05});
                return false;
            }
        }
        return true;
    }


    /**
     * Builds a fresh callback for each connectGatt call. All of its methods drive the same state
     * fields as the timer task.
     */
    private BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                addLog("notify:" + ByteUtil.toHex(characteristic.getValue()));
                onReceivePacket(characteristic.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Every write completion is timestamped, including command writes, so that the
                // next message keeps the 80 ms gap.
                lastWriteTime = new Date();
                switch (state) {
                    // RX_END means the 0x06 command sent after a complete reception has finished
                    // writing. The state becomes IDLE before onReceiveEnd runs, so a subclass can
                    // reply immediately with sendData, which only accepts IDLE. A failed write
                    // skips delivery and only logs.
                    case RX_END:
                        String msg= "";
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            lastActionTime = new Date();
                            setState(ConnectionState.IDLE);
                            if (rxType == 3) {
                                // 受信復号化
                                if (rxLength - 32 < 0 || rxLength % 16 != 0) {
                                    msg = "暗号文:受信データ異常";
                                } else {
                                    // IV 16bytes
                                    byte iv[] = new byte[16];
                                    // data n*16bytes
                                    byte data[] = new byte[rxLength - 16];
                                    System.arraycopy(rxBuffer, 0, iv, 0, 16);
                                    System.arraycopy(rxBuffer, 16, data, 0, rxLength - 16);
                                    addLog(String.format("", ByteUtil.toHexRange(rxBuffer, 0, rxLength)));

                                    // The decrypted payload is reported to onReceiveEnd as type 2
                                    // with its own length, not as type 3.
                                    byte[] decrypted = aesCrypt(false, sharedKey, iv, data);
                                    if (decrypted != null) {
                                        onReceiveEnd((byte) 2, decrypted, decrypted.length);
                                        break;
                                    } else {
                                        msg = "暗号文:復号化失敗";
                                    }
                                }
                            } else {
                                onReceiveEnd(rxType, rxBuffer, rxLength);
                                break;
                            }
                        }
                        addLog(msg);
                        break;
                    // txSeq already points past the packet just written. A failed write steps it
                    // back so the same packet is sent again. The test asks whether bytes remain
                    // after that packet: for a 40-byte buffer, txSeq 2 gives 35<40 and another
                    // packet goes out, while txSeq 3 gives 54≥40 and the state moves to TX_END.
                    case TX:
                        if (status != BluetoothGatt.GATT_SUCCESS){
                            addLog("データ送信失敗：RETRY");
                            txSeq--;
                        }
                        // データ送信中の場合、次パケットを送信
                        if ((txSeq - 1) * 19 + 16 < txBuffer.length) {
                            lastActionTime = new Date();
                            writePending = false;
                            // With txTimeout 0 the chain runs write-to-write; otherwise the TX
                            // timer case sends the next packet once the pacing delay passes.
                            if(txTimeout==0)
                                writeNextPacket();
                        } else {
                            // 最後のパケットであればTX_ENDのstateに変更
                            writePending = false;
                            lastActionTime = new Date();
                            setState(ConnectionState.TX_END);
                        }
                        break;
                }
            }

            // センサとの接続発生
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {
                super.onConnectionStateChange(gatt, status, newStatus);
                addLog(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newStatus));
                try {
                    if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                        // service.discoverServicesが呼ばれる
                        // 通知をenableにするのはonServicesDiscoveredの中で
                        addLog("");
                        sessionStats.setMode(sessionStats.getMode() + 1);
                        if (state==ConnectionState.WAIT_CONNECT) {
                            retryCount = 0;
                            lastActionTime = new Date();
                            BleTransferService.this.gatt = gatt;
                            setState(ConnectionState.INIT_GATT);
                            addLog("Discover SV");
                            sendMntBroadcast(2, 0);
                            gatt.discoverServices();
                        } else {
                            stopSelf();
                        }
                    } else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                        addLog("");
                        setState(ConnectionState.DISC);
                        if(notifyCharacteristic != null){
                            gatt.setCharacteristicNotification(notifyCharacteristic, false);
                        }
                        gatt.close();
                        BleTransferService.this.gatt = null;
                        stopSelf();
                    }
                }catch (Exception e){
                    addLog(Log.getStackTraceString(e));
                }
            }

            // サービス検索完了コールバック
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    if (service != null) {
                        addLog("サービス検索完了");
                        notifyCharacteristic = service.getCharacteristic(NOTIFY_CHAR_UUID);
                        writeChar = service.getCharacteristic(WRITE_CHAR_UUID);
                        if (notifyCharacteristic == null || writeChar == null) {
                            addLog("TX-RX Characteristics無し");
                            refreshGattCache(gatt);
                            disconnectOrStop();
                            return;
                        }
                        setupGatt();
                    } else {
                        addLog("ACMEサービスなし");
                        refreshGattCache(gatt);
                        disconnectOrStop();
                    }
                } else {
                    addLog("discover失敗");
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (state == ConnectionState.WAIT_UPDATE_CCCD) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setState(ConnectionState.IDLE);
                        onReady();
                    } else {
                        if (retryCount++ < 10) {
                            refreshGattCache(gatt);
                            enableNotification();
                        } else {
                            addLog("update cccd retry over");
                            disconnectOrStop();
                        }
                    }
                }
            }
        };
    }

    //// ギャット処理
    // パケット数の取得
    private int getPacketCount() {
        // 最初のパケットの16バイト分の数を抜いて計算
        if (txBuffer.length <= 16) {
            return 0;
        }
        return (txBuffer.length - 16) / 19;
    }
    /**
     * Prepares reassembly buffers and finds the CCCD descriptor. If the descriptor is missing, it
     * refreshes the cache and rediscovers services, which leads back here, up to 10 times using
     * the shared retryCount, then disconnects.
     */
    private void setupGatt() {
        // 受信バッファ設定
        rxBuffer = new byte[282];
        txBuffer = new byte[256];

        // 通知設定
        cccdDescriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
        writeWithResponse = false;
        if (cccdDescriptor != null) {
            retryCount = 0;
            lastActionTime = new Date();
            enableNotification();
        } else {
            String msg="";
            if (retryCount++ < 10) {
                if (refreshGattCache(gatt)) {
                    gatt.discoverServices();
                    return;
                }
                else {
                    msg = "gatt refresh error";
                }
            } else {
                msg = "discover retry over";
            }
            addLog(msg);
            disconnectOrStop();
        }
    }
    // Refresh device cache
    private boolean refreshGattCache(BluetoothGatt gatt) {
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                boolean refreshed = ((Boolean) method.invoke(gatt)).booleanValue();
                addLog("refresh GATT DB:" + refreshed);
                return refreshed;
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    //// 転送処理
    // 次回転送データ書き込み
    private void writeNextPacket() {
        if (gatt == null) {
            return;
        }

        try {
            byte[] pendingData = txBuffer;
            int seq = txSeq++;

            int len;
            if (seq == 0) {
                len = 16;
                if(len >= pendingData.length)
                    len = pendingData.length;
                // 最初のパケット:header=4bytes
                byte data[] = new byte[len + 4];

                data[0] = 0;
                data[1] = txType;
                ByteUtil.writeUInt(data, 2, pendingData.length, 2);

                System.arraycopy(pendingData, 0, data, 4, len);
                addLog("write:0:" + ByteUtil.toHex(data));

                // Marked pending before the write so the paced timer cannot overlap it; the write
                // callback clears it.
                writePending = true;
                writeChar.setValue(data);
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(writeChar);
                return;
            } else {
                len = 19;
                int offset = (seq - 1) * 19 + 16; // 19bytes
                int remaining = pendingData.length - offset;
                if(len > remaining)
                    len = remaining;
                // 2個目以降のパケット：1モードコード＋19bytes
                byte data[] = new byte[len + 1];
                // The sequence is stored as one byte. checkFrame on the receiving side rejects
                // byte values of 0x80 and above, and its size limit keeps sequences small.
                data[0] = (byte) seq;
                System.arraycopy(pendingData, offset, data, 1, len);

                addLog("write:" + seq + ":" + ByteUtil.toHex(data));

                writePending = true;
                writeChar.setValue(data);
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(writeChar);
            }
        } catch (Exception e) {
            addLog(Log.getStackTraceString(e));
        }
    }

    // デバイス検出通知ブロードキャスト送信
    private void broadcastDeviceFound(int RSSIValue) {
        // Notifies listeners of the maintenance action with notify type 1 and the RSSI of a
        // matching advertisement.
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", 1);
        intent.putExtra("", RSSIValue);
        sendBroadcast(intent);
    }

    // タイムスタンプ付きログ表示
    protected void addLog(String message) {
        // Appends a timestamped entry to the in-memory list shared with sessionStats; nothing is
        // written to logcat here.
        TimedMessage record = new TimedMessage(new Date(), message);
        logEntries.add(record);
    }

    /**
     * Below API 23 this is always true; otherwise it checks the coarse location permission of this
     * package.
     */
    public boolean hasLocationPermission() {
        return Build.VERSION_CODES.M > Build.VERSION.SDK_INT ||
                getPackageManager().checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName())
                        == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("TrulyRandom")
    public byte[] aesCrypt(boolean isCrypt, byte[] key, byte iv[], byte[] data) {
        try {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            IvParameterSpec ips = new IvParameterSpec(iv);
            if (isCrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, sks, ips);
                return cipher.doFinal(data);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, sks, ips);
                return cipher.doFinal(data);
            }
        } catch (Exception e) {
            addLog(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Chooses a graceful GATT disconnect whenever a link may exist (any state other than DISC or
     * SCAN); otherwise it stops the service directly. The scan-timeout path calls stopScan first,
     * which switches to DISC, so it ends in stopSelf.
     */
    public void disconnectOrStop() {
        // 切断・サービス停止
        if (state != ConnectionState.DISC &&
                state != ConnectionState.SCAN) {
            disconnectGatt();
        } else {
            stopSelf();
        }
    }

    /**
     * Enters WAIT_STOP and requests a disconnect. The disconnect callback then stops the service,
     * and if no callback arrives within 4 s the timer stops it. Exceptions from the stack are
     * swallowed so teardown continues.
     */
    public void disconnectGatt() {
        lastActionTime = new Date();
        setState(ConnectionState.WAIT_STOP);
        if (gatt != null) {
            try {
                if (notifyCharacteristic != null) {
                    gatt.setCharacteristicNotification(notifyCharacteristic, false);
                    notifyCharacteristic = null;
                }
                gatt.disconnect();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Defers the disconnect: the WAIT_DISC timer case calls disconnectGatt once millis have passed
     * since this call.
     */
    public void waitDisconnect(int millis) {
        lastActionTime = new Date();
        disconnectDelay = millis;
        setState(ConnectionState.WAIT_DISC);
    }

    /**
     * Walks advertising structures of the form [length][type][data], where length counts the type
     * byte plus the data. A type 0x07 entry of length 17 holds a 128-bit UUID in little-endian
     * order. A type 0xFF entry of length 7 holds a device type byte, a 4-byte id and a status
     * byte. A result is returned, and a broadcast sent, only if both entries were found.
     */
    protected DeviceInfo parseScanRecord(byte[] data, int RSSIValue) {
        int index = 0;
        DeviceInfo di = null;
        boolean isSvFound = false;
        while (index < data.length) {
            int length = data[index++] & 0xFF;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            // UUID check
            if (data[index] == 0x07 && length == 17 && index + length <= data.length) {
                index++;
                // check if UUID matches
                ByteBuffer bb = ByteBuffer.allocate(16);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(data, index, 16);
                // In little-endian layout the high 64 bits of the UUID sit in bytes 8 to 15 and
                // the low 64 bits in bytes 0 to 7, so the halves are read in that order.
                long d1 = bb.getLong(8);
                long d2 = bb.getLong(0);
                UUID deviceUuid = new UUID(d1, d2);
                if (deviceUuid.equals(SERVICE_UUID)) {
                    isSvFound = true;
                }
                index += 16;
            } else if (data[index] == (byte) 0xFF && length == 7 && index + length <= data.length) {
                index++;
                // manufacturer data segment
                di = new DeviceInfo();
                di.deviceType = (int) ByteUtil.toUnsigned(data[index++]);
                di.deviceId = ByteUtil.readUInt(data, index, 4);
                index += 4;
                di.statusFlag = data[index++];
            } else {
                // move to next type position
                index+=length;
            }
        }
        if(isSvFound && di!=null) {
            broadcastDeviceFound(RSSIValue);
            return di;
        }
        return null;
    }

    /**
     * Returns the MAC of the connected device, or null when there is no gatt or device.
     */
    protected String getDeviceAddress(){
        String address=null;
        if(gatt!=null && gatt.getDevice()!=null){
            address= gatt.getDevice().getAddress();
        }
        return address;
    }

    /**
     * Lazily obtains the manager and adapter, and must succeed before startScan can use
     * bluetoothAdapter. It returns false when the adapter is off. On API 23 and later it also
     * returns false, without logging, when neither the GPS nor the network location provider is
     * enabled.
     */
    public boolean isBluetoothReady() {
        String message = null;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                message = "Unable to initialize BluetoothManager.";
            }
        }
        if (message == null && bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                message = "Unable to obtain a BluetoothAdapter.";
            }
        }

        if(message!=null) {
            addLog(message);
            return false;
        }
        if(bluetoothAdapter.isEnabled()){
            if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT ) {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return false;
                }
            }
            return true;
        }
        message = "bluetooth adapter is off";
        addLog(message);
        return false;
    }

    /**
     * Opens a helper for each lookup and closes it in finally. The returned record is whatever
     * findByMac yields for the address.
     */
    protected AesKey loadKeyRecord(String address) {
        // 鍵情報を読み込み
        Alv2KeyDbHelper helper = new Alv2KeyDbHelper(this);
        try {
            AesKey keyRecord = AesKey.findByMac(helper.getReadableDatabase(), address);
            return keyRecord;
        } finally {
            helper.close();
        }
    }

    // ECDH応答受信処理
    public boolean handleEcdhResponse(byte data[], int length) {
        String msg = "";
        addLog("");
        if (41 <= length) {
            byte publicKey[] = new byte[40];
            byte secret[] = new byte[20];
            // RSPコード
            ByteBuffer bb = ByteBuffer.wrap(data, 0, 41);
            // RSPコード読み飛ばし
            bb.get();
            // 公開鍵取得
            bb.get(publicKey);
            // 共有鍵生成
            if (eccUtility.computeSharedSecret(
                    publicKey,
                    localPrivateKey,
                    secret)) {
                addLog("ecdh secret:" + ByteUtil.toHex(secret));
                // 共通鍵設定
                sharedKey = new byte[16];
                System.arraycopy(secret, 0, sharedKey, 0, sharedKey.length);
                // 通知設定
                secureReady = true;
                return true;
            } else {
                // 鍵交換失敗
                addLog("ecdh failed!");
                secureReady = false;
                return false;
            }
        } else {
            msg = "invalid format";
        }
        addLog(msg);
        return false;
    }

    // 鍵ロード応答処理
    public boolean handleKeyLoadResponse(byte data[], int length) {
        String msg = "";
        if (9 <= length) {
            addLog("受信:鍵ロード応答:" + data[1]);
            if (data[1] != 0) {
                return false;
            }
            long localExpireSec = this.keyRecord.getCreated().getTime() / 1000;
            long recvExpireSec = ByteUtil.readInt32(data, 2);
            addLog(String.format(Locale.US, "s/n store:%d-recv:%d", localExpireSec, recvExpireSec));
            boolean isValid = (recvExpireSec == localExpireSec);

            int localSum = 0;
            for (byte b : this.keyRecord.getKey()) {
                localSum += ByteUtil.toUnsigned(b);
            }
            int recvSum = (int) ByteUtil.readInt32(data, 6);
            addLog(String.format(Locale.US, "sum store:%d-recv:%d", localSum, recvSum));

            isValid &= (localSum == recvSum);

            if (isValid) {
                this.secureReady = true;
                this.sharedKey = this.keyRecord.getKey();
                return true;
            }
        } else {
            msg = "invalid format";
        }
        addLog(msg);
        return false;
    }

    // 送信パケット通知受信処理
    public void onReceivePacket(byte data[]) {
        if (!checkFrame(data)) {
            disconnectOrStop();
            return;
        }

        int index = 0, rxIndex = 0;
        byte mode = data[index];
        if (mode == 0) {
            byte type = data[1];
            int length = (int) ByteUtil.readUInt(data, 2, 2);
            index = 4;
            if (type == 0) {
                byte recvData[] = new byte[length];
                System.arraycopy(data, index, recvData, 0, length);
                onReceiveEnd((byte) 0, recvData, length);
                return;
            } else {
                if (this.state== ConnectionState.IDLE || this.state== ConnectionState.RX) {
                    this.rxType = type;
                    this.rxLength = length;
                }
            }
        } else {
            rxIndex = 16 + (mode - 1) * 19;
            index = 1;
        }

        switch (state) {
            // The data is copied before the sequence check. A continuation frame arriving while
            // IDLE is out of order, so the peer gets 0x15 with no data. If the header frame
            // already holds the whole payload, the state becomes RX_END and 0x06 is written;
            // delivery happens when that write completes.
            case IDLE:
                // 受信データ保持
                System.arraycopy(data, index, rxBuffer, rxIndex, data.length - index);
                if (mode != 0) {
                    addLog("invalid sequence");
                    writeCommand((short) 0x15, new byte[]{});
                    break;
                }
                // データ長に達したら受信完了
                if (rxLength <= data.length - index) {
                    lastActionTime = new Date();
                    setState(ConnectionState.RX_END);
                    writeCommand((short) 0x06, null);
                    return;
                }

                rxSeq = 0;
                retryCount = 0;
                lastActionTime = new Date();
                setState(ConnectionState.RX);
                break;
            // A repeated sequence is ignored; its bytes land on the same offsets. A gap of more
            // than one sequence gets 0x15 so the peer can resend. Completion is reached when
            // offset plus frame bytes covers rxLength; for rxLength 40 that happens with sequence
            // 2 at offset 35 carrying 5 bytes.
            case RX:
                // 受信データ取り込み・ACK送信
                System.arraycopy(data, index, rxBuffer, rxIndex, data.length - index);
                if (mode <= rxSeq) {
                    Log.d(TAG, "same seq RX");
                    break;
                }

                if (rxSeq + 1 < mode) {
                    // 異常
                    addLog("RX seq error");
                    lastActionTime = new Date();
                    writeCommand((short) 0x15, new byte[]{});
                    break;
                }

                if (rxLength <= data.length - index + rxIndex) {
                    // 受信完了
                    rxSeq = mode;
                    lastActionTime = new Date();
                    setState(ConnectionState.RX_END);
                    writeCommand((short) 0x06, null);
                    return;
                }
                rxSeq = mode;
                lastActionTime = new Date();
                break;
            // Data arriving while this side is sending abandons the send. The link returns to IDLE
            // and the peer gets 0x15.
            case WAIT_TX:
                addLog("DATA on WAIT_TX");
                setState(ConnectionState.IDLE);
                writeCommand((short) 0x15, new byte[]{});
                break;
            case TX:
                addLog("DATA on TX");
                setState(ConnectionState.IDLE);
                writeCommand((short) 0x15, new byte[]{});
                break;
            case TX_END:
                addLog("DATA on TX_END");
                setState(ConnectionState.IDLE);
                writeCommand((short) 0x15, new byte[]{});
                break;
        }
    }
    /**
     * The base implementation only logs the reassembly buffer. Subclasses override it to act on
     * the type, data and length passed in.
     */
    protected void onReceiveEnd(byte type, byte data[], int length) {
        addLog("recv end:" + ByteUtil.toHexRange(rxBuffer, 0, rxLength));
    }
    /**
     * Reads a 16-bit code at offset 0. Code 0x05 is counted in sessionStats. In TX or TX_END, a
     * 0x15 whose data[2] is 2 sets txSeq to the sequence the peer asks for at data[3], provided it
     * is within getPacketCount; in TX_END this restarts sending. In TX_END, 0x06 completes the
     * send. Any path that breaks out of the switch disconnects.
     */
    protected void handleAck(byte data[], int length) {
        String msg = "";
        short responseCode = (short)ByteUtil.readUInt(data, 0, 2);
        if (responseCode == 0x05) {
            // 転送異常
            addLog(msg);
            sessionStats.setCount(sessionStats.getCount() + 1);
        } else {
            switch (state) {
                case TX: {
                    // 転送状態の場合
                    responseCode = (short)ByteUtil.readUInt(data, 0, 2);
                    if (responseCode != 0x15) {
                        return;
                    }
                    sessionStats.setLevel(sessionStats.getLevel() + 1);
                    addLog(msg);
                    if (data[2] != 2) {
                        // CMD_DATA以外の応答結果はエラー
                        break;
                    }
                    // 次回送信シーケンス
                    byte txSequence = data[3];
                    int maxSequence = getPacketCount();
                    if(maxSequence < txSequence){
                        // 送信可能最大シーケンス以上の場合エラー
                        writeCommand((short)0x0015, new byte[]{5});
                        break;
                    }
                    txSeq = data[3];
                    addLog("sendSequence->:" + txSeq);
                    return;
                }
                case TX_END: {
                    // 転送完了後の場合
                    responseCode = (short)ByteUtil.readUInt(data, 0, 2);
                    switch (responseCode) {
                        case 0x0015:
                            sessionStats.setLevel(sessionStats.getLevel() + 1);
                            addLog(msg);
                            if (data[2] != 2) {
                                // CMD_DATA以外の応答結果はエラー
                                break;
                            }
                            // 次回送信シーケンス
                            byte txSequence = data[3];
                            int maxSequence = getPacketCount();
                            if(maxSequence < txSequence){
                                // 送信可能最大シーケンス以上の場合エラー
                                writeCommand((short)0x0015, new byte[]{5});
                                break;
                            }
                            txSeq = data[3];
                            addLog("sendSequence->:" + txSeq);

                            // パケット送信開始
                            lastActionTime = new Date();
                            setState(ConnectionState.TX);
                            writeNextPacket();
                            return;
                        case 0x0006:
                            // データ転送完了応答
                            lastActionTime = new Date();
                            setState(ConnectionState.IDLE);
                            onSendComplete();
                            return;
                        default:
                            return;
                    }
                    break;
                }
                default:
                    return;
            }
            // Reached only through a break, meaning an unexpected reply or an out-of-range resend
            // sequence, so the link is torn down.
            disconnectOrStop();
        }
    }
    /**
     * Called once notifications are enabled and the state is IDLE; subclasses start their exchange
     * here.
     */
    protected void onReady(){}

    /**
     * Called from onDestroy after the scan and GATT teardown have been requested.
     */
    protected void onCleanup(){
    }

    /**
     * Called after the peer answers 0x06 in TX_END, once the state is back to IDLE.
     */
    protected void onSendComplete() {}

    /**
     * Upserts by MAC: an existing row is updated, otherwise a new row is inserted. The helper is
     * closed even if the database call throws.
     */
    protected void saveKeyRecord(AesKey keyRecord) {
        Alv2KeyDbHelper helper = new Alv2KeyDbHelper(this);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            AesKey record = AesKey.findByMac(db, keyRecord.getMac());
            if (record != null) {
                keyRecord.update(db);
            } else {
                keyRecord.insert(db);
            }
            addLog("SAVE:" + keyRecord.getMac() + ":" + ByteUtil.toHex(keyRecord.getKey()));
        } finally {
            helper.close();
        }
    }
    /**
     * Returns true without doing anything unless the state is DISC. The scan uses no UUID filter,
     * so matching happens in parseScanRecord. The timer is started only when the scan starts; if
     * the scan fails, the state returns to DISC.
     */
    public boolean startScan(int millis) {
        if(state!= ConnectionState.DISC){
            return true;
        }
        addLog("スキャン開始");
        this.scanDuration = millis;
        scanCount = 0;
        lastActionTime = new Date();
        setState(ConnectionState.SCAN);
        if (bluetoothAdapter.startLeScan(null, this)) {
            startTimer();
            return true;
        } else {
            setState(ConnectionState.DISC);
            addLog("初期化異常：停止しました");
            return false;
        }
    }
    /**
     * Broadcasts the general notify action with a type and result code, logging both first.
     */
    protected void sendNotifyBroadcast(int notifyType, int result) {
        addLog(String.format(Locale.US, "sendBroadcast type=%d res=%02x", notifyType, result));
        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");
        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", result);
        sendBroadcast(intent);
    }

    // 一連の処理を外部から呼び出すための公開メソッド群

    public void sendData(byte data[], byte type, int timeout) {
        addLog(String.format("", ByteUtil.toHex(data)));
        if (state != ConnectionState.IDLE) {
            // アイドル以外の時は送信データを破棄
            return;
        }

        switch (type) {
            case 1:
                txType = 1;
                txBuffer=data;
                secureReady = false;
                break;
            case 3:
                if (!secureReady) {
                    addLog("");
                    disconnectOrStop();
                    return;
                }
                txType = 3;
                // IV 16bytesを生成
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                // dataを暗号化
                byte[] encrypted = aesCrypt(true, sharedKey, iv, data);
                // IV + data nbytesを設定
                byte[] buffer = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, buffer, 0, iv.length);
                System.arraycopy(encrypted, 0, buffer, iv.length, encrypted.length);
                txBuffer = buffer;
                break;
            default:
                txType = 2;
                txBuffer = data;
                break;
        }
        retryCount = 0;
        txSeq = 0;
        ackTimeout = timeout;
        lastActionTime = new Date();

        // Keeps at least 80 ms after the last write completion. If the link is still too recent,
        // WAIT_TX lets the timer start the send later.
        long blank=lastActionTime.getTime()-lastWriteTime.getTime();
        if(80 < blank){
            setState(ConnectionState.TX);
            writeNextPacket();
        }
        else
            setState(ConnectionState.WAIT_TX);
    }
    /**
     * generateKeyPair fills the 40-byte featureKey, which is sent, and the 20-byte buffer kept as
     * localPrivateKey. The request is code 0x01 followed by 40 bytes, 41 in all, sent as type 1
     * with a 200 ms ACK timeout. Returns true once the request has been handed to sendData.
     */
    public boolean startKeyExchange() {
        // 公開鍵を生成
        byte[] featureKey = new byte[40];
        byte[] publicKey = new byte[20];
        // 秘密鍵を保存
        localPrivateKey = publicKey;
        secureReady = false;
        if (!eccUtility.generateKeyPair(featureKey, publicKey)) {
            // 鍵生成失敗
            addLog("make key NG");
            return false;
        }

        // 要求コードを設定
        ByteBuffer data = ByteBuffer.allocate(41);
        data.put((byte) 0x01);
        data.put(featureKey);

        // データ送信
        addLog("送信:鍵交換要求");
        sendData(data.array(), (byte) 1, 200);
        return true;
    }
    /**
     * Sends code 4 followed by the date in seconds as 4 big-endian bytes; for example, 1000 s
     * after the epoch gives 00 00 03 E8. Higher bits are dropped by the byte casts.
     */
    public void requestKeyLoad(Date date) {
        // 要求コードを設定
        ByteBuffer data = ByteBuffer.allocate(5);
        data.put((byte) 4);
        long requestSec = date.getTime() / 1000;
        byte[] requestBytes = new byte[4];
        requestBytes[0] = (byte) (requestSec >> 24);
        requestBytes[1] = (byte) (requestSec >> 16);
        requestBytes[2] = (byte) (requestSec >> 8);
        requestBytes[3] = (byte) requestSec;
        data.put(requestBytes);

        // データ送信
        addLog("送信:鍵ロード要求");
        sendData(data.array(), (byte) 1, 200);
    }
    /**
     * Builds keyRecord from the connected device's MAC and the current sharedKey, and sends code 3
     * with the record's creation time in seconds. The record is kept in memory for
     * handleKeyLoadResponse; nothing is stored in the database here, as saveKeyRecord does that
     * separately.
     */
    public void requestKeySave(Date expire) {
        // mac address
        String address =getDeviceAddress();

        keyRecord = new AesKey();
        keyRecord.setMac(address);
        keyRecord.setKey(sharedKey);
        keyRecord.setExpiry(expire);

        ByteBuffer data = ByteBuffer.allocate(5);
        data.put((byte) 3);

        long requestSec = keyRecord.getCreated().getTime() / 1000;
        byte[] requestBytes = new byte[4];
        requestBytes[0] = (byte) (requestSec >> 24);
        requestBytes[1] = (byte) (requestSec >> 16);
        requestBytes[2] = (byte) (requestSec >> 8);
        requestBytes[3] = (byte) requestSec;
        data.put(requestBytes);
        addLog("送信:鍵セーブ通知");

        sendData(data.array(), (byte) 1, 200);
    }
    /**
     * Broadcasts the maintenance action with a type and result code; type 2 is sent when a
     * connection is accepted.
     */
    protected void sendMntBroadcast(int notifyType, int result) {
        addLog(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", notifyType, result));
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", result);
        sendBroadcast(intent);
    }

    //// 共通処理

    // コマンド送信
    public void writeCommand(short command, byte data[]) {
        int datalen = data != null ? data.length : 0;
        ByteBuffer bb = ByteBuffer.allocate(6 + datalen);
        bb.put((byte) 0x00);
        bb.put((byte) 0x00);
        bb.putShort((short) (2 + datalen));
        bb.putShort(command);
        if (data != null) {
            bb.put(data);
        }

        writeChar.setValue(bb.array());
        if (writeWithResponse) {
            addLog("writeRes(CMD):" + ByteUtil.toHex(bb.array()));
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            addLog("write(CMD):" + ByteUtil.toHex(bb.array()));
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        gatt.writeCharacteristic(writeChar);
    }
    /////////////////////////////////////////////
    // Timer Handling
    public void startTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Date now = new Date();
                switch (state) {
                    // If no reply arrives within ackTimeout, the whole message is resent from
                    // sequence 0, up to 10 times, and then the link is dropped.
                    case TX_END:
                        long waitTimeout = ackTimeout;
                        // ACK/NAK待ちの場合

                        // 受信指定時間経過しても未受信の場合
                        if (waitTimeout < now.getTime() - lastActionTime.getTime()) {
                            if (retryCount++ < 10) {
                                // リトライ可能の場合TX状態に戻しseq=0から開始
                                addLog("TX RETRY:" + retryCount);
                                lastActionTime = new Date();
                                txSeq = 0;
                                setState(ConnectionState.TX);
                                writeNextPacket();
                                return;
                            }
                            addLog("ack timeout");
                            disconnectOrStop();
                        }
                        break;
                    // In paced mode, the next packet goes out after txTimeout ms of inactivity
                    // with no write pending, while bytes remain to send.
                    case TX:
                        if(0!=txTimeout) {
                            if(txTimeout < now.getTime() - lastActionTime.getTime() && !writePending){
                                if ((txSeq - 1) * 19 + 16 < txBuffer.length) {
                                    writeNextPacket();
                                }
                            }
                        }
                        break;
                    case SCAN:
                        if (scanDuration < now.getTime() - lastActionTime.getTime()) {
                            addLog("scan timeout");
                            stopScan();
                            disconnectOrStop();
                        }
                        break;
                    // Connection attempts get 7 s before disconnectOrStop.
                    case WAIT_CONNECT:
                        if (7000L < now.getTime() - lastActionTime.getTime()) {
                            addLog("connect timeout");
                            disconnectOrStop();
                        }
                        break;
                    case WAIT_UPDATE_CCCD:
                        if (2000L < now.getTime() - lastActionTime.getTime()) {
                            addLog("update cccd failed");
                            disconnectOrStop();
                        }
                        break;
                    // Discovery is retried every 2.5 s, up to 10 times, sharing retryCount with
                    // the CCCD retries.
                    case INIT_GATT:
                        if (2500L < now.getTime() - lastActionTime.getTime()) {
                            if (retryCount++ < 10) {
                                addLog("DISCOVER RETRY:" + retryCount);
                                lastActionTime = new Date();
                                gatt.discoverServices();
                                return;
                            }
                            addLog("discover retry over");
                            disconnectOrStop();
                        }
                        break;
                    // Starts the deferred send from sequence 0 once 80 ms have passed since the
                    // last write completion.
                    case WAIT_TX:
                        long elapsed = now.getTime() - lastWriteTime.getTime();
                        if (80 < elapsed) {
                            // 送信時間に達したら送信を開始
                            txSeq = 0;
                            lastActionTime = new Date();
                            setState(ConnectionState.TX);
                            writeNextPacket();
                            return;
                        }
                        break;
                    // After 300 ms without a new fragment, the peer gets 0x15 and the timer
                    // restarts. That makes up to 10 prompts about 300 ms apart before
                    // disconnecting.
                    case RX:
                        // 受信時間を超えていたら受信継続不要としてエラー応答
                        if (300L < now.getTime() - lastActionTime.getTime()) {
                            lastActionTime = new Date();
                            if (retryCount++ < 10) {
                                addLog("RX timeout RETRY:" + retryCount);
                                writeCommand((short) 0x15, new byte[]{});
                            } else {
                                addLog("rx retry over");
                                disconnectOrStop();
                            }
                        }
                        break;
                    // Covers DISC, IDLE and RX_END. Four seconds without activity disconnects an
                    // idle link, or stops the service when nothing is connected.
                    default:
                        if (4000L < now.getTime() - lastActionTime.getTime()) {
                            addLog("sv timeout");
                            disconnectOrStop();
                        }
                        break;
                    // The last resort when no disconnect callback arrives: cancel this timer and
                    // stop the service.
                    case WAIT_STOP:
                        if (4000L < now.getTime() - lastActionTime.getTime()) {
                            addLog("disconnect timeout");
                            timer.cancel();
                            stopSelf();
                        }
                        break;
                    case WAIT_DISC:
                        if (disconnectDelay < now.getTime() - lastActionTime.getTime()) {
                            addLog("wait disc timeout");
                            disconnectGatt();
                        }
                        break;
                }
            }
        }, new Date(), 20); // 20mSec
    }
    /**
     * Only real changes are applied and logged, so callers may set the same state repeatedly.
     */
    public void setState(ConnectionState next) {
        if (state != next) {
            addLog("STATUS:" + state + "" + next);
            state = next;
        }
    }
    /**
     * Acts only while scanning; switching to DISC first makes a following disconnectOrStop stop
     * the service.
     */
    public void stopScan() {
        if (state == ConnectionState.SCAN) {
            setState(ConnectionState.DISC);
            bluetoothAdapter.stopLeScan(this);
        }
    }
    /**
     * Enables notifications locally, then writes the CCCD. The outcome arrives in
     * onDescriptorWrite, and the timer allows 2 s in WAIT_UPDATE_CCCD.
     */
    public void enableNotification() {
        addLog("updateCccd");
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        setState(ConnectionState.WAIT_UPDATE_CCCD);
        cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccdDescriptor);
    }
    // スキャン開始受理
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does not start scanning and is not restarted by the system if killed; work begins only
        // through startScan.
        return Service.START_NOT_STICKY;
    }
    // バインド
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
    // サービス生成
    @SuppressLint("TrulyRandom")
    @Override
    public void onCreate() {
        // Sets DISC as the starting state and stamps lastWriteTime, so a send within 80 ms of
        // creation waits in WAIT_TX. Any exception here is logged rather than thrown.
        super.onCreate();
        try {
            final Handler handler = new Handler();

            cipher = Cipher.getInstance("");

            logEntries = new ArrayList<TimedMessage>();

            this.sessionStats = TempKeyStore.getInstance(this);
            this.sessionStats.setEntries(logEntries);

            //state initialize
            this.state = ConnectionState.DISC;
            lastActionTime = new Date();
            retryCount = 0;
            lastWriteTime = new Date();
            txTimeout = 0;
        } catch (Exception e) {
            addLog(Log.getStackTraceString(e));
        }
    }
    // サービス破棄
    @Override
    public void onDestroy() {
        // Tears down in order: stop scanning, request disconnect, let the subclass clean up, then
        // cancel the timer so no tick runs after destruction.
        super.onDestroy();
        addLog("onDestroy");

        stopForeground(true);
        stopScan();
        disconnectGatt();
        onCleanup();

        if (this.timer != null) {
            try {
                this.timer.cancel();
            } catch (Exception ex) {
            }
        }

    }

    //////////////////////////////////////////
    // LEScanCallback

    // センサ検出処理
    @Override
    public synchronized void onLeScan(BluetoothDevice bluetoothDevice, int RSSIValue, byte[] data) {
        // Ignored unless scanning. A matching record from the same device id within 10 s of
        // lastDetectTime is skipped, and so is any address listed in filterAddresses. Otherwise
        // scanning stops, WAIT_CONNECT starts its 7 s timeout, and a direct (non-auto) connection
        // is opened with a fresh callback.
        if (data != null) {
            addLog("" + ByteUtil.toHex(data));
            if (this.state == ConnectionState.SCAN) {
                DeviceInfo di;
                // Check if the record is the target device's record
                di = parseScanRecord(data,RSSIValue);
                if (di == null) {
                    return;
                }

                if (((new Date()).getTime() - lastDetectTime.getTime()) < 10000L && lastDeviceId == di.deviceId) {
                    // 一定時間内で対象センサと同じセンサの場合再度接続しない
                    // 同じセンサが続けて送信してくるのでまた呼ばれる
                    return;
                }
                di.address = bluetoothDevice.getAddress();
                boolean isFiltered = false;
                if (filterAddresses != null) {
                    for (String address : filterAddresses) {
                        if (di.address.equals(address)) {
                            addLog("filter cancel");
                            isFiltered = true;
                            break;
                        }
                    }
                }
                if (isFiltered) return;

                lastActionTime = new Date();
                this.setState(ConnectionState.WAIT_CONNECT);
                bluetoothAdapter.stopLeScan(this);
                this.foundDevice = di;
                this.sessionStats.setTimestamp(new Date());
                gatt = bluetoothDevice.connectGatt(this, false, createGattCallback());
            }
        }
    }
    /**
     * Fields from the manufacturer record, plus the address added in onLeScan.
     */
    public static class DeviceInfo {
        public String address;
        public int deviceType;
        public long deviceId;
        public byte statusFlag;
    }
    // GATT接続状態
    enum ConnectionState {
        DISC,
        SCAN,
        WAIT_CONNECT,
        INIT_GATT,
        WAIT_UPDATE_CCCD,
        IDLE,
        TX,
        RX,
        RX_END,
        TX_END,
        WAIT_TX,
        WAIT_STOP,
        WAIT_DISC
    }

}

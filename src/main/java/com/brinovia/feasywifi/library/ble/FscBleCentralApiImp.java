/*
 * Drives one BLE link at a time from a process-wide singleton. It scans for advertisers, connects,
 * negotiates the MTU and picks a write and a notify characteristic. It then runs an encrypted
 * handshake before the link is reported as connected. Control runs connect, connectDevice,
 * onConnectionStateChange, onMtuChanged, onServicesDiscovered, onCharacteristicChanged, and every
 * step shares the mutable fields below: the current gatt, the chosen characteristic, the handshake
 * state and the retry count. Once the link is open, the public methods turn requests into
 * CRLF-terminated AT text written on worker threads, and replies come back through
 * onCharacteristicChanged to the OTA callbacks or to packetReceived. Callers must get the instance
 * with a Context and call initialize and setCallbacks before scanning or connecting.
 */
package com.brinovia.feasywifi.library.ble;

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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.brinovia.encrypted.controler.FscEncryptApi;
import com.brinovia.encrypted.controler.FscEncryptApiImp;
import com.brinovia.feasywifi.library.bean.BluetoothDeviceWrapper;
import com.brinovia.feasywifi.library.bean.FeasyBeacon;
import com.brinovia.feasywifi.library.utils.LogUtil;
import com.brinovia.feasywifi.library.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 *
 * bleCentral 接口的实现类 （单例）
 *
 */

@SuppressWarnings("all")
public class FscBleCentralApiImp implements FscBleCentralApi {
    private static final String TAG = "FscBleCentralApiImp";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private static Context context;
    private FscBleCentralCallbacks callbacks;
    private static FscBleCentralApiImp instance;
    private FscOtaCentralCallbacks otaCallbacks;
    /**
     * Counts reconnect attempts since the last connectDevice, which resets it to 0. The
     * status-driven reconnect paths compare it against maxRetries.
     */
    private int retryCount;
    /**
     * The checks use <=, so retryCount values 0 through 5 each allow a reconnect. Up to six
     * reconnects therefore happen before handleDisconnected is called.
     */
    private final int maxRetries = 5;
    /**
     * Stays null until a notification passes encryptApi.verifyResponse. Whether it is null tells
     * onCharacteristicChanged if a notification is the handshake reply or later traffic. It also
     * decides whether the connect timeout disconnects.
     */
    private String handshakeResponse;
    /**
     * Set in connectDevice and cleared in handleDisconnected. The retry paths reconnect through
     * it, and isConnect reports on it.
     */
    private BluetoothDevice bluetoothDevice;
    private String ipPattern = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
    /**
     * The address given to startOTA. It decides which OTA command form is sent once the device
     * reports its own address.
     */
    private String otaIp;

    private byte[] pendingData = new byte[]{};
    private BluetoothGatt bluetoothGatt;
    /**
     * The write characteristic chosen during service discovery. The handshake, send and every AT
     * command write through it. While it is null, onServicesDiscovered disconnects and send writes
     * nothing.
     */
    private BluetoothGattCharacteristic characteristic = null;
    // 是否使用密码连接
    private boolean hasPassword = false;
    private boolean intentionalDisconnect = false;
    /**
     * Created by encryptApi in connect before connectDevice runs. onServicesDiscovered writes it
     * as the first packet of the handshake.
     */
    private byte[] sessionKey;

    /**
     * Assigned only in initialize. connect and the handshake check call it, so initialize must run
     * first.
     */
    private FscEncryptApi encryptApi;
    /**
     * Together with notifyUuid and writeUuid, this is the fixed service and characteristic set
     * that setupServices tries before searching every service.
     */
    private final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final UUID notifyUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private final UUID writeUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Runs disconnectAfterTimeout. onConnectionStateChange and disconnect remove any pending post
     * of it.
     */
    public Runnable disconnectTask = () -> disconnectAfterTimeout();
    /**
     * Default scan length in milliseconds, used when startScan receives 0.
     */
    private final long scanTimeout = 15000L;
    /**
     * Guards startScan and stopScan, so a second start is ignored and stop only acts on a running
     * scan.
     */
    private boolean scanning = false;
    /**
     * The negotiated MTU minus the 3-byte ATT header. For example, if the 185 that is requested is
     * granted, this becomes 182.
     */
    private int mtuPayloadSize = 0;
    /**
     * Every timer here (scan stop, handshake timeout, open check, retry delay) is posted to the
     * main looper. That is why removeCallbacks on this handler cancels them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the device answers exactly "$OK,Opened$". openCheckTask disconnects if it is
     * still false five seconds after the handshake is verified.
     */
    private boolean connectionOpened = false;

    private FscBleCentralApiImp() {
    }

    /**
     * Creates the shared instance lazily without setting a context. initialize does nothing until
     * some caller has used getInstance(Context).
     */
    public static FscBleCentralApiImp getInstance() {
        if (instance == null) {
            instance = new FscBleCentralApiImp();
        }
        return instance;
    }

    /**
     * Overwrites the static context on every call, even when the instance already exists. The
     * latest context is then used by initialize and by every connectGatt call.
     */
    public static FscBleCentralApiImp getInstance(Context context) {
        FscBleCentralApiImp.context = context;
        if (instance == null) {
            instance = new FscBleCentralApiImp();
        }
        return instance;
    }

    /*
    扫描回调
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // Wraps every scan result and attaches beacon data when the advertisement parses as a
        // beacon. The device is reported in the finally block, so a parse exception never
        // suppresses the callback. callbacks must be set before scanning starts.
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(bluetoothDevice, rssi);
            try {
                // 解析广播中 beacon数据
                FeasyBeacon feasyBeaconFrames = Utils.parseBeacon(scanRecord);
                if (feasyBeaconFrames != null) {
                    wrapper.setBeacon(feasyBeaconFrames);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                callbacks.blePeripheralFound(wrapper, rssi, scanRecord);
            }
        }
    };

    /**
     * Posted for 6 seconds after the session key is staged. If no verified handshake reply has
     * arrived by then, the link is dropped. connectDevice and handleDisconnected remove it.
     */
    @Keep
    public Runnable mOnConnectTimeoutCallback = new Runnable() { // 连接超时定时器
        @Override
        public void run() {
            if (handshakeResponse == null) { // 未收到加密握手
                disconnect();
            }
        }
    };

    /*
         连接回调
          */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // On connect, API 21 and later request the MTU first, and service discovery follows from
        // onMtuChanged; older versions discover at once. On disconnect the OTA callbacks are
        // dropped. Status 133 or 22 reconnects through the saved bluetoothDevice while retryCount
        // allows it, and any other status ends in handleDisconnected.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // 移除连接超时定时器
            mainHandler.removeCallbacks(disconnectTask);
            logMessage("status: " + status + ",newState: " + newState);
            Log.e(TAG, "status: " + status + ",newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestMtu(185);
                } else {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 连接断开
                otaCallbacks = null;
                if (status == 133) { // 错误情况下重新连接
                    mainHandler.post(() -> retryConnection(gatt));
                } else if (status == 22) { // 重试连接
                    // This path reconnects at once instead of after 200 ms. Like the status-133
                    // path, it closes the old gatt before connectGatt replaces the bluetoothGatt
                    // field.
                    closeGatt(gatt);
                    if (retryCount <= maxRetries) {
                        retryCount++;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
                        }
                    } else {
                        handleDisconnected(gatt);
                    }
                } else { // 通知 连接断开
                    handleDisconnected(gatt);
                }
            }
        }

        // 重试连接
        private void retryConnection(BluetoothGatt gatt) {
            closeGatt(gatt);
            // 开启重试连接
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (retryCount <= maxRetries) { // 如果做到最大重试次数， 则通知 连接断开
                        retryCount++;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
                        }
                    } else {
                        handleDisconnected(gatt);
                    }
                }
            }, 200);
        }

        // Acts only on GATT_SUCCESS; any other status leaves the link up with no further step
        // taken here. On success the session key is staged on the write characteristic and the
        // 6-second handshake timeout is armed before the key is written from a separate thread.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                setupServices(gatt); // 配置相关服务
                if (characteristic == null) { // no service offers both write and notify
                    disconnect();
                    return;
                }

                characteristic.setValue(sessionKey); // 发送加密信息
                // 开启连接超时定时器
                mainHandler.postDelayed(mOnConnectTimeoutCallback, 6000);
                //开启 线程，发送到密建立连接命令
                new Thread(() -> sendEncryptInfo()).start();
            }
        }

        // 发送加密命令
        private void sendEncryptInfo() {
            // Polls the busy flag every 6 ms, so the key write is not issued while the stack
            // reports an operation in progress, such as the descriptor writes from
            // enableNotification. If reflection fails, isDeviceBusy returns false and the write
            // goes out immediately.
            while (isDeviceBusy()) { // 当前设备通信忙碌，循环等待
                try {
                    Thread.sleep(6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "onServicesDiscovered: 发送加密信息");
            bluetoothGatt.writeCharacteristic(characteristic);
        }

        // Service discovery starts from here whatever the status is, so the MTU exchange always
        // comes before discovery on API 21 and later.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            gatt.discoverServices();
            mtuPayloadSize = mtu - 3;
        }

        // Only logs each completed write as text. The next write is paced by the busy flag, not by
        // this callback.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logMessage("发送数据：  " + characteristic.getStringValue(0));
        }

        // The first notification after connect must pass verifyResponse. If it does, it is stored,
        // a 5-second open check is armed and "$OpenFscAtEngine$" is written; if not, the link is
        // dropped. Afterwards, exactly "$OK,Opened$" marks the link open and fires
        // blePeripheralConnected. Other text goes to OTA parsing while otaCallbacks is set, and
        // otherwise to packetReceived with the text, the spaced hex and the raw bytes.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String rawData = new String(characteristic.getValue());
            if (handshakeResponse == null) {
                // 校验握手响应是否正确
                if (encryptApi.verifyResponse(characteristic.getValue())) {
                    handshakeResponse = rawData;
                    // 开启连接校验
                    mainHandler.postDelayed(openCheckTask, 5 * 1000);
                    FscBleCentralApiImp.this.characteristic.setValue("$OpenFscAtEngine$");
                    bluetoothGatt.writeCharacteristic(FscBleCentralApiImp.this.characteristic);
                } else {
                    disconnect();
                }
            } else {
                if ("$OK,Opened$".equals(rawData)) {

                    connectionOpened = true;
                    callbacks.blePeripheralConnected(gatt, gatt.getDevice());
                } else {
                    // 如果是OTA 的回复信息，则进入OTA 处理
                    String hexString = toHexString(characteristic.getValue());
                    Log.e(TAG, rawData);
                    if (otaCallbacks != null) {
                        if (rawData.contains("+LIP=")) {
                            Log.e(TAG, rawData.split("=")[1].split("\r\n")[0]);
                            if (rawData.split("=")[1].split("\r\n")[0].equals("0.0.0.0")) {
                                otaCallbacks.networkIsNotConfigured();
                                otaCallbacks = null;
                            } else {
                                // A dotted-quad otaIp produces "AT+OTA=0,<ip>,8082". Any other
                                // value is sent as "AT+OTA=<otaIp>" unchanged.
                                if (otaIp.matches(ipPattern)) {
                                    sendOtaStartCommand(otaIp);
                                } else {
                                    sendOtaCommand(otaIp);
                                }
                                otaCallbacks.startConfig();
                            }
                        } else if (rawData.contains("$OTA=1")) {
                            // Success and failure both clear otaCallbacks, so later notifications
                            // go to packetReceived again. Progress replies keep OTA mode active.
                            otaCallbacks.success();
                            otaCallbacks = null;
                        } else if (rawData.contains("$OTA=0")) {
                            otaCallbacks.failure();
                            otaCallbacks = null;
                        } else if (rawData.contains("$PROGRESS")) {
                            // Passes the text between '=' and CRLF; for example,
                            // "$PROGRESS=45\r\n" passes "45".
                            otaCallbacks.progress(rawData.split("=")[1].split("\r\n")[0]);
                        }
                    } else {
                        // 正常响应回调
                        callbacks.packetReceived(gatt.getDevice(), rawData, hexString, characteristic.getValue());
                    }
                }
            }
        }
    };

    /*
    断开连接后统一执行
     */
    private void handleDisconnected(BluetoothGatt bluetoothGatt) {
        // Resets the per-connection state, refreshes the gatt cache and closes the gatt before
        // notifying the listener. Clearing bluetoothDevice makes isConnect return false from here
        // until the next connectDevice.
        hasPassword = false;
        intentionalDisconnect = false;
        mainHandler.removeCallbacks(mOnConnectTimeoutCallback);
        refreshGattCache(bluetoothGatt);
        closeGatt(bluetoothGatt);
        pendingData = null;
        characteristic = null;
        bluetoothDevice = null;
        //回调连接断开事件
        callbacks.blePeripheralDisconnected(bluetoothGatt, bluetoothGatt.getDevice(), intentionalDisconnect);
    }

    /*
     更新GattDescriptor - 写入描述，用于接收通知
      */
    private void enableNotification(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean enable, final byte[] value) {
        // Routes notifications locally first; if that fails, no descriptor is written. Otherwise
        // the given value is written to every descriptor of the characteristic, not only one of
        // them.
        final boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        if (!success) {
            return;
        }

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if (descriptors != null && descriptors.size() > 0) {
            for (BluetoothGattDescriptor descriptor : descriptors) {
                descriptor.setValue(value);
                gatt.writeDescriptor(descriptor);
            }
            Log.e(TAG, "updateGattDescriptor: 写入完成");
        }
    }

    /*
    刷新GATT 缓存（隐藏方法，反射调用）
     */
    private static void refreshGattCache(BluetoothGatt gatt) {
        // Looks up the no-argument refresh method on the gatt's runtime class and invokes it. Any
        // failure, including the method being absent, is printed and ignored.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    连接蓝牙设备
     */
    public void connectDevice(BluetoothDevice bluetoothDevice) {
        // Clears the handshake state, the retry count and the pending handshake and open-check
        // timers left from any earlier link before connecting. This keeps a stale timer from
        // acting on the new link. The link uses autoConnect false, with the LE transport on API 23
        // and later.
        pendingData = new byte[]{};
        retryCount = 0;
        connectionOpened = false;
        handshakeResponse = null;
        mainHandler.removeCallbacks(mOnConnectTimeoutCallback);
        mainHandler.removeCallbacks(openCheckTask);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        }
        this.bluetoothDevice = bluetoothDevice;

    }

    /**
     * Reads the private mDeviceBusy field of the gatt's class by reflection. Any failure is logged
     * and reported as not busy, so the waiting loops fall through rather than spin.
     */
    private boolean isDeviceBusy() {
        boolean busy = false;
        Class<? extends BluetoothGatt> aClass = bluetoothGatt.getClass();
        try {
            Field mDeviceBusy = aClass.getDeclaredField("mDeviceBusy");
            mDeviceBusy.setAccessible(true);
            busy = (Boolean) mDeviceBusy.get(bluetoothGatt);
        } catch (Exception e) {
            Log.e(TAG, "isDeviceBusy: " + e);
            e.printStackTrace();
        }
        return busy;
    }

    // log 输出
    private void logMessage(Object data) {
        // data must be non-null, because toString is called on it.
        LogUtil.i(TAG, data.toString());
    }

    // 解除配对（隐藏方法，反射调用）
    private void removeBond(BluetoothDevice bluetoothDevice) {
        // Invokes the device's hidden removeBond method through reflection. Errors are printed and
        // swallowed.
        try {
            Method method = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
            method.setAccessible(true);
            method.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tolerates null, so the disconnect and retry paths can call it without checking first.
     */
    public void closeGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    /**
     * Prefers the fixed fff0 service, writing through fff2 and enabling notifications on fff1. If
     * that service is missing, every other service is passed to setupCharacteristics, except the
     * one whose short UUID is "180a". The method then returns, so the last service offering both
     * kinds of characteristic wins. The short UUID is characters 4 to 8 of the string form; for
     * example, "0000180a-0000-1000-8000-00805f9b34fb" gives "180a".
     */
    private void setupServices(final BluetoothGatt bluetoothGatt) {
        BluetoothGattService service = bluetoothGatt.getService(this.serviceUuid);
        if (service == null) {
            Iterator<BluetoothGattService> iterator = bluetoothGatt.getServices().iterator();
            for (; ; ) {
                if (!iterator.hasNext()) {
                    return;
                }
                BluetoothGattService candidate = iterator.next();
                if (candidate != null) {
                    String shortUuid = candidate.getUuid().toString().substring(4, 8);
                    if (!"180a".equals(shortUuid.toLowerCase(Locale.ROOT))) {
                        setupCharacteristics(bluetoothGatt, candidate);
                    }
                }
            }
        }
        this.characteristic = service.getCharacteristic(this.writeUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.notifyUuid);
        enableNotification(bluetoothGatt, characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Scans once, keeping the last NOTIFY characteristic and the last WRITE characteristic; one
     * characteristic can be both. Only when both exist does it enable notification and replace
     * this.characteristic; otherwise the field keeps its previous value. Only PROPERTY_WRITE
     * counts, so a characteristic offering only write-without-response is not picked.
     */
    private void setupCharacteristics(BluetoothGatt bluetoothGatt, BluetoothGattService bluetoothGattService) {
        BluetoothGattCharacteristic writeCharacteristic = null;
        BluetoothGattCharacteristic notifyCharacteristic = null;
        Iterator<BluetoothGattCharacteristic> iterator = bluetoothGattService.getCharacteristics().iterator();

        while (true) {
            if (!iterator.hasNext()) {
                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    break;
                }
                return;
            }

            BluetoothGattCharacteristic candidate = iterator.next();
            try {
                if ((candidate != null) && ((candidate.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
                    notifyCharacteristic = candidate;
                }
                if (candidate != null && ((candidate.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)) {
                    writeCharacteristic = candidate;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        enableNotification(bluetoothGatt, notifyCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.characteristic = writeCharacteristic;
    }

    /**
     * When a password connection was made, clears intentionalDisconnect before requesting the
     * disconnect.
     */
    private void disconnectAfterTimeout() {
        if (this.hasPassword) {
            this.intentionalDisconnect = false;
        }
        Log.e(TAG, "断开连接 1");
        disconnect();
    }

    /**
     * Runs from openCheckTask 5 seconds after the handshake reply is verified. It drops the link
     * if "$OK,Opened$" has not arrived by then.
     */
    private void checkConnectionOpened() {
        if (!this.connectionOpened) {
            Log.e(TAG, "断开连接 3 ");
            disconnect();
        }
    }

    private Runnable openCheckTask = () -> checkConnectionOpened();
    /**
     * Posted by startScan and removed by stopScan, so a manual stop cancels the automatic one.
     */
    private final Runnable stopScanTask = () -> stopScan();

    /*
    发送 OTA 命令
     */
    private void sendOtaCommand(String data) {
        send(("AT+OTA=" + data + "\r\n").getBytes());
    }

    private void sendOtaStartCommand(String data) {
        send(("AT+OTA=0," + data + ",8082" + "\r\n").getBytes());
    }

    /**
     * This runs on a worker thread, one write at a time. The value is set before the busy-wait, and
     * the write is issued only once the stack is idle.
     */
    private synchronized void writeDataToCharacteristic(final byte[] value) {
        // The lock is held through the whole busy-wait. Threads from several send calls therefore
        // issue writes one after another, and the order in which they take the lock is not fixed
        // by the order of the send calls.
        characteristic.setValue(value);
        while (true) {
            if (!isDeviceBusy()) {
                bluetoothGatt.writeCharacteristic(characteristic);
                break;
            }
            try {
                Thread.sleep(6L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats each byte as two upper-case hex digits plus a space; for example, {0x0A, (byte)0xFF}
     * gives "0A FF " with a trailing space. This is the hex form passed to packetReceived.
     */
    public static String toHexString(byte[] buffer) {
        return bytesToHexString(buffer);
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder(src.length);
        byte[] bArr = src;
        int length = bArr.length;
        for (int i = 0; i < length; i++) {
            stringBuilder.append(String.format("%02x ", new Object[]{Byte.valueOf(bArr[i])}).toUpperCase());
        }
        return stringBuilder.toString();
    }

    /************************************************************************************************************************
     *                                                                                                                      *
     *                                                Public methods                                                        *
     *                                                                                                                      *
     ************************************************************************************************************************/

    @Override
    public void initialize() {
        // Without a context it does nothing, leaving the adapter and encryptApi null. Repeated
        // calls keep the existing manager and adapter.
        if (context != null) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            }

            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            encryptApi = FscEncryptApiImp.getInstance();
        }
    }

    /**
     * A null argument installs a default FscBleCentralCallbacksImp, so callbacks is non-null after
     * any call. The scan and gatt callbacks use it without a null check.
     */
    @Override
    public void setCallbacks(FscBleCentralCallbacks callbacks) {
        if (callbacks == null) {
            this.callbacks = new FscBleCentralCallbacksImp();
        } else {
            this.callbacks = callbacks;
        }
    }


    /**
     * A value of 0 means the 15-second default; for example, startScan(0L) stops after 15000 ms. A
     * call made while scanning is ignored, including its duration.
     */
    @Override
    public void startScan(Long numberOfMs) {
        if (!scanning) {
            Long scanTime = numberOfMs;
            if (numberOfMs == 0) { // 检查输入数值是否合法 为 0 则使用默认值
                scanTime = scanTimeout;
            }
            mainHandler.postDelayed(stopScanTask, scanTime); // 设置扫描完成通知
            logMessage("开始扫描");
            bluetoothAdapter.startLeScan(scanCallback);
            scanning = true;
        }

    }

    /**
     * Also runs from stopScanTask when the scan timer fires.
     */
    @Override
    public void stopScan() {
        if (scanning) {
            mainHandler.removeCallbacks(stopScanTask);
            logMessage("停止扫描");
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * Returns true from connectDevice until handleDisconnected, including the time before the
     * handshake finishes.
     */
    @Override
    public boolean isConnect() {
        if (bluetoothDevice != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a key without a password and starts connecting. It always returns true; the outcome
     * arrives later through the callbacks.
     */
    @Override
    public boolean connect(final String identifier) {
        hasPassword = false;
        sessionKey = encryptApi.createKey();

        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(identifier);
        connectDevice(bluetoothDevice);
        return true;
    }

    /**
     * A non-null password must parse as an int and be 1 to 6 characters long. For example,
     * "123456" passes, while "12ab" and "1234567" return false. A null password skips these checks
     * and still sets hasPassword and reaches createKey.
     */
    @Override
    public boolean connect(String identifier, String password) {

        if (password != null) {
            try {
                Integer.valueOf(password);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (password.length() == 0 || password.length() > 6) {
                return false;
            }
        }

        hasPassword = true;

        sessionKey = encryptApi.createKey(identifier, password);

        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(identifier);
        connectDevice(bluetoothDevice);

        return true;
    }

    /**
     * Needs initialize to have set the adapter first.
     */
    @Override
    public boolean isBtEnabled() {
        boolean enabled = false;
        enabled = bluetoothAdapter.isEnabled();
        return enabled;
    }

    /**
     * Only requests the disconnect; the cleanup and the disconnected callback follow in
     * onConnectionStateChange through handleDisconnected. It also cancels the pending open-check
     * and disconnectAfterTimeout posts and leaves OTA mode.
     */
    @Override
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        mainHandler.removeCallbacks(openCheckTask);
        mainHandler.removeCallbacks(disconnectTask);
        otaCallbacks = null;
    }

    /**
     * Each call starts its own thread. Nothing is written while no write characteristic has been
     * chosen, and the result is true either way.
     */
    @Override
    public boolean send(byte[] buffer) {
        if (characteristic != null) {
            new Thread(() -> writeDataToCharacteristic(buffer)).start();
        }
        return true;
    }

    /**
     * Starts OTA by asking the device for its IP. From here until success, failure, an
     * unconfigured network or a disconnect, every notification goes to otaCallbacks instead of
     * packetReceived.
     */
    @Override
    public void startOTA(String ip, FscOtaCentralCallbacks fscOtaCallbacks) {
        otaCallbacks = fscOtaCallbacks;
        otaIp = ip;
        getIp();
    }

    /**
     * The reply arrives as a notification; outside OTA mode it reaches packetReceived.
     */
    @Override
    public void getIp() {
        send("AT+LIP\r\n".getBytes());
    }


    /**
     * The SSID and password are joined with a comma without any escaping.
     */
    @Override
    public void setNetwork(String ssid, String password) {
        send(("AT+RAP=" + ssid + "," + password + "\r\n").getBytes());
    }

    @Override
    public void setDhcp(boolean isDynamic) {
        // true sends "AT+DHCP=1" and false sends "AT+DHCP=0"; getDhcp sends the same command
        // without a value.
        if (isDynamic) {
            send("AT+DHCP=1\r\n".getBytes());
        } else {
            send("AT+DHCP=0\r\n".getBytes());
        }
    }

    @Override
    public void setIp(String ip) {
        // The address is sent as given; it is not checked against ipPattern.
        send(("AT+SIP=" + ip + "\r\n").getBytes());
    }

    @Override
    public void getDhcp() {
        send("AT+DHCP\r\n".getBytes());
    }

    @Override
    public void getMac() {
        send("AT+MAC\r\n".getBytes());
    }

    @Override
    public void getVer() {
        send("AT+VER\r\n".getBytes());
    }


    /**
     * Sends the same command as getVer.
     */
    @Override
    public void getVersion() {
        send("AT+VER\r\n".getBytes());
    }

    @Override
    public void setBroker(String broker) {
        // As with the other setters below, the value is placed verbatim into a single AT line, and
        // the reply comes back through packetReceived.
        send(("AT+BROKER=" + broker + "\r\n").getBytes());
    }


    @Override
    public void setPort(String port) {
        send(("AT+PORT=" + port + "\r\n").getBytes());
    }


    @Override
    public void setTopic(String topic) {
        send(("AT+TOPIC=" + topic + "\r\n").getBytes());
    }

    @Override
    public void setKey(String key) {
        send(("AT+KEY=" + key + "\r\n").getBytes());
    }

    @Override
    public void setCert(String cert) {
        send(("AT+CERT=" + cert + "\r\n").getBytes());
    }

    @Override
    public void reset() {
        // Like every command here, nothing is sent until service discovery has chosen a write
        // characteristic.
        send("AT+RESTORE\r\n".getBytes());
    }

    @Override
    public void setReboot() {
        send("AT+REBOOT\r\n".getBytes());
    }


}

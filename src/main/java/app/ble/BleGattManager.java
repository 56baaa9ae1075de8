/*
 * Keeps one shared BLE link to a printer: scanning guarded by a 10-second watchdog, connecting by
 * MAC address, and exchanging bytes through one write characteristic and one notify
 * characteristic. openConnection starts connectGatt and then polls the volatile state field, while
 * gattCallback moves that state through service discovery, mtu negotiation, characteristic lookup
 * and notify enable until it reaches connected (203). write splits outgoing bytes into packets no
 * larger than maxPackageSize, which onMtuChanged sets from the negotiated mtu. read polls
 * ReadBuffer, which onCharacteristicChanged fills from notifications, for a fixed-length or
 * length-prefixed reply. connect, write and read block the calling thread with sleeps, for up to
 * tens of seconds.
 */
package app.ble;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import app.printer.PrintLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE 打印连接：扫描、连接、按 mtu 分包写入以及读取通知数据。
 * 连接状态：200 未连接，202 连接中，203 已连接，133 连接出错
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleGattManager implements Connection {
    /**
     * Public and mutable. write sleeps this many milliseconds once before sending and again after
     * each full-size packet, so with 50 ms, 20-byte packets and a 100-byte payload it sleeps 50 +
     * 5 × 50 = 300 ms.
     */
    public static int packetDelayMs = 50;
    private static final String LOG_TAG = "BleGattManager";
    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile BleGattManager instance;
    /**
     * Payload bytes per GATT write. It starts at 20, the default mtu of 23 minus the 3-byte ATT
     * header, and onMtuChanged replaces it. Being static, it carries over between connections
     * until the next mtu result.
     */
    private static int maxPackageSize = 20;
    /**
     * The mtu asked for in requestMtu and the cap on the granted mtu; only setMaxMtu changes it.
     */
    private static int mtuLimit = 185;
    private BluetoothAdapter adapter;
    /**
     * Null while no scan is running; scanCallbackProxy and the watchdog test it to tell whether a
     * scan is active.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;//放置调用者提供的扫描回调接口
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean available;
    /**
     * MAC address of the latest connect attempt. openConnection compares against it to reuse or
     * wait on a link, and reopenConnection reconnects to it.
     */
    private String address;

    /**
     * Written by the caller's thread in openConnection and closeGatt and by gattCallback, so it is
     * volatile. Values are 200, 202 (0xca), 203 and 133 (0x85), as listed in the class comment.
     */
    private volatile int state;
    private Context context;
    private CharacteristicSet characteristics = new CharacteristicSet();
    /**
     * Filled by onCharacteristicChanged and drained by readFixedLength and readVariableLength;
     * flushReadBuffer empties it.
     */
    private ReadBuffer readBuffer = new ReadBuffer();

    /**
     * Only handed to CommandUnlocker.unlock; nothing shown here changes it from 0.
     */
    private int retryCount = 0;

    /**
     * Keeps the application context instead of the one passed in, because the singleton outlives
     * any single component that calls getInstance. The adapter is null on a device without
     * Bluetooth, and openConnection then fails at once.
     */
    BleGattManager(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            available = false;
        } else {
            available = true;
        }
        setState(200);//disconnected
    }

    private void setState(int newState) {
        state = newState;
    }

    /**
     * 限制协商时请求的最大mtu
     */
    public static boolean setMaxMtu(int mtu) {
        // Values outside 23 to 517 are refused. An accepted value only takes effect at the next mtu
        // negotiation, not on a live connection.
        if (mtu < 23 || mtu > 517) {
            PrintLog.error(LOG_TAG, "mtu should be in range of 23-517");
            return false;
        }

        mtuLimit = mtu;
        return true;
    }

    /**
     * 将最终的打包类数据写入特征
     */
    private boolean writePacket(BleGattManager.CharacteristicSet characteristicSet, byte[] packet) {
        // From Android 12 (S) on, every GATT call needs the BLUETOOTH_CONNECT runtime permission,
        // so a missing grant fails the write before gatt is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
            return false;
        }
        boolean ok = false;
        if (gatt != null) {
            int n = 0;
            // Up to three attempts. The (n++) test makes n 1, 2 and 3 inside the loop, so a failed
            // first attempt sleeps 500 ms, a failed second sleeps 1000 ms, and no sleep follows
            // the third. A false return from writeCharacteristic means the stack did not take the
            // write.
            while ((n++) < 3) {
                // The value is set again on each attempt because the characteristic object is
                // shared and carries the bytes to be sent.
                characteristicSet.writeCharacteristic.setValue(packet);
                if (gatt.writeCharacteristic(characteristicSet.writeCharacteristic)) {
                    ok = true;
                    break;
                }
                if (n < 3) {
                    try {
                        Thread.sleep(500 * n);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (n > 1) {
                        PrintLog.debug(LOG_TAG, "write packet Bytes retry " + (n - 1) + " 次");
                    }
                }
            }
        }
        return ok;
    }

    /**
     * gatt的缓存清除
     */
    private boolean refreshGattCache(BluetoothGatt gatt) {
        // Calls the hidden BluetoothGatt.refresh method through reflection to drop the device's
        // cached service table. Any reflection failure, including a missing method, is caught and
        // gives false.
        try {
            if (null != gatt) {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (null != refresh) {
                    return (Boolean) refresh.invoke(gatt);
                } else {
                    PrintLog.debug(LOG_TAG, "clear gatt cache");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.error(LOG_TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    private boolean closeGatt(BluetoothGatt gatt) {
        // Releases a GATT handle in a way that depends on the current state. A connected link gets
        // disconnect then close. A connecting or failed (133) link waits one second first. Any
        // other state only needs close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
            return false;
        }
        try {
            if (gatt == null) {
                PrintLog.debug(LOG_TAG, "close and Gatt is null ");
            } else if (isConnected()) {
                gatt.disconnect();
                gatt.close();
            } else if (isConnecting() || isGattError()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.disconnect();
                gatt.close();
            } else {
                // The link has already dropped: only the handle is left to release.
                gatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.error(LOG_TAG, "exception when closeConnection ,exception=" + e.getMessage());
        }
        // State returns to disconnected whichever branch ran, even after an exception, so every
        // call that passes the permission check returns true.
        setState(200);//disconnected
        return true;
    }


    /**
     * Double-checked locking on the class object. Only the first caller's context is ever used;
     * contexts passed later are ignored.
     */
    public static BleGattManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (BleGattManager.class) {
                if (instance == null) {
                    instance = new BleGattManager(context);
                }
            }
        }
        return instance;
    }

    private boolean isGattError() {
        // 0x85 is 133, which onConnectionStateChange sets when a disconnect arrives with status
        // 133.
        return (state == 0x85);
    }

    private boolean isConnecting() {
        // 0xca is 202: set by openConnection after connectGatt and again by the callback on
        // STATE_CONNECTED.
        return (state == 0xca);
    }

    /**
     * Blocks until the link is usable, fails, or times out. With noRetry false, a 133 error during
     * the wait leads to one reopenConnection, which calls back in with noRetry true. The recursion
     * therefore stops after one level.
     */
    private boolean openConnection(String mac, boolean noRetry) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
            return false;
        }
        if (adapter == null) {
            return false;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            PrintLog.error(LOG_TAG, "bad mac address");
            return false;
        }
        device = adapter.getRemoteDevice(mac);
        try {
            // The same MAC already connected returns at once; a different MAC tears the current
            // link down first.
            if (isConnected()) {
                if (mac.equals(address)) {
                    PrintLog.debug(LOG_TAG, "already connected");
                    return true;
                }

                closeConnection();
                Thread.sleep(50);
            }

            // A connect already in flight to the same MAC is waited on for up to 20 seconds
            // instead of starting a second connectGatt. For a different MAC, the pending attempt
            // is closed.
            if (isConnecting()) {
                if (mac.equals(address)) {
                    PrintLog.debug(LOG_TAG, "connecting just wait");
                    long start = SystemClock.elapsedRealtime();
                    while (!isConnected()) {
                        long delta = SystemClock.elapsedRealtime() - start;
                        if (delta > 20 * 1000) {
                            PrintLog.fatal(LOG_TAG, "connecting timeout");
                            return false;
                        }

                        Thread.sleep(10);
                    }

                    PrintLog.debug(LOG_TAG, "old connecting to connected");
                    return true;
                }

                closeConnection();
                Thread.sleep(50);
            }

            // Below Lollipop the three-argument connectGatt is used. From Lollipop on, the
            // four-argument overload is called through reflection with transport 2 (LE). If that
            // call throws, the exception is only printed, and the wait loop below runs until its
            // timeout unless a callback changes state.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                gatt = device.connectGatt(context, false, gattCallback);
            } else {
                try {
                    Method connect = BluetoothDevice.class.getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    if (connect != null) {
                        try {
                            gatt = (BluetoothGatt) connect.invoke(device, context, Boolean.FALSE, gattCallback, 2);//transport 2: TRANSPORT_LE
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            // address is recorded before polling so that reopenConnection, reached from the 133
            // branch below, reconnects to this MAC.
            address = mac;
            setState(0xca);//connecting
            long start = SystemClock.elapsedRealtime();
            // Polls every 20 ms. State 203 ends the wait, 133 means the callback saw a disconnect
            // with status 133, and 10 seconds without either fails. Example: with noRetry false
            // and a 133 after 3 s, reopenConnection(10000) runs and its result is returned.
            while (!isConnected()) {
                if (isGattError()) {
                    if (noRetry) {
                        PrintLog.debug(LOG_TAG, "bad connection, connect failed");
                        return false;
                    }

                    PrintLog.debug(LOG_TAG, "bad connection, try to reopenConnection");
                    return reopenConnection(10000);
                }

                long now = SystemClock.elapsedRealtime();
                long delta = now - start;
                if (delta > 10000) {
                    PrintLog.fatal(LOG_TAG, "check connect timeout, connect failed");
                    return false;
                }
                Thread.sleep(20);
            }

            Thread.sleep(100);
            PrintLog.debug(LOG_TAG, "new connection is created");

            // After the 100 ms pause, CommandUnlocker.unlock receives this manager and retryCount.
            // A false result closes the link and the connect fails, so openConnection succeeds
            // only after that step passes.
            if (!CommandUnlocker.unlock(this, retryCount)) {
                closeConnection();
                return false;
            }

            return true;

        } catch (Exception e) {
            // Any exception, including an InterruptedException from the sleeps, is logged and ends
            // in false without closing gatt.
            e.printStackTrace();
            PrintLog.error(LOG_TAG, "openConnection exception " + e.getMessage());
        }

        return false;
    }


    //===============================READ===================================

    private boolean readFixedLength(byte[] data, int offset, int length, int timeoutMillis) {
        // Copies exactly length bytes into data, starting at offset. The timeout measures idle
        // time: commandStart resets whenever bytes arrive, so a reply arriving in chunks can take
        // longer than timeoutMillis in total.
        try {
            long commandStart = SystemClock.elapsedRealtime();
            int requestLength = length;
            int index = offset;

            while (true) {
                int available = readBuffer.available();
                if (available > 0) {
                    int n = 0;
                    int b;
                    while ((b = readBuffer.readByte()) != -1) {
                        data[index++] = (byte) b;
                        n++;

                        // Stopping at the requested count leaves extra bytes in readBuffer for the
                        // next read. Stopping at the available snapshot hands control back to the
                        // outer loop. Example: length 10, with 6 bytes then 8 available, copies 6,
                        // leaves requestLength 4, then copies 4 and leaves 4 bytes buffered.
                        if (index >= offset + length) {
                            PrintLog.debug("readFixLengthBytes", "index = " + index + "_length = " + length + " break this read while");
                            break;
                        }

                        if (n >= available) {
                            PrintLog.debug("readFixLengthBytes", "available = " + available + "_read = " + n + " break this read while");
                            break;
                        }
                    }

                    requestLength -= n;
                    commandStart = SystemClock.elapsedRealtime();
                }

                if (requestLength <= 0) {//已经完成了指定长度的读取，故退出循环
                    PrintLog.debugBytes("readFixLengthBytes", "read", data);
                    break;
                }

                long now = SystemClock.elapsedRealtime();
                long delta = now - commandStart;
                if (delta > timeoutMillis) {
                    PrintLog.error(LOG_TAG, "readFixLengthBytes timeout");
                    PrintLog.debugBytes("readFixLengthBytes", "read", data);
                    return false;
                }

                // Polls every 20 ms; nothing wakes this loop when a notification arrives.
                Thread.sleep(20);
            }

            return true;
        } catch (Exception e) {
            // Any exception, such as ArrayIndexOutOfBoundsException when data is too small, closes
            // the connection as well as failing the read.
            PrintLog.error(LOG_TAG, "read exception " + e.getMessage());
            closeConnection();
        }

        return false;
    }

    /**
     * Reads a reply whose total size is known only once the byte at lengthIndex arrives. data is
     * always filled from index 0.
     */
    private boolean readVariableLength(byte[] data, int lengthIndex, int timeoutMillis) {
        try {
            long commandStart = SystemClock.elapsedRealtime();
            int index = 0;
            int length = lengthIndex + 1;

            while (true) {
                int available = readBuffer.available();
                if (available > 0) {
                    int b;
                    while ((b = readBuffer.readByte()) != -1) {
                        data[index] = (byte) b;
                        length--;

                        // length first counts down the lengthIndex + 1 bytes up to and including
                        // the length byte, then takes that byte's unsigned value as the count of
                        // bytes after it. Example: lengthIndex 2 and data[2] = 4 read 7 bytes in
                        // all; a length byte of 0 returns right after it.
                        if (index == lengthIndex) {
                            length = data[index] & 0xFF;
                        }

                        if (length == 0) {
                            PrintLog.debugBytes("readVariableLengthBytes", "read", data);
                            return true;
                        }

                        index++;
                    }
                    commandStart = SystemClock.elapsedRealtime();
                }
                long now = SystemClock.elapsedRealtime();
                long delta = now - commandStart;
                // As in readFixedLength, the timeout counts from the last time bytes arrived. On
                // timeout the loop breaks and the method returns false.
                if (delta > timeoutMillis) {
                    PrintLog.error(LOG_TAG, "readVariableLengthBytes timeout");
                    PrintLog.debugBytes("readVariableLengthBytes", "read", data);
                    break;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            PrintLog.error(LOG_TAG, "read exception " + e.getMessage());
            closeConnection();
        }

        return false;
    }

    //放置接收蓝牙回调数据类
    class ReadBuffer {
        /**
         * Linear, not circular: in and out only grow until reset sets both to zero. The total
         * appended since the last reset is therefore capped at 4096 bytes, however much of it has
         * been read.
         */
        public byte[] buffer = new byte[4 * 1024];
        private volatile int in = 0;
        private volatile int out = 0;

        public int available() {
            return in - out;
        }

        void reset() {
            synchronized (buffer) {
                in = out = 0;
            }
        }

        /**
         * Returns the byte as 0–255, or -1 when nothing is left. The 0xff mask keeps a stored 0xFF
         * byte apart from the -1 end marker.
         */
        int readByte() {
            synchronized (buffer) {
                if (out >= in) {
                    return -1;
                }

                return buffer[out++] & 0xff;
            }
        }

        /**
         * A chunk that would pass the 4096-byte end is refused whole with -1 rather than stored in
         * part. onCharacteristicChanged ignores the return value, so that notification's bytes
         * never reach readBuffer.
         */
        int append(byte[] buffer, int offset, int length) {
            synchronized (this.buffer) {
                if ((in + length) > 4 * 1024) {
                    PrintLog.error("BlBuffer", "the sum of ret and length can't larger than 2048");
                    return -1;
                }

                System.arraycopy(buffer, offset, this.buffer, in, length);
                in += length;
                return length;
            }
        }
    }

    /**
     * Stops any earlier scan first, which clears the old callback and cancels the pending
     * watchdog. It then installs the new callback and scans through scanCallbackProxy, with the
     * watchdog ending the scan after 10 seconds. The adapter must exist and be switched on.
     */
    public boolean startScan(BluetoothAdapter.LeScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_SCAN permission ");
            return false;
        }
        if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }

        stopScan();

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.scanCallback = scanCallback;
        scanWatchdog.start();//蓝牙扫描开始时启动watchdog
        adapter.startLeScan(scanCallbackProxy);
        return true;
    }

    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_SCAN permission ");
            return;
        }
        // Clearing scanCallback first makes the proxy drop any results that arrive before
        // stopLeScan takes effect.
        scanCallback = null;
        adapter.stopLeScan(scanCallbackProxy);
        scanWatchdog.stop();//close watchdog
    }

    /**
     * Posts its timeout on the main looper, so the forced stopScan runs on the main thread
     * whichever thread started the scan.
     */
    private class LeScanWatchdog {

        private Handler handler;

        LeScanWatchdog() {
            handler = new Handler(Looper.getMainLooper());//人为指定与主线程绑定的
        }

        public void start() {
            stop();//防止重复投递超时任务
            PrintLog.debug(LOG_TAG, "LeScanWatchdog wang wang");
            handler.postDelayed(timeoutTask, 10000);
        }


        public void stop() {
            PrintLog.debug(LOG_TAG, "LeScanWatchdog exit");
            handler.removeCallbacks(timeoutTask);
        }

        private Runnable timeoutTask = new Runnable() {

            @Override
            public void run() {
                PrintLog.debug(LOG_TAG, "LeScanWatchdog leScan timeout 10s, force stop");
                // Stops only while a scan is still marked active. An earlier stopScan has already
                // cleared scanCallback and removed this task.
                if (scanCallback != null) {
                    stopScan();
                }
            }
        };
    }

    /**
     * One fixed callback instance is given to both startLeScan and stopLeScan, since stopLeScan
     * must receive the instance that was registered. The caller's callback can then change without
     * registering again.
     */
    private BluetoothAdapter.LeScanCallback scanCallbackProxy = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanCallback != null) {
                scanCallback.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    private LeScanWatchdog scanWatchdog = new LeScanWatchdog();

    /**
     * Holds the service and the write and notify characteristics found on the current link. The
     * UUID table is tried in list order, and the first service that has both characteristics wins.
     */
    private class CharacteristicSet {

        private class UuidSet {
            public String serviceUuid;
            public String notifyUuid;
            public String writeUuid;
            public String descriptorUuid;

            public UuidSet(String serviceUUID,
                           String notifyUuid,
                           String writeUuid,
                           String descriptorUuid) {
                this.serviceUuid = serviceUUID;
                this.notifyUuid = notifyUuid;
                this.writeUuid = writeUuid;
                this.descriptorUuid = descriptorUuid;
            }
        }

        //依次尝试的服务与特征uuid
        public final List<UuidSet> serviceUuids = Arrays.asList(
                new UuidSet(
                        "49535343-FE7D-4AE5-8FA9-9FAFD205E455",
                        "49535343-1E4D-4BD9-BA61-23C647249616",//notify
                        "49535343-8841-43F4-A8D4-ECBE34729BB3",//write
                        "00002902-0000-1000-8000-00805f9b34fb"

                ),
                new UuidSet(
                        "0000ff00-0000-1000-8000-00805f9b34fb",
                        "0000ff01-0000-1000-8000-00805f9b34fb",//notify
                        "0000ff02-0000-1000-8000-00805f9b34fb",//write
                        "00002902-0000-1000-8000-00805f9b34fb"

                ),
                new UuidSet(
                        "49535343-FE7D-4AE5-8FA9-9FAFD205E455",
                        "49535343-1E4D-4BD9-BA61-23C647249616",//notify
                        "49535343-8841-43F4-A8D4-ECBE34729BB3",//write
                        "00002902-0000-1000-8000-00805f9b34fb"
                ),
                new UuidSet(
                        "0000ff20-0000-1000-8000-00805f9b34fb",
                        "0000ff21-0000-1000-8000-00805f9b34fb",//notify
                        "0000ff22-0000-1000-8000-00805f9b34fb",//write
                        "00002902-0000-1000-8000-00805f9b34fb"
                ),
                new UuidSet(
                        "000018f0-0000-1000-8000-00805f9b34fb",
                        "00002af0-0000-1000-8000-00805f9b34fb",//notify
                        "00002af1-0000-1000-8000-00805f9b34fb",//write
                        "00002902-0000-1000-8000-00805f9b34fb"
                ),
                new UuidSet(
                        "0000ffb0-0000-1000-8000-00805f9b34fb",
                        "0000ffb2-0000-1000-8000-00805f9b34fb",//notify
                        "0000ffb1-0000-1000-8000-00805f9b34fb",//write
                        "00002902-0000-1000-8000-00805f9b34fb"
                )
        );

        public BluetoothGattService service;
        public BluetoothGattCharacteristic writeCharacteristic;//对应写的特征
        public BluetoothGattCharacteristic notifyCharacteristic;//对应读的特征


        /**
         * Sets all three fields together, and only when both characteristics exist on this
         * service. Otherwise the fields are left unchanged.
         */
        private boolean findCharacteristics(BluetoothGattService gattService, UuidSet uuidSet) {
            BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(UUID.fromString(uuidSet.writeUuid));
            BluetoothGattCharacteristic notifyChar = gattService.getCharacteristic(UUID.fromString(uuidSet.notifyUuid));
            if (writeChar != null && notifyChar != null) {
                PrintLog.debug(LOG_TAG, "found characteristics write=" + uuidSet.writeUuid + "\n notify=" +
                        uuidSet.notifyUuid);
                service = gattService;
                writeCharacteristic = writeChar;
                notifyCharacteristic = notifyChar;
                return true;
            }
            return false;
        }

        /**
         * Needs discoverServices to have completed on gatt, because getService reads its
         * discovered list. When nothing matches it returns false, and onMtuChanged then closes the
         * connection.
         */
        public boolean discoverCharacteristics(BluetoothGatt gatt) {
            for (UuidSet serviceInfo : serviceUuids) {
                BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceInfo.serviceUuid));
                if (gattService != null) {
                    if (findCharacteristics(gattService, serviceInfo)) {
                        return true;
                    }
                }
            }

            if (service == null) {
                clear();
                PrintLog.error(LOG_TAG, "no available characteristic, close connection");
            }
            return false;
        }

        public CharacteristicSet() {

        }

        public void clear() {
            service = null;
            notifyCharacteristic = null;
            writeCharacteristic = null;
        }

        /**
         * Switches writes to WRITE_TYPE_NO_RESPONSE and turns notifications on in two places.
         * setCharacteristicNotification enables them on the local side, and writing
         * ENABLE_NOTIFICATION_VALUE to the 0x2902 client configuration descriptor enables them on
         * the device. It returns true once the local enable succeeds, whether or not the
         * descriptor was found.
         */
        public boolean enableNotify() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
                return false;
            }
            if (writeCharacteristic != null && notifyCharacteristic != null) {
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // Uses the outer gatt field, so it must only run while a handle is open, as it
                // does from onMtuChanged.
                BluetoothGatt bluetoothGatt = gatt;
                if (bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                    UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = characteristics.notifyCharacteristic.getDescriptor(uuid);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        PrintLog.info(LOG_TAG, "setDescriptor:" + "00002902-0000-1000-8000-00805f9b34fb");
                    }
                    return true;
                } else {
                    PrintLog.error(LOG_TAG, "setNotify failed");
                }
            }
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // True only in state 203, which onMtuChanged sets after the whole setup sequence.
        return state == 203;//connected
    }


    @Override
    public boolean reopenConnection(int timeoutMillis) {
        // Reconnects to the last address with noRetry true, so a second 133 during its wait ends
        // in failure instead of another reopen.
        closeConnection();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return openConnection(address, true);
    }

    //Flush input buffer
    @Override
    public boolean flushReadBuffer() {
        // Drops unread notification bytes and rewinds both indices, so the next read sees only
        // bytes that arrive afterwards and the full 4096 bytes are free again.
        readBuffer.reset();
        return true;
    }

    @Override
    public boolean closeConnection() {
        // closeGatt chooses its branch from the state before it resets it to 200. Clearing the
        // field afterwards makes later callbacks from this handle fail the equality checks in
        // gattCallback.
        boolean done = closeGatt(gatt);
        gatt = null;
        return done;
    }


    @Override
    public boolean write(byte[] data, int offset, int length) {
        // Requires state 203 and a found write characteristic. When offset and length do not cover
        // the whole array, the slice is copied so that every packet below starts at index 0 of
        // data.
        if (!isConnected() || characteristics.writeCharacteristic == null) {
            PrintLog.error(LOG_TAG, "disconnected");
            return false;
        }

        try {
            Thread.sleep(packetDelayMs);//分包延时由外部指定
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PrintLog.debugBytes(LOG_TAG, "writeBuffer", data);
        if (offset != 0 || length != data.length) {
            byte[] tmp = new byte[length];
            System.arraycopy(data, offset, tmp, 0, length);
            data = tmp;
        }


        if (data.length <= maxPackageSize) {
            if (writePacket(characteristics, data)) {
                PrintLog.debug(LOG_TAG, "write finished total packets = 1");
                return true;
            } else {
                PrintLog.fatal(LOG_TAG, "write packet failed current packet index=0");
                return false;
            }
        } else {
            // Full packets are maxPackageSize bytes, each followed by a packetDelayMs sleep.
            // Example: 50 bytes at 20 send 20 and 20, then a 10-byte last packet, reporting 3
            // packets. A failed packet stops the write, and earlier packets stay sent.
            byte[] packet = new byte[maxPackageSize];
            int position = 0;
            int remain = data.length;
            int packetIndex = 0;

            while (remain >= maxPackageSize) {
                System.arraycopy(data, position, packet, 0, maxPackageSize);
                if (writePacket(characteristics, packet)) {
                    position += maxPackageSize;
                    remain -= maxPackageSize;
                    packetIndex++;
                } else {
                    PrintLog.fatal(LOG_TAG, "write packet failed current packet index=" + packetIndex);
                    return false;
                }
                try {
                    Thread.sleep(packetDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (remain > 0) {
                // The last packet gets an array of exactly remain bytes, because setValue sends
                // the whole array length.
                byte[] lastPacket = new byte[remain];
                System.arraycopy(data, position, lastPacket, 0, remain);

                if (!writePacket(characteristics, lastPacket)) {
                    PrintLog.fatal(LOG_TAG, "write packet failed current packet index=" + packetIndex);
                    return false;
                }

                packetIndex++;
            }

            PrintLog.debug(LOG_TAG, "write finished total packets = " + packetIndex);
            return true;
        }
    }

    /*
     * offset >= 0: 读取固定长度 length 的数据
     * offset < 0: ~offset 为长度字节所在位置，按该长度读取变长数据
     *
     * timeout允许设置的大小是200ms到50s
     */
    @Override
    public boolean read(byte[] data, int offset, int length, int timeoutMillis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
            return false;
        }
        if (!isConnected() || characteristics.notifyCharacteristic == null) {
            PrintLog.error(LOG_TAG, "disconnected");
            return false;
        }

        // Clamps the timeout to 200–50000 ms: 100 becomes 200, and 60000 becomes 50000.
        if (timeoutMillis < 200) {
            timeoutMillis = 200;
        }

        if (timeoutMillis > 50000) {
            timeoutMillis = 50000;
        }

        // The read request's result only reaches onCharacteristicRead, which logs it. Reply bytes
        // come only from notifications gathered in readBuffer.
        gatt.readCharacteristic(characteristics.notifyCharacteristic);

        if (offset >= 0) {
            return readFixedLength(data, offset, length, timeoutMillis);
        } else {
            // ~offset turns the negative offset back into the length-byte index, so offset -3
            // gives index 2.
            return readVariableLength(data, ~offset, timeoutMillis);
        }
    }


    /**
     * Drives the connect sequence: STATE_CONNECTED leads to discoverServices, then
     * onServicesDiscovered to requestMtu, then onMtuChanged to characteristic lookup, notify
     * enable and state 203.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // Appends every notification, whichever characteristic sent it.
            readBuffer.append(value, 0, value.length);
            PrintLog.debugBytes(LOG_TAG, "notifyChanged", characteristic.getValue());
            //收到的数据都会放入readBuffer中
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            //只会在readCharacteristic被调用时触发
            PrintLog.debugBytes(LOG_TAG, "onCharacteristicRead", characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Ignores write completions once closeConnection has cleared the gatt field.
            if (BleGattManager.this.gatt == null) {
                return;
            }
            PrintLog.debugBytes(LOG_TAG, "onCharacteristicWrite___status= " + status, characteristic.getValue());
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
                return;
            }
            PrintLog.debug(LOG_TAG, "onConnectionStateChange status = " + status + "_newState = " + newState);

            // Only events for the current handle change state. STATE_CONNECTED keeps state at 202,
            // because the link is not usable before mtu and characteristic setup, and it starts
            // service discovery after a 200 ms pause.
            if (BleGattManager.this.gatt != null && BleGattManager.this.gatt.equals(gatt) && newState == BluetoothProfile.STATE_CONNECTED) {
                setState(0xca);//connecting
                PrintLog.debug(LOG_TAG, "connect to GATT service.");

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BleGattManager.this.gatt.discoverServices();//连接后还需发现服务
            } else if (BleGattManager.this.gatt != null && BleGattManager.this.gatt.equals(gatt) && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with status 133 sets 133, which openConnection's poll turns into a
                // retry or a failure. Any other status sets 200, which the poll does not check, so
                // it waits out its timeout.
                if (status == 0x85) {
                    setState(0x85);
                } else {
                    setState(200);//disconnected
                }
                PrintLog.debug(LOG_TAG, "disconnect to GATT service.");
            } else {
                // Events from a handle other than the current one: states other than connected or
                // disconnected also get refreshGattCache before that handle is disconnected and
                // closed.
                if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    PrintLog.debug(LOG_TAG, "close last gatt not closed");
                } else {
                    PrintLog.error(LOG_TAG, "force stop when otherState = " + newState);
                    refreshGattCache(gatt);
                }

                // Only the stale handle is closed; the live connection's state stays as it is.
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Also called directly from onServicesDiscovered with mtu 23 when no exchange takes
            // place.
            super.onMtuChanged(gatt, mtu, status);
            PrintLog.debug(LOG_TAG, "onMtuChanged, mtu = " + mtu + " ,status= " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The payload is min(mtu, mtuLimit) minus the 3-byte ATT header. A granted 247
                // under the default limit of 185 gives 182; a granted 100 gives 97.
                int maxMtu = mtu > mtuLimit ? mtuLimit : mtu;
                maxMtu -= 3;//有效数据长度需扣除3个字节
                maxPackageSize = maxMtu;
                PrintLog.debug(LOG_TAG, "set mtu success, maxPackageSize = " + maxPackageSize);
            } else {
                PrintLog.error(LOG_TAG, "set mtu failed , status = " + status + " mtu = " + mtu);
                // The link keeps the default mtu of 23, which leaves 20 bytes a write.
                maxPackageSize = 20;
            }

            //mtu协商完成后查找服务对应的特征
            characteristics.clear();
            // If no characteristic set is found or notify cannot be enabled, the link is closed
            // and state set to 200. openConnection then waits out its timeout.
            if (characteristics.discoverCharacteristics(gatt)) {
                if (characteristics.enableNotify()) {
                    // This is the only place state becomes 203. A connection counts as usable
                    // only after the mtu exchange, characteristics and notify are done, and
                    // openConnection polls for that.
                    setState(203);//connected
                } else {
                    closeConnection();
                }
            } else {
                closeConnection();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
                return;
            }
            PrintLog.debug(LOG_TAG, "onServicesDiscovered status = " + status);
            // Mtu is negotiated only after discovery succeeds on the current handle. A failed
            // discovery only logs, leaving state at 202 until openConnection times out.
            if (BleGattManager.this.gatt != null && BleGattManager.this.gatt.equals(gatt) && status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A requestMtu the stack does not accept is handled as a failed exchange at
                    // 23, so setup continues with 20-byte packets.
                    if (!gatt.requestMtu(mtuLimit)) {//请求协商mtu，结果在onMtuChanged中处理
                        PrintLog.error(LOG_TAG, "request mtu failed, current mtu = " + maxPackageSize);
                        onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE);
                    }
                } else {
                    // No mtu exchange here: the link keeps the default mtu of 23.
                    onMtuChanged(gatt, 23, BluetoothGatt.GATT_SUCCESS);
                }
            } else {
                PrintLog.error(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Entry point for a first connect. noRetry false allows one automatic reopen after a 133
     * error.
     */
    public boolean connect(String address) {
        boolean normalConnection = openConnection(address, false);
        return normalConnection;
    }

}

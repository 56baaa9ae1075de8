/*
 * Turns Bluetooth activity into maps sent over the event channel named CHANNEL_NAME. Classic
 * broadcasts arrive in onReceive and BLE scan results in onLeScan. Every map carries an integer
 * "type": 0 for a found device, 1 for discovery finished, 2 for a connection, 3 for a
 * disconnection. The receiver must be registered with getFilter, and the sink must be set by
 * onListen before events can be delivered; events with no sink are dropped.
 * BluetoothHandler.Companion.isScanFilter decides whether found devices are screened. On API 31
 * and above nothing is sent unless BLUETOOTH_CONNECT is granted. onLeScan runs that check against
 * the context set through setContext.
 */
package com.melrerel.label_hd.printer.channel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.printer.PrintLog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 蓝牙操作事件监听器
 */
public final class BluetoothEventReceiver extends BroadcastReceiver implements EventChannel.StreamHandler, BluetoothAdapter.LeScanCallback {
    /**
     * These match the literal "type" values written into the maps below.
     */
    private static final int TYPE_SCAN_FOUND_DEVICE = 0;
    private static final int TYPE_SCAN_FINISH = 1;
    private static final int TYPE_ACL_CONNECTED = 2;
    private static final int TYPE_ACL_DISCONNECT = 3;
    private EventChannel.EventSink eventSink;
    /**
     * Read only by onLeScan's permission check; onReceive checks against the Context it is given.
     */
    private Context context;
    private String mTag = "BluetoothEventReceiver";

    private BluetoothEventReceiver() {
    }

    public BluetoothEventReceiver(DefaultConstructorMarker marker) {
        this();
    }

    private static final Lazy<BluetoothEventReceiver> instanceDelegate = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, BluetoothEventReceiverFactory.INSTANCE);

    public static final BluetoothEventReceiver.Companion Companion = new BluetoothEventReceiver.Companion(null);
    public static final String CHANNEL_NAME = "jancssin.label/bluetoothEvent";

    /**
     * Registering with any other filter would leave some of onReceive's cases unreachable.
     */
    public final IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }

    @Override
    public void onCancel(Object arguments) {
        PrintLog.debug(this.mTag, "onCancel");
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Device names need BLUETOOTH_CONNECT on API 31 and above, so without it the result is
        // dropped rather than read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (device == null) return;

        // With the filter on, devices without a name are dropped; with it off, they are sent with
        // an empty name. Apart from that, both branches build the same map, for example {type=0,
        // name="X", address=..., rssi=-60}.
        if (BluetoothHandler.Companion.isScanFilter()) {
            String name = device.getName();
            if (name == null) return;  // filter out null names

            EventChannel.EventSink sink = this.eventSink;
            if (sink == null) return;

            Map map = new HashMap();
            map.put("type", 0);
            String nameOrEmpty = device.getName();
            if (nameOrEmpty == null) nameOrEmpty = "";
            map.put("name", nameOrEmpty);
            String address = device.getAddress();
            map.put("address", address);
            map.put("rssi", rssi);
            sink.success(map);
        } else {
            EventChannel.EventSink sink = this.eventSink;
            if (sink == null) return;

            Map map = new HashMap();
            map.put("type", 0);
            String nameOrEmpty = device.getName();
            if (nameOrEmpty == null) nameOrEmpty = "";
            map.put("name", nameOrEmpty);
            String address = device.getAddress();
            map.put("address", address);
            map.put("rssi", rssi);
            sink.success(map);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Same permission gate as onLeScan, checked here against the broadcast's own Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case BluetoothDevice.ACTION_FOUND: {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return; // guard early

                // With the filter on, a device passes only if it has a name and is either in the
                // imaging major class or has "LPK" in its name. Upper-casing first makes the name
                // match case-insensitive: "lpk-200" becomes "LPK-200" and passes.
                if (BluetoothHandler.Companion.isScanFilter()) {
                    String name = device.getName();
                    if (name == null) return; // null name: filtered out
                    BluetoothClass btClass = device.getBluetoothClass();
                    Integer major = btClass != null ? btClass.getMajorDeviceClass() : null;
                    // A device without a class is judged only by the StringsKt.contains test on
                    // its upper-cased name.
                    if (major == null || major != BluetoothClass.Device.Major.IMAGING) {
                        String nameUpper = name.toUpperCase();
                        if (!StringsKt.contains(nameUpper, "LPK", false)) {
                            return; // not an imaging device and no "LPK" in the name
                        }
                    }

                    EventChannel.EventSink sink = this.eventSink;
                    if (sink == null) return;
                    Map map = new HashMap();
                    map.put("type", 0);
                    // The name is known non-null here. Unlike onLeScan, these found maps carry no
                    // "rssi".
                    map.put("name", device.getName());
                    String address = device.getAddress();
                    map.put("address", address);
                    sink.success(map);
                } else {
                    // Filter off: every found device is sent, with a missing name replaced by an
                    // empty string.
                    EventChannel.EventSink sink = this.eventSink;
                    if (sink == null) return;
                    Map map = new HashMap();
                    map.put("type", 0);
                    String nameOrEmpty = device.getName();
                    if (nameOrEmpty == null) nameOrEmpty = "";
                    map.put("name", nameOrEmpty);
                    String address = device.getAddress();
                    map.put("address", address);
                    sink.success(map);
                }
                return;
            }

            // The finished event carries only its type key.
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                PrintLog.debug(this.mTag, "\u641c\u7d22\u84dd\u7259\u7ed3\u675f");
                EventChannel.EventSink sink = this.eventSink;
                if (sink != null) {
                    Map map = new HashMap();
                    map.put("type", 1);
                    sink.success(map);
                }
                return;
            }

            // Connection events are screened by the same imaging-or-LPK rule as filtered scans,
            // whether or not the scan filter is on.
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;

                // guard against null btClass and null name
                BluetoothClass btClass = device.getBluetoothClass();
                // Integer.MIN_VALUE is never IMAGING, so a missing class leaves the decision to
                // the name.
                int major = btClass != null ? btClass.getMajorDeviceClass() : Integer.MIN_VALUE;

                // A device without a name counts as having no LPK match.
                boolean nameHasLPK = false;
                if (device.getName() != null) {
                    String nameUpper = device.getName().toUpperCase();
                    nameHasLPK = StringsKt.contains(nameUpper, "LPK", false);
                }

                if (major == BluetoothClass.Device.Major.IMAGING || nameHasLPK) {
                    EventChannel.EventSink sink = this.eventSink;
                    if (sink == null) return;
                    Map map = new HashMap();
                    map.put("type", 2);
                    String nameOrEmpty = device.getName();
                    if (nameOrEmpty == null) nameOrEmpty = "";
                    map.put("name", nameOrEmpty);
                    String address = device.getAddress();
                    map.put("address", address);
                    sink.success(map);
                }
                return;
            }

            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                // When the broadcast has no device, the literal text "null" is sent as the
                // address. Disconnections are reported for every device, without any screening.
                String address = "null";
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    PrintLog.debug("ACTION_ACL_DISCONNECTED", "it.name = " + device.getName() + "  it.address = " + device.getAddress() + " ");
                    address = device.getAddress();
                }
                EventChannel.EventSink sink = this.eventSink;
                if (sink != null) {
                    Map map = new HashMap();
                    map.put("type", 3);
                    map.put("address", address);
                    sink.success(map);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * The sink stays assigned after endOfStream.
     */
    public final void destroy() {
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) eventSink.endOfStream();
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Must be set before BLE scan results arrive on API 31 and above, because onLeScan checks
     * permission against this context.
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * The shared instance, for Kotlin callers, which can't reach the nested Companion.
     */
    public static BluetoothEventReceiver getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        /**
         * SYNCHRONIZED laziness builds one shared receiver through BluetoothEventReceiverFactory,
         * even under concurrent first access.
         */
        public final BluetoothEventReceiver getInstance() {
            return BluetoothEventReceiver.instanceDelegate.getValue();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

package com.melrerel.label_hd.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import app.ble.TcpSocketClient;

import com.melrerel.label_hd.MainActivity;

import devices.ClassicLink;
import devices.Device;
import devices.DiscoveryResponder;
import devices.GattLink;
import devices.TcpLink;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part, under Robolectric: the device the app runs on, and Flutter's Dart side. It
 * starts MainActivity as Android would, calls methods on the app's channels and listens to its
 * event channels as the Dart code does, and keeps the main looper and the clock running while it
 * waits, as a running device would.
 */
public final class Host {
    /** How far the clock moves per step while the host waits. */
    private static final long STEP_MS = 10;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final DartExecutor dart;
    private final PrintStream out;

    private Host(ActivityController<MainActivity> controller, PrintStream out) {
        this.controller = controller;
        this.activity = controller.get();
        this.dart = activity.getFlutterEngine().getDartExecutor();
        this.out = out;
    }

    /**
     * Boots the device (free storage, Bluetooth on) and launches MainActivity with the given
     * intent, or a plain launch when it is null. out, when not null, gets every reply and event.
     */
    public static Host start(Intent launch, PrintStream out) {
        resetProcessState();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Printer discovery goes to this machine, where the stand-in printers answer.
        System.setProperty(TcpSocketClient.DISCOVERY_ADDRESS_SETTING, "127.0.0.1");
        // The user grants what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = launch != null ? launch : new Intent(Intent.ACTION_MAIN);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup(), out);
        host.idle(50);
        return host;
    }

    /** Puts a printer in range over classic Bluetooth, bonded; its log goes to out. */
    public <T extends Device> T bluetoothDevice(T device, String address, String name, boolean bonded) {
        ClassicLink.inRange(address, name, bonded, ClassicLink.IMAGING);
        ClassicLink.attach(address, watch(device));
        return device;
    }

    /** Puts a BLE device in range behind the given GATT service; its log goes to out. */
    public <T extends Device> T bleDevice(T device, String address, String name, UUID service, UUID notify, UUID write) {
        GattLink.attach(watch(device), address, name, service, notify, write);
        return device;
    }

    /** Puts a device on the network at 127.0.0.1:port (0: any free port); returns the port. */
    public int networkDevice(Device device, int port) throws IOException {
        return TcpLink.attach(watch(device), port).port();
    }

    private <T extends Device> T watch(T device) {
        device.setListener(entry -> print("device " + device.name + ": " + entry));
        return device;
    }

    /** Answers the app's discovery requests on this machine for the printer at 127.0.0.1:printerPort. */
    public DiscoveryResponder discoveryResponder(String mfg, String model, String cmd, int printerPort) throws IOException {
        return DiscoveryResponder.start(mfg, model, cmd, printerPort);
    }

    /** Joins the phone to the Wi-Fi network ssid. */
    public void joinWifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A file another app offers, as a content URI the app can open. */
    public static Uri offeredFile(String name, byte[] content) {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + Uri.encode(name));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    /** Another app opens one file with this app, or shares several with it, while it runs. */
    public void open(Uri... uris) {
        Intent intent;
        if (uris.length == 1) {
            intent = new Intent(Intent.ACTION_VIEW, uris[0]);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ClipData clip = ClipData.newRawUri(null, uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            intent.setClipData(clip);
        }
        controller.newIntent(intent);
        idle(50);
    }

    /** The user picks uri in the file picker the app opened. */
    public void pick(Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("the app asked for no file");
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        idle(50);
    }

    /** External storage is mounted; the files are put under it. */
    public File externalStorage(Map<String, byte[]> files) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File target = new File(root, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
        }
        return root;
    }

    /** A classic Bluetooth device the running discovery finds, as Android reports it. */
    public void found(String address, String name, int deviceClass) {
        BluetoothDevice device = ClassicLink.inRange(address, name, false, deviceClass);
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            idle(50);
        }
    }

    /** The running discovery ends, as Android reports it. */
    public void discoveryFinished() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle(50);
    }

    /** A link to a device comes up or goes down, as Android reports it. */
    public void acl(String address, boolean connected) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        activity.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(50);
    }

    /** A BLE device advertises; running LE scans get it. */
    public void advertise(String address, String name, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
        idle(50);
    }

    public Application application() {
        return activity.getApplication();
    }

    public DartExecutor dart() {
        return dart;
    }

    /** Calls method on channel and waits up to timeoutMs for the answer. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = send(channel, method, arguments);
        await(() -> reply.done, timeoutMs);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 20000);
    }

    /** Calls method on channel without waiting; the answer, if any, fills the reply later. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel + " " + method);
        dart.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Listens to an event channel as the Dart side does. */
    public Events listen(String channel) {
        Events events = new Events(channel);
        dart.listen(channel, null, events);
        return events;
    }

    /** Lets the device run for ms: the clock moves and the main looper runs what falls due. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the device run until condition holds, for up to timeoutMs; true if it held. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** An answer from the app, as the Dart side gets it. */
    public final class Reply implements MethodChannel.Result {
        public final String call;
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        Reply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            submit();
            value = result;
            done = true;
            print("reply " + call + ": " + format(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            submit();
            errorCode = code;
            value = message;
            done = true;
            print("reply " + call + ": error " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            submit();
            notImplemented = true;
            done = true;
            print("reply " + call + ": not implemented");
        }

        /** Like Flutter, a call is answered once: a second answer throws. */
        private void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        /** The value under key of a map answer. */
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            if (!(value instanceof Map)) {
                throw new AssertionError(call + " answered " + (done ? format(value) : "nothing"));
            }
            return (T) ((Map<String, Object>) value).get(key);
        }

        /** The "code" of a map answer. */
        public int code() {
            Object code = get("code");
            return ((Number) code).intValue();
        }
    }

    /** What an event channel has sent so far. */
    public final class Events implements EventChannel.EventSink {
        public final String channel;
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean ended;

        Events(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            events.add(event);
            print("event " + channel + ": " + format(event));
        }

        @Override
        public void error(String code, String message, Object details) {
            events.add("error " + code + " " + message);
            print("event " + channel + ": error " + code + " " + message);
        }

        @Override
        public void endOfStream() {
            ended = true;
            print("event " + channel + ": end");
        }

        /** Waits until count events have come; true if they did in time. */
        public boolean await(int count, long timeoutMs) {
            return Host.this.await(() -> events.size() >= count, timeoutMs);
        }

        /** The map events, in order. */
        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> maps() {
            List<Map<String, Object>> maps = new ArrayList<>();
            synchronized (events) {
                for (Object event : events) {
                    if (event instanceof Map) {
                        maps.add((Map<String, Object>) event);
                    }
                }
            }
            return maps;
        }
    }

    /** Values as the Dart side would print them: maps with sorted keys, bytes as hex. */
    public static String format(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(format(entry.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(format(item));
            }
            return sb.append(']').toString();
        } else if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder("bytes[");
            for (byte b : (byte[]) value) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.append(']').toString();
        } else if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return String.valueOf(value);
    }

    /**
     * A new device: the app's process-wide singletons start empty, as they do in a new process.
     * Robolectric keeps static state between runs in one JVM, so it is cleared here.
     */
    private static void resetProcessState() {
        ClassicLink.clear();
        setStatic("app.ble.BluetoothConnection", "instance", null);
        setStatic("app.ble.BleGattManager", "instance", null);
        setStatic("app.ble.TcpSocketClient", "instance", null);
        setStatic("app.printer.bluetooth.PrinterManager2", "instance", null);
        setStatic("com.brinovia.feasywifi.library.ble.FscBleCentralApiImp", "instance", null);
        setStatic("com.brinovia.feasywifi.library.simple.ConfigNetworkApiImp", "instance", null);
        setStatic("com.melrerel.label_hd.printer.PrinterManager", "jxPrinter", null);
        setStatic("com.melrerel.label_hd.printer.PrinterManager", "jxBlePrinter", null);
        setStatic("com.melrerel.label_hd.printer.PrinterManager", "jxTcpPrinter", null);
        setStatic("com.melrerel.label_hd.printer.PrinterManager", "tcpPrint", null);
        ((android.util.SparseArray<?>) getStatic("com.melrerel.label_hd.printer.PrinterManager", "mPrinterArray")).clear();
        setStatic("c.g.a.bluetooth.BluetoothLink", "socket", null);
        setStatic("c.g.a.bluetooth.BluetoothLink", "outputStream", null);
        setStatic("com.melrerel.label_hd.printer.channel.AppEventChannelHandler", "isMainPageInit", false);
        setStatic("com.melrerel.label_hd.printer.channel.AppEventChannelHandler", "cachedImportFilesBeforeMainPageInit", null);
    }

    static void setStatic(String className, String fieldName, Object value) {
        try {
            staticField(className, fieldName).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object getStatic(String className, String fieldName) {
        try {
            return staticField(className, fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}

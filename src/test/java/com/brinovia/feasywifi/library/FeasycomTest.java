/*
 * Exercises the module library under Robolectric, against a Host started anew by each test. The
 * host advertises devices and stands up a WifiModule. The tests cover BLE scanning with beacon
 * parsing, AT commands and OTA over a BLE connection, and a TCP client and server over loopback
 * sockets. Callbacks append strings to shared lists from library threads while the test thread
 * polls them with host.await, so each assertion waits for its event instead of assuming timing.
 */
package com.brinovia.feasywifi.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brinovia.feasywifi.library.bean.BluetoothDeviceWrapper;
import com.brinovia.feasywifi.library.bean.FeasyBeacon;
import com.brinovia.feasywifi.library.ble.FscBleCentralApiImp;
import com.brinovia.feasywifi.library.ble.FscBleCentralCallbacksImp;
import com.brinovia.feasywifi.library.ble.FscOtaCentralCallbacks;
import com.brinovia.feasywifi.library.kotlin.tcp.FscClientCallback;
import com.brinovia.feasywifi.library.kotlin.tcp.FscServerApiImp;
import com.brinovia.feasywifi.library.tcp.FscClientApiImp;
import com.brinovia.feasywifi.library.tcp.FscServerCallback;
import com.melrerel.label_hd.start.Host;

import devices.WifiModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The module library's calls the app doesn't make. */
@RunWith(RobolectricTestRunner.class)
public class FeasycomTest {
    /**
     * The address the test module is registered under; getMac is expected to echo it back in its
     * +MAC answer.
     */
    private static final String ADDRESS = "DC:0D:30:6A:01:02";
    /**
     * Copy-on-write because library threads add to it while the test thread reads it inside await
     * conditions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Gets the central for host.activity and wires its callbacks into events, so it is called
     * after Host.start.
     */
    private FscBleCentralApiImp central(Host host) {
        FscBleCentralApiImp api = FscBleCentralApiImp.getInstance(host.activity);
        api.initialize();
        api.setCallbacks(new FscBleCentralCallbacksImp() {
            @Override
            public void blePeripheralFound(BluetoothDeviceWrapper device, int rssi, byte[] scanRecord) {
                FeasyBeacon beacon = device.getBeacon();
                // Formats one line per device: the address and the callback's rssi, then beacon
                // fields only when a beacon was parsed, and sensor fields only when the beacon has
                // a sensor. A plain device therefore gives just "found", its address and its rssi.
                events.add("found " + device.getDevice().getAddress() + " " + rssi + (beacon == null ? "" : " gateway=" + beacon.isGateway()
                        + " battery=" + beacon.getBattery() + (beacon.getSensor() == null ? "" : " sensor " + beacon.getSensor().getType()
                        + " " + beacon.getSensor().getName() + " hw " + beacon.getSensor().getHardwareVersion()
                        + " fw " + beacon.getSensor().getFirmwareVersion())));
            }

            @Override
            public void blePeripheralConnected(BluetoothGatt gatt, BluetoothDevice device) {
                events.add("connected");
            }

            @Override
            public void packetReceived(BluetoothDevice device, String text, String hex, byte[] payload) {
                // Trimmed so answers such as "OK" match without surrounding whitespace.
                events.add(text.trim());
            }
        });
        return api;
    }

    /**
     * Three devices advertise during the scan and one after it; only the first three may appear,
     * in that order.
     */
    @Test
    public void scanParsesBeaconsAndSensors() {
        Host host = Host.start(null, null);
        FscBleCentralApiImp api = central(host);
        api.startScan(0L);
        // Service data f0 (module type, battery in its 13th byte), then the sensor's frame ff f0 02.
        byte[] sensor = {
                14, 0x16, (byte) 0xf0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 87,
                13, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 0x02, 0x21, 1, 2, 3, 0x0a, 'T', 'H', '0', '1'};
        // The same service-data layout with 64 in the battery position, no sensor frame, and only
        // a flags record after it.
        byte[] gateway = {14, 0x16, (byte) 0xf0, 0, 0x1C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 2, 1, 6};
        // The expected line reads this frame as type 0x21 to "21", bytes 1 and 2 to hw "1.2", 3
        // and 0x0a to fw "3.a" in hex digits, and the tail TH01 as the name, with battery 87 taken
        // from the service data.
        host.advertise("DC:0D:30:6A:00:01", "TH01", -70, sensor);
        host.advertise("DC:0D:30:6A:00:02", "GW", -50, gateway);
        // Only a flags record, so no beacon is attached and the line ends after the rssi.
        host.advertise("DC:0D:30:6A:00:03", "Other", -80, new byte[]{2, 1, 6});
        api.stopScan();
        // Sent after stopScan, so it must not reach the callback; the expected list has no entry
        // for it.
        host.advertise("DC:0D:30:6A:00:04", "Late", -80, new byte[]{2, 1, 6});
        assertEquals(List.of("found DC:0D:30:6A:00:01 -70 gateway=false battery=87 sensor 21 TH01 hw 1.2 fw 3.a",
                "found DC:0D:30:6A:00:02 -50 gateway=true battery=64", "found DC:0D:30:6A:00:03 -80"), events);
    }

    @Test
    public void moduleSettingsAndOta() {
        Host host = Host.start(null, null);
        // Registers the module with the host under ADDRESS, with the service, notify and write
        // characteristics it answers on.
        WifiModule module = host.bleDevice(new WifiModule("FSC-BW236"), ADDRESS, "FSC-BW236",
                WifiModule.SERVICE, WifiModule.NOTIFY, WifiModule.WRITE);
        FscBleCentralApiImp api = central(host);
        List<String> ota = new CopyOnWriteArrayList<>();
        FscOtaCentralCallbacks otaCallbacks = new FscOtaCentralCallbacks() {
            public void startConfig() { ota.add("start"); }
            public void networkIsNotConfigured() { ota.add("no network"); }
            public void progress(String progress) { ota.add(progress); }
            public void success() { ota.add("success"); }
            public void failure() { ota.add("failure"); }
        };
        // Set to the same PIN that connect passes below.
        module.pin = "1234";
        assertTrue(api.connect(ADDRESS, "1234"));
        assertTrue(host.await(() -> events.contains("connected"), 5000));
        // The library writes each command from a thread of its own, so each waits for its answer.
        api.getMac();
        assertTrue(host.await(() -> events.contains("+MAC=DC:0D:30:6A:01:02"), 5000));
        api.setDhcp(false);
        assertTrue(host.await(() -> events.contains("OK"), 5000));
        api.getDhcp();
        assertTrue(host.await(() -> events.contains("+DHCP=0"), 5000));

        // The first OTA attempt comes before any network is set, and the callbacks report only "no
        // network".
        api.startOTA("127.0.0.1", otaCallbacks);
        assertTrue(host.await(() -> ota.contains("no network"), 5000));
        api.setNetwork("Office", "s3cret");
        // Two OKs in all, one from setDhcp and one from setNetwork, so this waits for the second.
        assertTrue(host.await(() -> Collections.frequency(events, "OK") == 2, 5000));
        api.startOTA("127.0.0.1", otaCallbacks);
        assertTrue(host.await(() -> ota.contains("success"), 5000));
        // With a network set, the second attempt reports start, progress 50 and 100, then success,
        // after the first attempt's "no network".
        assertEquals(List.of("no network", "start", "50", "100", "success"), ota);
        // The module got the OTA command with the given host and port 8082, a port the test never
        // passes.
        assertTrue(module.received().contains("AT+OTA=0,127.0.0.1,8082"));
    }

    @Test
    public void tcpClientSendsAndReceives() throws Exception {
        Host host = Host.start(null, null);
        // Port 0 lets the OS pick a free port. The timeout makes accept fail after five seconds
        // instead of hanging if the client never dials.
        try (ServerSocket listener = new ServerSocket(0)) {
            listener.setSoTimeout(5000);
            FscClientApiImp client = new FscClientApiImp();
            List<byte[]> received = new CopyOnWriteArrayList<>();
            client.setCallback(new FscClientCallback() {
                public void onOpen() { }
                public void onSent(String broker, String topic, byte[] data, String message) { }
                public void onClose() { }
                public void onMessage(String broker, String topic, byte[] data, String message) { received.add(data); }
            });
            // Before any connection there is nowhere to send: send returns without a fault.
            client.send("early".getBytes(StandardCharsets.UTF_8));
            client.connect3("127.0.0.1", listener.getLocalPort(), 0);
            try (Socket peer = listener.accept()) {
                // The test treats a non-null getContext as connected and null as disconnected.
                assertTrue(host.await(() -> client.getContext() != null, 5000));
                client.send("ping".getBytes(StandardCharsets.UTF_8));
                // readNBytes blocks until all four bytes arrive, so no await is needed here.
                assertArrayEquals("ping".getBytes(StandardCharsets.UTF_8), peer.getInputStream().readNBytes(4));
                peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
                assertTrue(host.await(() -> !received.isEmpty(), 5000));
                assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), received.get(0));
            }
            client.disconnect();
            assertTrue(host.await(() -> client.getContext() == null, 5000));
            // After a disconnect the same client connects again.
            client.connect3("127.0.0.1", listener.getLocalPort(), 0);
            try (Socket peer = listener.accept()) {
                assertTrue(host.await(() -> client.getContext() != null, 5000));
            }
            client.disconnect();
        }
    }

    @Test
    public void tcpServerReportsOpenMessageAndClose() throws Exception {
        Host host = Host.start(null, null);
        int port;
        // Binds a free port and releases it at once so the server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FscServerApiImp server = new FscServerApiImp();
        List<String> seen = new CopyOnWriteArrayList<>();
        server.setCallback(new FscServerCallback() {
            public void onOpen() { seen.add("open"); }
            public void onSent(String broker, String topic, byte[] data, String message) { }
            public void onClose() { seen.add("close"); }
            // The broker argument carries the received text here, which is why "hello" appears in
            // seen.
            public void onMessage(String broker, String topic, byte[] data, String message) { seen.add(broker); }
        });
        server.connect(port);
        // dial retries because the server may not be listening yet when connect returns.
        try (Socket peer = dial(host, port)) {
            assertTrue(host.await(() -> seen.contains("open"), 5000));
            server.send("hi".getBytes(StandardCharsets.UTF_8));
            assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), peer.getInputStream().readNBytes(2));
            OutputStream out = peer.getOutputStream();
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(host.await(() -> seen.contains("hello"), 5000));
        }
        // Leaving the try closes the peer socket, which the server reports as close; the next line
        // checks the three events arrived in that order.
        assertTrue(host.await(() -> seen.contains("close"), 5000));
        assertEquals(List.of("open", "hello", "close"), seen);
        server.disconnect();
        // Once stopped, the same server starts again.
        host.idle(500);
        server.connect(port);
        try (Socket peer = dial(host, port)) {
            assertTrue(host.await(() -> Collections.frequency(seen, "open") == 2, 5000));
        }
        server.disconnect();
    }

    /**
     * Up to 100 tries 50 ms apart, about five seconds, before failing the test.
     */
    private static Socket dial(Host host, int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                host.idle(50);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }
}

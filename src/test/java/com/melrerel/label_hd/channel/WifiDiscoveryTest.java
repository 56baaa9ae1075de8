/*
 * Tests Wi-Fi printer discovery over UDP on the tcp channel. WiFiScan listens on port 7300 and
 * sends a query to the discovery address. Each reply, read as maker, model, command set, address
 * and port separated by semicolons, becomes a tcpEvent map with status 0. The scan ends after ten
 * seconds of the system clock with a single status-1 event.
 */
package com.melrerel.label_hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.TcpSocketClient;

import com.melrerel.label_hd.start.Host;

import devices.DiscoveryResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** Finding Wi-Fi printers. */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest {
    private static final String TCP = "jancssin.label/tcp";

    @Test
    public void discoveryReportsEachPrinterThenTheEnd() throws Exception {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/tcpEvent");
        // WiFiEnable answers 1 until the host has joined a Wi-Fi network.
        assertEquals(1, host.call(TCP, "WiFiEnable", null).code());
        host.joinWifi("Office");
        assertEquals(0, host.call(TCP, "WiFiEnable", null).code());

        // A local responder answers discovery queries as an Acme LP-80 speaking tspl on port 9100.
        DiscoveryResponder responder = host.discoveryResponder("Acme", "LP-80", "tspl", 9100);
        try {
            assertEquals(0, host.call(TCP, "WiFiScan", null).code());
            // Another device's reply, whose port is no number, is skipped; printers still answer.
            byte[] other = "Other;X;tspl;127.0.0.1;none;".getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket device = new DatagramSocket()) {
                device.send(new DatagramPacket(other, other.length, InetAddress.getLoopbackAddress(), 7300));
            }
            // Event 1 is the printer: the command set comes back upper-cased, tspl to TSPL, and
            // the port as an integer.
            assertTrue(events.await(2, 5000));
            assertEquals(Map.of("mfg", "Acme", "model", "LP-80", "cmd", "TSPL", "ip", "127.0.0.1", "port", 9100, "status", 0),
                    events.maps().get(1));
            // The scan lasts ten seconds of the phone's clock.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            assertTrue(host.await(() -> events.maps().stream().anyMatch(e -> e.get("status").equals(1)), 5000));
            // Waiting 300 ms after the end shows the status-1 event is sent just once, with an
            // empty ip.
            host.idle(300);
            assertEquals(1, events.maps().stream().filter(e -> e.get("status").equals(1)).count());
            assertEquals(Map.of("ip", "", "status", 1), events.maps().get(events.maps().size() - 1));
            assertEquals(0, host.call(TCP, "WiFiStopScan", null).code());
        } finally {
            responder.stop();
        }
    }

    @Test
    public void aBusyPortIsReported() throws Exception {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/tcpEvent");
        try (DatagramSocket busy = new DatagramSocket(7300)) {
            // While another socket holds port 7300, WiFiScan fails with 1 and sends a status 3
            // event.
            assertEquals(1, host.call(TCP, "WiFiScan", null).code());
        }
        assertTrue(events.await(1, 2000));
        assertEquals(Map.of("status", 3), events.maps().get(0));
    }

    @Test
    public void aFailedBroadcastEndsTheScanAndFreesThePort() throws Exception {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/tcpEvent");
        // An unparsable discovery address makes the send fail: the scan still starts with 0 but
        // ends at once with the status-1 event.
        System.setProperty(TcpSocketClient.DISCOVERY_ADDRESS_SETTING, "[no address");
        try {
            assertEquals(0, host.call(TCP, "WiFiScan", null).code());
            assertTrue(events.await(1, 5000));
            assertEquals(Map.of("ip", "", "status", 1), events.maps().get(0));
        } finally {
            System.setProperty(TcpSocketClient.DISCOVERY_ADDRESS_SETTING, "127.0.0.1");
        }
        // A new scan starts with 0, which needs port 7300 again, and after ten more seconds of
        // clock adds at least one event to the stream.
        assertEquals(0, host.call(TCP, "WiFiScan", null).code());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(events.await(2, 5000));
    }
}

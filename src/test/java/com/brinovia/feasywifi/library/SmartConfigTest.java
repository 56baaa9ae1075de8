/*
 * Runs the module's Wi-Fi configuration against a local UDP port under Robolectric. start passes
 * the port and timeout as system properties, registers a callback that records each outcome, and
 * begins configuring the network Office. One test plays the module by sending an answer and
 * expects its IP back. The other expects a timeout failure, and then silence after stopConfig.
 */
package com.brinovia.feasywifi.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinovia.feasywifi.library.bean.StateResult;
import com.brinovia.feasywifi.library.simple.ConfigNetworkApiImp;
import com.brinovia.feasywifi.library.simple.ConfigNetworkCallback;
import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Smart config of a module's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
    private final List<String> outcome = new CopyOnWriteArrayList<>();

    /**
     * The port and timeout go in as system properties ahead of getInstance and startConfig.
     */
    private ConfigNetworkApiImp start(Host host, int port, long timeoutMs) {
        System.setProperty("esptouch.port", String.valueOf(port));
        System.setProperty("esptouch.timeout", String.valueOf(timeoutMs));
        ConfigNetworkApiImp api = ConfigNetworkApiImp.getInstance(host.activity);
        api.setCallback(new ConfigNetworkCallback() {
            public void success(String ip) { outcome.add("success " + ip); }
            public void failure(int code) { outcome.add("failure " + code); }
        });
        StateResult network = new StateResult();
        network.ssid = "Office";
        network.bssid = "aa:bb:cc:dd:ee:ff";
        api.startConfig(2, network, "s3cret");
        return api;
    }

    /**
     * Asks the OS for a free UDP port and releases it for the library to bind.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void theAnsweringModulesAddressComesBack() throws Exception {
        Host host = Host.start(null, null);
        int port = freePort();
        start(host, port, 10000);
        // The module answers: the lengths of SSID and password added, its MAC, its IP.
        byte[] answer = {12, 1, 2, 3, 4, 5, 6, 127, 0, 0, 1};
        // 12 is 6 for Office plus 6 for the password, and the last four bytes are the loopback IP
        // that the callback reports.
        try (DatagramSocket module = new DatagramSocket()) {
            // The answer is resent on every poll, since the library may not be listening yet when
            // the first one goes out.
            assertTrue(host.await(() -> {
                try {
                    module.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), port));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return !outcome.isEmpty();
            }, 10000));
        }
        assertEquals(List.of("success 127.0.0.1"), outcome);
    }

    @Test
    public void noAnswerFailsAndStoppingReportsNothing() throws Exception {
        Host host = Host.start(null, null);
        start(host, freePort(), 300);
        // With a 300 ms timeout and no answer, failure code 5 arrives.
        assertTrue(host.await(() -> !outcome.isEmpty(), 5000));
        assertEquals(List.of("failure 5"), outcome);

        outcome.clear();
        // Stopped at once under a long timeout; half a second later nothing has been reported.
        start(host, freePort(), 10000).stopConfig();
        host.idle(500);
        assertEquals(List.of(), outcome);
    }
}

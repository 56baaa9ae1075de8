/*
 * Prints the test label over TCP to a simulated printer listening on this machine, once in each
 * command set that the connect call names. The print helper runs connect, setup, draw, print,
 * status and disconnect on the tcp channel, then returns the device's log for checking. The JXPL
 * run sets the device out of paper to see status code 4. A second test connects to a port where
 * nothing listens.
 */
package com.melrerel.label_hd.printer;

import static com.melrerel.label_hd.printer.Labels.DARK;
import static com.melrerel.label_hd.printer.Labels.args;
import static com.melrerel.label_hd.printer.Labels.assertReceived;
import static com.melrerel.label_hd.printer.Labels.drawArgs;
import static org.junit.Assert.assertEquals;

import com.melrerel.label_hd.start.Host;

import devices.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.List;

/** Printing over Wi-Fi to a printer on this machine, in each command set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPrintTest {
    private static final String TCP = "jancssin.label/tcp";

    /** Connects with cmd, prints the label and reads the status; returns what the printer received. */
    private List<String> print(Host host, Printer printer, int port, String cmd, int ptType, int expectedStatus) {
        assertEquals(0, host.call(TCP, "WiFiPtConnect", args("IPAddress", "127.0.0.1", "port", port, "cmd", cmd, "ptType", ptType)).code());
        assertEquals(0, host.call(TCP, "WiFiPtSetupPage", args("width", 64, "height", 32, "paperType", 0)).code());
        assertEquals(0, host.call(TCP, "WiFiPtDrawBitmap", drawArgs()).code());
        assertEquals(0, host.call(TCP, "WiFiPtPrint", null).code());
        assertEquals(expectedStatus, host.call(TCP, "WiFiPtStatus", args("timeout", 2000)).code());
        assertEquals(0, host.call(TCP, "WiFiPtDisconnect", null).code());
        return printer.received();
    }

    @Test
    public void printsInEachCommandSet() throws Exception {
        Host host = Host.start(null, null);
        Printer printer = new Printer("WiFi");
        // This one device serves every print below at this port.
        int port = host.networkDevice(printer, 0);

        assertReceived(print(host, printer, port, "ESC", 6, 0), "ESC raster 64x32 mode 0 dark=" + DARK, "ESC form feed");
        assertReceived(print(host, printer, port, "TSPL", 6, 0), "BITMAP 0,0,8,32,0 dark=" + DARK, "DIRECTION 0", "PRINT 1,1");
        assertReceived(print(host, printer, port, "CPCL", 6, 0), "EG 8 32 0 0 dark=" + DARK, "PRINT");
        assertReceived(print(host, printer, port, "JXCPS", 6, 0), "JX raster 64x32 compressed dark=" + DARK);
        // JXPL asks the printer for its status: out of paper is code 4.
        printer.outOfPaper = true;
        assertReceived(print(host, printer, port, "JXPL", 1, 4),
                "JXPL page 64x32 paper 0", "JXPL bitmap x=0 y=0 64x32 inverted dark=" + DARK, "JXPL print copies 1");

        // Connects again without ptType, since print ended by disconnecting.
        assertEquals(0, host.call(TCP, "WiFiPtConnect", args("IPAddress", "127.0.0.1", "port", port, "cmd", "JXPL")).code());
        // The darkness and quality are written and saved, though the driver reports them as not applied.
        assertEquals(1, host.call(TCP, "WiFiPtSetDarkness", args("value", 3)).code());
        assertEquals(1, host.call(TCP, "WiFiPtSetQuality", args("value", 1)).code());
        // Darkness 3 becomes setting 21 and quality 1 becomes setting 22, followed by one save.
        assertReceived(printer.received(), "JX setting 21 = 3", "JX setting 22 = 1", "JX settings saved");
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        Host host = Host.start(null, null);
        int port;
        // Binding port 0 and then closing the socket leaves a port that was free and now has no
        // listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A 500 ms timeout keeps the failed connect short.
        assertEquals(1, host.call(TCP, "WiFiPtConnect", args("IPAddress", "127.0.0.1", "port", port, "timeout", 500)).code());
        // Printing with no link answers 2, a code distinct from the failed connect's 1.
        assertEquals(2, host.call(TCP, "WiFiPtPrint", null).code());
    }
}

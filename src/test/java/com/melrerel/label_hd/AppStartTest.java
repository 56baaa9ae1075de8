/*
 * Starts the app through Host as Android would and checks what start-up leaves in place. It
 * verifies the application class, the exact sets of method and event channels that the Dart side
 * can reach, and the broadcast receiver for Bluetooth discovery and link changes. It then checks
 * that a line logged through the printer client lands in a single file under the app's files
 * directory.
 */
package com.melrerel.label_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.printer.PrintLog;

import com.melrerel.label_hd.printer.channel.BluetoothEventReceiver;
import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The host starts the app as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersChannelsReceiverAndFileLog() throws Exception {
        Host host = Host.start(null, null);

        assertTrue(host.application() instanceof LabelApplication);
        // Exact set equality, so a channel added or dropped at start-up fails here.
        assertEquals(new HashSet<>(Arrays.asList("jancssin.label/bluetooth", "jancssin.label/printer",
                        "jancssin.label/settingChannel", "jancssin.label/appChannel", "jancssin.label/bleApChannel",
                        "jancssin.label/upgrade", "jancssin.label/scanFileChannel", "jancssin.label/tcp")),
                host.dart().getMethodHandlers().keySet());
        assertEquals(new HashSet<>(Arrays.asList("jancssin.label/upgradeEvent", "jancssin.label/bluetoothEvent",
                        "jancssin.label/appEventChannel", "jancssin.label/scanFileEventChannel", "jancssin.label/tcpEvent")),
                host.dart().getStreamHandlers().keySet());

        List<ShadowApplication.Wrapper> receivers = shadowOf(host.application()).getRegisteredReceivers();
        // The receiver is matched by identity with the singleton instance; orElseThrow fails the
        // test if start-up never registered it.
        ShadowApplication.Wrapper bluetooth = receivers.stream()
                .filter(r -> r.broadcastReceiver == BluetoothEventReceiver.getInstance()).findFirst().orElseThrow();
        // Found and discovery-finished feed scans, and ACL connected and disconnected feed the
        // link events that BluetoothScanTest reads.
        assertTrue(bluetooth.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND));
        assertTrue(bluetooth.intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(bluetooth.intentFilter.hasAction(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(bluetooth.intentFilter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // The printer client's log reaches its file once the device has room for it.
        File logDir = new File(host.application().getFilesDir(), "AcmePrinterLogs/com.melrerel.label_hd");
        // A line is logged on every poll so writing keeps going until the file shows up; the wait
        // ends once exactly one non-empty file exists, or fails after 10000 ms.
        assertTrue(host.await(() -> {
            PrintLog.info("AppStartTest", "line");
            File[] files = logDir.listFiles();
            return files != null && files.length == 1 && files[0].length() > 0;
        }, 10000));
        String log = new String(Files.readAllBytes(logDir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The log text is the failure message; the info line carries an I-- mark and is written as
        // tag, " $ ", then the message.
        assertTrue(log, log.contains("I--") && log.contains("AppStartTest $ line"));
    }
}

/*
 * Exercises the bluetooth channel against Robolectric's adapter and location shadows and the
 * host's simulated discovery broadcasts. Codes here mean 0 for yes or success and 1 for no or
 * failure. Scan results and link changes arrive on the bluetoothEvent stream as maps, with the
 * following types: 0 for a device found, 1 for discovery finished, 2 for connected and 3 for
 * disconnected.
 */
package com.melrerel.label_hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Bluetooth and GPS state, and classic and BLE scans. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    private static final String BT = "jancssin.label/bluetooth";
    /**
     * Major device classes as in Android's BluetoothClass, sent with each found device: imaging
     * and phone.
     */
    private static final int IMAGING = 0x0600;
    private static final int PHONE = 0x0200;

    @Test
    public void stateAndSettings() {
        Host host = Host.start(null, null);
        // The shadow adapter starts enabled, so bluetoothIsEnable answers 0.
        assertEquals(0, host.call(BT, "bluetoothIsEnable", null).code());
        // Turning Bluetooth on succeeds only when it was off.
        assertEquals(1, host.call(BT, "bluetoothEnable", null).code());
        // Once the adapter is off, the state reads 1; enabling then succeeds, and the state reads
        // 0 again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1, host.call(BT, "bluetoothIsEnable", null).code());
        assertEquals(0, host.call(BT, "bluetoothEnable", null).code());
        assertEquals(0, host.call(BT, "bluetoothIsEnable", null).code());

        LocationManager location = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // gpsIsEnable follows the GPS provider's state in the location shadow.
        assertEquals(1, host.call(BT, "gpsIsEnable", null).code());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, host.call(BT, "gpsIsEnable", null).code());
        // gpsEnable answers 0 and opens the location source settings screen.
        assertEquals(0, host.call(BT, "gpsEnable", null).code());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void classicScanFindsPrinters() {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/bluetoothEvent");
        // Scanning state is 1 before any scan has started.
        assertEquals(1, host.call(BT, "bluetoothIsScanning", null).code());
        assertEquals(0, host.call(BT, "bluetoothScan", Collections.singletonMap("filter", true)).code());
        assertEquals(0, host.call(BT, "bluetoothIsScanning", null).code());
        // With the filter on, the imaging-class X30-0001 and the phone-class lpk-80 are reported
        // while the phone-class Pixel is dropped, so class alone does not decide.
        host.found("DC:0D:30:00:00:01", "X30-0001", IMAGING);
        host.found("DC:0D:30:00:00:02", "Pixel", PHONE);
        host.found("DC:0D:30:00:00:03", "lpk-80", PHONE);
        host.discoveryFinished();
        // Connecting 01 gives a type 2 event with its name and connecting 02 gives nothing;
        // disconnecting 01 gives type 3 with only the address.
        host.acl("DC:0D:30:00:00:01", true);
        host.acl("DC:0D:30:00:00:02", true);
        host.acl("DC:0D:30:00:00:01", false);
        assertEquals(List.of(
                Map.of("type", 0, "name", "X30-0001", "address", "DC:0D:30:00:00:01"),
                Map.of("type", 0, "name", "lpk-80", "address", "DC:0D:30:00:00:03"),
                Map.of("type", 1),
                Map.of("type", 2, "name", "X30-0001", "address", "DC:0D:30:00:00:01"),
                Map.of("type", 3, "address", "DC:0D:30:00:00:01")), events.maps());

        // Without the filter every device found is reported.
        assertEquals(0, host.call(BT, "bluetoothScan", Collections.singletonMap("filter", false)).code());
        host.found("DC:0D:30:00:00:02", "Pixel", PHONE);
        // Index 5 is the sixth event, the one right after the five checked above.
        assertEquals(Map.of("type", 0, "name", "Pixel", "address", "DC:0D:30:00:00:02"), events.maps().get(5));
        assertEquals(0, host.call(BT, "bluetoothStopScan", null).code());
        // After bluetoothStopScan the scanning state goes back to 1.
        assertEquals(1, host.call(BT, "bluetoothIsScanning", null).code());
    }

    @Test
    public void bleScanReportsSignalStrengthUntilStopped() {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/bluetoothEvent");
        assertEquals(0, host.call(BT, "bluetoothScan", Map.of("ble", true, "filter", true)).code());
        // BLE results add rssi; the advertisement sent after the stop is not reported, so exactly
        // one event remains.
        host.advertise("DC:0D:30:00:00:06", "TE40-0006", -58, new byte[0]);
        assertEquals(0, host.call(BT, "bluetoothStopScan", Collections.singletonMap("ble", true)).code());
        host.advertise("DC:0D:30:00:00:07", "TE40-0007", -60, new byte[0]);
        assertEquals(List.of(Map.of("type", 0, "name", "TE40-0006", "address", "DC:0D:30:00:00:06", "rssi", -58)), events.maps());
    }
}

package com.brinovia.feasywifi.library.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with its signal strength and, when its advertising carries one, its
 * beacon.
 */
public class BluetoothDeviceWrapper {
    private final BluetoothDevice device;
    private final int rssi;
    private FeasyBeacon beacon;

    public BluetoothDeviceWrapper(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public FeasyBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(FeasyBeacon beacon) {
        this.beacon = beacon;
    }
}

/*
 * Listener that setCallbacks registers on an FscBleCentralApi. It reports scan hits with RSSI and
 * the raw scan record, connects and disconnects with the GATT and device, whether the GATT is
 * already closed, and packets sent or received with topic, text and payload bytes.
 */
package com.brinovia.feasywifi.library.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brinovia.feasywifi.library.bean.BluetoothDeviceWrapper;

public interface FscBleCentralCallbacks {
    void blePeripheralFound(BluetoothDeviceWrapper bluetoothDeviceWrapper, int rssi, byte[] scanRecord);

    void blePeripheralConnected(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice);

    void blePeripheralDisconnected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, boolean isGattClosed);

    void packetReceived(BluetoothDevice bluetoothDevice, String topic, String message, byte[] payload);

    void packetSend(BluetoothDevice bluetoothDevice, String topic, String message, byte[] payload);
}

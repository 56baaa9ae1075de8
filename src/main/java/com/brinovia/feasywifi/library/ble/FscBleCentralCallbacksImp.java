/*
 * No-op FscBleCentralCallbacks: every method body is empty, so a subclass can override only the
 * events it needs and leave the rest ignored.
 */
package com.brinovia.feasywifi.library.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brinovia.feasywifi.library.bean.BluetoothDeviceWrapper;

public class FscBleCentralCallbacksImp implements FscBleCentralCallbacks {

    /**
     * Overrides need not call super, since these bodies do nothing.
     */
    @Override
    public void blePeripheralFound(BluetoothDeviceWrapper bluetoothDeviceWrapper, int rssi, byte[] scanRecord) {

    }

    @Override
    public void blePeripheralConnected(BluetoothGatt mGatt, BluetoothDevice bluetoothDevice) {

    }

    /**
     * isGattClosed is passed through untouched; an override can read it to tell whether the GATT
     * was already closed before this event.
     */
    @Override
    public void blePeripheralDisconnected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, boolean isGattClosed) {

    }

    @Override
    public void packetReceived(BluetoothDevice bluetoothDevice, String topic, String message, byte[] payload) {

    }

    @Override
    public void packetSend(BluetoothDevice bluetoothDevice, String topic, String message, byte[] payload) {

    }

}

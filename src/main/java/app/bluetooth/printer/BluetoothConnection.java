/*
 * Opens, closes and writes to a Bluetooth link through BluetoothLink's static methods, and stores
 * each outcome in the shared static lastResult, so callers read the result after the call rather
 * than from a return value.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import c.g.a.bluetooth.BluetoothLink;

public class BluetoothConnection {
	public enum ConnectionResult {
		ConnectedSuccess, 
		ConnectedFail, 
		DisconnectSuccess, 
		DisconnectFail, 
		TransferSuccess, 
		TransferFail
	}

	public static String deviceName = "device_name";
	public static ConnectionResult lastResult;

	private BluetoothAdapter adapter = null;
	private BluetoothDevice device = null;

	public void disconnect() {
		lastResult = BluetoothLink.disconnect() ? ConnectionResult.DisconnectSuccess : ConnectionResult.DisconnectFail;
	}

	public void connect(String address) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter != null ? adapter.getRemoteDevice(address) : null;
		// Success needs a default adapter, a remote device for the address and a successful link;
		// only then is deviceName replaced, otherwise it keeps its earlier value.
		if (adapter != null && device != null && BluetoothLink.connect(address)) {
			lastResult = ConnectionResult.ConnectedSuccess;
			deviceName = device.getName();
		}
		else lastResult = ConnectionResult.ConnectedFail;
	}

	public void transfer(byte[] data) {
		lastResult = BluetoothLink.send(data) ? ConnectionResult.TransferSuccess : ConnectionResult.TransferFail;
	}
}

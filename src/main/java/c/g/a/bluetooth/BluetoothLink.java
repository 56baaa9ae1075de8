/*
 * Holds one Bluetooth RFCOMM serial link in static fields, so the whole process shares a single
 * socket and its two streams. connect checks the address and the adapter, then connectSocket opens
 * the socket and both streams. send writes through the output stream, and disconnect closes
 * everything and resets the fields to null. Most failures return false, and some leave a reason in
 * CpclPrinter2.statusText.
 */
package c.g.a.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.printer.CpclPrinter2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLink {
	private static BluetoothAdapter adapter;
	private static BluetoothDevice remoteDevice;
	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket to the remote device.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothSocket socket = null;
	private static OutputStream outputStream = null;
	private static InputStream inputStream = null;

	public static boolean connect(String macAddress) {
		if (macAddress == null || macAddress.isEmpty()) {
			CpclPrinter2.statusText = "unlinked";
			return false;
		} else {
			adapter = BluetoothAdapter.getDefaultAdapter();
			
			if (adapter == null) {
				CpclPrinter2.statusText = "do not support bluetooth";
				return false;
			}
			// getRemoteDevice throws IllegalArgumentException for a malformed address, and that
			// exception is not caught here.
			remoteDevice = adapter.getRemoteDevice(macAddress);
			if (remoteDevice != null) {
				if (connectSocket(adapter, remoteDevice)) {
					return true;
				}
			}else{
				CpclPrinter2.statusText = "bluetooth error";
			}
		}
		return false;
	}

	/**
	 * 断开连接
	 */
	public static boolean disconnect() {

		if (null != outputStream) {
			try {
				outputStream.flush();
			} catch (IOException e) {
			}
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			outputStream = null;
		}

		if (null != inputStream) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			inputStream = null;
		}

		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
			}

			socket = null;
		}

		try {
			// Waits 500 ms even when nothing was open, and the method returns true in every case.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		return true;
	}

	private static boolean connectSocket(BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice) {
		adapter = bluetoothAdapter;
		remoteDevice = bluetoothDevice;
		if (!adapter.isEnabled()) {
			CpclPrinter2.statusText = "bluetooth is not open";
			return false;
		}
		// While a socket is held, this returns true at once, whatever device was asked for; only
		// disconnect clears the socket.
		if (socket == null) {
			try {
				socket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				adapter.isDiscovering();
			} catch (Exception e) {
				return false;
			}
			try {
				socket.connect();
			} catch (IOException e) {
				CpclPrinter2.statusText = e.getLocalizedMessage();
				try {
					socket.close();
				} catch (IOException closeFailed) {
					closeFailed.printStackTrace();
				}
				// Cleared so that the next connect creates a fresh socket instead of taking the
				// early true branch.
				socket = null;
				return false;
			}
			boolean isConnected = true;
			try {
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				outputStream = null;
				isConnected = false;
			}
			try {
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				inputStream = null;
				isConnected = false;
			}
			// If either stream failed, disconnect closes the other stream and the socket, which
			// also adds its 500 ms pause.
			if (!isConnected) {
				disconnect();
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	public static boolean send(byte[] sendData) {
		return write(sendData, sendData.length);
	}

	private static boolean write(byte[] data, int length) {
		if (outputStream == null) {
			return false;
		}
		try {
			outputStream.write(data, 0, length);
			// Pauses one millisecond per five bytes written, with a minimum of one. For example,
			// 1000 bytes sleep 200 ms, while 3 bytes give 0 and so sleep 1 ms.
			long time = length / 5;
			if (time == 0) {
				time = 1;
			}
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
			CpclPrinter2.statusText = "fail to send data";
			return false;
		}
		return true;
	}
}

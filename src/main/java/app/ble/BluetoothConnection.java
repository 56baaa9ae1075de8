/*
 * Manages a single Bluetooth RFCOMM link to a remote device and exposes it as a Connection of byte
 * writes and timed reads. openConnection resolves a MAC address, builds and connects a socket
 * through createSocket and connectSocket, and caches the socket's streams. It then marks the state
 * connected and runs CommandUnlocker.unlock over this link, closing everything if that step fails.
 * write, read and flushReadBuffer refuse to run unless the state is connected, and an I/O failure
 * in write or read closes the link. A failed write reopens the last address once and retries. The
 * helpers that enable the adapter or control discovery check the Android 12 runtime permissions
 * first.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.printer.PrintLog;

import com.jxit.printer.utils.PlatformUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection implements Connection {
	private static final String LOG_TAG = "BluetoothConnection";

	/**
	 * Taken from BluetoothAdapter.getDefaultAdapter() in the constructor; it is null on hardware
	 * without Bluetooth, and the adapter helpers that test for null then return false.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * BluetoothSocket
	 */
	private BluetoothSocket socket;
	/**
	 * remote device
	 */
	private BluetoothDevice remoteDevice;
	/**
	 * Holds 200 or 203 as set through setState; isConnected compares it with 203, and that check
	 * guards all reads and writes.
	 */
	private int state;
	private boolean adapterAvailable;
	private Context context;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * MAC of the last link whose socket connected, recorded by openConnection; reopenConnection
	 * reconnects to it and refuses to run while it is null.
	 */
	private String address;
	/**
	 * The standard Serial Port Profile service UUID, used for both the insecure and the secure
	 * RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Passed unchanged to CommandUnlocker.unlock after each successful socket connect.
	 */
	private int handshakeTimeout = 0;

	/**
	 * Returns true only when the adapter was off and enable() was called without throwing. An
	 * adapter that is already on, a null adapter or a missing permission returns false.
	 */
	public boolean enableBluetooth() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
				return false;
			}
		}
		try {
			if (bluetoothAdapter == null) {
				return false;
			}
			if (!bluetoothAdapter.isEnabled()){
				bluetoothAdapter.enable();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintLog.error(LOG_TAG, "open bluetooth exception: " + e.getMessage());
		}
		return false;
	}

	public boolean isDiscovering(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED) {
				PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_SCAN permission ");
				return false;
			}
		}
		// Unlike isBluetoothEnabled, this reads the adapter without a null check.
		return bluetoothAdapter.isDiscovering();
	}

	public boolean isBluetoothEnabled(){
		if (bluetoothAdapter != null){
			return bluetoothAdapter.isEnabled();
		}else{
			return false;
		}
	}

	/**
	 * Start device discovery
	 */
	public boolean startDiscovery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED) {
				PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_SCAN permission ");
				return false;
			}
		}

		boolean isStartSuccess = false;
		// Discovery is attempted only while the adapter reports STATE_ON; in any other state the
		// method returns false without calling it.
		if ((bluetoothAdapter != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery(); // cancel ongoing discovery
			}
			isStartSuccess = bluetoothAdapter.startDiscovery();
		}
		return isStartSuccess;
	}

	/**
	 * cancel Discovery of BT devices
	 */
	public boolean stopDiscovery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED) {
				PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_SCAN permission ");
				return false;
			}
		}

		// Returns false when no discovery is running, so false does not by itself mean that
		// cancelling failed.
		if(bluetoothAdapter.isDiscovering()){
			return bluetoothAdapter.cancelDiscovery();
		}
		return false;
	}


	/**
	 * Calls BluetoothDevice.createBond through reflection. Any exception, including one thrown by
	 * the invoked method, is logged and gives false; true means only that the call returned.
	 */
	public boolean pairDevice(BluetoothDevice btDev){
		try {
			Method m = BluetoothDevice.class
					.getMethod("createBond");
			if (m != null) {
				m.invoke(btDev);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintLog.error(LOG_TAG, "create bt bond exception " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Chooses the insecure RFCOMM socket, looked up by reflection, on API 10 and newer unless
	 * PlatformUtils reports an MTK platform; otherwise it uses the secure
	 * createRfcommSocketToServiceRecord. Every failure is printed and yields null, which
	 * connectSocket reports as "socket is null".
	 */
	private BluetoothSocket createSocket(BluetoothDevice btDevice){
		BluetoothSocket socket = null;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && (!PlatformUtils.isMtkPlatform())) {
			Method m = null;
			try {
				m = BluetoothDevice.class.getMethod("createInsecureRfcommSocketToServiceRecord",
						new Class<?>[]{
								UUID.class
						});
			} catch (NoSuchMethodException e) {
				e.printStackTrace();

			}

			if (m != null) {
				try {
					socket = (BluetoothSocket) m.invoke(btDevice, new Object[]{SPP_UUID});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (IllegalAccessException e) {
					e.printStackTrace();

				} catch (InvocationTargetException e) {
					e.printStackTrace();

				}
			}
		} else {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
							!= PackageManager.PERMISSION_GRANTED) {
						PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
						return null;
					}
				}
				socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return socket;

	}

	/**
	 * Stores the new socket in the field before connecting, so openConnection and closeConnection
	 * work on it afterwards. With retry starting at 2, connect() is tried at most three times on
	 * the same socket, 300 ms apart.
	 */
	private boolean connectSocket(BluetoothDevice btDevice){
		int retry = 2;
		boolean success = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				PrintLog.error(LOG_TAG, "Need android.permission.BLUETOOTH_CONNECT permission ");
				return false;
			}
		}
		socket = this.createSocket(btDevice);
		// On MTK platforms a fixed 3 second pause comes between creating the socket and the first
		// connect attempt.
		if (PlatformUtils.isMtkPlatform()) {
			//it is MTK platform
			try {
				PrintLog.info(LOG_TAG, "it is MTK platform");
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		while (true) {
			try {
				if (socket != null) {
					Log.i(LOG_TAG,"socket connect");
					socket.connect();
					success = true;
					break;
				} else {
					Log.e(LOG_TAG,"socket is null");
					break;
				}
			} catch (IOException e1) {
				// Both a "Service discovery failed" message and any other non-null message use the
				// retry budget; only an exception with a null message ends the loop at once,
				// without a retry.
				if (e1.getMessage() == null || !e1.getMessage().equals("Service discovery failed")) {
					PrintLog.error(LOG_TAG, "connect failed");
					if (e1.getMessage() != null) {
						PrintLog.error(LOG_TAG, "error is " + e1.getMessage());
						if (retry > 0) {
							PrintLog.info(LOG_TAG, "retry");
							retry--;
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					PrintLog.error(LOG_TAG, "no service found");

					if (retry > 0) {
						PrintLog.info(LOG_TAG, "retry");
						retry--;
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						PrintLog.error(LOG_TAG, "max retry count reached");
						break;
					}
				}
			}
		}
		PrintLog.info(LOG_TAG, "connectRfcommSocket result =" + success);
		return success;
	}


	private static volatile BluetoothConnection instance = null;
	/**
	 * Stores the application context rather than the given one, so the instance does not keep a
	 * caller's context alive.
	 */
	BluetoothConnection(Context context) {
		this.context = context.getApplicationContext();
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			// Device does not support Bluetooth
			this.adapterAvailable = false;
		} else {
			this.adapterAvailable = true;
		}
		// 200: not connected
		setState(200);
	}

	/**
	 * Double-checked locking on the volatile field. The first caller's context creates the
	 * instance, and later contexts are ignored.
	 */
	public static BluetoothConnection getInstance(@NonNull Context context){
		if (instance == null)	{
			synchronized (BluetoothConnection.class){
				if (instance == null){
					instance = new BluetoothConnection(context);
				}
			}
		}
		return instance;
	}

	private void setState(int value) {
		this.state = value;
	}

	@Override
	public boolean isConnected() {
		// 203: connected
		return state == 203;
	}

	/**
	 * When retry is true and the write throws, the link is closed, and after a 2 second pause
	 * reopenConnection gets 10 seconds to reconnect. The write is then repeated once with retry
	 * false, so a failure cannot recurse further.
	 */
	private boolean writeBytes(byte[] src, int offset, int length, boolean retry) {
		if (!isConnected()) return false;
		if (socket == null){
			PrintLog.error(LOG_TAG, "btSocket is null");
			return false;
		}
		final OutputStream os = outputStream;
		if (os == null){
			PrintLog.error(LOG_TAG, "os is null");
			return false;
		} else{
			try {
				os.write(src, offset, length);
				return true;
			} catch (IOException e) {
				PrintLog.error(LOG_TAG, "io exception when write outStream");
				closeConnection();
			}
			if (retry) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (reopenConnection(10000)) {
					return writeBytes(src, offset, length, false);
				}
				closeConnection();
			}
			return false;
		}
	}

	/**
	 * Closes any existing link first, so a single socket is open at a time. It returns false for a
	 * null adapter, an invalid MAC, a failed socket connect, a failed unlock step or any
	 * exception.
	 */
	public boolean openConnection(String mac) {
		PrintLog.debug(LOG_TAG, "openConnection");
		String errorMsg = null;
		if (bluetoothAdapter == null) {
			errorMsg = "btAdapter is null";
		}else {
			if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
				errorMsg = "bad mac address";
			}else {
				if (isConnected()){
					closeConnection();
				}
				remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
				try {

					if (connectSocket(remoteDevice)) {
						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();

						// write and read refuse to run unless state is 203, so it is set before
						// the connection is handed to the unlock step.
						setState(203);
						address = mac;
						// Waits 100 ms after connecting before the unlock step sends or reads over
						// the link.
						Thread.sleep(100);
						boolean result = CommandUnlocker.unlock(this, handshakeTimeout);
						if (!result) {
							closeConnection();
							return false;
						}
						return true;
					}
					// The socket of the failed attempt is closed before the next one is made.
					closeConnection();
					return false;
				} catch (Exception e) {
					PrintLog.error(LOG_TAG, "open device exception: " + e.getMessage());
					e.printStackTrace();
					return false;
				}
			}
		}
		PrintLog.error(LOG_TAG, errorMsg);
		return false;
	}

	@Override
	public boolean reopenConnection(int timeout) {
		PrintLog.debug(LOG_TAG, "reopenConnection");
		if (address == null){
			PrintLog.error(LOG_TAG, "reopenConnection failed, please invoke method openConnection(address) ");
			return false;
		}
		try {
			closeConnection();
			Thread.sleep(20);

			final long start = SystemClock.elapsedRealtime();
			boolean result ;
			while (true)	{
				result = openConnection(address);
				if (result) break;
				if ((SystemClock.elapsedRealtime() - start) > timeout){
					PrintLog.fatal(LOG_TAG, "reopenConnection timeout and failed!");
					return false;
				}
				Thread.sleep(20);
			}
			PrintLog.info(LOG_TAG, "reopenConnection succeed!");
			return true;
		}catch (Exception e){
			PrintLog.error(LOG_TAG, "reopenConnection exception " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean flushReadBuffer() {
		byte[] t = new byte[64];
		if (!isConnected()) return false;
		if (inputStream == null){
			PrintLog.error(LOG_TAG, " is is null when flushReadBuffer");
			return false;
		}
		try {
				int can_read;
				while (true) {
					can_read = inputStream.available();
					if (can_read == 0) return true;

					if (can_read > 0){
						if (can_read > 64) can_read = 64;
						inputStream.read(t, 0, can_read);
						PrintLog.debugBytes(LOG_TAG,"flush Reader ", t);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}


		} catch (IOException e) {
			e.printStackTrace();
			PrintLog.error(LOG_TAG, "io exception when flushReadBuffer");

		}

		return false;
	}

	@Override
	public boolean closeConnection() {
		// Releases the input stream, then the output stream, then the socket, clearing each field
		// after it closes, and finally resets the state to not connected.
		PrintLog.debug(LOG_TAG, "closeConnection");
		boolean result = true;
		if (remoteDevice != null) remoteDevice = null;
		try {
			final InputStream is = inputStream;
			final OutputStream os = outputStream;
			final BluetoothSocket bluetoothSocket = socket;

			if (is != null) {
				is.close();
				inputStream = null;
			}

			if (os != null) {
				os.close();
				outputStream = null;
			}

			if (bluetoothSocket != null){
				bluetoothSocket.close();
				socket = null;
			}

			setState(200);
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			PrintLog.error(LOG_TAG, "close device exception: " + e.getMessage());
		}
		return result;
	}

	@Override
	public boolean write(byte[] src, int offset, int length) {
		PrintLog.debugBytes(LOG_TAG, "write buffer", src);
		return writeBytes(src, offset, length, true);
	}

	@Override
	public boolean read(byte[] dest, int offset, int length, int timeOut) {
		if (!isConnected()) {
			return false;
		}
		if (socket == null){
			PrintLog.error(LOG_TAG, "btSocket is null");
			return false;
		}
		if (inputStream == null){
			PrintLog.error(LOG_TAG, "is is null");
			return false;
		}
		if (timeOut < 200) timeOut = 200;
		if (timeOut > 50000) timeOut = 50000;

		if (offset >= 0)
			return readFixedLength(dest, offset, length, timeOut);
		else
			return readVariableLength(dest, ~offset, timeOut);


	}

	/**
	 * Reads a frame whose byte at index {@code length} holds the number of bytes that follow it.
	 */
	private boolean readVariableLength(byte[] dest, int length, int timeOut) {
		// The timeout counts from the last pass that saw data, not from the start, so a steady
		// trickle of bytes can keep the read going past timeOut.
		long lastReadDataTime;
		try {
			int total = 0;
			// Counts down one per byte until the count byte arrives at index length and replaces
			// it. For example, with length 2 and a count byte of 3, bytes 0 to 2 are the header
			// and bytes 3 to 5 follow, so true comes after 6 bytes, provided dest holds more than
			// 5.
			int remaining = length + 1;
			lastReadDataTime = SystemClock.elapsedRealtime();

			while (true){
				int can_read = inputStream.available();
				if (can_read > 0) {
					// No more than available() bytes per pass, so a frame that stops half-way
					// waits for the timeout below and not in a blocking read.
					while (can_read-- > 0) {
						int onceRead = inputStream.read();
						if (onceRead == -1)
							break;
						if (total >= dest.length) {
							PrintLog.error(LOG_TAG, "readVariableLengthBytes frame exceeds buffer");
							closeConnection();
							return false;
						}
						dest[total] = (byte) onceRead;
						remaining --;
						if (total == length) {
							remaining = dest[total] & 0xFF;
							// The frame must end below dest.length; a count pointing at or past
							// the end closes the link instead of overrunning the array.
							if (total + remaining >= dest.length) {
								PrintLog.error(LOG_TAG, "readVariableLengthBytes frame length " + remaining + " exceeds buffer");
								closeConnection();
								return false;
							}
						}
						if (remaining == 0){
							PrintLog.debugBytes("readVariableLengthBytes", "read", dest);
							return true;
						}
						total ++;

					}
					lastReadDataTime = SystemClock.elapsedRealtime();
				}
				if (SystemClock.elapsedRealtime() - lastReadDataTime > timeOut) {
					PrintLog.error(LOG_TAG, "readVariableLengthBytes timeout");
					break;
				}
				Thread.sleep(20);
			}
			PrintLog.debugBytes("readVariableLengthBytes", "read", dest);

		}
		catch (Exception e){
			PrintLog.error(LOG_TAG, "read exception " + e.getMessage());
			closeConnection();
			return false;
		}
		return false;
	}

	/**
	 * Reads byte by byte into dest[offset] onward. It stops a pass after as many bytes as
	 * available() reported, or when offset + length is reached, so read() is never called beyond
	 * what was reported available. Like the variable-length read, it times out only after timeOut
	 * ms without new data.
	 */
	private boolean readFixedLength(byte[] dest, int offset, int length, int timeOut)  {
		long lastReadDataTime;
		try {
			int total = offset;
			lastReadDataTime = SystemClock.elapsedRealtime();

			while (true){
				int can_read = inputStream.available();
				if (can_read > 0) {
					int onceReadTotal = 0;
					while (can_read > 0) {
						int onceRead = inputStream.read();
						if (onceRead == -1)
							break;
						dest[total] = (byte) onceRead;
						total ++;
						onceReadTotal++;
						if (total >= (offset + length)) {
							PrintLog.debug("readFixLengthBytes", "index = " + total + "_length = " + length + " break this read while");
							break;
						}
						if (onceReadTotal >= can_read  ){
							PrintLog.debug("readFixLengthBytes", "available = " + can_read + "_read = " + onceReadTotal + " break this read while");
							break;
						}
					}

					lastReadDataTime = SystemClock.elapsedRealtime();
				}

				if (total >= offset + length){
					PrintLog.debugBytes("readFixLengthBytes", "read", dest);
					return true;
				}


				if (SystemClock.elapsedRealtime() - lastReadDataTime > timeOut) {
					PrintLog.error(LOG_TAG, "readFixLengthBytes timeout");
					break;
				}
				Thread.sleep(20);
			}
			PrintLog.debugBytes("readFixLengthBytes", "read timeout", dest);
			return false;
		}
		catch (Exception e){
			PrintLog.error(LOG_TAG, "read exception " + e.getMessage());
			closeConnection();
			return false;
		}

	}

}

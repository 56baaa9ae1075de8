/*
 * Lets Flutter start and stop Bluetooth scans, check and enable Bluetooth, check the GPS provider,
 * open the location settings screen, and ask whether discovery is running. BLE scans go through
 * BleGattManager and classic ones through BluetoothConnection, picked by the "ble" argument. Every
 * call answers synchronously with a map holding only "code", where 0 means true or success and 1
 * means false or failure. Scan results do not return through this channel: the BLE scan hands its
 * results to BluetoothEventReceiver's instance.
 */
package com.melrerel.label_hd.printer.channel

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.ble.BleGattManager
import app.ble.BluetoothConnection
import app.printer.PrintLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BluetoothHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "jancssin.label/bluetooth"
        const val METHOD_BLUETOOTH_SCAN = "bluetoothScan"
        const val METHOD_BLUETOOTH_STOP_SCAN = "bluetoothStopScan"
        const val METHOD_BLUETOOTH_IS_ENABLE = "bluetoothIsEnable"
        const val METHOD_BLUETOOTH_ENABLE = "bluetoothEnable"
        const val METHOD_BLUETOOTH_IS_SCANNING = "bluetoothIsScanning"

        const val METHOD_GPS_IS_ENABLE = "gpsIsEnable"
        const val METHOD_GPS_ENABLE = "gpsEnable"
        const val RESULT_CODE = "code"


        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1

        /**
         * Process-wide flag overwritten by each scan request, defaulting to true when "filter" is
         * missing, and kept until the next scan.
         */
        var isScanFilter = true
    }

    /**
     * Checks only the GPS provider, so location from other providers alone still reports false.
     */
    @SuppressLint("ServiceCast")
    private fun isOpen(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return gps
    }

    /**
     * Opens the settings screen and returns true unconditionally, so gpsEnable always answers code
     * 0 whether or not the user turns GPS on.
     */
    private fun openGPS(): Boolean {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        ContextCompat.startActivity(context, intent, null)
        return true
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method ?: return) {
            METHOD_BLUETOOTH_STOP_SCAN -> {
                val isBle = call.argument<Boolean>("ble") ?: false
                // A BLE stop always counts as success; the classic path uses stopDiscovery's own
                // result.
                val isSuccess = if (isBle) {
                    BleGattManager.getInstance(context).stopScan()
                    true
                } else {
                    BluetoothConnection.getInstance(context).stopDiscovery()
                }
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            METHOD_BLUETOOTH_SCAN -> {
                isScanFilter = call.argument<Boolean>("filter") ?: true
                val isBle = call.argument<Boolean>("ble") ?: false
                // A missing "ble" argument selects classic discovery.
                val isSuccess = if (isBle) {
                    BleGattManager.getInstance(context)
                        .startScan(BluetoothEventReceiver.getInstance())
                } else {
                    BluetoothConnection.getInstance(context).startDiscovery()
                }

                PrintLog.debug("BluetoothCallback", "startScan=$isSuccess")

                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            METHOD_BLUETOOTH_ENABLE -> {
                // Code 0 reflects enableBluetooth's return value.
                val isSuccess = BluetoothConnection.getInstance(context).enableBluetooth()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            // Code 0 here means Bluetooth is on, code 1 that it is off.
            METHOD_BLUETOOTH_IS_ENABLE -> {
                val isSuccess = BluetoothConnection.getInstance(context).isBluetoothEnabled()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            METHOD_GPS_ENABLE -> {
                val isSuccess = openGPS()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            METHOD_GPS_IS_ENABLE -> {
                val isSuccess = isOpen()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            METHOD_BLUETOOTH_IS_SCANNING -> {
                // Queries only BluetoothConnection, whichever kind of scan was started.
                val isSuccess = BluetoothConnection.getInstance(context).isDiscovering()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
        }
    }

}

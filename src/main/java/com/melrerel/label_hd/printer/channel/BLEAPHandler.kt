/*
 * Lets Flutter drive a BLE link to a device's Wi-Fi access point: connect, disconnect, send an
 * SSID and password, ask for the device's IP, and read the phone's own Wi-Fi SSID. Most calls
 * answer at once, but connect and IP requests park their Result on a timeout runnable posted to
 * the shared Handler. A BLE callback then removes that runnable and answers success, or the
 * runnable fires first and answers failure. Whichever runs clears the parked Result, so the later
 * path finds null and sends nothing. Each reply is a map with "code" (0 success, 1 failure) and,
 * for IP and SSID, "data".
 */
package com.melrerel.label_hd.printer.channel

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import app.printer.PrintLog
import com.brinovia.feasywifi.library.bean.BluetoothDeviceWrapper
import com.brinovia.feasywifi.library.ble.FscBleCentralApi
import com.brinovia.feasywifi.library.ble.FscBleCentralApiImp
import com.brinovia.feasywifi.library.ble.FscBleCentralCallbacks
import com.melrerel.label.utils.NetUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BLEAPHandler(val context: Activity): MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "jancssin.label/bleApChannel"

        const val METHOD_GET_IP = "apGetIP"
        const val METHOD_GET_SSID = "apGetSSID"
        const val METHOD_SET_NETWORK = "apSetNetWork"
        const val METHOD_DISCONNECT = "apDisconnect"
        const val METHOD_CONNECT = "apConnect"
        const val RESULT_CODE = "code"
        const val RESULT_DATA = "data"

        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1

        /**
         * Created without a Looper argument, so it binds to the thread that first touches the
         * companion object, and all instances share it for both timeouts.
         */
        val mHandler = Handler()
    }

    /**
     * Resolved from the application context only on first use, in the SSID branch.
     */
    private val mWifiManager by lazy { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null method name returns without touching result.
        when (call.method ?: return) {
            METHOD_SET_NETWORK -> {
                // Missing arguments become empty strings and are sent unchanged.
                val ssid = call.argument<String>("ssid") ?: ""
                val password = call.argument<String>("password") ?: ""
                var isSuccess = false
                // Code 0 means only that the command was issued over a live link; no reply from
                // the device is awaited, and code 1 means there was no link.
                if (api.isConnect()) {
                    api.setNetwork(ssid, password)
                    isSuccess = true
                }
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, if (isSuccess) CODE_SUCCESS else CODE_FAIL)
                })
            }
            // Always reports success, whatever the link state was.
            METHOD_DISCONNECT -> {
                api.disconnect()
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, CODE_SUCCESS)
                })
            }
            METHOD_GET_IP -> {
                if (api.isConnect()) {
                    // The reply arrives later in packetReceived; the Result waits on the timeout
                    // runnable until then or for 5000 ms.
                    api.getIp()
                    getIPTimeoutRunnable.result = result
                    mHandler.postDelayed(getIPTimeoutRunnable, 5000)
                } else {
                    result.success(HashMap<String, Any>().apply {
                        put(RESULT_CODE, CODE_FAIL)
                    })
                }
            }
            METHOD_GET_SSID -> {
                var ssid: String? = null
                // Without a Wi-Fi connection the reply is still code 0, with an empty "data".
                if (NetUtils.isWifiConnected(mWifiManager)) {
                    val wifiInfo = mWifiManager.connectionInfo
                    ssid = NetUtils.getSsidString(wifiInfo)
                }
                result.success(HashMap<String, Any>().apply {
                    put(RESULT_CODE, CODE_SUCCESS)
                    put(RESULT_DATA, ssid ?: "")
                })
            }
            METHOD_CONNECT -> {
                // Drops any existing link first, so a new address is never connected alongside an
                // old one.
                api.disconnect()

                val address = call.argument<String>("address") ?: ""
                // Seconds, default 10; a value of 15 gives 15 * 1000L = 15000 ms before failure is
                // reported.
                val timeout = call.argument<Int>("timeout") ?: 10
                try {
                    api.connect(address)
                    connectTimeoutRunnable.result = result
                    mHandler.postDelayed(connectTimeoutRunnable, timeout * 1000L)
                } catch (e: Exception) {
                    result.success(HashMap<String, Any>().apply {
                        put(RESULT_CODE, CODE_FAIL)
                    })
                }
            }
        }
    }

    /**
     * Fires only if blePeripheralConnected did not remove it first.
     */
    private val connectTimeoutRunnable = object: MethodRunnable() {
        override fun run() {
            PrintLog.debug("BluetoothAPHandler", "连接失败")
            result?.success(HashMap<String, Any>().apply {
                put(RESULT_CODE, CODE_FAIL)
            })
            result = null
        }
    }

    private val getIPTimeoutRunnable = object: MethodRunnable() {
        override fun run() {
            PrintLog.debug("BluetoothAPHandler", "getIp failed")
            result?.success(HashMap<String, Any>().apply {
                put(RESULT_CODE, CODE_FAIL)
            })
            result = null
        }
    }

    /**
     * Holds the Result between request and callback or timeout; null means nothing is pending.
     */
    abstract class MethodRunnable : Runnable {
        var result: MethodChannel.Result? = null
    }

    /**
     * Built, initialized and wired to callbacks on the first onMethodCall that touches api.
     */
    private val api: FscBleCentralApi by lazy {
        FscBleCentralApiImp.getInstance(context.applicationContext).apply {
            initialize()
            setCallbacks(object : FscBleCentralCallbacks {
                override fun blePeripheralFound(device: BluetoothDeviceWrapper, rssi: Int, scanRecord: ByteArray?) {
                    PrintLog.debug("BLEAPHandler", "blePeripheralFound")
                }

                override fun blePeripheralConnected(gatt: BluetoothGatt?, device: BluetoothDevice) {
                    // Moves to the UI thread before touching the runnable's result.
                    context.runOnUiThread {
                        PrintLog.debug("BLEAPHandler", "blePeripheralConnected")
                        mHandler.removeCallbacks(connectTimeoutRunnable)
                        connectTimeoutRunnable.result?.let {
                            PrintLog.debug("BluetoothAPHandler", "连接成功")
                            it.success(HashMap<String, Any>().apply {
                                put(RESULT_CODE, CODE_SUCCESS)
                            })
                            connectTimeoutRunnable.result = null
                        }
                    }
                }

                override fun blePeripheralDisconnected(gatt: BluetoothGatt?, device: BluetoothDevice?, wasClean: Boolean) {
                    PrintLog.debug("BLEAPHandler", "blePeripheralDisconnected")
                }

                override fun packetReceived(device: BluetoothDevice?, data: String?, extra: String?, bs: ByteArray?) {
                    PrintLog.error("BLEAPHandler", "packetReceived")
                    // Empty packets are ignored; non-empty ones without "+LIP=" are only logged.
                    data?.let { result ->
                        if (result.isEmpty()) return
                        context.runOnUiThread {
                            if (result.contains("+LIP=")) {
                                mHandler.removeCallbacks(getIPTimeoutRunnable)

                                getIPTimeoutRunnable.result?.let {
                                    // The reply carries the IP as "+LIP=<ip>\r\n"
                                    val ip = result.split("=")[1].split("\r\n")[0]
                                    PrintLog.debug("BluetoothAPHandler", "连接成功")
                                    it.success(HashMap<String, Any>().apply {
                                        put(RESULT_CODE, CODE_SUCCESS)
                                        put(RESULT_DATA, ip)
                                    })
                                    getIPTimeoutRunnable.result = null
                                }
                            }
                        }
                    }
                }

                override fun packetSend(device: BluetoothDevice?, data: String?, extra: String?, bs: ByteArray?) {

                }
            })
        }
    }

}

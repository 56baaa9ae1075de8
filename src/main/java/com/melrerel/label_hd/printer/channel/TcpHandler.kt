/*
 * Bridges a Flutter method channel to the TCP printer held by PrinterManager. onMethodCall checks
 * the required arguments on the calling thread and sends a missing-argument error back at once.
 * Otherwise it queues the printer work on one background thread and posts the reply back through
 * the activity's UI thread. Because that executor has a single thread, queued calls run one at a
 * time in the order they arrive, so setupPage, drawBitmap and print sent in sequence reach the
 * printer in that order. Replies are maps with one "code" entry.
 */
package com.melrerel.label_hd.printer.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.melrerel.label_hd.MainActivity
import com.melrerel.label_hd.printer.PrintOffset
import com.melrerel.label_hd.printer.PrinterManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TcpHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "jancssin.label/tcp"
        const val WiFi_Scan = "WiFiScan"
        const val WiFi_Stop_Scan = "WiFiStopScan"
        const val WiFi_Enable = "WiFiEnable"
        const val WiFi_Pt_Connect = "WiFiPtConnect"
        const val WiFi_Pt_Disconnect = "WiFiPtDisconnect"
        const val WiFi_Pt_Setup_Page = "WiFiPtSetupPage"
        const val WiFi_Pt_Print = "WiFiPtPrint"
        const val WiFi_Pt_DrawBitmap = "WiFiPtDrawBitmap"
        const val WiFi_Pt_Status = "WiFiPtStatus"
        const val METHOD_WIFI_DARKNESS = "WiFiPtSetDarkness"
        const val METHOD_WIFI_QUALITY = "WiFiPtSetQuality"

        /**
         * Every success reply is a map with this single key. Boolean operations reply with
         * CODE_SUCCESS or CODE_FAIL. Print and status replies use the RESULT_* values instead.
         */
        const val RESULT_CODE = "code"
        const val RESULT_SUCCESS = 0
        const val RESULT_FAIL = 1
        /**
         * Print and status send this value without contacting the printer whenever isConnected()
         * is false.
         */
        const val RESULT_DISCONNECT = 2
        const val RESULT_LOW_BATTERY = 3
        const val RESULT_NO_PAPER = 4
        const val RESULT_COVER_OPEN = 5
        const val RESULT_OVERHEAT = 6
        const val RESULT_PRINGING = 7

        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1

    }

    /**
     * All printer calls from this handler are queued on this pool. One handler therefore never
     * issues two printer operations at the same time.
     */
    private val mPool: ExecutorService

    /**
     * Creates the worker thread and initialises the PrinterManager singleton with this context
     * once per handler, before any call can arrive.
     */
    init {
        mPool = Executors.newSingleThreadExecutor()
        PrinterManager.INSTANCE.init(context)
    }

    /**
     * Each branch replies exactly once. It returns result.error right away for missing arguments,
     * or result.success from the UI thread after the queued work finishes. Each reply casts
     * context to MainActivity, so the handler must be built with a MainActivity.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Refreshes the shared scan handler's context on every incoming call, whatever the method.
        TcpScanHandler.instance.context = context
        when (call.method) {
            WiFi_Stop_Scan -> {
                mPool.execute {
                    val waitingPrint = PrinterManager.INSTANCE.getTCPPrinter().cancelDiscovery()
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (waitingPrint) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Scan -> {
                mPool.execute {
                    // Discovery results go to the scan handler's listener. The value returned here
                    // only says whether discovery started.
                    val waitingPrint = PrinterManager.INSTANCE.getTCPPrinter().startDiscovery(TcpScanHandler.instance.mJXTcpListener)
                    // If discovery did not start, the scan handler is told through isOccupied()
                    // before the failure code is sent back.
                    if(!waitingPrint){
                        TcpScanHandler.instance.isOccupied()
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (waitingPrint) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Enable -> {
                mPool.execute {
                    // Despite the method name, this reports whether Wi-Fi is connected.
                    val enabled = PrinterManager.INSTANCE.getTCPPrinter().isWifiConnected()
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (enabled) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Pt_Connect -> {
                // Only the address is required. A missing port, timeout, cmd or ptType falls back
                // to the default after the elvis operator.
                val address = call.argument<String>("IPAddress")
                val port: Int = call.argument<Int>("port") ?: 9100
                val timeout: Int = call.argument<Int>("timeout") ?: 10000
                val cmd: String = call.argument<String>("cmd") ?: "ESC"
                val ptType: Int = call.argument<Int>("ptType") ?: 6
                if (address == null) {
                    result.error("-1", "address can't be null", "")
                    return
                }
                mPool.execute {
                    val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                    // ptType is stored on the shared printer before opening the connection. It
                    // then stays set for all later calls, not just this one.
                    tcpPrinter.ptType = ptType
                    val connected = tcpPrinter.openConnection(address, port, timeout, cmd)
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (connected) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Pt_Disconnect -> {
                mPool.execute {
                    val isSuccess = PrinterManager.INSTANCE.getTCPPrinter().closeConnection()
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                RESULT_CODE to if (isSuccess) CODE_SUCCESS else CODE_FAIL
                            )
                        )
                    }
                }
            }
            WiFi_Pt_Setup_Page -> {
                val width: Int? = call.argument("width")
                val height: Int? = call.argument("height")
                val paperType: Int? = call.argument("paperType")
                val reverse: Boolean? = call.argument("reverse")
                // Missing offsets count as zero and a missing reverse counts as false. Only width,
                // height and paperType are rejected when absent.
                val topOffset: Int = call.argument("topOffset") ?: 0
                val leftOffset: Int = call.argument("leftOffset") ?: 0
                if (width == null || height == null || paperType == null) {
                    result.error("-1", "width,height,paperType can't be null", "")
                    return
                }
                mPool.execute {
                    val success = PrinterManager.INSTANCE.getTCPPrinter().setupPage(
                        width,
                        height,
                        paperType,
                        reverse ?: false,
                        PrintOffset(leftOffset, topOffset)
                    )
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (success) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Pt_Print -> {
                mPool.execute {
                    val result_code: Int
                    val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                    // The connection is checked first, so a disconnected printer gives
                    // RESULT_DISCONNECT (2) rather than a failed print (1).
                    if (tcpPrinter.isConnected()) {
                        val isSuccess: Boolean = tcpPrinter.print()
                        result_code = if (isSuccess) RESULT_SUCCESS else RESULT_FAIL
                    } else {
                        result_code = RESULT_DISCONNECT
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to result_code))
                    }
                }
            }
            WiFi_Pt_DrawBitmap -> {
                val x: Int? = call.argument("x")
                val y: Int? = call.argument("y")
                val width: Int? = call.argument("width")
                val height: Int? = call.argument("height")
                val data: ByteArray? = call.argument("data")
                // All five arguments must be present before any work is queued. Otherwise the
                // caller gets error code "-1" immediately.
                if (x == null || y == null || width == null || height == null || data == null) {
                    result.error("-1", "x,y,width,height,data can't be null", "")
                    return
                }
                mPool.execute {
                    val isSuccess: Boolean
                    val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                    var bitmap: Bitmap? = null
                    try {
                        // decodeByteArray returns null for bytes it cannot decode, and the catch
                        // handles a thrown exception. Both cases reach the null check below and
                        // reply CODE_FAIL without calling drawBitmap.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (bitmap == null) {
                        isSuccess = false
                    } else {
                        // The decoded bitmap is drawn at (x, y) as decoded.
                        isSuccess = tcpPrinter.drawBitmap(x, y, bitmap)
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (isSuccess) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            WiFi_Pt_Status -> {
                mPool.execute {
                    // This initial value is always overwritten by one of the two branches below.
                    var resultCode: Int = RESULT_SUCCESS
                    val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                    if (tcpPrinter.isConnected()) {
                        // The timeout is read inside the worker. It defaults to 60000 ms when
                        // absent, and the worker thread can block up to that long, delaying every
                        // queued call behind it.
                        val timeout = call.argument<Int>("timeout") ?: (1000 * 60)
                        // The printer's own result code is sent back unchanged, not mapped to
                        // success or fail.
                        resultCode = tcpPrinter.readPrintResult(timeout)
                    } else {
                        resultCode = RESULT_DISCONNECT
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to resultCode))
                    }
                }
            }
            METHOD_WIFI_QUALITY -> {
                // The printer is fetched on the calling thread here, but used only inside the
                // queued task.
                val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                val value = call.argument<Int>("value")
                mPool.execute {
                    // A missing value does not produce a channel error. It replies success with
                    // CODE_FAIL and never contacts the printer.
                    val isSuccess: Boolean = if (value != null) {
                        tcpPrinter.setPrintQuality(value)
                    } else {
                        false
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (isSuccess) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            METHOD_WIFI_DARKNESS -> {
                val tcpPrinter = PrinterManager.INSTANCE.getTCPPrinter()
                val value = call.argument<Int>("value")
                mPool.execute {
                    // Same handling as quality: a null value gives CODE_FAIL without calling
                    // setPrintDarkness.
                    val isSuccess: Boolean = if (value != null) {
                        tcpPrinter.setPrintDarkness(value)
                    } else {
                        false
                    }

                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to if (isSuccess) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
        }
    }
}

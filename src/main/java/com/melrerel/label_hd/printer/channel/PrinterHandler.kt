/*
 * Connects a Flutter method channel to label printers. onMethodCall switches on the method name
 * and reads the arguments from the MethodCall. Most branches then queue their printer work on a
 * single-thread executor, so device I/O runs one job at a time, off the calling thread. Each reply
 * is posted back through MainActivity.runOnUiThread as a map. Usually that map holds a RESULT_*
 * value under "code"; ptParameter instead nests its values under "data". Branches that call
 * getPrinterByType look up the printer in PrinterManager by ptType. Connect can first pair over
 * Bluetooth and wait on the bond state, and print can keep polling the status while the printer
 * reports busy.
 */
package com.melrerel.label_hd.printer.channel

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.ble.BluetoothConnection
import app.ble.Connection
import app.printer.PrintLog
import app.printer.PrinterClient
import com.melrerel.label_hd.MainActivity
import com.melrerel.label_hd.printer.PrintOffset
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.printer.CommonPrinter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The context must be a MainActivity, because every reply casts context to MainActivity to reach
 * runOnUiThread. Any other Context makes that cast throw.
 */
class PrinterHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CODE_FAIL = 1
        const val CODE_SUCCESS = 0

        /**
         * Key of the reply map, and the RESULT_* values below are stored under it. Some branches
         * write the literal "code" instead, which is the same key.
         */
        const val RESULT_CODE = "code"
        const val RESULT_SUCCESS = 0
        const val RESULT_FAIL = 1
        const val RESULT_DISCONNECT = 2
        const val RESULT_LOW_BATTERY = 3
        const val RESULT_NO_PAPER = 4
        const val RESULT_COVER_OPEN = 5
        const val RESULT_OVERHEAT = 6
        /**
         * Returned while the printer reports busy, and checkPrinterStatus keeps polling as long as
         * it sees this value.
         */
        const val RESULT_PRINGING = 7

        /**
         * These strings are matched against call.method in onMethodCall.
         */
        const val METHOD_SUPPORT_Global = "ptSupportGlobal"
        const val CHANNEL_NAME = "jancssin.label/printer"
        const val METHOD_CONNECT = "ptConnect"
        const val METHOD_SETUP_PAGE = "ptSetupPage"
        const val METHOD_PARAMETER = "ptParameter"
        const val METHOD_PRINT = "ptPrint"
        const val METHOD_RESET = "ptReset"
        const val METHOD_STATUS = "ptStatus"
        const val METHOD_PRINT_ON_PAUSE = "ptOnPause"
        const val METHOD_SET_DARKNESS = "ptSetDarkness"
        const val METHOD_SET_Quality = "ptSetQuality"
        const val METHOD_DRAW_BITMAP = "ptDrawBitmap"
        const val METHOD_PRINT_READ_RESPONSE = "ptPrintReadResponse"
        const val METHOD_IS_CONNECTED = "ptIsConnected"
        const val METHOD_PRINT_NO_RESPONSE = "ptPrintNoResponse"
        const val METHOD_DISCONNECT = "ptDisconnect"
    }

    /**
     * Because there is only one thread, queued jobs run strictly in order. A print queued after
     * setupPage and drawBitmap therefore sees their effects. A long wait, such as pairing for up
     * to a minute or status polling up to its timeout, holds back every job queued after it.
     */
    private val mPool: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        // Runs once per handler, before any call can ask PrinterManager for a printer.
        PrinterManager.INSTANCE.init(context)
    }

    /**
     * A missing ptType becomes -1 and throws IllegalArgumentException. isTSPL is read only when
     * ptType is 6, and a missing isTSPL there means false; every other type passes true. For
     * example, ptType 6 with no isTSPL calls getPrinter(6, false), and ptType 3 calls
     * getPrinter(3, true).
     */
    private fun getPrinterByType(call: MethodCall): CommonPrinter {
        val ptType = call.argument<Int>("ptType") ?: -1;
        if (ptType == -1) {
            throw IllegalArgumentException("ptType can't be null");
        }
        var isTSPL = true;
        if (ptType == 6) {
            isTSPL = call.argument<Boolean>("isTSPL") ?: false
        }

        return PrinterManager.INSTANCE.getPrinter(ptType, isTSPL)
    }

    /**
     * Maps a single status read to a RESULT_* code, and a disconnected printer gives
     * RESULT_DISCONNECT. The checks run in a fixed priority: paper, overheat, cover, unknown
     * error, idle, low power, busy. So a status that is both idle and low power reports
     * RESULT_SUCCESS, and low power only shows when the printer is not idle.
     */
    private fun getPrinterStatus(printer: CommonPrinter): Int {
        var code = 0
        if (printer.isConnected()) {
            val status = printer.getPrintStatus() ?: null
            // A null status keeps code 0, which is RESULT_SUCCESS, after a one-second pause. A
            // caller polling through checkPrinterStatus therefore stops on it.
            if (status == null) {
                Thread.sleep(1000)
            } else {
                PrintLog.debug("checkStatus", status.toString())
                code = if (status.isNoPaper()) {
                    RESULT_NO_PAPER
                } else if (status.isOverHeat()) {
                    RESULT_OVERHEAT
                } else if (status.isCoverOpened()) {
                    RESULT_COVER_OPEN
                } else if (status.isUnknownError()) {
                    RESULT_FAIL
                } else if (status.isIdle()) {
                    RESULT_SUCCESS
                } else if (status.isLowPow()) {
                    RESULT_LOW_BATTERY
                } else if (status.isBusy()) {
                    RESULT_PRINGING
                } else {
                    RESULT_SUCCESS
                }
            }
        } else {
            code = RESULT_DISCONNECT
        }
        return code
    }

    // Polls the status while the printer is busy, giving up after the timeout
    private fun checkPrinterStatus(printer: CommonPrinter, timeout: Int): Int {
        // Elapsed realtime is monotonic, so wall-clock changes do not affect the timeout. A busy
        // reading sleeps 10 ms and retries, and returns RESULT_FAIL once more than timeout ms have
        // passed. Any other code returns at once. For example, with timeout 10000 and a printer
        // busy for 12 s, the method returns RESULT_FAIL about 10 s in.
        val start = SystemClock.elapsedRealtime()
        while (true) {
            val code = getPrinterStatus(printer)
            if (code == RESULT_PRINGING) {
                val c = SystemClock.elapsedRealtime() - start
                if (c > timeout) {
                    return RESULT_FAIL
                }
                Thread.sleep(10)
            } else {
                return code
            }
        }
    }


    /**
     * 判断蓝牙是否配对
     */
    @SuppressLint("MissingPermission")
    private fun isBonded(manager: BluetoothManager,address: String): Boolean {

            // Compares the device's address with each bonded device and returns true on the first
            // match. Any exception, such as getRemoteDevice rejecting a malformed address or a
            // SecurityException for a missing permission, is printed and treated as not bonded.
            try {
                val device = manager.adapter.getRemoteDevice(address)
                //判断是否配对
                val pairedDevices: Set<BluetoothDevice>? = manager.adapter.bondedDevices
                if (!pairedDevices.isNullOrEmpty()) {
                    for (pairedDevice in pairedDevices) {
                        if (pairedDevice.address == device.address) {
                            return true
                        }
                    }
                }

            }catch (e:Exception){
                e.printStackTrace()
            }

        return false
    }

    /**
     * The connect path ignores this boolean and watches the bond state instead. An exception
     * returns false.
     */
    private fun createBond(manager:BluetoothManager,address: String): Boolean {
        try {
            val device = manager.adapter.getRemoteDevice(address)
            return BluetoothConnection.getInstance(context).pairDevice(device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Always asks the JX printer's connection, whatever ptType is. The reply is
            // RESULT_SUCCESS only when the connection is up, support info comes back, and its
            // command list contains 8. Otherwise it is RESULT_FAIL.
            METHOD_SUPPORT_Global -> mPool.execute {
                var connection =    PrinterManager.INSTANCE.getJXPrinter().getApi(); ;
                var support = false
                if (connection != null && connection.isConnected()) {
                    val t = PrinterClient(connection);
                    val info = t.getSupportInfo()
                    if (info != null&& info.getSupportedCommands().contains(8)) {
                        support = true
                    }
                }
                (context as MainActivity).runOnUiThread {
                    result.success(
                        hashMapOf(
                            RESULT_CODE to if (!support) RESULT_FAIL else RESULT_SUCCESS,
                        )
                    )

                }


            }

            // Runs the same support query, but picks the BLE JX printer when ptType is 6 and the
            // other JX printer otherwise. A missing ptType defaults to -1 here instead of
            // throwing. With no connection or no info, the nested data map carries width -1, dpi 0
            // and supportGlobal 0.
            METHOD_PARAMETER -> mPool.execute {
                var connection: Connection? = null
                var printerType = call.argument<Int>("ptType") ?: -1
                if (printerType == 6) {
                    connection =     PrinterManager.INSTANCE.getJXBlePrinter().getApi();
                } else {
                    connection =    PrinterManager.INSTANCE.getJXPrinter().getApi();
                }
                var support = false
                var width = -1
                var density = 0
                if (connection != null && connection.isConnected()) {
                    val t = PrinterClient(connection);
                    val info = t.getSupportInfo()
                    if (info != null) {
                        width=info.printWidth
                        density=info.density
                        if (info.getSupportedCommands().contains(8)) {
                            support = true
                        }
                    }
                }
                (context as MainActivity).runOnUiThread {
                    result.success(
                        hashMapOf(
                            "data" to hashMapOf(
                                "supportGlobal" to if ( support) 1 else 0,
                                "width" to  width,
                                "dpi" to  density
                            )
                        )
                    )

                }


            }
            METHOD_CONNECT -> {
                //连接打印
                val address = call.argument<String>("address")
                // Checked on the calling thread, so a missing address is answered with error "-1"
                // before anything is queued.
                if (address === null) {
                    result.error("-1", "address can't be null", "")
                    return;
                }
                // May be null. Only an explicit false skips pairing, so null acts like true and
                // pairs when the device is not already bonded.
                val pairing = call.argument<Boolean>("pairing")
                mPool.execute {
                    val printer = getPrinterByType(call)
                    // 若关闭了配对，则不进行配对操作
                    // 开启配对，但蓝牙已配对则不进行配对操作
                    // 蓝牙未配对，则进行配对操作
                    var connectSuccess=false
                    val manager=context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    if (pairing==false || isBonded(manager,address)) {
                        connectSuccess= printer.openConnection(address)
                    } else {
                        PrintLog.debug("BluetoothHandler", "蓝牙未配对，开始配对")
                        // Pairing is asynchronous, so the loop polls the bond state with no sleep
                        // between reads. BOND_BONDED ends the wait as paired, and BOND_NONE ends
                        // it unpaired. Any other value, including BOND_BONDING, keeps waiting
                        // until more than 60 000 ms have passed.
                        var start = SystemClock.elapsedRealtime() // 记录开始时间戳
                        createBond(manager,address)
                        var paired = false
                        var stop = false
                        while (!stop) {
                            var state: Int? = null
                            // If BLUETOOTH_CONNECT is not granted, state stays null. It then
                            // matches neither branch, and the loop only stops at the 60 s limit.
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.BLUETOOTH_CONNECT
                                )
                                == PackageManager.PERMISSION_GRANTED
                            ) {
                                state =   manager.adapter
                                    .getRemoteDevice(address).getBondState()
                            }
                            if (state == BluetoothDevice.BOND_BONDED) {
                                paired = true
                                stop = true
                            } else if (state == BluetoothDevice.BOND_NONE) {
                                stop = true
                            } else {
                                val c = SystemClock.elapsedRealtime() - start
                                if (c > 1000 * 60) {
                                    //配对超过多少毫秒
                                    stop = true
                                }
                            }
                        }
                        // When pairing fails the connection is never opened, so connectSuccess
                        // stays false and the reply is RESULT_FAIL.
                        if (!paired) {
                            PrintLog.debug("BluetoothHandler", "蓝牙配对失败");
                        }else{
                            connectSuccess= printer.openConnection(address)
                        }
                    }


                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                RESULT_CODE to if (!connectSuccess) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }
            }

            METHOD_SETUP_PAGE -> {
                //页面设置，包括宽度、高度、缝隙（打印间隙）
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val paperType = call.argument<Int?>("paperType")
                // reverse defaults to false, and the top and left offsets default to 0.
                val reverse = call.argument<Boolean?>("reverse") ?: false
                val top = call.argument<Int?>("top") ?: 0
                val left = call.argument<Int?>("left") ?: 0
                if (width === null || height === null || paperType === null) {
                    result.error("-1", "width,height,paperType can't be null", "")
                    return;
                }
                mPool.execute {
                    val printer = getPrinterByType(call)
                    // PrintOffset takes left before top.
                    val ret =
                        printer.setupPage(width, height, paperType, reverse, PrintOffset(left, top))
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                RESULT_CODE to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }
            }

            METHOD_PRINT -> {
                //打印内容
                mPool.execute {
                    val printer = getPrinterByType(call)
                    var code = RESULT_SUCCESS
                    if (!printer.isConnected()) {
                        code = RESULT_DISCONNECT
                    } else {
                        // Read only when connected. checkStatus defaults to false, and timeout
                        // defaults to 10000 ms.
                        val checkStatus = call.argument<Boolean?>("checkStatus") ?: false
                        val timeout = call.argument<Int?>("timeout") ?: 10000
                        val ret = printer.print()
                        //是否检查执行结果
                        if (checkStatus && ret) {
                            try {
                                // Gives the printer 50 ms before the first status poll. An
                                // interrupt is printed, and polling still goes ahead.
                                Thread.sleep(50)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // The reply is whatever status polling ends with. For example, it is
                            // RESULT_NO_PAPER if paper runs out, even though print() returned
                            // true.
                            code = checkPrinterStatus(printer, timeout)
                        } else {
                            // Reached when status checking is off or print() failed, so print's
                            // boolean alone decides the code.
                            code = if (!ret) RESULT_FAIL else RESULT_SUCCESS
                        }
                    }


                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to code))
                    }
                }
            }

            METHOD_RESET -> {
                //复位打印机
                val printer = getPrinterByType(call)
                mPool.execute {
                    // The outcome of reset() is not consulted, and the reply is always
                    // RESULT_SUCCESS.
                    printer.reset()
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                RESULT_CODE to RESULT_SUCCESS
                            )
                        )
                    }
                }
            }

            METHOD_STATUS -> {
                //获取打印机状态
                val printer = getPrinterByType(call)
                mPool.execute {
                    // A single status read with no polling, so a busy printer comes back as
                    // RESULT_PRINGING.
                    val code = getPrinterStatus(printer)
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to code))
                    }
                }

            }

            METHOD_PRINT_ON_PAUSE -> {
                //暂停打印
                mPool.execute {
                    val printer = getPrinterByType(call)
                    // The boolean from onPause maps straight to RESULT_SUCCESS or RESULT_FAIL.
                    val ret = printer.onPause()
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                "code" to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }

            }

            METHOD_SET_DARKNESS -> {
                //设置打印浓度
                val printer = getPrinterByType(call)
                val value = call.argument<Int?>("value")
                mPool.execute {
                    // A missing value short-circuits before setPrintDarkness is called and replies
                    // RESULT_FAIL. The value is passed on without any range check here.
                    val ret = value !== null && printer.setPrintDarkness(
                        value
                    )
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                "code" to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }


            }

            METHOD_SET_Quality -> {
                //设置打印质量
                val printer = getPrinterByType(call)
                val value = call.argument<Int?>("value")
                mPool.execute {
                    // Works the same way as darkness: a missing value replies RESULT_FAIL without
                    // calling setPrintQuality.
                    val ret = value !== null &&
                            printer.setPrintQuality(value)
                    (context as MainActivity).runOnUiThread {

                        result.success(
                            hashMapOf(
                                "code" to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }
            }

            METHOD_DRAW_BITMAP -> {
                //画图
                val x = call.argument<Int?>("x")
                val y = call.argument<Int?>("y")
                val width = call.argument<Int?>("width")
                val height = call.argument<Int?>("height")
                val data = call.argument<ByteArray?>("data")
                // All five arguments must be present, or the call is answered with error "-1" on
                // the calling thread.
                if (x === null || y === null || width === null || height === null || data === null) {
                    result.error("-1", "x,y,width,height,data can't be null", "")
                    return;
                }
                mPool.execute {
                    val printer = getPrinterByType(call)
                    var rawBitmap: Bitmap?
                    try {
                        // data must be encoded image bytes. decodeByteArray returns null when it
                        // cannot decode them.
                        rawBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        rawBitmap = null
                    }
                    var ret = false
                    // A null bitmap, from undecodable bytes or a caught exception, skips
                    // drawBitmap and replies RESULT_FAIL.
                    if (rawBitmap != null) {
                        ret = printer.drawBitmap(x, y, rawBitmap)
                    }
                    (context as MainActivity).runOnUiThread {

                        result.success(
                            hashMapOf(
                                "code" to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }

            }

            METHOD_PRINT_READ_RESPONSE -> {
                mPool.execute {
                    val printer = getPrinterByType(call)
                    var code = RESULT_DISCONNECT
                    if (printer.isConnected()) {
                        // timeout defaults to 60 000 ms. The int from readPrintResult becomes the
                        // reply code as it is, and a disconnected printer gives RESULT_DISCONNECT
                        // without reading.
                        val timeout = call.argument<Int>("timeout") ?: 60 * 1000
                        code = printer.readPrintResult(timeout)
                    }
                    (context as MainActivity).runOnUiThread {
                        result.success(hashMapOf(RESULT_CODE to code))
                    }
                }
            }

            METHOD_IS_CONNECTED -> {

                // Runs on the calling thread instead of the queue, so it does not wait behind
                // queued jobs such as a pairing wait.
                val printer = getPrinterByType(call)
                val isConnected = printer.isConnected()
                (context as MainActivity).runOnUiThread {
                    result.success(
                        hashMapOf(
                            "code" to if (!isConnected) RESULT_FAIL else RESULT_SUCCESS
                        )
                    )
                }

            }

            METHOD_PRINT_NO_RESPONSE -> {
                mPool.execute {
                    val printer = getPrinterByType(call)
                    var code = RESULT_SUCCESS
                    // Works like ptPrint with status checking off: print's boolean alone decides
                    // the code.
                    if (printer.isConnected()) {
                        val ret = printer.print()
                        code = if (!ret) RESULT_FAIL else RESULT_SUCCESS
                    } else {
                        code = RESULT_DISCONNECT
                    }
                    (context as MainActivity).runOnUiThread {

                        result.success(hashMapOf(RESULT_CODE to code))
                    }
                }
            }

            METHOD_DISCONNECT -> {
                mPool.execute {
                    // Queued like the other jobs, so it runs only after every job queued before
                    // it, including any print still polling.
                    var ret = getPrinterByType(call).closeConnection()
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            hashMapOf(
                                "code" to if (!ret) RESULT_FAIL else RESULT_SUCCESS
                            )
                        )
                    }
                }

            }
        }
    }

}

/*
 * Drives a network printer through PrinterManager.INSTANCE.jxTcpPrinter over a TcpSocketClient,
 * dispatching drawing, page setup, printing and status on the command language held in cmd. The
 * four-argument openConnection stores cmd before it opens the socket. Any cmd value other than the
 * companion constants falls back to the ESC calls. init must run first because jxPrinter is
 * lateinit, and device discovery is started and stopped on the same socket client.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import app.ble.TcpSocketClient
import app.printer.PrinterClient
import app.printer.ScanListener
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus

class TCPPrinter : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient
    /**
     * When ptType is 6, getPrintStatus skips the device query and returns an empty status.
     */
    var ptType = 6
    var cmd = "ESC"

    override fun setPrintDarkness(darkness: Int): Boolean {
        jxPrinter.setPrintDarkness(darkness.toString())
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        jxPrinter.setPrintDensity(quality.toString())
        return false
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxTcpPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected
    }

    override fun openConnection(mac: String): Boolean {
        return false
    }

    /**
     * cmd is stored even if the socket fails to open, so later draws and prints use the new
     * language either way.
     */
    fun openConnection(ip: String, port: Int, timeout: Int, cmd: String): Boolean {
        this.cmd = cmd
        return (jxPrinter.api as TcpSocketClient).openConnection(ip, port, timeout)
    }

    fun isWifiConnected(): Boolean {
        return (jxPrinter.api as TcpSocketClient).isWifiConnected
    }


    override fun drawBitmap(x: Int, y: Int, real: Bitmap): Boolean {
        var real = real
        // JXPL images are not rotated here; for JXPL the isReverse flag is passed to setFeedMode
        // in print instead.
        if (isReverse && cmd != Jxpl) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            real = Bitmap.createBitmap(real, 0, 0, real.width, real.height, matrix, true)
        }
        if (cmd == Cpcl) {
            return jxPrinter.cpclDrawGraphic(x, y, real.width, real.height, real)
        } else if (cmd == Jxcps) {
            // JXCPS sends the bitmap with printBitmap at this point, and print returns true for
            // JXCPS without making another call.
            return jxPrinter.printBitmap(real, true, null)
        } else if (cmd == Esc) {
            return jxPrinter.escRasterImage(real)
        } else if (cmd == Jxpl) {
            return jxPrinter.drawBitmap(x, y, real)
        } else if (cmd == Tspl) {
            return jxPrinter.drawBitmapAt(offset.left, 0, real)
        } else {
            return jxPrinter.escRasterImage(real)
        }
    }

    override fun realSetupPage(): Boolean {
        // Only JXPL sends page size and paper type; every other language reports success without a
        // device call.
        if (cmd == Jxpl) {
            val flag = jxPrinter.setDensity(width, height, paperType)
            jxPrinter.setFlag(true)
            return flag
        } else {
            return true
        }
    }

    override fun print(): Boolean {

        return if (cmd == Esc) {
            jxPrinter.escPrintLabel()
        } else if (cmd == Cpcl) {
            // CPCL swaps paper types 0 and 1 and keeps 2. paperType 0 gives cpclPrint(0, 1), 1
            // gives cpclPrint(0, 0), and any value outside 0 to 2 is treated like 0.
            val type = when (paperType) {
                0 -> 1
                1 -> 0
                2 -> 2
                else -> 1
            }
            jxPrinter.cpclPrint(0, type)
        } else if (cmd == Jxcps) {
            true
        } else if (cmd == Jxpl) {
            jxPrinter.setFeedMode(isReverse, 1)
        } else if (cmd == Tspl) {
            jxPrinter.printCopies(1, isReverse)
        } else {
            jxPrinter.escPrintLabel()
        }
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }

    override fun getBrand(): String {
        return "MelrerelTCP"
    }

    /**
     * Returns null when ptType is not 6 and cmd is not JXPL, so callers of this override must
     * handle null.
     */
    override fun getPrintStatus(): PrinterStatus? {
        if (this.ptType == 6) {
            return PrinterStatus()
        }
        if (this.cmd == Jxpl) {
            val result = jxPrinter.printerStatus
            val ps = PrinterStatus()
            // 打印机内部获取打印机状态错误，指令无数据返回，打印机存在异常
            if (result == null) {
                // With no status answer, the printer is reported as not idle and busy, and the
                // other flags are left unset.
                ps.setIdle(false)
                ps.setBusy(true)
            } else {
                // 准备就绪
                ps.setIdle(result.isReady)
                // 正在打印
                ps.setBusy(result.isPrinting)
                // 缺纸
                ps.setNoPaper(result.isOutOfPaper)
                // 盖子打开
                ps.setCoverOpened(result.isCoverOpen)
                // 低电压
                ps.setLowPow(result.isLowBattery)
                // 打印机过热
                ps.setOverHeat(result.isOverheated)
            }
            return ps
        }
        return null
    }

    //搜索设备
    fun startDiscovery(listener: ScanListener): Boolean {
        (jxPrinter.api as TcpSocketClient).setScanListener(listener)
        // The listener is registered before discovery starts; both casts throw ClassCastException
        // if api is not a TcpSocketClient.
        return (jxPrinter.api as TcpSocketClient).startDiscovery()
    }

    //停止搜索设备
    fun cancelDiscovery(): Boolean {
        return (jxPrinter.api as TcpSocketClient).stopScan()
    }

    companion object {
        const val Tspl = "TSPL"
        const val Cpcl = "CPCL"
        const val Jxpl = "JXPL"
        const val Esc = "ESC"
        const val Jxcps = "JXCPS"
    }

}

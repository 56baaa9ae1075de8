/*
 * Drives a printer through the PrinterClient that PrinterManager.INSTANCE exposes as jxPrinter,
 * mapping each CommonPrinter operation onto one or two client calls. init must run first, because
 * every other member reads the lateinit jxPrinter and throws UninitializedPropertyAccessException
 * before it is set. A connection is opened over a BluetoothConnection and kept only if the printer
 * answers a status query. Images are cropped to 576 pixels wide before drawing, and print sends
 * the feed command with the isReverse flag.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import app.ble.BluetoothConnection
import app.printer.PrintLog
import app.printer.PrinterClient
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus

open class MelrerelPrinter : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient

    /**
     * Darkness and quality both go through setConfiguration under different numeric keys, with the
     * value sent as its decimal string.
     */
    override fun setPrintDarkness(darkness: Int): Boolean {

        return jxPrinter.setConfiguration(21, darkness.toString())
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return jxPrinter.setConfiguration(22, quality.toString())
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected
    }

    override fun openConnection(mac: String): Boolean {
        var flag = (jxPrinter.api as BluetoothConnection).openConnection(mac)
        if (flag)
        {
            // A null status right after opening means the device gave no answer to the status
            // command, so the link is closed and false is returned even though the socket opened.
            val result = jxPrinter.printerStatus
            if (result == null)
            {
                PrintLog.error(mTag, "打印机异常，不支持示例状态指令，断开连接")
                jxPrinter.api.closeConnection()
                flag = false
            }
        }
        return flag
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var bitmap = data
        // Only the left 576 columns are kept. For example, an 800x300 bitmap becomes 576x300, and
        // narrower bitmaps pass through unchanged.
        if (bitmap.width > 576)
        {
            bitmap = Bitmap.createBitmap(bitmap,0,0,576,bitmap.height)
        }
        return jxPrinter.drawBitmap(x, y, bitmap)
    }

    override fun realSetupPage(): Boolean {
        val flag = jxPrinter.setDensity(width, height, paperType)
        jxPrinter.setFlag(true)
        return flag
    }

    override fun print(): Boolean {
        return jxPrinter.setFeedMode(isReverse, 1)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }


    override fun getBrand(): String {
        return "Melrerel"
    }


    override fun getPrintStatus(): PrinterStatus {
        val result = jxPrinter.printerStatus
        val ps = PrinterStatus()
        // 打印机内部获取打印机状态错误，指令无数据返回，打印机存在异常
        if (result == null)
        {
            // Only idle and busy are set in this case; the other flags keep whatever a new
            // PrinterStatus starts with.
            ps.setIdle(false)
            ps.setBusy(true)
        }else{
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


}

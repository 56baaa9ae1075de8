/*
 * Drives a CPCL-style printer through its own PrinterClient built in init, so init must run before
 * any other call. Unlike the other printers here, it reads real status. getPrintStatus maps the
 * client's PrinterStatus2 fields onto the app's PrinterStatus and reports a busy printer when no
 * status is returned. Setup feeds unless paperType is 1, then sets the page size. drawBitmap sends
 * the image unrotated, leaving the 180° flip to print through its first cpclPrint argument.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import com.melrerel.label_hd.printer.PrinterStatus
import app.ble.BluetoothConnection
import jx.printer.protocol.PrinterStatus2
import app.printer.PrinterClient

class JQPrinter : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient

    override fun init(context: Context) {
        // Builds its own client on BluetoothConnection instead of using the shared
        // PrinterManager.INSTANCE.jxPrinter.
        jxPrinter = PrinterClient(BluetoothConnection.getInstance(context))
    }

    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.api as BluetoothConnection).openConnection(mac)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected()
    }

    override fun getPrintStatus(): PrinterStatus {
        // A null status means the printer could not report. It is shown as busy and not idle, and
        // the paper, cover, battery and heat flags keep their PrinterStatus defaults.
        val status2: PrinterStatus2? = jxPrinter.printerStatus
        val status = PrinterStatus()
        if (status2 == null) {
            status.isIdle = false
            status.isBusy = true
        } else {
            status.isIdle = status2.isReady
            status.isBusy = status2.isPrinting
            status.isNoPaper = status2.isOutOfPaper
            status.isCoverOpened = status2.isCoverOpen
            status.isLowPow = status2.isLowBattery
            status.isOverHeat = status2.isOverheated
        }
        return status
    }

    override fun getBrand(): String {
        return "JiQiang"
    }

    override fun realSetupPage(): Boolean {
        if (paperType != 1) {
            // Unlike CpclPrinter, this feed sends a real cpclFeed; its result is ignored and does
            // not block page setup.
            feed()
        }
        // No SPEED or CONTRAST is sent, which matches darkness and quality returning false.
        return jxPrinter.cpclPageSetup(width, height)
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        // The bitmap is sent as given, even when isReverse is set; rotation happens in print.
        return jxPrinter.cpclDrawGraphic(x, y, bitmap.width, bitmap.height, bitmap)
    }

    override fun print(): Boolean {
        var mode = 1
        // paperType 1 gives mode 0, 2 gives mode 2, and any other value gives mode 1.
        when (paperType) {
            1 -> mode = 0
            2 -> mode = 2
        }
        // isReverse becomes 1 or 0 here, so the printer flips the page rather than the app
        // flipping the bitmap.
        return jxPrinter.cpclPrint(if (isReverse) 1 else 0, mode)
    }

    fun feed(): Boolean {
        return jxPrinter.cpclFeed()
    }
}

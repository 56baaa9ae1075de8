/*
 * Drives a TSPL label printer over a BluetoothConnection using the shared
 * PrinterManager.INSTANCE.jxPrinter client, the same client that MelrerelPrinter uses. For
 * reversed printing, the bitmap is rotated 180 degrees before drawing, and isReverse is also
 * passed to printCopies. Darkness and quality are not sent and report false, and status is a fresh
 * PrinterStatus with no device query.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import app.ble.BluetoothConnection
import app.printer.PrinterClient
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus

open class TSPLPrint : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient

    override fun setPrintDarkness(darkness: Int): Boolean {

        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        val success: Boolean = (jxPrinter.api as BluetoothConnection).openConnection(mac)
        return success
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var real = data
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            real = Bitmap.createBitmap(real, 0, 0, real.width, real.height, matrix, true)
        }
        jxPrinter.clearImageBuffer()
        // x and y are ignored; the image always goes to offset.left and row 0.
        return jxPrinter.drawBitmapAt(offset.left, 0, real)
    }

    override fun realSetupPage(): Boolean {

        // Width and height are divided by 8 with integer division, so 400 by 240 becomes 50 by 30,
        // and 403 by 247 still gives 50 by 30.
        return jxPrinter.setLabelSize(width / 8, height / 8, 2)
    }

    override fun print(): Boolean {
        return jxPrinter.printCopies(1, isReverse)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }


    override fun getBrand(): String {
        return "TSPL"
    }

    override fun getPrintStatus(): PrinterStatus {
        return PrinterStatus()
    }

}

/*
 * Adapts an ESC-command printer to CommonPrinter using the shared PrinterClient, which init must
 * load first. Connection calls go to its api as a BluetoothConnection. Page setup always succeeds
 * with no command sent, while darkness and quality report false. drawBitmap sends the whole image
 * as one raster, ignoring x and y. print triggers label output unless paperType is 1 and always
 * returns true.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus
import app.ble.BluetoothConnection
import app.printer.PrinterClient

class ESC1Print : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxPrinter
    }

    override fun openConnection(mac: String): Boolean {
        // The cast throws ClassCastException if the shared client's api is not a
        // BluetoothConnection.
        return (jxPrinter.api as BluetoothConnection).openConnection(mac)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected()
    }

    override fun getPrintStatus(): PrinterStatus? {
        return null
    }

    override fun getBrand(): String {
        return "ESC"
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var data = data
        if (isReverse) {
            val m = Matrix()
            m.setRotate(180f)
            // Rotates the full bitmap 180° before sending, as print has no reverse option.
            data = Bitmap.createBitmap(data, 0, 0, data.width, data.height, m, true)
        }
        return jxPrinter.escRasterImage(data)
    }

    override fun print(): Boolean {
        // For paperType 1 nothing is sent here, and the result of escPrintLabel is ignored in
        // every case.
        if (paperType != 1) {
            jxPrinter.escPrintLabel()
        }
        return true
    }
}

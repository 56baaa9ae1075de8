/*
 * Drives a label printer reached over BLE through PrinterManager.INSTANCE.jxBlePrinter, speaking
 * one of two command sets chosen by isTSPL. With isTSPL true (the default), drawBitmap places the
 * image with drawBitmapAt and print calls printCopies with isReverse. With isTSPL false, both go
 * through the ESC raster and label calls. init must be called before anything else, because
 * jxPrinter is lateinit.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import app.ble.BleGattManager
import app.printer.PrinterClient
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus

class MelrerelTE40Printer : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient
    var isTSPL = true

    /**
     * Returns false whatever setPrintDarkness does; setPrintQuality below behaves the same way
     * through setPrintDensity.
     */
    override fun setPrintDarkness(darkness: Int): Boolean {
        jxPrinter.setPrintDarkness(darkness.toString())
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        jxPrinter.setPrintDensity(quality.toString())
        return false
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxBlePrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.api.isConnected
    }

    override fun openConnection(mac: String): Boolean {
        // The 512 MTU limit is set on BleGattManager itself, before connect is called on the api
        // instance; the cast throws ClassCastException if api is not a BleGattManager.
        BleGattManager.setMaxMtu(512)
        return (jxPrinter.api as BleGattManager).connect(mac)
    }

    /**
     * x and y are not used; the TSPL path always draws at offset.left and row 0.
     */
    override fun drawBitmap(x: Int, y: Int, real: Bitmap): Boolean {
        var real = real
        // Rotation happens before cropping, so a reversed image is cropped from its bottom-right,
        // which was the top-left of the original. Example: 1000x1500 becomes 864x1440.
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            real = Bitmap.createBitmap(real, 0, 0, real.width, real.height, matrix, true)
        }
        if (real.width > 864) {
            real = Bitmap.createBitmap(real, if (isReverse) real.width - 864 else 0, 0, 864, real.height)
        }
        if (real.height > 1440) {
            real = Bitmap.createBitmap(real, 0, if (isReverse) real.height - 1440 else 0, real.width, 1440)
        }
        if (isTSPL)
        {
            return jxPrinter.drawBitmapAt(offset.left, 0, real)
        }else{
            return jxPrinter.escRasterImage(real)
        }
    }

    /**
     * No page setup is sent to the device; this reports success directly.
     */
    override fun realSetupPage(): Boolean {
        return true
    }

    override fun print(): Boolean {
        return if (isTSPL) {
            jxPrinter.printCopies(1, isReverse)
        } else {
            jxPrinter.escPrintLabel()
        }
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.api.closeConnection()
    }


    override fun getBrand(): String {
        return "JancsinnTE40"
    }

    /**
     * Returns a fresh PrinterStatus without asking the device.
     */
    override fun getPrintStatus(): PrinterStatus {
        return PrinterStatus()
    }

}

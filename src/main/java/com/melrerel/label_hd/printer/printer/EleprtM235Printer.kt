/*
 * Drives this printer through the shared PrinterClient, which init must load first. Setup,
 * darkness and quality do nothing; setup succeeds while the other two return false. drawBitmap
 * does the work: it optionally rotates the image, forces its width to 576 pixels, and sends it
 * with printBitmap, ignoring x and y. print then only calls configureSpeed with a fixed argument
 * set per paperType. That call comes after the bitmap has been sent, and print always returns
 * true.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus
import app.ble.BluetoothConnection
import app.printer.PrinterClient

/**
 * Eleprt m235 printer.
 *
 */
class EleprtM235Printer : CommonPrinter() {
    lateinit var jxPrinter: PrinterClient

    override fun init(context: Context) {
        jxPrinter = PrinterManager.INSTANCE.jxPrinter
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

    override fun getPrintStatus(): PrinterStatus? {
        return null
    }

    override fun getBrand(): String {
        return "Eleprt"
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
            data = Bitmap.createBitmap(data, 0, 0, data.width, data.height, m, true)
        }
        // 宽度裁剪或补齐到 576
        if (data.width > 576) {
            // Example: a 600-wide image keeps columns 0 to 575, and the right 24 are dropped.
            data = Bitmap.createBitmap(data, 0, 0, 576, data.height)
        }
        if (data.width < 576) {
            // Example: a 400-wide image is drawn at the left edge of a new 576-wide ARGB_8888
            // bitmap, and columns 400 to 575 stay transparent.
            val newbit = Bitmap.createBitmap(576, data.height, Bitmap.Config.ARGB_8888)
            val cvs = Canvas(newbit)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.isDither = false
            // The identity Matrix draws the source at 0,0 with no scaling.
            cvs.drawBitmap(data, Matrix(), paint)
            data = newbit
        }
        if (paperType == 0) {
            // paperType 0 gets an extra configureSpeed call before the image is sent; its result
            // is ignored.
            jxPrinter.configureSpeed(0, 0, 60)
        }
        return jxPrinter.printBitmap(data, true, null)
    }

    override fun print(): Boolean {
        when (paperType) {
            // Each paperType sends its own argument set as-is; any value other than 0, 1 or 2
            // sends nothing.
            1 -> jxPrinter.configureSpeed(0, 180, 0)
            0 -> jxPrinter.configureSpeed(1, 600, 0)
            2 -> jxPrinter.configureSpeed(3, 180, 0)
        }
        return true
    }
}

/*
 * Drives a CPCL label printer through the PrinterClient shared by PrinterManager, so init must run
 * first to fill the lateinit jxPrinter. The darkness and quality setters only store values.
 * realSetupPage sends them to the printer after the page size, so these setters must be called
 * before setup to apply to that page. drawBitmap places the label image, rotated 180° when
 * isReverse is set, and print chooses the CPCL print mode from paperType.
 */
package com.melrerel.label_hd.printer.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.melrerel.label_hd.printer.PrinterManager
import com.melrerel.label_hd.printer.PrinterStatus
import app.ble.BluetoothConnection
import app.printer.PrinterClient

/**
 * CPCL打印机。
 * CPCL printer.
 *
 */
class CpclPrinter : CommonPrinter() {
  /**
   * Holds 0 to 3 when darkness is 0 or more; values above 3 are clamped and negatives are kept.
   */
  private var mDarkness = 0
  /**
   * SPEED level: 5 for quality 0, 3 for quality 1, 0 for anything else.
   */
  private var mQuality = 0
  lateinit var jxPrinter: PrinterClient

  public override fun init(context: Context) {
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
    return "CPCL"
  }

  override fun realSetupPage(): Boolean {
    // feed sends nothing here and returns false; its result is ignored.
    if (paperType != 1) {
      feed()
    }
    // && short-circuits, so if page setup fails no SPEED or CONTRAST command is sent, and a failed
    // SPEED skips CONTRAST.
    return (jxPrinter.cpclPageSetup(width, height) && setPrintQuality()
        && setPrintDarkness())
  }

  override fun setPrintDarkness(darkness: Int): Boolean {
    var darkness = darkness
    // Example: darkness 5 becomes 3, giving "CONTRAST 3" at setup.
    if (darkness > 3) {
      darkness = 3 // max value is 3
    }
    mDarkness = darkness
    return true
  }

  override fun setPrintQuality(quality: Int): Boolean {
    var level = 0
    when (quality) {
      0 -> level = 5
      1 -> level = 3
    }
    mQuality = level
    return true
  }

  override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
    var bitmap = bitmap
    if (isReverse) {
      val m = Matrix()
      m.setRotate(180f)
      // Rotation is applied to the image itself, because print always passes 0 as the first
      // cpclPrint argument.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }
    return jxPrinter.cpclDrawGraphic(x, y, bitmap.width, bitmap.height, bitmap)
  }

  override fun print(): Boolean {
    // paperType 1 gives mode 0, 2 gives mode 2, and any other value gives mode 1.
    var mode = 1
    when (paperType) {
      1 -> mode = 0
      2 -> mode = 2
    }
    return jxPrinter.cpclPrint(0, mode)
  }

  fun feed(): Boolean {
    return false
  }

  private fun contrast(level: Int): Boolean {
    val contrast = "CONTRAST $level"
    return jxPrinter.cpclWriteCmd(contrast)
  }

  private fun setPrintDarkness(): Boolean {
    return contrast(mDarkness)
  }

  private fun speed(level: Int): Boolean {
    val speed = "SPEED $level"
    return jxPrinter.cpclWriteCmd(speed)
  }

  private fun setPrintQuality(): Boolean {
    return speed(mQuality)
  }
}

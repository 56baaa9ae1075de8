package com.melrerel.label_hd.printer.printer.jb

import com.melrerel.label_hd.printer.printer.TSPLPrint

/**
 * JB printer: a TSPL label printer on the shared classic Bluetooth client, so it prints through
 * the TSPL path.
 */
class JBPrinter : TSPLPrint() {
    override fun getBrand(): String {
        return "JB"
    }
}

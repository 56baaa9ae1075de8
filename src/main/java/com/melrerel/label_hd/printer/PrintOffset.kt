/*
 * Holds a mutable, serializable left/top pair that can be overwritten from another offset.
 */
package com.melrerel.label_hd.printer

import java.io.Serializable

data class PrintOffset(var left: Int, var top: Int) : Serializable {
    fun copy(offset: PrintOffset) {
        left = offset.left
        top = offset.top
    }
}

/*
 * Pairs a type code, either file or image, with file paths.
 */
package com.melrerel.label_hd.printer.channel

data class SharedFile(
    val type: Int,
    val paths: ArrayList<String>
) {
    companion object {

        const val TYPE_FILE = 0
        const val TYPE_IMAGE = 1
    }
}

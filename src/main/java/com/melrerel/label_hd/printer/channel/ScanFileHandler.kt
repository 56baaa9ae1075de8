/*
 * Answers the "scanFile" method call right away with whether external storage is mounted. When it
 * is, a background thread walks the whole external storage tree. Each file whose name contains
 * ".xlsx" (type 0) or ".pdf" (any other type) is reported through ScanFileEventChannelHandler with
 * code 0 on the UI thread. Once the walk is finished, a single code 1 event follows.
 */
package com.melrerel.label_hd.printer.channel

import android.content.Context
import android.os.Environment
import com.melrerel.label_hd.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ScanFileHandler(var context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "jancssin.label/scanFileChannel"
        const val SCAN_FILE = "scanFile"

        const val RESULT_CODE = "code"
    }

    /**
     * The check uses contains, not endsWith, so "a.pdf.bak" also matches when type is 1.
     */
    private fun checkChild(file: File, type: Int) {
        var condition = file.name.contains(".xlsx")
        if (type != 0) {
            condition = file.name.contains(".pdf")
        }
        if (condition) {
            // Path and name are read on the scanning thread, and only these strings are handed to
            // the UI thread.
            val path = file.path
            val name = file.name
            (context as MainActivity).runOnUiThread {
                ScanFileEventChannelHandler.getInstance().onImportFile(0, path, name)
            }
        }

    }

    // Walks subfolders without reporting completion
    private fun searchFile(level: Int, parent: String, type: Int) {
        val file = File(parent)
        val listFile: ArrayList<File> = arrayListOf()
        // Files in a folder are reported before any of its sub-folders are visited, and
        // sub-folders are visited in the order listFiles returned them.
        if (file.isDirectory) {
            // listFiles returns null for a folder that cannot be read, and such a folder adds
            // nothing to the results.
            if (file.listFiles() != null) {
                for (i in file.listFiles()!!) {
                    if (i.isDirectory) {
                        listFile.add(i)
                    } else {
                        checkChild(i, type)
                    }
                }
            }
        } else {
            checkChild(file, type)
        }

        for (i in listFile) {
            searchFile(level, i.path, type)
        }
    }

    /**
     * This is the entry point for the walk, and it recurses through the level overload. Because of
     * that, only this call sends the completion event, and it sends it once.
     */
    private fun searchFile(parent: String, type: Int) {
        val file = File(parent)
        val listFile: ArrayList<File> = arrayListOf()
        if (file.isDirectory) {
            if (file.listFiles() != null) {
                for (i in file.listFiles()!!) {
                    if (i.isDirectory) {
                        listFile.add(i)
                    } else {
                        checkChild(i, type)
                    }
                }
            }
        } else {
            checkChild(file, type)
        }

        for (i in listFile) {
            searchFile(0, i.path, type)
        }

        (context as MainActivity).runOnUiThread {
            ScanFileEventChannelHandler.getInstance().onImportFile(1, "path", "name")
        }

    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            SCAN_FILE -> {
                // If "type" is missing, it falls back to 0, which means .xlsx files.
                val type = call.argument<Int>("type") ?: 0

                // Only the mount state of external storage is checked here.
                val permissionStatus =
                    Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                if (permissionStatus) {
                    // The walk runs off the calling thread, and the reply below is sent without
                    // waiting for it.
                    Thread {
                        val parent = Environment.getExternalStorageDirectory().path
                        searchFile(parent, type)
                    }.start()

                }
                val data = HashMap<String, Any>()
                // 0 means storage is mounted and the scan has started, and 1 means no scan was
                // started.
                data[RESULT_CODE] = if (permissionStatus) 0 else 1
                result.success(data)

            }

            else -> {

            }
        }
    }

}

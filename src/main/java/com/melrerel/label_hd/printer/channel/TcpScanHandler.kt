/*
 * Relays TCP printer-scan results and connection events to Flutter over an EventChannel stream.
 * Flutter's onListen stores the sink. Each ScanListener callback and each of isDisConnect and
 * isOccupied then builds a map with a numeric status and posts it to that sink on the UI thread.
 * The status codes are 0 for a found printer, 1 for scan end, 2 for disconnect and 3 for occupied.
 * Events are dropped until onListen has run, and context must hold a MainActivity before any event
 * is sent. The lazy instance is shared by all callers.
 */
package com.melrerel.label_hd.printer.channel

import android.content.Context
import com.melrerel.label_hd.MainActivity
import app.printer.PrintLog
import app.printer.ScanListener
import io.flutter.plugin.common.EventChannel

/**
 * TCP扫描事件管理处理类
 * Integration class for TCP scan event management
 *
 */
class TcpScanHandler private constructor() : EventChannel.StreamHandler {
    /**
     * Set only by onListen; while it is null every event method does nothing.
     */
    private var eventSink: EventChannel.EventSink? = null

    private var mTag = "TcpScanHandler"
    var context: Context? = null

    companion object {

        const val CHANNEL_NAME = "jancssin.label/tcpEvent"

        /**
         * 打印机 Model
         */
        const val RESULT_MODEL = "model"

        /**
         * 打印机 ip 地址
         */
        const val RESULT_IP_ADDRESS = "ip"

        /**
         * 打印机 port
         */
        const val RESULT_PORT = "port"

        /**
         * 打印机 cmd id
         */
        const val RESULT_CMD = "cmd"

        /**
         * 打印机 制造商
         */
        const val RESULT_MFG = "mfg"

        /**
         * 打印机 当前的扫描状态
         */
        const val RESULT_STATUS = "status"

        /**
         * [TcpScanHandler]
         */
        val instance: TcpScanHandler by lazy { TcpScanHandler() }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    /**
     * Only logs; eventSink keeps its value, so later events still go to the same sink.
     */
    override fun onCancel(arguments: Any?) {

        PrintLog.debug(mTag, "onCancel")
    }

    /**
     * 结束事件流
     */
    fun destroy() {

        // Closes the Flutter stream; the sink reference is kept afterwards.
        eventSink?.endOfStream()

    }

    /**
     * 断开连接的回调
     */
    fun isDisConnect() {

        // Status 2 carries no other keys. The cast below throws if context is null or is not a
        // MainActivity.
        eventSink?.apply {
            val disconnectTask = HashMap<String, Any?>()
            disconnectTask[RESULT_STATUS] = 2
            var activity = context as MainActivity
            activity.runOnUiThread {
                success(disconnectTask)
            }
        }
    }

    /**
     * 占用断开的回调
     */
    fun isOccupied() {
        // Same path as isDisConnect, with status 3 as the only key.
        eventSink?.apply {
            val occupyTask = HashMap<String, Any?>()
            occupyTask[RESULT_STATUS] = 3
            var activity = context as MainActivity
            activity.runOnUiThread {
                success(occupyTask)
            }
        }
    }


    /**
     * TCP 扫描回调对象
     */
    var mJXTcpListener: ScanListener = object : ScanListener {
        // Called once per printer found. Port goes into the map as an Int, and status 0 marks a
        // found-printer event as opposed to the terminal codes 1, 2 and 3.
        override fun onReceive(
            mfg: String, model: String, cmd: String,
            ip: String, port: Int
        ) {
            eventSink?.apply {
                val taskFoundMap = HashMap<String?, Any?>()
                taskFoundMap[RESULT_MFG] = mfg
                taskFoundMap[RESULT_MODEL] = model
                taskFoundMap[RESULT_CMD] = cmd
                taskFoundMap[RESULT_IP_ADDRESS] = ip
                taskFoundMap[RESULT_PORT] = port
                taskFoundMap[RESULT_STATUS] = 0
                var activity = context as MainActivity
                // success is posted to the UI thread, so this callback may run on any thread.
                activity.runOnUiThread {
                    success(taskFoundMap)
                }
            }
        }

        override fun onScanEnd() {

            eventSink?.apply {
                val taskFoundFinish = HashMap<String, Any?>()
                // The end event sends an empty ip next to status 1, so receivers reading ip from
                // every event get a string.
                taskFoundFinish[RESULT_IP_ADDRESS] = ""
                taskFoundFinish[RESULT_STATUS] = 1

                var activity = context as MainActivity
                activity.runOnUiThread {
                    success(taskFoundFinish)
                }
            }

        }
    }
}

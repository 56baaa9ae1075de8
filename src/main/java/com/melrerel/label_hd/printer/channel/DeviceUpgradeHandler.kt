/*
 * Forwards the callbacks of an UpgradeListener to Flutter as events on one event channel, through
 * a single lazily created instance. Flutter's onListen stores the sink, and each callback builds a
 * nested map of the form {data: {code, status, length?}} and sends it. Sends run on the main
 * thread through MainActivity, which Flutter requires for channel messages. Events are only
 * delivered after onListen has given a sink and context has been set to the activity; before that,
 * every callback sends nothing.
 */
package com.melrerel.label_hd.printer.channel

import android.content.Context
import app.printer.PrintLog
import app.printer.UpgradeListener
import com.melrerel.label_hd.MainActivity
import io.flutter.plugin.common.EventChannel

/**
 * The constructor is private, so the only instance is the one reached through the companion's
 * instance property.
 */
class DeviceUpgradeHandler private constructor() : EventChannel.StreamHandler {

    private var mTag = "DeviceUpgradeHandler"

    /**
     * This stays null until onListen runs, and every send is skipped while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null

    companion object {
        /**
         * SYNCHRONIZED lazy initialisation makes sure that one instance is created even when first
         * reached from several threads.
         */
        val instance: DeviceUpgradeHandler by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DeviceUpgradeHandler()
        }
        /**
         * The Dart side must open its EventChannel with this same string to receive these events.
         */
        const val CHANNEL_NAME = "jancssin.label/upgradeEvent"

        /**
         * RESULT_DATA is the key of the outer map, and the other three are keys inside the inner
         * map.
         */
        const val RESULT_CODE = "code"
        const val RESULT_STATUS = "status"
        const val RESULT_DATA = "data"
        const val RESULT_LENGTH = "length"

        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1
    }

    /**
     * Each send casts this to MainActivity, so it has to hold the activity by the time any
     * callback fires.
     */
    var context: Context? = null


    /**
     * Ends the stream on the Dart side, but eventSink keeps its reference.
     */
    fun destroy() {
        eventSink?.endOfStream()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // A later listen replaces the earlier sink, so only the newest listener gets events.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        PrintLog.debug(mTag, "onCancel")
    }

    /**
     * Maps a progress code to a status: 10 and 20 give status 1, 30 and 31 give 2, 40 gives 3 with
     * length 0, and 50 gives 4. Any other code yields null, and then nothing is sent. For example,
     * code 40 sends {data: {code: 0, status: 3, length: 0}}.
     */
    private fun handleProgress(code: Int) {
        // upgrading,response
        eventSink?.apply {
            val eventData = when (code) {
                10 -> {
                    val data = HashMap<String, Any>()
                    val dataValue = HashMap<String, Any>()
                    dataValue[RESULT_CODE] = CODE_SUCCESS
                    dataValue[RESULT_STATUS] = 1
                    data[RESULT_DATA] = dataValue
                    data
                }


                20 -> {
                    val data = HashMap<String, Any>()
                    val dataValue = HashMap<String, Any>()
                    dataValue[RESULT_CODE] = CODE_SUCCESS
                    dataValue[RESULT_STATUS] = 1
                    data[RESULT_DATA] = dataValue
                    data
                }

                40 -> {
                    val data = HashMap<String, Any>()
                    val dataValue = HashMap<String, Any>()
                    dataValue[RESULT_CODE] = CODE_SUCCESS
                    dataValue[RESULT_STATUS] = 3
                    dataValue[RESULT_LENGTH] = 0
                    data[RESULT_DATA] = dataValue
                    data
                }

                50 -> {
                    val data = HashMap<String, Any>()
                    val dataValue = HashMap<String, Any>()
                    dataValue[RESULT_CODE] = CODE_SUCCESS
                    dataValue[RESULT_STATUS] = 4
                    data[RESULT_DATA] = dataValue
                    data
                }

                30, 31 -> {
                    val data = HashMap<String, Any>()
                    val dataValue = HashMap<String, Any>()
                    dataValue[RESULT_CODE] = CODE_SUCCESS
                    dataValue[RESULT_STATUS] = 2
                    data[RESULT_DATA] = dataValue
                    data
                }


                else -> {
                    null
                }
            }

            eventData?.let {
                (context as MainActivity).runOnUiThread {
                    success(it)
                }
            }
        }

    }

    val mUpgradeListener: UpgradeListener = object : UpgradeListener {
        fun onStart() {
        }

        // Retries produce no event.
        override fun onRetry(retryCount: Int, msg: String?) {
        }

        // Uses the same status scheme as handleProgress but with CODE_FAIL, and there is no case
        // for 50. For example, errorLevel 31 sends {data: {code: 1, status: 2}}, while level 50
        // sends nothing.
        override fun onError(errorLevel: Int, msg: String?) {
            eventSink?.apply {
                val eventData = when (errorLevel) {
                    10 -> {
                        val data = HashMap<String, Any>()
                        val dataValue = HashMap<String, Any>()
                        dataValue[RESULT_CODE] = CODE_FAIL
                        dataValue[RESULT_STATUS] = 1
                        data[RESULT_DATA] = dataValue
                        data
                    }

                    20 -> {
                        val data = HashMap<String, Any>()
                        val dataValue = HashMap<String, Any>()
                        dataValue[RESULT_CODE] = CODE_FAIL
                        dataValue[RESULT_STATUS] = 1
                        data[RESULT_DATA] = dataValue
                        data
                    }

                    40 -> {
                        val data = HashMap<String, Any>()
                        val dataValue = HashMap<String, Any>()
                        dataValue[RESULT_CODE] = CODE_FAIL
                        dataValue[RESULT_STATUS] = 3
                        dataValue[RESULT_LENGTH] = 0
                        data[RESULT_DATA] = dataValue
                        data
                    }

                    30, 31 -> {
                        val data = HashMap<String, Any>()
                        val dataValue = HashMap<String, Any>()
                        dataValue[RESULT_CODE] = CODE_FAIL
                        dataValue[RESULT_STATUS] = 2
                        data[RESULT_DATA] = dataValue
                        data
                    }

                    else -> {
                        null
                    }
                }

                eventData?.let {
                    (context as MainActivity).runOnUiThread {
                        success(it)
                    }
                }
            }
        }

        override fun onProcess(process: Int, msg: String?) {
            // msg is not forwarded, and only the code decides the event.
            handleProgress(process)
        }

        override fun onSuccess() {
            // Sends the same payload as progress code 50, {code: 0, status: 4}.
            eventSink?.apply {
                val data = HashMap<String, Any>()
                val dataValue = HashMap<String, Any>()
                dataValue[RESULT_CODE] = CODE_SUCCESS
                dataValue[RESULT_STATUS] = 4
                data[RESULT_DATA] = dataValue
                (context as MainActivity).runOnUiThread {
                    success(data)
                }
            }
        }

        override fun onUpload(progress: Int, length: Int) {
            // Sends status 3, like progress code 40, but carries the real length; the progress
            // value is not included.
            eventSink?.apply {
                val data = HashMap<String, Any>()
                val dataValue = HashMap<String, Any>()
                dataValue[RESULT_CODE] = CODE_SUCCESS
                dataValue[RESULT_STATUS] = 3
                dataValue[RESULT_LENGTH] = length
                data[RESULT_DATA] = dataValue
                (context as MainActivity).runOnUiThread {
                    success(data)
                }
            }
        }
    }
}

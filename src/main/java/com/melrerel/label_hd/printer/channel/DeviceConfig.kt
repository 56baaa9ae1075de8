/*
 * Answers Flutter method-channel requests for printer settings and status by running each printer
 * query on one background thread and posting the reply back on the UI thread. onMethodCall matches
 * the method name against the companion constants. It reads or writes through
 * PrinterManager.INSTANCE.jxPrinter and wraps the result in a map, under "data" for reads and
 * under "code" for writes. The constructor initializes PrinterManager with the context before any
 * request can reach the printer. All requests share one single-thread executor, so they run one
 * after another in arrival order.
 */
package com.melrerel.label_hd.printer.channel

import android.content.Context
import com.melrerel.label_hd.MainActivity
import com.melrerel.label_hd.printer.PrinterManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The context must be a MainActivity, because every branch casts it to reach runOnUiThread; any
 * other context throws ClassCastException on the worker thread and the caller never gets a reply.
 */
class DeviceConfig(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * With a single worker, printer reads and writes never overlap, but one slow printer call
     * delays every request queued behind it.
     */
    private val mPool: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        // Method channel names must match exactly on the Dart side for calls to arrive here.
        const val CHANNEL_NAME = "jancssin.label/settingChannel"
        const val UNKNOWN = "未知"
        const val FIRMWARE = "readFirmwareVersionInfo"
        const val USAGE = "readUseInfo"
        const val CONFIGURATION = "readSetting"
        const val ModifySetting = "modifySetting" // 写入设置
        const val SaveSetting = "saveSetting" // 保存设置
        const val FontLib_en = "enFontLibInfo"
        const val FontLib_zh = "zhFontLibInfo"
        const val FONT_ZH = "zhFontLibNumber"
        const val FONT_EN = "enFontLibNumber"
        const val HEAD_BATTERY = "readTemperatureAndVoltage"
        const val OPTOCOUPLER = "readOptocouplerInfo"
        // Reads reply as {"data": value}; writes reply as {"code": CODE_SUCCESS or CODE_FAIL}.
        const val RESULT_DATA = "data"
        const val RESULT_CODE = "code"
        const val CODE_SUCCESS = 0x00
        const val CODE_FAIL = 0x01
    }

    init {
        // Runs once per handler instance, so PrinterManager is initialized before any onMethodCall
        // can touch jxPrinter.
        PrinterManager.INSTANCE.init(context)
    }

    /**
     * Each branch reads on the pool thread, then calls result.success on the UI thread, because
     * Flutter expects Result to be answered on the platform main thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            FIRMWARE -> {
                mPool.execute {
                    val data = PrinterManager.INSTANCE.jxPrinter.firmwareVersion
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_DATA to data))
                    }
                }
            }
            // Replies with jxPrinter.statusCode under "data".
            FONT_ZH -> {
                mPool.execute {
                    val data = PrinterManager.INSTANCE.jxPrinter.statusCode
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_DATA to data))
                    }
                }
            }
            // Replies with jxPrinter.headStatus under "data".
            FONT_EN -> {
                mPool.execute {
                    val data = PrinterManager.INSTANCE.jxPrinter.headStatus
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_DATA to data))
                    }
                }
            }
            // The usage counters are flattened into a plain map, because the channel codec carries
            // maps and primitives, not printer objects; printedMeters is sent under the key
            // "printLength".
            USAGE -> {
                mPool.execute {
                    val data = PrinterManager.INSTANCE.jxPrinter.usageData
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            mapOf(
                                RESULT_DATA to mapOf(
                                    "powerOffCount" to data.powerOffCount,
                                    "powerOnCount" to data.powerOnCount,
                                    "coverOpenCount" to data.coverOpenCount,
                                    "printLength" to data.printedMeters
                                )
                            )
                        )
                    }
                }
            }
            CONFIGURATION -> {
                mPool.execute {
                    // A missing argument gets no reply
                    val id = call.argument<Int>("id") ?: return@execute
                    // The "id" argument picks which entry's text getUsageDataText returns.
                    val data = PrinterManager.INSTANCE.jxPrinter.getUsageDataText(id)
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_DATA to data))
                    }
                }
            }
            ModifySetting -> {
                mPool.execute {
                    val id = call.argument<Int>("id") ?: return@execute
                    val value = call.argument<String>("value") ?: return@execute
                    // Both "id" and "value" are required; setConfiguration returns a Boolean,
                    // mapped so that true replies {"code": 0} and false replies {"code": 1}.
                    val code = PrinterManager.INSTANCE.jxPrinter.setConfiguration(id, value)
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_CODE to if (code) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            SaveSetting -> {
                mPool.execute {
                    // Takes no arguments and uses the same Boolean-to-code mapping as
                    // modifySetting.
                    val code = PrinterManager.INSTANCE.jxPrinter.saveConfiguration()
                    (context as MainActivity).runOnUiThread {
                        result.success(mapOf(RESULT_CODE to if (code) CODE_SUCCESS else CODE_FAIL))
                    }
                }
            }
            // The English font query reads through getConfigItem by "index"; the reply uses the
            // same keys as the Chinese query, so the caller can parse both alike.
            FontLib_en -> {
                mPool.execute {
                    val index = call.argument<Int>("index") ?: return@execute
                    val data = PrinterManager.INSTANCE.jxPrinter.getConfigItem(index)
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            mapOf(
                                RESULT_DATA to mapOf(
                                    "libId" to data.fontId,
                                    "charHeight" to data.fontHeight,
                                    "libName" to data.fontName
                                )
                            )
                        )
                    }
                }
            }
            FontLib_zh -> {
                mPool.execute {
                    val index = call.argument<Int>("index") ?: return@execute
                    // The Chinese font query reads through getInfoByIndex instead; fontId,
                    // fontHeight and fontName become libId, charHeight and libName.
                    val data = PrinterManager.INSTANCE.jxPrinter.getInfoByIndex(index)
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            mapOf(
                                RESULT_DATA to mapOf(
                                    "libId" to data.fontId,
                                    "charHeight" to data.fontHeight,
                                    "libName" to data.fontName
                                )
                            )
                        )
                    }
                }
            }
            HEAD_BATTERY -> {
                mPool.execute {
                    // One call returns head temperature, battery voltage, printer status and
                    // battery percent together, and all four are sent in a single map.
                    val data = PrinterManager.INSTANCE.jxPrinter.headTemperatureVoltage
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            mapOf(
                                RESULT_DATA to mapOf(
                                    "temperature" to data.headTemperature,
                                    "voltage" to data.batteryVoltage,
                                    "state" to data.printerStatus,
                                    "batteryPercent" to data.batteryPercent
                                )
                            )
                        )
                    }
                }
            }
            OPTOCOUPLER -> {
                mPool.execute {
                    // The sensor values are relabelled, not sent in order: for example, optoValue4
                    // becomes "paperOptocoupler1" and optoValue1 becomes "noPaperOptocoupler1", so
                    // values 4–6 fill the paper keys and values 1–3 fill the no-paper keys.
                    val data = PrinterManager.INSTANCE.jxPrinter.printerInfo
                    (context as MainActivity).runOnUiThread {
                        result.success(
                            mapOf(
                                RESULT_DATA to mapOf(
                                    "paperOptocoupler1" to data.optoValue4,
                                    "paperOptocoupler2" to data.optoValue5,
                                    "paperOptocoupler3" to data.optoValue6,
                                    "noPaperOptocoupler1" to data.optoValue1,
                                    "noPaperOptocoupler2" to data.optoValue2,
                                    "noPaperOptocoupler3" to data.optoValue3
                                )
                            )
                        )
                    }
                }
            }
        }
    }
}

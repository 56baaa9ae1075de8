/*
 * Answers Flutter method calls on one named channel, branching on the method name. Depending on
 * the name, it reports whether the app is exempt from battery optimization, opens a URL or the
 * system file picker, passes page-init and share-status queries to the AppEventChannelHandler
 * singleton, converts between strings and Java-serialized bytes, or ends the process. Replies are
 * HashMaps keyed by "data", or by "code" for share status. toByteArray and toObject are inverses:
 * the first writes a String with ObjectOutputStream, and the second reads it back but accepts no
 * class descriptor other than String. The held context serves system services and the browser
 * intent, and the activity starts the picker for a result.
 */
package com.melrerel.label_hd.printer.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import kotlin.system.exitProcess

class AppMethodChannelHandler(private val context: Context, private val activity: Activity) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * The Dart side must open its MethodChannel under this exact name, and the method
         * constants below must match the strings it sends.
         */
        const val CHANNEL_NAME = "jancssin.label/appChannel"

        /**
         * webapp初始化完成
         */
        const val MainPageInit = "mainPageInit"

        /**
         * 忽略电池优化
         */
        const val IgnoringBatteryOptimizations = "IgnoringBatteryOptimizations"

        /**
         * 关闭进程
         */
        const val ExitProcess = "exitProcess"

        /**
         * 父进程是否启动
         */
        const val IsShareOpen = "isShareOpen"

        const val PickFile = "PickFile"

        /**
         * 启动浏览器
         */
        const val LAUNCH_WEB = "launchWeb"

        /**
         * 二进制转字符串
         */
        const val METHOD_BINARY_2STRING = "binary2String"

        /**
         * 字符串转二进制
         */
        const val METHOD_STRING_2BINARY = "string2Binary"

        /**
         * 发送给flutter的参数里面数据对应的key
         */
        const val PARAM_DATA = "data"

        /**
         * flutter回传数据对应的key
         */
        const val RESULT_DATA = "data"

    }

    private fun launchWeb(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    /**
     * The output is a full Java serialization stream (header plus a string record), not the raw
     * characters. If writing fails, the empty array set at the start is returned.
     */
    private fun toByteArray(str: String): ByteArray {
        var bytes = ByteArray(0)

        var byteArrayOutputStream: ByteArrayOutputStream? = null
        var objectOutputStream: ObjectOutputStream? = null

        try {
            byteArrayOutputStream = ByteArrayOutputStream()
            objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(str)
            // ObjectOutputStream buffers its output internally, so it must be flushed before the
            // bytes are copied or the copy could be incomplete.
            objectOutputStream.flush()
            bytes = byteArrayOutputStream.toByteArray()
            try {
                byteArrayOutputStream.close()
                objectOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                byteArrayOutputStream?.close()
                objectOutputStream?.close()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        }

        return bytes
    }

    /**
     * Empty input returns null without opening any stream. Any read failure, such as a bad header,
     * truncated data or a refused class, is printed, and the result stays null.
     */
    private fun toObject(bytes: ByteArray): String? {
        if (bytes.isEmpty()) return null
        var obj: String? = null
        var byteArrayInputStream: ByteArrayInputStream? = null
        var objectInputStream: ObjectInputStream? = null

        try {
            byteArrayInputStream = ByteArrayInputStream(bytes)
            objectInputStream = object : ObjectInputStream(byteArrayInputStream) {
                // Every class descriptor whose name is not String is refused before loading, so
                // only a serialized String can be read back. The thrown InvalidClassException
                // reaches the outer catch.
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name != String::class.java.name) {
                        throw InvalidClassException(desc.name, "Unexpected serialized class")
                    }
                    return super.resolveClass(desc)
                }
            }
            // If the stream holds a serialized null, this non-null cast throws, and the outer
            // catch turns that into a null result.
            obj = objectInputStream.readObject() as String
            try {
                byteArrayInputStream.close()
                objectInputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                byteArrayInputStream?.close()
                objectInputStream?.close()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        }

        return obj

    }

    /**
     * Below API 23 there is no per-app battery optimization, so the app counts as exempt. From API
     * 23 on, PowerManager answers for this package.
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        var isIgnoring = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } else {
            isIgnoring = true
        }
        return isIgnoring
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            MainPageInit -> {
                AppEventChannelHandler.getInstance().onMainPageInit()
            }
            IgnoringBatteryOptimizations -> {
                val isIgnoring = isIgnoringBatteryOptimizations()
                val map = HashMap<String, Any>()
                // For example, on API 23+ with the app exempted, the reply is {"data": true}.
                map[PARAM_DATA] = isIgnoring
                result.success(map)
            }
            PickFile -> {
                pickFile(context)
            }
            LAUNCH_WEB -> {
                val url = call.argument<String>("url")
                // If the "url" argument is missing, nothing is launched.
                url?.let { launchWeb(context, url) }
            }
            IsShareOpen -> {
                val isShareOpen = AppEventChannelHandler.getInstance().getPathString()
                val map = HashMap<String, Any>()
                // The code is 0 when the flag is true and 1 otherwise, e.g. true gives {"code":
                // 0}.
                map["code"] = if (isShareOpen) 0 else 1
                result.success(map)
            }
            METHOD_BINARY_2STRING -> {
                //将flutter发来的二进制byte[]信息用Java的序列化进行反序列化得到需要的字符串
                val content = toObject(call.argument<ByteArray>(PARAM_DATA) ?: ByteArray(0)) ?: ""
                val map = HashMap<String, Any>()
                map[RESULT_DATA] = content
                result.success(map)
            }
            METHOD_STRING_2BINARY -> {
                //用Java的序列化将String转为byte[]
                val bytes = toByteArray(call.argument<String>(PARAM_DATA) ?: "")
                val map = HashMap<String, Any>()
                map[RESULT_DATA] = bytes
                result.success(map)
            }
            ExitProcess -> {
                // Ends the whole process with status 0 at once, so no reply is sent.
                exitProcess(0)
            }
        }
    }

    /**
     * Opens the picker for any openable type from the held activity. The chosen file arrives in
     * that activity's onActivityResult under request code 1.
     */
    fun pickFile(context: Context) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        activity.startActivityForResult(intent, 1)
    }

}

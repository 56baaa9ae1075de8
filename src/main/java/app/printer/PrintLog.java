/*
 * Routes SDK log calls to logcat and to the file logger. Each level method echoes to logcat only
 * while the debug flag is on, but passes a "tag $ message" line with a one-letter level to
 * FileLogger.write either way. init must run first: until it sets the owner, FileLogger.write sees
 * a null owner and drops every line with a warning. toHex renders byte payloads for debugBytes.
 */
package app.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Printer SDK log facade.
 * <p>
 * Mirrors every {@link Log} call into the shared {@link FileLogger}.
 */
public class PrintLog {
    /**
     * Set by init; it gates the logcat echo, and in debugBytes it also decides whether large
     * payloads reach the file.
     */
    private static boolean debug = true;
    private static FileLogger.LogOwner owner;

    @SuppressLint("LongLogTag")
    public static String toHex(byte[] bytes) {
        // A null array yields null, which the string concatenation in debugBytes then prints as
        // "null".
        if (bytes == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte into 0..255, so 0xA5 (-91) gives v = 165,
            // emitted as 'A' (165 >>> 4 = 10) then '5' (165 & 0x0F = 5).
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @SuppressLint("LongLogTag")
    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
        FileLogger.write(owner, "D", tag + " $ " + msg);
    }

    @SuppressLint("LongLogTag")
    public static void debugBytes(String logTag, String msg, byte[] bytes) {
        String message = logTag + " $ " + msg + ", bytes is " + toHex(bytes);
        if (debug) {
            Log.d(logTag, message);
        }
        // With debug off, payloads over 1000 bytes skip the file; with debug on, every payload is
        // written.
        if (!debug && bytes != null && bytes.length > 1000) {
            Log.d(logTag, "bytes too large(>1000) to write, ignore");
        } else {
            FileLogger.write(owner, "D", message);
        }
    }

    @SuppressLint("LongLogTag")
    public static void debugParams(String tag, String msg, Object... params) {
        String detail = "";
        if (params != null) {
            if (params.length > 0) {
                // Null params are skipped and each other param is prefixed with '&', so ("a",
                // null, 3) gives "&a&3".
                for (Object param : params) {
                    if (param == null) {
                        continue;
                    }
                    detail += "&" + param;
                }
            }
        }
        String str = tag + " $ " + msg + ", params is " + detail;
        if (debug) {
            Log.d(tag, str);
        }
        FileLogger.write(owner, "D", str);
    }

    @SuppressLint("LongLogTag")
    public static void error(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
        FileLogger.write(owner, "E", tag + " $ " + msg);
    }

    @SuppressLint("LongLogTag")
    public static void fatal(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
        FileLogger.write(owner, "F", tag + " $ " + msg);
    }

    @SuppressLint("LongLogTag")
    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
        FileLogger.write(owner, "I", tag + " $ " + msg);
    }

    public static void init(Context context, boolean debugEnabled) {
        debug = debugEnabled;
        String dirName = "AcmePrinterLogs" + File.separator + context.getApplicationContext().getPackageName();
        // One-hour file rotation and at most 24 files kept, in a folder named after the app
        // package.
        owner = new FileLogger.LogOwner(
                PrintLog.class.getSimpleName(),
                dirName,
                1,
                24);
        FileLogger.initOwner(context, owner);
    }
}

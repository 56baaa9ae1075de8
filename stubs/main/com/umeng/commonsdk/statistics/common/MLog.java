/*
 * Stand-in for the Umeng analytics SDK's logger (com.umeng.commonsdk.statistics.common.MLog):
 * writes to the Android log.
 */
package com.umeng.commonsdk.statistics.common;

import android.util.Log;

public class MLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

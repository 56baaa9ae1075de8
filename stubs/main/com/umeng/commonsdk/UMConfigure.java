/*
 * Stand-in for the Umeng analytics SDK (com.umeng.commonsdk.UMConfigure), which is not served by a
 * public registry. Analytics is a service that is not rebuilt: these calls send nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static void setProcessEvent(boolean enabled) {
    }
}

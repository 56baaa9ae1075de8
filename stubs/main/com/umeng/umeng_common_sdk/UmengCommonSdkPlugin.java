/*
 * Stand-in for Umeng's Flutter plug-in (com.umeng.umeng_common_sdk.UmengCommonSdkPlugin): it
 * reports nothing, so the context is not kept.
 */
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {
    public static void setContext(Context context) {
    }
}

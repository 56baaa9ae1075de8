/*
 * Initializes the printer client and the Umeng analytics SDK once, when the application process
 * starts.
 */
package com.melrerel.label_hd;

import app.printer.PrinterClient;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.app.FlutterApplication;

public final class LabelApplication extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        PrinterClient.init(this, false);
        String umeng_key = "YOUR_UMENG_APP_KEY";
        UMConfigure.setLogEnabled(false);
        // Umeng is initialized with logging off, the phone device type and the channel "jxbq".
        UMConfigure.init(this, umeng_key, "jxbq", UMConfigure.DEVICE_TYPE_PHONE, "");
        // Page views are collected automatically rather than reported by hand.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setProcessEvent(true);
    }
}

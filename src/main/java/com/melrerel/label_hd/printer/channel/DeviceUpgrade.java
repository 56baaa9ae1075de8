package com.melrerel.label_hd.printer.channel;

import android.app.Activity;
import android.content.Context;

import app.printer.FirmwareUpgrader;
import app.printer.PrinterClient;

import com.melrerel.label_hd.printer.PrinterManager;
import com.melrerel.label_hd.utils.FileUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the upgrade method channel. Only sendUpgradeData is acted on; every other method is
 * answered as not implemented.
 */
public final class DeviceUpgrade implements MethodChannel.MethodCallHandler {
    /**方法名：发送升级数据*/
    public static final String SendUpgradeData = "sendUpgradeData";

    /**结果，数据，将用于data*/
    public static final String RESULT_DATA = "data";
    /**结果，状态码*/
    public static final String RESULT_CODE = "code";

    /**正常状态码*/
    public static final int CODE_SUCCESS = 0;
    /**失败状态码*/
    public static final int CODE_FAIL = 1;

    /**频道名*/
    public static final String CHANNEL_NAME = "jancssin.label/upgrade";

    private final Context context;
    private final ExecutorService mPool;

    public DeviceUpgrade(Context context) {
        super();

        this.context = context;
        // A single worker runs upgrades one at a time, in call order, off the calling thread.
        this.mPool = Executors.newSingleThreadExecutor();
        // The printer manager is initialised here, before any upgrade call reads its printer.
        PrinterManager.INSTANCE.init(context);
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        if (SendUpgradeData.equals(call.method)) {
            mPool.execute(() -> {
                FirmwareUpgrader upgrader = null;
                try {
                    PrinterClient printer = PrinterManager.INSTANCE.getJXPrinter();
                    Integer upgradeType = call.argument("upgradeType");
                    String path = call.argument("path");
                    // A null path makes this constructor throw NullPointerException. A path to a
                    // missing file starts nothing.
                    File file = new File(path);
                    if(file.exists()){
                        // The shared upgrade handler keeps only the first context it is given.
                        if(DeviceUpgradeHandler.Companion.getInstance().getContext() == null){
                            DeviceUpgradeHandler.Companion.getInstance().setContext(context);
                        }
                        if (upgradeType != null) {
                            // Type 1 upgrades over Bluetooth and any other non-null type over
                            // serial. A null type starts nothing.
                            if (upgradeType.intValue() == 1) {
                                upgrader = printer.startFirmwareUpgradeBluetooth(1, FileUtils.toByteArray(new FileInputStream(file)),
                                        DeviceUpgradeHandler.Companion.getInstance().getMUpgradeListener());
                            } else {
                                upgrader = printer.startFirmwareUpgradeSerial(1, FileUtils.toByteArray(new FileInputStream(file)),
                                        DeviceUpgradeHandler.Companion.getInstance().getMUpgradeListener());
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The call answers once the upgrade has started (its progress comes as events),
                // or fails when nothing was started.
                Map<String, Object> reply = new HashMap<>();
                reply.put(RESULT_CODE, upgrader != null ? CODE_SUCCESS : CODE_FAIL);
                ((Activity) context).runOnUiThread(() -> result.success(reply));
            });
        } else {
            result.notImplemented();
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}

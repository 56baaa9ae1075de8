/*
 * Hosts the Flutter UI and connects native handlers to it. Once the engine is configured, this
 * class binds method and event channels, registers the Bluetooth broadcast receiver and processes
 * the launching intent. File intents arrive at launch, through onNewIntent, or as the result of
 * request code 1. Each one becomes a SharedFile, which holds one file type and a list of local
 * paths, and is passed to the Flutter side through the app event handler; if no file can be read,
 * a toast is shown instead. The event handlers are singletons kept in fields and destroyed in
 * onDestroy.
 */
package com.melrerel.label_hd;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.printer.PrintLog;

import com.melrerel.label_hd.printer.channel.AppEventChannelHandler;
import com.melrerel.label_hd.printer.channel.AppMethodChannelHandler;
import com.melrerel.label_hd.printer.channel.BLEAPHandler;
import com.melrerel.label_hd.printer.channel.BluetoothEventReceiver;
import com.melrerel.label_hd.printer.channel.BluetoothHandler;
import com.melrerel.label_hd.printer.channel.DeviceConfig;
import com.melrerel.label_hd.printer.channel.DeviceUpgrade;
import com.melrerel.label_hd.printer.channel.DeviceUpgradeHandler;
import com.melrerel.label_hd.printer.channel.PrinterHandler;
import com.melrerel.label_hd.printer.channel.ScanFileEventChannelHandler;
import com.melrerel.label_hd.printer.channel.ScanFileHandler;
import com.melrerel.label_hd.printer.channel.SharedFile;
import com.melrerel.label_hd.printer.channel.TcpHandler;
import com.melrerel.label_hd.printer.channel.TcpScanHandler;
import com.melrerel.label_hd.utils.FileUtils;
import com.umeng.commonsdk.statistics.common.MLog;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel names must match the names the Flutter side uses exactly; the appChannel and tcp
     * channels are named inline in registerChannels.
     */
    private static final String APP_EVENT_CHANNEL_NAME = "jancssin.label/appEventChannel";
    private static final String BLUETOOTH_EVENT_CHANNEL_NAME = "jancssin.label/bluetoothEvent";
    private static final String BLUETOOTH_METHOD_CHANNEL_NAME = "jancssin.label/bluetooth";
    private static final String SETTINGS_CHANNEL_NAME = "jancssin.label/settingChannel";
    private static final String UPGRADE_CHANNEL_NAME = "jancssin.label/upgrade";
    private static final String UPGRADE_EVENT_CHANNEL_NAME = "jancssin.label/upgradeEvent";

    private static final String PRINT_CHANNEL_NAME = "jancssin.label/printer";
    private static final String APP_BLE_AP_CHANNEL_NAME = "jancssin.label/bleApChannel";
    private static final String SCAN_FILE_CHANNEL_NAME = "jancssin.label/scanFileChannel";
    private static final String SCAN_FILE_EVENT_CHANNEL_NAME = "jancssin.label/scanFileEventChannel";
    private static final String EVENT_CHANNEL_TCP = "jancssin.label/tcpEvent";

    /**
     * These fields stay null until registerChannels assigns the singletons, which is why onDestroy
     * checks each one.
     */
    private BluetoothEventReceiver btEventReceiver;
    private AppEventChannelHandler appEventHandler;
    private DeviceUpgradeHandler deviceEventHandler;
    private ScanFileEventChannelHandler scanFileEventHandler;
    private TcpScanHandler tcpScanHandler;

    /**
     * If the resolver opens a stream, the content is copied through FileUtils.saveFile under the
     * name resolved from the URI, and the saved path is returned. If openInputStream returns null,
     * this falls back to FileUtils.getFile, and the result may be null. It throws
     * FileNotFoundException when the content cannot be opened.
     */
    private String getRealFilePathFromUri(int fileType, Uri uri) throws FileNotFoundException {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is != null) {
            return FileUtils.saveFile(is, this, FileUtils.getFileName(this, uri), fileType);
        } else {
            File file = FileUtils.getFile(this, uri);
            return file != null ? file.getAbsolutePath() : null;
        }
    }

    /**
     * A single data URI takes priority over clip data; an intent with neither is ignored silently,
     * with no toast.
     */
    private void handleFileOpenRequest(Intent intent) {
        SharedFile sharedFile;
        if (intent.getData() != null) {
            String ext = FileUtils.getFileExtension(this, intent.getData());
            String extLowerCase = ext.toLowerCase();
            boolean isSupportedImage = isSupportedImage(extLowerCase);
            // Only a supported image extension gives type 1; anything else, such as .pdf or .txt,
            // is still attempted as type 0.
            int fileType = 0;
            if (isSupportedImage) {
                fileType = 1;
            }
            try {
                String path = getRealFilePathFromUri(fileType, intent.getData());
                // A null or empty path counts as no file, so the toast below is shown.
                if (path == null || path.length() == 0) {
                    sharedFile = null;
                } else {
                    sharedFile = new SharedFile(fileType, CollectionsKt.arrayListOf(path));
                }
            } catch (Exception e) {
                MLog.e("MainActivity", String.valueOf(e.getMessage()));
                sharedFile = null;

            }
            if (sharedFile != null) {
                appEventHandler.onImportFile(sharedFile);
            } else {
                Toast.makeText(this, "File not support", Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getClipData() != null) {
            sharedFile = null;
            int count = intent.getClipData().getItemCount();
            // Stays null until the first PDF or supported image decides the type for the whole
            // batch.
            Integer type = null;
            for (int i = 0; i < count; i++) {
                ClipData.Item item = intent.getClipData().getItemAt(i);
                String ext = FileUtils.getFileExtension(this, item.getUri());
                String extLowerCase = ext.toLowerCase();
                boolean isPDF = isPDF(extLowerCase);
                boolean isSupportedImage = isSupportedImage(extLowerCase);


                if (isPDF || isSupportedImage) {
                    if (type == null) {
                        // The first qualifying item fixes the type: 0 for a PDF, 1 for an image.
                        type = isPDF ? 0 : 1;
                    }
                    // Only items that match the fixed type are kept. For example, with [a.png,
                    // b.pdf, c.jpg] the type becomes 1, b.pdf is skipped, and the paths of a and c
                    // are collected.
                    if ((type == 0) && isPDF || (type != 0) && !isPDF) {
                        try {
                            String path = getRealFilePathFromUri(type, item.getUri());
                            if (path == null || path.length() == 0) {
                                // An item with no usable path is skipped; the SharedFile is
                                // created lazily, so it exists only once at least one path
                                // succeeds.
                                continue;
                            }
                            if (sharedFile == null) {
                                sharedFile = new SharedFile(type, new ArrayList<>());
                            }
                            sharedFile.getPaths().add(path);
                        } catch (Exception e) {
                            // A failure on one item is logged, and the remaining items are still
                            // processed.
                            MLog.e("MainActivity", String.valueOf(e.getMessage()));
                        }
                    }
                }
            }
            // The toast appears only when no item produced a path.
            if (sharedFile != null) {
                appEventHandler.onImportFile(sharedFile);
            } else {
                Toast.makeText(this, "File not support", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isPDF(String ext) {
        // The input has already been lowercased, so a case-sensitive match also catches ".PDF".
        return StringsKt.endsWith(ext, ".pdf", false);
    }

    private boolean isSupportedImage(String ext) {
        // Eight image extensions are accepted: png, webp, jpg, jpeg, gif, bmp, tif and psd.
        return StringsKt.endsWith(ext, ".png", false) || StringsKt.endsWith(ext, ".webp", false) || StringsKt.endsWith(ext, ".jpg", false) || StringsKt.endsWith(ext, ".jpeg", false) || StringsKt.endsWith(ext, ".gif", false) || StringsKt.endsWith(ext, ".bmp", false) || StringsKt.endsWith(ext, ".tif", false) || StringsKt.endsWith(ext, ".psd", false);
    }

    /**
     * Order matters here. The singletons are fetched and given a context before they are bound to
     * channels, and the launching intent is handled last, so appEventHandler is already set when
     * onImportFile runs.
     */
    private void registerChannels(BinaryMessenger binaryMessenger) {
        btEventReceiver = BluetoothEventReceiver.Companion.getInstance();
        appEventHandler = AppEventChannelHandler.Companion.getInstance();
        deviceEventHandler = DeviceUpgradeHandler.Companion.getInstance();
        scanFileEventHandler = ScanFileEventChannelHandler.Companion.getInstance();
        tcpScanHandler = TcpScanHandler.Companion.getInstance();
        deviceEventHandler.setContext(this);
        btEventReceiver.setContext(this);
        //register method channels
        new MethodChannel(binaryMessenger, BLUETOOTH_METHOD_CHANNEL_NAME).setMethodCallHandler(new BluetoothHandler(this));
        new MethodChannel(binaryMessenger, PRINT_CHANNEL_NAME).setMethodCallHandler(new PrinterHandler(this));
        new MethodChannel(binaryMessenger, SETTINGS_CHANNEL_NAME).setMethodCallHandler(new DeviceConfig(this));
        new MethodChannel(binaryMessenger, "jancssin.label/appChannel").setMethodCallHandler(new AppMethodChannelHandler(this, this));
        new MethodChannel(binaryMessenger, APP_BLE_AP_CHANNEL_NAME).setMethodCallHandler(new BLEAPHandler(this));
        new MethodChannel(binaryMessenger, UPGRADE_CHANNEL_NAME).setMethodCallHandler(new DeviceUpgrade(this));
        new MethodChannel(binaryMessenger, SCAN_FILE_CHANNEL_NAME).setMethodCallHandler(new ScanFileHandler(this));
        new MethodChannel(binaryMessenger, "jancssin.label/tcp").setMethodCallHandler(new TcpHandler(this));
        /*
            注册EventChannel
         */
        new EventChannel(binaryMessenger, UPGRADE_EVENT_CHANNEL_NAME).setStreamHandler(deviceEventHandler);
        // btEventReceiver serves as both an event stream handler and a broadcast receiver. It is
        // registered below with its own filter and unregistered in onDestroy.
        new EventChannel(binaryMessenger, BLUETOOTH_EVENT_CHANNEL_NAME).setStreamHandler(btEventReceiver);
        new EventChannel(binaryMessenger, APP_EVENT_CHANNEL_NAME).setStreamHandler(appEventHandler);
        new EventChannel(binaryMessenger, SCAN_FILE_EVENT_CHANNEL_NAME).setStreamHandler(scanFileEventHandler);
        new EventChannel(binaryMessenger, EVENT_CHANNEL_TCP).setStreamHandler(tcpScanHandler);
        //bluetooth receiver
        registerReceiver(btEventReceiver, btEventReceiver.getFilter());
        //check intent from other app
        handleFileOpenRequest(getIntent());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // FlutterActivity calls this once the engine is ready, which makes it the point where the
        // channels can be bound to the engine's messenger.
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        registerChannels(binaryMessenger);
        UmengCommonSdkPlugin.setContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only results for request code 1 are treated as file picks; a null result, as when
            // the picker is cancelled, is ignored.
            if (requestCode == 1) {
                handleFileOpenRequest(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the screen on for as long as this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before destroy is called; the null check covers an activity
        // destroyed before the engine was configured.
        if (btEventReceiver != null) {
            unregisterReceiver(btEventReceiver);
            btEventReceiver.destroy();
        }
        if (appEventHandler != null) {
            appEventHandler.destroy();
        }
        if (deviceEventHandler != null) {
            deviceEventHandler.destroy();
        }
        if (scanFileEventHandler != null) {
            scanFileEventHandler.destroy();
        }
        if (tcpScanHandler != null) {
            tcpScanHandler.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Shows a short warning and writes a line to the print log; nothing is released here.
        Toast.makeText(this, "Low Memory Warning", Toast.LENGTH_SHORT).show();
        PrintLog.error("MainActivity", "onLowMemory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A file shared while the activity is already running arrives here and goes through the
        // same import path as the launching intent.
        handleFileOpenRequest(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the trim level; no memory is released here.
        PrintLog.error("MainActivity", "onTrimMemory,lever=" + level);
    }

}

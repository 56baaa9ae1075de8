/*
 * Drives HPRT printers through the static HprtSdk calls. The public darkness and quality setters
 * only store their values, and realSetupPage sends them to the SDK, so they take effect at the
 * next setupPage. The SDK's integer status is turned into PrinterStatus flags for CommonPrinter's
 * polling.
 */
package com.melrerel.label_hd.printer.printer;

import android.content.Context;
import android.graphics.Bitmap;

import app.printer.PrintLog;

import com.melrerel.label_hd.printer.PrinterStatus;

import sdk.HprtSdk;

public final class HPRTPrinter extends CommonPrinter {
    private Context mContext;
    private int mDarkness;
    private int mQuality;

    @Override
    public boolean isConnected() {
        return HprtSdk.isConnected();
    }

    @Override
    public boolean closeConnection() {
        return HprtSdk.disconnect();
    }

    @Override
    public boolean openConnection(String mac) {
        // init must run first, since the stored context is passed to connect; codes -1, -2 and -3
        // get their own log messages, and any other non-zero code gets the generic one.
        int code = HprtSdk.connect(this.mContext, mac);
        if (code != 0) {
            PrintLog.error(this.getMTag(), code != -3 ? (code != -2 ? (code != -1 ? "连接失败，未知错误" : "连接异常") : "蓝牙地址错误") : "打印机与SDK不匹配");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void init(Context context) {
        this.mContext = context;
    }

    @Override
    public String getBrand() {
        return "HPRT";
    }

    @Override
    public boolean setPrintDarkness(int darkness) {
        // Values above 3 are capped at 3; lower values, negatives included, are kept as given.
        this.mDarkness = darkness > 3 ? 3 : darkness;
        return true;
    }

    @Override
    public boolean setPrintQuality(int quality) {
        int value;
        // Quality 0 maps to 5, 1 maps to 3, and any other value maps to 0.
        switch(quality) {
            case 0:
                value = 5;
                break;
            default:
                value = 0;
                break;
            case 1:
                value = 3;
        }

        this.mQuality = value;
        return true;
    }

    @Override
    public boolean realSetupPage() {
        // Height and width go to the SDK as strings; && stops at the first call that does not
        // return a positive value, so the later steps are skipped.
        boolean result = HprtSdk.setupPage("0", "200", "200", String.valueOf(this.getHeight()), "1") > 0 && HprtSdk.setPageWidth(String.valueOf(this.getWidth())) > 0;
        return result && this.setPrintDarkness() && this.setPrintQuality();
    }

    private boolean setPrintDarkness() {
        return HprtSdk.setDarkness(String.valueOf(mDarkness)) > 0;
    }

    private boolean setPrintQuality() {
        return HprtSdk.setQuality(String.valueOf(mQuality)) > 0;
    }

    @Override
    public boolean drawBitmap(int layer, int offset, Bitmap bitmap) {
        return HprtSdk.drawBitmap("0", "0", bitmap, 0, 2) > 0;
    }

    @Override
    public boolean print() {
        // Every paper type except continuous (1) is fed before printing, and the result of the
        // feed is ignored.
        if (this.getPaperType() != 1) {
            this.feed();
        }

        return isReverse() ? (HprtSdk.printReverse() > 0) : (HprtSdk.print() > 0);
    }

    public final boolean feed() {
        return HprtSdk.feed() > 0;
    }

    @Override
    public PrinterStatus getPrintStatus() {
        PrinterStatus status = new PrinterStatus();
        // Only SDK codes 0, 1, 2 and 6 map to a specific flag; any other code marks an unknown
        // error, which readPrintResult reports as 1.
        switch(HprtSdk.getStatus()) {
            case 0:
                status.setIdle(true);
                break;
            case 1:
                status.setBusy(true);
                break;
            case 2:
                status.setNoPaper(true);
                break;
            case 6:
                status.setCoverOpened(true);
                break;
            default:
                status.setUnknownError(true);
        }

        return status;
    }
}

/*
 * Drives JingChen printers through a PrinterManager2 obtained in init, so init must run before any
 * other call. Page sizes are passed in millimetres (dots / 8), the paper type and reverse flag go
 * to initPage, and print commits the page, prints one copy and then calls selfTest. The connection
 * listener callbacks do nothing.
 */
package com.melrerel.label_hd.printer.printer;

import android.content.Context;
import android.graphics.Bitmap;

import app.printer.bluetooth.PrinterManager2;

import com.melrerel.label_hd.printer.PrinterStatus;

public final class JCPrinter extends CommonPrinter implements PrinterManager2.ConnectionListener {
    private PrinterManager2 printer;

    @Override
    public boolean isConnected() {
        return this.printer.isConnected();
    }

    @Override
    public boolean closeConnection() {
        this.printer.disconnect();
        return true;
    }

    @Override
    public boolean openConnection(String mac) {
        boolean result = false;

        try {
            // An open connection is closed and given 20 ms before connect2 runs; any exception
            // makes the method return false.
            if (this.printer.isConnected()) {
                closeConnection();
                Thread.sleep(20L);
            }

            result = this.printer.connect2(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void init(Context context) {
        PrinterManager2 printerManager = PrinterManager2.getInstance(context, this);
        this.printer = printerManager;
    }

    @Override
    public String getBrand() {
        return "JingChen";
    }

    @Override
    public PrinterStatus getPrintStatus() {
        return null;
    }

    @Override
    public boolean setPrintDarkness(int darkness) {
        // The value passed on is one more than the darkness given, so 2 becomes 3.
        return printer.testPrintCheck(++darkness);
    }

    @Override
    public boolean setPrintQuality(int quality) {
        int value;
        // Quality 0 maps to 5, 1 maps to 3, and any other value maps to 1, which is passed to
        // queryCoverFlag.
        switch(quality) {
            case 0:
                value = 5;
                break;
            default:
                value = 1;
                break;
            case 1:
                value = 3;
        }

        return printer.queryCoverFlag(value);
    }

    @Override
    public boolean realSetupPage() {
        byte paperMode;
        // The paper type maps to the SDK mode: label (0) gives 1, continuous (1) gives 0, black
        // label (2) gives 2, and unknown types fall back to 1.
        switch(this.getPaperType()) {
            case 0:
                paperMode = 1;
                break;
            case 1:
                paperMode = 0;
                break;
            case 2:
                paperMode = 2;
                break;
            default:
                paperMode = 1;
        }

        // A reversed page is set up rotated by 180 degrees here, so drawBitmap does not rotate the
        // image; 384 × 240 dots become 48 × 30 mm.
        this.printer.initPage(this.getWidth() / 8d, this.getHeight() / 8d, this.isReverse() ? 180 : 0, paperMode);
        this.printer.createPageBitmap();
        return true;
    }

    @Override
    public boolean drawBitmap(int layer, int offset, Bitmap bitmap) {
        try {
            // The bitmap is placed at the origin with its size converted to millimetres.
            // Exceptions are logged and false is returned.
            this.printer.drawBitmap(bitmap, 0.0, 0.0, (double)bitmap.getWidth() / 8, (double)bitmap.getHeight() / 8.0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean print() {
        this.printer.commitPage();
        // The result reflects only the printCopies call; selfTest runs afterwards in every case.
        boolean result = this.printer.printCopies(1);
        this.printer.selfTest();
        return result;
    }

    @Override
    public void onAbnormalResponse(int i) {
    }

    @Override
    public void disConnect() {
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onConnectFail() {
    }

    @Override
    public void electricityChange(int i) {
    }
}

/*
 * Base for the printer drivers: it holds the page settings every brand shares and turns a
 * printer's status flags into one integer code. Callers set up a page with setupPage, which stores
 * width, height, paper type, reverse flag and offset and then calls the subclass's realSetupPage.
 * drawBitmap and print follow, and readPrintResult can then poll the status until the printer
 * stops being busy. Sizes are in dots, eight per millimetre.
 */
package com.melrerel.label_hd.printer.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import app.printer.PrintLog;

import com.melrerel.label_hd.printer.PrintOffset;
import com.melrerel.label_hd.printer.PrinterStatus;

public abstract class CommonPrinter {

    /**未知打印机，不可用*/
    public static final int Unknown = 0;
    /**X30*/
    public static final int X30 = 1;
    /**M20*/
    public static final int M20 = 2;
    /**C30*/
    public static final int C30 = 3;
    /**X30.1*/
    public static final int X301 = 4;
    /**X35*/
    public static final int X35 = 5;
    /**te40*/
    public static final int TE40 = 6;
    /**m243*/
    public static final int M243 = 99;
    public static final int JQ = 101;
    /**HPRT*/
    public static final int HPRT = 102;
    /**ZK*/
    public static final int ZK = 103;
    /**JC*/
    public static final int JC = 104;
    /**FST*/
    public static final int FST = 105;
    /**JB*/
    public static final int JB = 106;

    /**ESC*/
    public static final int ESC1 = 107;
    /**ESC2*/
    public static final int ESC2 = 110;

    /**TSPL*/
    public static final int TSPL = 108;

    /**CPCL*/
    public static final int CPCL = 109;
    /**斑马M235*/
    public static final int ELEPRT_M235 = 111;
    /**斑马M243*/
    public static final int ELEPRT_M243 = 112;

    /**连续纸*/
    public static final int PAPER_CONTINUOUS = 1;
    /**标签纸*/
    public static final int PAPER_LABEL = 0;
    /**黑标*/
    public static final int PAPER_BLACK_LABEL = 2;

    /**点 = 毫米 × 8 */
    public static final double MM2Dot = 8d;

    private final String mTag;
    private int width;
    private int height;
    private boolean isReverse;
    private int printTimes;
    private int paperType;
    private PrintOffset offset;

    public static final Companion Companion = new Companion();

    public CommonPrinter() {
        super();
        // getBrand runs here, before any subclass field is set, so it must not depend on them.
        mTag = "PRINTER_" + getBrand();
        // Defaults are one print, continuous paper and a zero offset; width and height stay 0
        // until setupPage runs.
        printTimes = 1;
        paperType = PAPER_CONTINUOUS;
        offset = new PrintOffset(0, 0);
    }

    public abstract boolean isConnected();

    public abstract boolean closeConnection();

    public abstract boolean openConnection(String mac);

    public abstract void init(Context context);

    public final void reset() {
    }

    /**
     * By default a pause is always reported as handled.
     */
    public boolean onPause() {
        return true;
    }

    public abstract boolean setPrintDarkness(int darkness);

    public abstract boolean setPrintQuality(int quality);

    public abstract String getBrand();

    protected final String getMTag() {
        return mTag;
    }

    protected final int getWidth() {
        return width;
    }

    protected final void setWidth(int width) {
        this.width = width;
    }

    protected final int getHeight() {
        return height;
    }

    protected final void setHeight(int height) {
        this.height = height;
    }

    protected final boolean isReverse() {
        return isReverse;
    }

    protected final void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    protected final int getPrintTimes() {
        return printTimes;
    }

    protected final void setPrintTimes(int printTimes) {
        this.printTimes = printTimes;
    }

    protected final int getPaperType() {
        return paperType;
    }

    protected final void setPaperType(int paperType) {
        this.paperType = paperType;
    }

    protected final PrintOffset getOffset() {
        return offset;
    }

    protected final void setOffset(PrintOffset offset) {
        this.offset = offset;
    }

    /**
     * All settings are stored before realSetupPage so the subclass reads them through the getters;
     * its return value is passed back unchanged.
     */
    public final boolean setupPage(int width, int height, int paperType, boolean isReverse, PrintOffset offset) {
        this.width = width;
        this.height = height;
        this.paperType = paperType;
        this.isReverse = isReverse;
        this.offset = offset;
        return realSetupPage();
    }

    public abstract boolean realSetupPage();

    public abstract boolean drawBitmap(int layer, int offset, Bitmap bitmap);

    public abstract boolean print();

    public abstract PrinterStatus getPrintStatus() throws InterruptedException;

    /**
     * Polls the printer status while it is busy; returns 1 once the wait exceeds the given time in ms.
     */
    public int readPrintResult(int time) {
        long startTm = SystemClock.elapsedRealtime();

        try {
            while (true) {
                // Code 7 means busy (see getPrinterStatus), so only that code keeps the loop
                // going; any other code, 0 included, ends it at once.
                int result = this.getPrinterStatus();
                if (result != 7) {
                    return result;
                }
                // The timeout is checked after a status read, so at least one read always happens;
                // with time 500 the status is read about every 10 ms plus read time, and 1 comes
                // back once more than 500 ms have passed.
                if (SystemClock.elapsedRealtime() - startTm > (long) time) {
                    return 1;
                }

                Thread.sleep(10L);
            }
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so readPrintResult needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * The flags are checked in a fixed order, so when several are set the first wins: no paper
     * gives 4, overheat 6, cover open 5, unknown error 1, idle 0, low power 3, busy 7, and
     * anything else 0; a printer that is not connected gives 2.
     */
    private int getPrinterStatus() throws InterruptedException {
        if (!isConnected()) {
            return 2;
        } else {
            PrinterStatus status = this.getPrintStatus();
            if (status == null) {
                // A printer that reports no status is treated as ready after a one-second pause,
                // so readPrintResult returns 0 at once for it.
                Thread.sleep(1000L);
                return 0;
            } else {
                PrintLog.debug("checkStatus", status.toString());
                if (status.isNoPaper()) {
                    return 4;
                } else if (status.isOverHeat()) {
                    return 6;
                } else if (status.isCoverOpened()) {
                    return 5;
                } else if (status.isUnknownError()) {
                    return 1;
                } else if (status.isIdle()) {
                    return 0;
                } else if (status.isLowPow()) {
                    return 3;
                } else {
                    return status.isBusy() ? 7 : 0;
                }
            }
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

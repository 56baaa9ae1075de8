/*
 * Keeps one process-wide registry of label-printer drivers and transport clients behind the
 * INSTANCE singleton. init must run first: every factory reads the stored Context through
 * getMContext, which throws until a Context is set. getPrinter maps an integer type code to a
 * driver, initialises it once, caches it in mPrinterArray and hands back the same object on later
 * calls. The three PrinterClient getters and getTCPPrinter each build their object on first use
 * and keep it in a static field. Nothing here is ever cleared, so cached drivers live as long as
 * the process.
 */
package com.melrerel.label_hd.printer;

import android.content.Context;
import android.util.SparseArray;

import app.printer.PrinterClient;
import app.ble.BleGattManager;
import app.ble.BluetoothConnection;
import app.ble.TcpSocketClient;

import com.melrerel.label_hd.printer.printer.CommonPrinter;
import com.melrerel.label_hd.printer.printer.CpclPrinter;
import com.melrerel.label_hd.printer.printer.ESC1Print;
import com.melrerel.label_hd.printer.printer.ESC2Print;
import com.melrerel.label_hd.printer.printer.EleprtM235Printer;
import com.melrerel.label_hd.printer.printer.FSTPrinter;
import com.melrerel.label_hd.printer.printer.HPRTPrinter;
import com.melrerel.label_hd.printer.printer.JCPrinter;
import com.melrerel.label_hd.printer.printer.JQPrinter;
import com.melrerel.label_hd.printer.printer.MelrerelPrinter;
import com.melrerel.label_hd.printer.printer.MelrerelTE40Printer;
import com.melrerel.label_hd.printer.printer.MelrerelX35Printer;
import com.melrerel.label_hd.printer.printer.TCPPrinter;
import com.melrerel.label_hd.printer.printer.TSPLPrint;
import com.melrerel.label_hd.printer.printer.ZKPrinter;
import com.melrerel.label_hd.printer.printer.jb.JBPrinter;

import kotlin.jvm.internal.Intrinsics;

public final class PrinterManager {
    private PrinterManager() {
    }

    public static final PrinterManager INSTANCE = new PrinterManager();
    /**
     * Written by both init and setMContext; it holds whatever Context was passed last, for the
     * life of the process.
     */
    public static Context mContext;
    /**
     * Keyed by the raw type code passed to getPrinter, not by driver class, so codes sharing a
     * class still get separate instances.
     */
    private static final SparseArray<CommonPrinter> mPrinterArray = new SparseArray<>();
    /**
     * Each of these three fields is filled on the first call to its getter and then reused, each
     * wrapping a different transport singleton.
     */
    private static PrinterClient jxPrinter;
    private static PrinterClient jxBlePrinter;
    private static PrinterClient jxTcpPrinter;
    private static TCPPrinter tcpPrint;

    /**
     * Returns whatever openConnection reports for the given address on the classic Bluetooth
     * connection.
     */
    public final boolean bondDeviceIfNecessary(String address) {
        return BluetoothConnection.getInstance(getMContext()).openConnection(address);
    }

    /**
     * 蓝牙打印
     */
    public final PrinterClient getJXBlePrinter() {
        if (jxBlePrinter == null) {
            jxBlePrinter = new PrinterClient(BleGattManager.getInstance(getMContext()));
        }
        return jxBlePrinter;
    }

    /**
     * 蓝牙连接
     */
    public final PrinterClient getJXPrinter() {
        if (jxPrinter == null) {
            jxPrinter = new PrinterClient(BluetoothConnection.getInstance(getMContext()));
        }
        return jxPrinter;
    }

    /**
     * TCP连接
     */
    public final PrinterClient getJXTcpPrinter() {
        if (jxTcpPrinter == null) {
            jxTcpPrinter = new PrinterClient(TcpSocketClient.getInstance(getMContext()));
        }
        return jxTcpPrinter;
    }

    /**
     * Looks up the cache first, so construction and init(Context) happen once per type code. Codes
     * sharing a case, or not listed at all, share a driver class but not an instance. For example,
     * types 2, 109 and 7 (7 reaches the default) produce three separate CpclPrinter objects under
     * three keys.
     */
    public final CommonPrinter getPrinter(int type, boolean isTSPL) {
        CommonPrinter printer = mPrinterArray.get(type);
        if (printer == null) {
            switch (type) {
                case 1:
                case 3:
                case 4:
                    printer = new MelrerelPrinter();
                    break;
                case 2:
                    printer = new CpclPrinter();
                    break;
                case 5:
                case 99:
                case 112:
                    printer = new MelrerelX35Printer();
                    break;
                case 6:
                    printer = new MelrerelTE40Printer();
                    break;
                case 101:
                    printer = new JQPrinter();
                    break;
                case 102:
                    printer = new HPRTPrinter();
                    break;
                case 103:
                    printer = new ZKPrinter();
                    break;
                case 104:
                    printer = new JCPrinter();
                    break;
                case 105:
                    printer = new FSTPrinter();
                    break;
                case 106:
                    printer = new JBPrinter();
                    break;
                case 107:
                    printer = new ESC1Print();
                    break;
                case 108:
                    printer = new TSPLPrint();
                    break;
                case 109:
                    printer = new CpclPrinter();
                    break;
                case 110:
                    printer = new ESC2Print();
                    break;
                case 111:
                    printer = new EleprtM235Printer();
                    break;
                default:
                    printer = new CpclPrinter();
                    break;
            }
            // Initialised before caching, so every driver in the array has already received the
            // Context.
            printer.init(getMContext());
            mPrinterArray.put(type, printer);
        }
        // Applied on every call, cached or not: getPrinter(6, true) followed by getPrinter(6,
        // false) switches the same cached instance back. For all other types isTSPL is ignored.
        if (type == 6) {
            ((MelrerelTE40Printer) printer).setTSPL(isTSPL);
        }
        return printer;
    }

    /**
     * Cached in its own static field rather than in mPrinterArray, so it never collides with a
     * type code. It is initialised once when first built.
     */
    public final TCPPrinter getTCPPrinter() {
        TCPPrinter printer;
        if ((printer = tcpPrint) == null) {
            printer = new TCPPrinter();
            printer.init(getMContext());
            tcpPrint = printer;
        }

        return printer;
    }

    public final void init(Context context) {
        this.setMContext(context);
    }

    /**
     * Intrinsics.throwUninitializedPropertyAccessException always throws, so the trailing return
     * is never reached. A caller gets either a non-null Context or an exception naming mContext.
     */
    public final Context getMContext() {
        Context context = mContext;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mContext");
        return null;
    }

    public final void setMContext(Context context) {
        mContext = context;
    }
}

/*
 * Adjusts the shared printer client before each print: density and speed come from the paper type,
 * and the client's buffer is cleared once after each page setup. realSetupPage raises the
 * needRewindPaper flag, and the next print consumes it.
 */
package com.melrerel.label.printer.printer;

import app.printer.PrinterClient;

import com.melrerel.label_hd.printer.printer.MelrerelPrinter;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EleprtM243Printer extends MelrerelPrinter {
    public static final Companion Companion = new Companion(null);
    public static final int PAPER_CUT_PRINT_DISTANCE = 96;
    private boolean needRewindPaper;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public String getBrand() {
        return "EleprtM243";
    }

    public final boolean getNeedRewindPaper() {
        return needRewindPaper;
    }

    @Override
    public boolean onPause() {
        return getJxPrinter().checkMode();
    }

    @Override
    public boolean print() {
        PrinterClient jxPrinter = getJxPrinter();
        int paperType = getPaperType();
        // Maps paper type to density: 1 gives 0, 2 gives 1, and any other value gives 5.
        jxPrinter.setDensityValue(paperType != 1 ? paperType != 2 ? 5 : 1 : 0);
        jxPrinter.setHeat(0);
        // Speed is set to 96 only for paper type 1; every other type gets 0.
        jxPrinter.setSpeed(getPaperType() == 1 ? PAPER_CUT_PRINT_DISTANCE : 0);
        // Resetting the flag here means only the first print after a page setup clears the buffer.
        if (needRewindPaper) {
            getJxPrinter().clearBuffer();
            needRewindPaper = false;
        }
        return getJxPrinter().print(isReverse());
    }

    @Override
    public boolean realSetupPage() {
        needRewindPaper = true;
        return super.realSetupPage();
    }

    public final void setNeedRewindPaper(boolean needRewindPaper) {
        this.needRewindPaper = needRewindPaper;
    }
}

/*
 * Sets up and sends prints to the object returned by getJxPrinter, choosing density and speed from
 * the paper type. Two flags decide when that printer's buffer is cleared: realSetupPage sets
 * needRewindPaper, while needPaper is true at start and after onPause. The buffer is cleared only
 * on a print where both are set, and that print resets both.
 */
package com.melrerel.label_hd.printer.printer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MelrerelX35Printer extends MelrerelPrinter {
  public static final int PAPER_CUT_PRINT_DISTANCE = 96;
  public static final MelrerelX35Printer.Companion Companion = new MelrerelX35Printer.Companion(null);

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Starts true, so the first print after the first page setup clears the buffer.
   */
  private boolean needPaper = true;
  private boolean needRewindPaper;

  @Override
  public String getBrand() {
    return "MelrerelX35";
  }

  public final boolean getNeedPaper() {
    return needPaper;
  }

  public final boolean getNeedRewindPaper() {
    return needRewindPaper;
  }

  @Override
  public boolean onPause() {
    needPaper = true;
    return getJxPrinter().checkMode();
  }

  @Override
  public boolean print() {
    int paperType = getPaperType();
    // Paper type 1 gives density 0, type 2 gives 1, and any other type, such as 0, gives 5.
    getJxPrinter().setDensityValue(
        paperType == 1 ? 0 : (paperType == 2 ? 1 : 5));
    getJxPrinter().setHeat(0);
    // Only paper type 1 passes 96 here; every other type passes 0.
    getJxPrinter().setSpeed(getPaperType() == 1 ? PAPER_CUT_PRINT_DISTANCE : 0);
    // rewind the paper once after a new page has been set up
    if (needRewindPaper && needPaper) {
      getJxPrinter().clearBuffer();
      needPaper = false;
      needRewindPaper = false;
    }
    return getJxPrinter().print(isReverse());
  }

  @Override
  public boolean realSetupPage() {
    // Set before delegating, so the flag is raised even if the parent's setup returns false.
    needRewindPaper = true;
    return super.realSetupPage();
  }

  public final void setNeedPaper(boolean needPaper) {
    this.needPaper = needPaper;
  }

  public final void setNeedRewindPaper(boolean needRewindPaper) {
    this.needRewindPaper = needRewindPaper;
  }

}

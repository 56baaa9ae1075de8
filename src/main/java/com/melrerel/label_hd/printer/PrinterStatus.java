/*
 * Mutable holder for a printer's reported condition as seven independent flags, read and written
 * through plain getters and setters. A new instance reports idle with every fault flag false. The
 * setters don't enforce any relation between flags, so a status can be both idle and busy at once.
 * toString renders all seven as one comma-separated line.
 */
package com.melrerel.label_hd.printer;

public final class PrinterStatus {
    private boolean isBusy;
    private boolean isCoverOpened;
    private boolean isIdle;
    private boolean isLowPow;
    private boolean isNoPaper;
    private boolean isOverHeat;
    private boolean isUnknownError;

    public PrinterStatus() {
        super();
        // Only isIdle starts true; the other flags keep Java's default false.
        this.isIdle = true;
    }

    public final boolean isBusy() {
        return this.isBusy;
    }

    public final boolean isCoverOpened() {
        return this.isCoverOpened;
    }

    public final boolean isIdle() {
        return this.isIdle;
    }

    public final boolean isLowPow() {
        return this.isLowPow;
    }

    public final boolean isNoPaper() {
        return this.isNoPaper;
    }

    public final boolean isOverHeat() {
        return this.isOverHeat;
    }

    public final boolean isUnknownError() {
        return this.isUnknownError;
    }

    public final void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public final void setCoverOpened(boolean isCoverOpened) {
        this.isCoverOpened = isCoverOpened;
    }

    public final void setIdle(boolean isIdle) {
        this.isIdle = isIdle;
    }

    public final void setLowPow(boolean isLowPow) {
        this.isLowPow = isLowPow;
    }

    public final void setNoPaper(boolean isNoPaper) {
        this.isNoPaper = isNoPaper;
    }

    public final void setOverHeat(boolean isOverHeat) {
        this.isOverHeat = isOverHeat;
    }

    public final void setUnknownError(boolean isUnknownError) {
        this.isUnknownError = isUnknownError;
    }

    @Override
    public String toString() {
        // Two labels differ from the field names: isCoverOpen and isLowPower. Anything parsing
        // this text must use these labels, for example
        // "isIdle=true,isBusy=false,...,isUnknownError=false".
        return "isIdle=" + this.isIdle + ",isBusy=" + this.isBusy + ",isNoPaper=" + this.isNoPaper + ",isCoverOpen="
                + this.isCoverOpened + ",isOverHeat=" + this.isOverHeat + ",isLowPower=" + this.isLowPow + ",isUnknownError="
                + this.isUnknownError;
    }
}

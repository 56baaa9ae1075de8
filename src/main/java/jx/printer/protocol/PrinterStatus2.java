package jx.printer.protocol;

import androidx.annotation.NonNull;

/**
 * 打印机状态
 */
public class PrinterStatus2 implements ByteReader {

    public boolean ready;
    public boolean printing, coverOpen, outOfPaper, overheated, lowBattery, unknownError;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public byte[] buildStatusQueryCommand() {
        //10 04 05
        byte[] data;
        data = new byte[3];
        data[0] = 0x10;
        data[1] = 0x04;
        data[2] = 0x05;
        return data;
    }

    /**
     * 解析打印机实时状态
     * JXPrinterStatus
     * <br>
     * <p>
     * 数据位置 说明: xx = 0/1 表示为false/true可以取值0和1
     * 1、缺纸: xx xx xx xx xx x1
     * 2、过热: xx xx xx xx xx 1x
     * 3、电量低: xx xx xx xx x1 xx
     * 4、打印中: xx xx xx xx 1x xx
     * 5、开盖: xx xx xx x1 xx xx
     *
     * @return true 解析成功
     */
    public boolean parseStatus(byte[] data) {
        // The status byte is the second-to-last byte of the reply. Null data throws, and a reply
        // of 0 or 1 bytes returns false with the flags untouched.
        int pos = data.length - 2;
        if (data.length > 1) {
            outOfPaper = (data[pos] & 0x01) != 0;
            overheated = (data[pos] & 0x02) != 0;
            lowBattery = (data[pos] & 0x04) != 0;
            printing = (data[pos] & 0x08) != 0;
            coverOpen = (data[pos] & 0x10) != 0;
            // ready is set only when the whole status byte is zero, which includes bits outside
            // the five flags.
            ready = data[pos] == 0x00;
            return true;
        }
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isPrinting() {
        return printing;
    }

    public boolean isOutOfPaper() {
        return outOfPaper;
    }

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public boolean isOverheated() {
        return overheated;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("就绪=%b,正在打印=%b,开盖=%b,缺纸=%b,过热=%b,电量低=%b,未知异常=%b", ready, printing, coverOpen, outOfPaper, overheated, lowBattery, unknownError);
    }
}

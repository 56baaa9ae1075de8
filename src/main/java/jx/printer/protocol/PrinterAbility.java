/*
 * Decodes an 8-byte capability reply into four unsigned 16-bit little-endian values and expands
 * the command bit mask into a list of set flags.
 */
package jx.printer.protocol;

import androidx.annotation.NonNull;

import app.printer.PrintLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机硬件能力信息
 */
public class PrinterAbility implements ByteReader {

    public int printWidth, pageHeight, supportedCommandMask, density;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public boolean parseAbility(byte[] data) {

        // Exactly 8 bytes are accepted; other lengths leave the fields unchanged.
        if (data == null || data.length != 8) {
            PrintLog.error(PrinterAbility.class.getSimpleName(), "bad param");
            return false;
        }

        printWidth = readInt(data, 0, true);
        pageHeight = readInt(data, 2, true);
        supportedCommandMask = readInt(data, 4, true);
        density = readInt(data, 6, true);
        return true;

    }

    /**
     * Tests bits 0x01 through 0x20 in ascending order and returns the value of each set bit;
     * higher bits are ignored, so a mask of 0x55 gives [0x01, 0x04, 0x10].
     */
    public List<Integer> getSupportedCommands() {
        List<Integer> set = new ArrayList<>();
        if ((supportedCommandMask & 0x01) == 0x01) {
            set.add(0x01);
        }

        if ((supportedCommandMask & 0x02) == 0x02) {
            set.add(0x02);
        }

        if ((supportedCommandMask & 0x04) == 0x04) {
            set.add(0x04);
        }

        if ((supportedCommandMask & 0x08) == 0x08) {
            set.add(0x08);
        }

        if ((supportedCommandMask & 0x10) == 0x10) {
            set.add(0x10);
        }

        if ((supportedCommandMask & 0x20) == 0x20) {
            set.add(0x20);
        }

        return set;
    }

    @NonNull
    @Override
    public String toString() {
        // density is parsed but not included in this text.
        return "打印宽度 " + printWidth + " 点,页面高度 " + pageHeight + " 点, 支持指令 " + supportedCommandMask;
    }
}

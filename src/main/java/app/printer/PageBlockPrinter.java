/*
 * Prints bitmaps as framed binary blocks and sends short framed control commands for check mode,
 * speed, density, heat, clearing the buffer and printing. printPage converts the whole bitmap to
 * 1-bit rows once. It then cuts the rows into blocks of at most 1024 pixel bytes, each behind a
 * 13-byte header carrying the frame length, line width, row count and position. Page format and
 * multi-copy printing go to a PrinterDriver built on the same connection. Each of the six control
 * commands flushes the channel's read buffer before writing, and the inverted flag changes the
 * frame type of later printPage calls.
 */
package app.printer;

import android.graphics.Bitmap;

import app.ble.Connection;

class PageBlockPrinter extends BaseChannel {
    /*
     * JXPL frames are 10 21 <type> <payload length, low byte first> <payload>. The tree gives type 0
     * (page format, PrinterDriver.setPageFormat), types 1 and 2 (print, print reversed) and type 4
     * (an inverted bitmap block). The types below are not given by the tree: they are chosen here,
     * and the printer stand-in speaks the same.
     */
    static final byte TYPE_BITMAP_BLOCK = 0x03;
    static final byte TYPE_DENSITY_VALUE = 0x05;
    static final byte TYPE_CHECK_MODE = 0x06;
    static final byte TYPE_CLEAR_BUFFER = 0x07;
    static final byte TYPE_SPEED = 0x08;
    static final byte TYPE_HEAT = 0x09;

    /**
     * When set, later printPage calls use frame type 4 instead of TYPE_BITMAP_BLOCK.
     */
    private boolean inverted = false;
    private PrinterDriver pageSetup;
    private Helper helper;

    public PageBlockPrinter(Connection connection) {
        super(connection);
        pageSetup = new PrinterDriver(connection);
        helper = new Helper();
    }

    public boolean printPage(int x, int y, Bitmap bitmap) {
        // Header layout: bytes 0-2 are the frame start and type, 3-4 the payload length, 5-6 bytes
        // per line, 7-8 rows, 9-10 x and 11-12 block y, each pair low byte first. The payload
        // length counts the 8 field bytes from offset 5 plus the pixel bytes.
        byte[] header = {0x10, 0x21, TYPE_BITMAP_BLOCK, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            PrintLog.debug("PageBlock,0:", width + "," + height);
            return false;
        }

        if (inverted) {
            header[2] = 4;
        }

        // Example: width 384 gives 48 bytes per line and 1024/48 = 21 rows per block. A height of
        // 50 is then sent as blocks of 21, 21 and 8 rows at y, y+21 and y+42, the first with
        // payload length 21*48 + 8 = 1016.
        int bytesPerLine = (width - 1) / 8 + 1;
        int rowsPerBlock = 1024 / bytesPerLine;
        int blockCount = ((height - 1) / rowsPerBlock) + 1;
        header[5] = (byte) (bytesPerLine % 256);
        header[6] = (byte) (bytesPerLine / 256);
        header[9] = (byte) (x % 256);
        header[10] = (byte) (x / 256);

        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] data = new byte[(bytesPerLine * height)];

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[(row * width) + col];
                // Black means not fully transparent and gray below 127. Set bits mark black
                // pixels, most significant bit first.
                if (((pixel >> 24) & 255) > 0
                        && ((pixel >> 16) & 255) * 0.3
                        + ((pixel >> 8) & 255) * 0.59
                        + (pixel & 255) * 0.11 < 127.0) {
                    int index = (row * bytesPerLine) + (col / 8);
                    data[index] = (byte) ((128 >> (col % 8)) | data[index]);
                }
            }
        }

        for (int block = 0; block < blockCount; block++) {
            int rows;
            int packLen;
            // Only the last block can be shorter; its rows are whatever remains after the full
            // blocks.
            if (block == blockCount - 1) {
                rows = height - block * rowsPerBlock;
                packLen = (bytesPerLine * rows) + 8;
            } else {
                packLen = (bytesPerLine * rowsPerBlock) + 8;
                rows = rowsPerBlock;
            }
            int startY = block * rowsPerBlock;
            int blockY = y + startY;
            header[3] = (byte) (packLen % 256);
            header[4] = (byte) (packLen / 256);
            header[7] = (byte) (rows % 256);
            header[8] = (byte) (rows / 256);
            header[11] = (byte) (blockY % 256);
            header[12] = (byte) (blockY / 256);
            // Header and pixel bytes are written separately, and the data slice starts at
            // startY*bytesPerLine.
            if (channel.write(header, 0, 13)) {
                if (!channel.write(data, startY * bytesPerLine, rows * bytesPerLine)) {
                    PrintLog.debug("PageBlock,1:", data.toString());
                    return false;
                }
            } else {
                PrintLog.debug("PageBlock,2:", data.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the reverse flag and copy count straight to PrinterDriver.print.
     */
    public boolean printCopies(boolean reversed, int copies) {
        return pageSetup.print(reversed, copies);
    }

    /**
     * Rejects non-positive widths and paper types other than 0, 1 and 2 before delegating. The
     * height is passed on unchecked.
     */
    public boolean setPageFormat(int printWidth, int height, byte paperType) {
        if (printWidth <= 0) {
            PrintLog.error(logTag, "ignore invalid printWidth " + printWidth);
            return false;
        } else if (paperType == 0 || paperType == 1 || paperType == 2) {
            return pageSetup.setPageFormat(printWidth, height, paperType);
        } else {
            PrintLog.error(logTag, "paperType must be 0 or 1 or 2");
            return false;
        }
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Control frames here have payload length 1 (bytes 3-4 are 1, 0) and a single payload byte.
     * The read buffer is flushed first, and a failed flush skips the write.
     */
    public boolean setCheckMode() {
        byte[] cmd = {0x10, 0x21, TYPE_CHECK_MODE, 0x01, 0x00, 0x01};
        return channel.flushReadBuffer() && channel.write(cmd, 0, 6);
    }

    /**
     * Negative speeds are refused. The value goes out as two bytes, low first, so only its low 16
     * bits are kept; 300 is sent as 44, 1.
     */
    public boolean setSpeed(int speed) {
        if (speed < 0) {
            return false;
        }
        byte[] cmd = {0x10, 0x21, TYPE_SPEED, 0x02, 0x00, (byte) (speed & 0xFF), (byte) ((speed >> 8) & 0xFF)};
        return channel.flushReadBuffer() && channel.write(cmd, 0, 7);
    }

    /**
     * Frame type 1 prints and type 2 prints reversed; the payload is the single byte 1.
     */
    public boolean print(boolean reverse) {
        byte[] cmd = {0x10, 0x21, 0x01, 0x01, 0x00, 0x01};
        if (reverse) {
            cmd[2] = 2;
        }
        return channel.flushReadBuffer() && channel.write(cmd, 0, 6);
    }

    /**
     * Only the low 8 bits of the density are sent, so -1 goes out as 0xFF.
     */
    public boolean setDensity(int density) {
        byte[] cmd = {0x10, 0x21, TYPE_DENSITY_VALUE, 0x01, 0x00, (byte) density};
        return channel.flushReadBuffer() && channel.write(cmd, 0, 6);
    }

    public boolean clearBuffer() {
        byte[] cmd = {0x10, 0x21, TYPE_CLEAR_BUFFER, 0x01, 0x00, 0x01};
        return channel.flushReadBuffer() && channel.write(cmd, 0, 6);
    }

    /**
     * Same layout and rules as setSpeed, with frame type TYPE_HEAT.
     */
    public boolean setHeat(int heat) {
        if (heat < 0) {
            return false;
        }
        byte[] cmd = {0x10, 0x21, TYPE_HEAT, 0x02, 0x00, (byte) (heat & 0xFF), (byte) ((heat >> 8) & 0xFF)};
        return channel.flushReadBuffer() && channel.write(cmd, 0, 7);
    }

    private class Helper extends com.jxit.printer.utils.BaseHelper {}
}

/*
 * Builds text commands for a label printer. setSize sets the label size and gap, clearImageBuffer
 * clears the image, printBitmap places bitmap blocks with BITMAP commands, and printCopies sets
 * the direction and then prints. Every text command goes through writeCommand, which logs it,
 * encodes it as GBK, flushes the read buffer and writes it. Each BITMAP header is followed by raw
 * pixel bytes written straight to the channel.
 */
package app.printer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.ble.Connection;

public class TsplPrinter extends BaseChannel {
    /**
     * Upper limits, in millimetres, that setSize clamps the label width and height to.
     */
    private int printWidth = 108;
    private int labelHeight = 180;
    private Dpi dpi = Dpi.DPI200;

    public TsplPrinter(Connection connection) {
        super(connection);
    }

    private boolean setDirection(boolean reverse) {
        return writeCommand("DIRECTION " + (reverse ? 1 : 0), true);
    }

    public boolean clearImageBuffer() {
        return writeCommand("CLS", true);
    }

    /**
     * Sends the bitmap in blocks of up to 2048/bytesPerLine rows, each as "BITMAP
     * x,y,bytesPerLine,rows,0," followed by the pixel bytes and CR LF. Example: width 200 gives 25
     * bytes per line and 81 rows per block, so a 200-row bitmap goes out as 81, 81 and 38 rows at
     * y, y+81 and y+162.
     */
    public boolean printBitmap(int x, int y, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerLine = (width - 1) / 8 + 1;
        if (bytesPerLine <= 0) {
            return false;
        }
        if (height <= 0) {
            return false;
        }
        int rowsPerBlock = 2048 / bytesPerLine;
        int blockCount = (height - 1) / rowsPerBlock + 1;
        for (int block = 0; block < blockCount; block++) {
            int startY = block * rowsPerBlock;
            int endY = startY + rowsPerBlock > height ? height : startY + rowsPerBlock;
            byte[] data = new byte[(endY - startY) * bytesPerLine];
            for (int row = startY; row < endY; row++) {
                int col = 0;
                // The loop covers every bit position up to bytesPerLine*8, so the last byte of
                // each row is fully defined even when the width is not a multiple of 8.
                while (col < bytesPerLine * 8) {
                    boolean isWhite = true;
                    if (col < width) {
                        int pixel = bitmap.getPixel(col, row);
                        // Transparent pixels and pixels with gray above 127 count as white; a gray
                        // of exactly 127 counts as black here.
                        if ((((pixel >> 24) & 255) == 0) || ((pixel >> 16) & 255) * 0.3 + ((pixel >> 8) & 255) * 0.59 + (pixel & 255) * 0.11 > 127.0) {
                            // white
                        } else {
                            isWhite = false;
                        }
                    }
                    // bits are set for white pixels and for the padding past the bitmap width
                    if (isWhite) {
                        int index = ((row - startY) * bytesPerLine) + (col / 8);
                        data[index] = (byte) ((128 >> (col % 8)) | data[index]);
                    }
                    col++;
                }
            }
            // The row count is rowsPerBlock except for the last block, which takes the remaining
            // height-startY rows.
            String cmdResult = "BITMAP " + x + "," + (y + startY) + "," + bytesPerLine + "," + (block != blockCount - 1 ? rowsPerBlock : height - startY) + ",0,";
            if (!(writeCommand(cmdResult, false) && channel.write(data, 0, data.length))) {
                return false;
            }
            channel.write("\r\n".getBytes(), 0, 2);
        }
        return true;
    }

    /**
     * Non-positive sizes are refused and larger ones are clamped, so 120 by 200 becomes SIZE 108
     * mm, 180 mm. GAP is sent only if SIZE succeeded, and the gap value is not checked.
     */
    public boolean setSize(int width, int height, int gap) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        return writeCommand(String.format("SIZE %d mm, %d mm", Integer.valueOf(width > printWidth ? printWidth : width), Integer.valueOf(height > labelHeight ? labelHeight : height)), true)
                && writeCommand(String.format("GAP %d mm,0", Integer.valueOf(gap)), true);
    }

    /**
     * Negative counts become 1, counts above 65535 are capped, and 0 passes through. DIRECTION is
     * sent before PRINT, and if it fails PRINT is skipped.
     */
    public boolean printCopies(int copies, boolean reverse) {
        int count = copies < 0 ? 1 : copies;
        if (count > 65535) {
            count = 65535;
        }
        String format = String.format("PRINT %d,1", count);
        if (!setDirection(reverse)) {
            return false;
        }
        if (!writeCommand(format, true)) {
            return false;
        }
        return true;
    }

    /**
     * Null or empty commands are refused. The read buffer is flushed before the write, and a
     * failed flush, an encoding error or a lost connection each return false.
     */
    public boolean writeCommand(String command, boolean addCrlf) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        String finalCommand = command;
        if (addCrlf) {
            finalCommand = command + "\r\n";
        }
        PrintLog.debug(logTag, "tspl_writeCmd: " + finalCommand);

        byte[] bytes;
        try {
            bytes = finalCommand.getBytes("GBK");
        } catch (Exception e) {
            PrintLog.error(logTag, "String getBytes('GBK') failed");
            return false;
        }

        boolean success = false;
        if (channel.isConnected()) {
            if (channel.flushReadBuffer() && channel.write(bytes, 0, bytes.length)) {
                success = true;
            }
        }
        return success;
    }
}

/*
 * Sends bitmaps as 1-bit raster blocks behind a 9-byte header, optionally compressed and
 * optionally waiting for a one-byte acknowledgement per block. configure must run first: it reads
 * the print width once from PrinterDriver, falling back to 576, and printBitmap throws if that
 * width is still unset. printBitmap crops wider bitmaps to that width and cuts them into blocks of
 * 2304/bytesPerLine rows. It hands each block to sendRasterBlock and stops at the first failure.
 */
package app.printer;

import android.graphics.Bitmap;

import app.ble.Connection;
import jx.printer.protocol.PrinterAbility;

import com.jxit.printer.utils.CompressUtils;

public class RasterPrinter extends BaseChannel {
    private int maxWidth = 0;

    public RasterPrinter(Connection connection) {
        super(connection);
    }

    /**
     * Header: 16, 34, a type byte, then bytes per line, rows and data length, each as two bytes
     * low first. The type is 0 for plain, 1 for compressed, 2 for plain with acknowledgement and 3
     * for compressed with acknowledgement.
     */
    private boolean sendRasterBlock(boolean compress, int bytesPerLine, int rows, boolean needAck, byte[] data) {
        byte[] pack = new byte[9];
        boolean success = false;

        pack[0] = 16;
        pack[1] = 34;
        pack[2] = 0;
        pack[3] = (byte) (bytesPerLine & 255);
        pack[4] = (byte) ((bytesPerLine >> 8) & 255);
        pack[5] = (byte) (rows & 255);
        pack[6] = (byte) ((rows >> 8) & 255);
        pack[7] = (byte) (data.length & 255);
        pack[8] = (byte) ((data.length >> 8) & 255);

        if (needAck) {
            byte[] ack = new byte[1];
            if (compress) {
                pack[2] = 3;
            } else {
                pack[2] = 2;
            }
            boolean xmitOk = false;
            if (channel.flushReadBuffer()
                    && channel.write(pack, 0, 9)
                    && channel.write(data, 0, data.length)
                    && channel.read(ack, 0, 1, 30000)) {
                xmitOk = true;
            }
            // With acknowledgement, a block counts as sent only when one byte arrives within the
            // 30000 read timeout and equals 34. Any other byte or a failed read returns false.
            if (xmitOk && ack[0] == 34) {
                success = true;
            }
        } else {
            if (compress) {
                pack[2] = 1;
            } else {
                pack[2] = 0;
            }
            if (channel.flushReadBuffer()
                    && channel.write(pack, 0, 9)
                    && channel.write(data, 0, data.length)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * maxWidth is set only while it is 0, so later calls keep the first value. A missing ability
     * or a non-positive printWidth gives 576. Always returns true.
     */
    public boolean configure(PrinterDriver printerDriver) {
        if (maxWidth == 0) {
            PrinterAbility ability = printerDriver.readAbility();
            if (ability != null) {
                maxWidth = ability.printWidth;
            }
            if (maxWidth <= 0) {
                maxWidth = 576;
            }
        }
        return true;
    }

    public boolean printBitmap(Bitmap bitmap, boolean compress, boolean needAck, String tag) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Guards against printBitmap being called before configure.
        if (maxWidth == 0) {
            throw new IllegalAccessError("maxPrintWidth must initialized");
        }

        Bitmap printBitmap = bitmap;
        // Wider bitmaps are cut to their left maxWidth columns; the height is kept.
        if (width > maxWidth) {
            printBitmap = bitmap.createBitmap(bitmap, 0, 0, maxWidth, height);
            width = maxWidth;
        }

        int bytesPerLine = (width - 1) / 8 + 1;
        if (bytesPerLine <= 0) {
            return false;
        }
        if (height <= 0) {
            return false;
        }

        // Example: width 576 gives 72 bytes per line and 2304/72 = 32 rows per block, so a 100-row
        // bitmap goes out as 32, 32, 32 and 4 rows.
        int MAXLEN = 2304;
        int rowsPerBlock = MAXLEN / bytesPerLine;
        int blockCount = (height - 1) / rowsPerBlock + 1;
        int block = 0;
        while (block < blockCount) {
            int startY = block * rowsPerBlock;
            int endY = startY + rowsPerBlock > height ? height : startY + rowsPerBlock;
            byte[] data = new byte[(endY - startY) * bytesPerLine];

            for (int y = startY; y < endY; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = printBitmap.getPixel(x, y);
                    if ((((pixel >> 24) & 255) > 0
                            && ((pixel >> 16) & 255) * 0.3
                                    + ((pixel >> 8) & 255) * 0.59
                                    + (pixel & 255) * 0.11
                                < 127.0)) {
                        int index = ((y - startY) * bytesPerLine) + (x / 8);
                        data[index] = (byte) ((128 >> (x % 8)) | data[index]);
                    }
                }
            }

            // Equals endY - startY: full blocks use rowsPerBlock and the last block takes the
            // remainder.
            int rows = block == blockCount - 1 ? height - startY : rowsPerBlock;

            boolean doCompression = compress;
            if (compress) {
                byte[] compressed = CompressUtils.compress(data);
                PrintLog.debug(logTag, "will compress");
                // Compression is kept only when it saves at least 5%. For a 2304-byte block the
                // compressed form must be at most 2188 bytes; otherwise the raw bytes are sent and
                // the type byte says uncompressed.
                if (data.length * 0.95d < compressed.length) {
                    PrintLog.debug(logTag, "compression ratio > 95%,no compress");
                    doCompression = false;
                } else {
                    data = compressed;
                }
            }

            if (!sendRasterBlock(doCompression, bytesPerLine, rows, needAck, data)) {
                return false;
            }
            block++;
        }
        return true;
    }
}

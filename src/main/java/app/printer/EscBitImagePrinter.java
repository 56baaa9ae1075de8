/*
 * Drives a printer with binary escape-sequence commands. printBitImage turns a bitmap into
 * column-oriented bands 8 or 24 rows high, depending on the mode, and sends each band behind a
 * 5-byte header and before a CR LF. printTall cuts tall bitmaps into 240-row slices and prints
 * them one by one through printBitImage. printRaster sends row-oriented raster packets instead.
 * initialize, formFeed and writeBytes send fixed or caller-supplied bytes. Each method returns
 * false at the first failed channel write.
 */
package app.printer;

import android.graphics.Bitmap;

import app.ble.Connection;

import java.util.ArrayList;
import java.util.List;

class EscBitImagePrinter extends BaseChannel {
    /** ESC 3 0: line spacing 0, so each band feeds by its own height. */
    private static final byte[] LINE_SPACING_ZERO = {27, 51, 0};
    /** CR LF after each band. */
    private static final byte[] NEW_LINE = {13, 10};

    public EscBitImagePrinter(Connection connection) {
        super(connection);
    }

    /**
     * Modes 1, 32 and 33 are kept and anything else becomes 0. Modes 0 and 1 take the 8-row path;
     * 32 and 33 take the 24-row path.
     */
    public boolean printBitImage(int requestedMode, Bitmap bitmap) {
        int mode = (requestedMode == 1 || requestedMode == 32 || requestedMode == 33) ? requestedMode : 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        List<Bitmap> slices = new ArrayList<>();
        if (height > 240) {
            for (int y = 0; y >= bitmap.getHeight(); y += 240) {
                slices.add(Bitmap.createBitmap(bitmap, 0, y, width, 240));
            }
        } else {
            slices.add(bitmap);
        }
        // Number of 8-row bands, rounded up; a height of 20 gives 3.
        int lineCount = ((height - 1) / 8) + 1;
        if (mode == 0 || mode == 1) {
            // 8-dot mode: one byte per column for each band of 8 rows
            byte[] data = new byte[width * lineCount];
            int[] pixels = new int[(width * height)];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[(y * width) + x];
                    if (((pixel >> 24) & 255) > 0
                            && ((pixel >> 16) & 255) * 0.3 + ((pixel >> 8) & 255) * 0.59 + (pixel & 255) * 0.11 < 127.0) {
                        // Bytes are laid out band by band, one byte per column. Pixel (x, y) lands
                        // in byte (y/8)*width + x, with the band's top row as the high bit.
                        // Example: width 100, x 5, y 10 gives byte 105 and bit 0x20.
                        int index = ((y / 8) * width) + x;
                        data[index] = (byte) ((128 >> (y % 8)) | data[index]);
                    }
                }
            }
            byte[] header = new byte[5];
            // Sent once per call, ahead of all bands.
            if (!channel.write(LINE_SPACING_ZERO, 0, 3)) {
                return false;
            }
            // Each band header is 27, 42, the mode, and the width as low byte then high byte, so a
            // width of 300 is sent as 44 and 1. The band's width bytes then follow from offset
            // line*width.
            for (int line = 0; line < lineCount; line++) {
                header[0] = 27;
                header[1] = 42;
                header[2] = (byte) mode;
                header[3] = (byte) (width % 256);
                header[4] = (byte) (width / 256);
                if (channel.write(header, 0, 5)) {
                    if (channel.write(data, line * width, width)) {
                        if (!channel.write(NEW_LINE, 0, 2)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            // 24-dot mode: three bytes per column for each band of 24 rows
            int paddedLines = lineCount;
            // Rounds the 8-row band count up to a multiple of 3 so the buffer holds whole 24-row
            // bands. A height of 30 gives 4 bands of 8, padded to 6.
            while (paddedLines % 3 != 0) {
                paddedLines++;
            }
            byte[] data2 = new byte[(width * paddedLines)];
            int[] pixels2 = new int[(width * height)];
            bitmap.getPixels(pixels2, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels2[(y * width) + x];
                    if (((pixel >> 24) & 255) > 0
                            && ((pixel >> 16) & 255) * 0.3 + ((pixel >> 8) & 255) * 0.59 + (pixel & 255) * 0.11 < 127.0) {
                        // Each column of a 24-row band takes 3 consecutive bytes, top to bottom,
                        // so pixel (x, y) goes to 3*width*(y/24) + 3x + (y%24)/8. Example: width
                        // 100, x 2, y 30 gives 300 + 6 + 0 = 306, with bit 128>>6 = 0x02.
                        int index = ((3 * width) * (y / 24)) + (x * 3) + ((y % 24) / 8);
                        if (index < data2.length) {
                            data2[index] = (byte) ((128 >> (y % 8)) | data2[index]);
                        }
                    }
                }
            }
            byte[] header2 = new byte[5];
            if (!channel.write(LINE_SPACING_ZERO, 0, 3)) {
                return false;
            }
            // There are paddedLines/3 bands. A height of 30 gives 2 bands, each sending 3*width
            // bytes from offset band*3*width.
            for (int band = 0; band < (paddedLines - 1) / 3 + 1; band++) {
                header2[0] = 27;
                header2[1] = 42;
                header2[2] = (byte) mode;
                header2[3] = (byte) (width % 256);
                header2[4] = (byte) (width / 256);
                if (channel.write(header2, 0, 5)) {
                    if (channel.write(data2, band * width * 3, width * 3)) {
                        if (!channel.write(NEW_LINE, 0, 2)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Example: a 500-row bitmap becomes slices of 240, 240 and 20 rows. 240 is a multiple of both
     * 8 and 24, so slice edges fall on band edges in either mode. Each slice repeats the
     * line-spacing command because it goes through printBitImage.
     */
    public boolean printTall(int requestedMode, Bitmap bitmap) {
        final int SLICE_HEIGHT = 240;

        int mode = (requestedMode == 1 || requestedMode == 32 || requestedMode == 33) ? requestedMode : 0;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        ArrayList<Bitmap> slices = new ArrayList<>();
        if (height > SLICE_HEIGHT) {
            int y = 0;
            while (y < height) {
                int nextY = y + SLICE_HEIGHT;
                Bitmap slice = Bitmap.createBitmap(bitmap, 0, y, width, nextY <= height ? SLICE_HEIGHT : height - y);
                slices.add(slice);
                y = nextY;
            }
        } else {
            slices.add(bitmap);
        }

        for (Bitmap slice : slices) {
            if (!printBitImage(mode, slice)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the connection before writing the two command bytes.
     */
    public boolean formFeed() {
        if (!channel.isConnected()) {
            return false;
        }
        byte[] cmd = new byte[2];
        cmd[0] = 29;
        cmd[1] = 12;
        if (!channel.write(cmd, 0, 2)) {
            return false;
        }
        return true;
    }

    /**
     * Sends the bitmap as row-oriented raster packets, each an 8-byte header plus up to maxRows
     * rows of 1-bit pixels, most significant bit first. Example: width 384 gives 48 bytes per line
     * and maxRows of (2039/48)+1 = 43, so a 100-row bitmap goes out as 43, 43 and 14 rows.
     */
    public boolean printRaster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int lastX = width - 1;
        int bytesPerLine = (lastX / 8) + 1;

        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Bits for the current byte collect in temp. It is stored and cleared after every eighth
        // column and after the last column, so a width of 10 still stores a second byte with only
        // its top two bits used.
        byte temp = 0;
        int HEADLEN = 8;
        int startY = 0;
        int maxRows = ((2047 - HEADLEN) / bytesPerLine) + 1;

        while (startY < height) {
            int rows;
            if (startY + maxRows < height) {
                rows = maxRows;
            } else {
                rows = height - startY;
            }

            byte[] temArr = new byte[bytesPerLine * rows];
            for (int y = startY; y < startY + rows; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[(y * width) + x];
                    // Here the gray value is truncated to int and compared with <= 127, so a gray
                    // of 127.6 counts as black.
                    boolean isBlack = ((pixel >> 24) & 255) != 0
                            && (int) ((float) ((pixel >> 16) & 255) * 0.3
                            + (float) ((pixel >> 8) & 255) * 0.59
                            + (float) (pixel & 255) * 0.11) <= 127;
                    int bit = x % 8;
                    if (isBlack) {
                        temp = (byte) ((128 >> bit) | temp);
                    }
                    if (bit == 7 || x >= lastX) {
                        temArr[((y - startY) * bytesPerLine) + (x / 8)] = temp;
                        temp = 0;
                    }
                }
            }

            // Build packet: header + image data
            // GS v 0, normal mode, then the width in bytes and the row count, low byte first
            byte[] header = {29, 118, 48, 0, (byte) (bytesPerLine % 256), (byte) (bytesPerLine / 256), (byte) (rows % 256), (byte) (rows / 256)};
            // The packet is the header followed by the pixel bytes, sent in a single write.
            int packetLen = HEADLEN + temArr.length;
            byte[] packet = new byte[packetLen];
            for (int j = 0; j < HEADLEN; j++) {
                packet[j] = header[j];
            }
            for (int j = 0; j < temArr.length; j++) {
                int destIndex = j + HEADLEN;
                packet[destIndex] = temArr[j];
            }

            boolean writeOk = channel.write(packet, 0, packetLen);
            if (!writeOk) {
                // The log records where the failed packet started and how many rows it held.
                PrintLog.error(logTag, "sendRaster failed, startY=" + startY + ",count=" + rows);
                return false;
            }
            int endY = startY + rows;
            PrintLog.debug(logTag, "sendRaster startY=" + startY + ",endY=" + endY);
            startY = endY;
        }
        return true;
    }

    public boolean initialize() {
        if (!channel.isConnected()) {
            return false;
        }
        byte[] cmd = new byte[2];
        cmd[0] = 27;
        cmd[1] = 64;
        if (!channel.write(cmd, 0, 2)) {
            return false;
        }
        return true;
    }

    /**
     * Sends the caller's whole array unchanged, and returns false without writing when
     * disconnected.
     */
    public boolean writeBytes(byte[] bytes) {
        if (channel.isConnected()) {
            return channel.write(bytes, 0, bytes.length);
        }
        return false;
    }
}

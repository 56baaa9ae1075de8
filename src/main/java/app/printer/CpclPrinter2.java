/*
 * Sends line-based text commands to a printer over the inherited channel. beginPage opens a page
 * with a height line and a PAGE-WIDTH line. printBitmap renders a bitmap as hex-encoded "EG"
 * lines, and endPage closes the page with optional FORM and then PRINT or POPRINT. Every command
 * goes through writeLine, which appends CRLF, encodes the text as GBK and sends the bytes out in
 * pieces. pageCount goes up in beginPage and down in endPage, so calls are expected in begin,
 * print, end order.
 */
package app.printer;

import android.graphics.Bitmap;

import app.ble.Connection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class CpclPrinter2 extends BaseChannel {
    private boolean isBufMode = false;
    private int pageCount = -1;
    private List<String> bufList;

    public CpclPrinter2(Connection connection) {
        super(connection);
    }

    /**
     * Writes two lowercase hex digits per byte, zero-padded, so {0x0A, 0xFF} becomes "0aff" and
     * the result is always twice the array length.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (byte value : bytes) {
            String hexString = Integer.toHexString(value & 255);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Packs the bitmap at 1 bit per pixel, most significant bit first, into blocks of at most 496
     * bytes, and sends each block as "EG bytesPerLine rows x y hex". Example: width 384 gives 48
     * bytes per line and 10 rows per block, so a height of 25 goes out as blocks of 10, 10 and 5
     * rows at y, y+10 and y+20.
     */
    public boolean printBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        int bytesPerLine = (width - 1) / 8 + 1;
        if (bytesPerLine <= 0) {
            return false;
        }
        if (height <= 0) {
            return false;
        }
        int rowsPerBlock = 496 / bytesPerLine;
        int blockCount = ((height - 1) / rowsPerBlock) + 1;
        for (int block = 0; block < blockCount; block++) {
            int startY = block * rowsPerBlock;
            int endY = startY + rowsPerBlock > height ? height : startY + rowsPerBlock;
            byte[] data = new byte[((endY - startY) * bytesPerLine)];
            for (int row = startY; row < endY; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = bitmap.getPixel(col, row);
                    // A pixel is black only if it is not fully transparent and its weighted gray
                    // 0.3R+0.59G+0.11B is below 127. Pure red gives 76.5 and prints; pure green
                    // gives 150.45 and does not.
                    if (((pixel >> 24) & 255) > 0
                            && ((pixel >> 16) & 255) * 0.3 + ((pixel >> 8) & 255) * 0.59 + (pixel & 255) * 0.11 < 127.0) {
                        int index = ((row - startY) * bytesPerLine) + (col / 8);
                        data[index] = (byte) ((128 >> (col % 8)) | data[index]);
                    }
                }
            }
            // Stops at the first block the channel refuses, and the earlier blocks stay sent.
            if (!writeLine("EG " + bytesPerLine + " " + (endY - startY) + " " + x + " " + (y + startY) + " " + toHex(data))) {
                return false;
            }
        }
        return true;
    }

    public boolean reset() {
        if (channel.isConnected()) {
            return channel.write(new byte[]{14}, 0, 1);
        }
        return false;
    }

    /**
     * In buffer mode a fresh command list is created for the page. The header line carries the
     * page height and PAGE-WIDTH carries the width; if the first line fails, the second is not
     * sent.
     */
    public boolean beginPage(int width, int height) {
        if (isBufMode) {
            bufList = new ArrayList<>();
        }
        pageCount++;
        if (!writeLine("! 0 200 200 " + height + " 1")) {
            return false;
        }
        return writeLine("PAGE-WIDTH " + width);
    }

    /**
     * Returns false when the channel is disconnected or GBK is unavailable. Example: a 250-byte
     * line goes out as 100 bytes from offset 0, 100 from offset 100 and the last 50 from offset
     * 200, with a 1 ms sleep before each piece. An interrupt during a sleep is printed and sending
     * continues.
     */
    public boolean writeLine(String line) {
        if (!channel.isConnected()) {
            return false;
        }
        try {
            byte[] bytes = (line + "\r\n").getBytes("GBK");
            int length = bytes.length;
            // sent in chunks of at most 100 bytes
            while (true) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (length <= 100) {
                    return channel.write(bytes, bytes.length - length, length);
                }
                if (!channel.write(bytes, bytes.length - length, 100)) {
                    return false;
                }
                length -= 100;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * A positive form value sends FORM before the print command. Mode 0 sends PRINT and any other
     * mode sends POPRINT. pageCount drops only when every write succeeded.
     */
    public boolean endPage(int mode, int form) {
        if (form > 0 && !writeLine("FORM")) {
            return false;
        }
        if (mode == 0) {
            if (!writeLine("PRINT")) {
                return false;
            }
        } else if (!writeLine("POPRINT")) {
            return false;
        }
        pageCount--;
        return true;
    }
}

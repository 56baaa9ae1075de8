/*
 * Part of the vendor SDK stand-ins (sdk.HprtSdk, zpsdk.core.ZpSdk): the classic Bluetooth serial
 * (SPP) link both of them print over, and the CPCL they write on it.
 */
package sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CpclLink {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    /** Opens the link to mac; throws IllegalArgumentException for a malformed address. */
    public boolean open(String mac) throws IOException {
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return true;
    }

    public boolean isOpen() {
        return output != null;
    }

    /** The count of bytes written, or -1 when the link is down or the write fails. */
    public int write(byte[] data) {
        if (output == null) {
            return -1;
        }
        try {
            output.write(data);
            output.flush();
            return data.length;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    /** One CPCL command line. */
    public int line(String command) {
        return write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** CG: the bitmap at x, y, one bit a dot, set for dark opaque pixels, rows padded to whole bytes. */
    public int graphic(int x, int y, Bitmap bitmap) {
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("CG " + bytesPerRow + " " + bitmap.getHeight() + " " + x + " " + y + " ").getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        for (int row = 0; row < bitmap.getHeight(); row++) {
            byte[] dots = new byte[bytesPerRow];
            for (int col = 0; col < bitmap.getWidth(); col++) {
                int pixel = bitmap.getPixel(col, row);
                int gray = (((pixel >> 16) & 255) * 30 + ((pixel >> 8) & 255) * 59 + (pixel & 255) * 11) / 100;
                if ((pixel >>> 24) > 0 && gray < 127) {
                    dots[col / 8] |= (byte) (128 >> (col % 8));
                }
            }
            out.write(dots, 0, bytesPerRow);
        }
        out.write('\r');
        out.write('\n');
        return write(out.toByteArray());
    }

    /** Drops what the printer sent earlier, writes request and reads one byte of answer; -1 when none comes in time. */
    public int query(byte[] request, long timeoutMs) {
        try {
            while (input != null && input.available() > 0) {
                input.read();
            }
            if (write(request) < 0) {
                return -1;
            }
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (input != null && System.currentTimeMillis() < deadline) {
                if (input.available() > 0) {
                    return input.read();
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            close();
        }
        return -1;
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        input = null;
        output = null;
    }
}

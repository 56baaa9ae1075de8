package com.melrerel.label_hd.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melrerel.label_hd.start.Host;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/** Test data: a label image as the Dart side sends it, and argument maps. */
final class Labels {
    static final String PRINTER = "jancssin.label/printer";
    /** Dark dots in {@link #png()}. */
    static final int DARK = 16 * 8;

    private Labels() {
    }

    /** A 64x32 white label with a 16x8 black box, as PNG bytes. */
    static byte[] png() {
        return png(64);
    }

    /** The same label, width dots wide. */
    static byte[] png(int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(8, 4, 24, 12, black);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Connects to address as ptType, sets up, draws and prints the label, then, after
     * beforeStatus, checks the status and disconnects.
     */
    static void printLabel(Host host, String address, int ptType, Runnable beforeStatus, int printCode, int statusCode, Object... more) {
        assertEquals(0, host.call(PRINTER, "ptConnect", args("address", address, "ptType", ptType, "pairing", false, more)).code());
        assertEquals(0, host.call(PRINTER, "ptSetupPage", args("ptType", ptType, "width", 64, "height", 32, "paperType", 0, more)).code());
        assertEquals(0, host.call(PRINTER, "ptDrawBitmap", drawArgs("ptType", ptType, more)).code());
        assertEquals(printCode, host.call(PRINTER, "ptPrint", args("ptType", ptType, "checkStatus", true, more)).code());
        beforeStatus.run();
        assertEquals(statusCode, host.call(PRINTER, "ptStatus", args("ptType", ptType, more)).code());
        assertEquals(0, host.call(PRINTER, "ptDisconnect", args("ptType", ptType, more)).code());
        assertEquals(1, host.call(PRINTER, "ptIsConnected", args("ptType", ptType, more)).code());
    }

    /** Fails, showing what the device received, unless it received every entry. */
    static void assertReceived(List<String> received, String... entries) {
        assertTrue("received " + received, received.containsAll(Arrays.asList(entries)));
    }

    /** A map of key, value pairs; a trailing Object[] adds its pairs too. */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] instanceof Object[]) {
                map.putAll(args((Object[]) pairs[i]));
                i--;
            } else {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    /** ptDrawBitmap's arguments for {@link #png()}. */
    static Map<String, Object> drawArgs(Object... more) {
        return args("x", 0, "y", 0, "width", 64, "height", 32, "data", png(), more);
    }
}

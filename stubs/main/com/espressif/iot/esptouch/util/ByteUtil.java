/*
 * Stand-in for the ESP-Touch smart-config library's byte helper
 * (com.espressif.iot.esptouch.util.ByteUtil).
 */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The text's UTF-8 bytes. */
    public static byte[] getBytesByString(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

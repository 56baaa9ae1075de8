/*
 * Stand-in for the ESP-Touch smart-config library's byte helper (c.e.a.a.j.a).
 */
package c.e.a.a.j;

import java.nio.charset.StandardCharsets;

public final class a {
    private a() {
    }

    /** The text's UTF-8 bytes. */
    public static byte[] e(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

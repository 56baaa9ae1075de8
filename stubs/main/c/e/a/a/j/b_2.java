/*
 * Stand-in for the ESP-Touch smart-config library's address helper (c.e.a.a.j.b_2).
 */
package c.e.a.a.j;

import net.calnovan.wifi.IpUtils;

public final class b_2 {
    private b_2() {
    }

    /** A BSSID such as "aa:bb:cc:dd:ee:ff" as its 6 bytes. */
    public static byte[] d(String bssid) {
        return IpUtils.hexToBytes(bssid);
    }
}

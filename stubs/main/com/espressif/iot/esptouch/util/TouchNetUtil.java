/*
 * Stand-in for the ESP-Touch smart-config library's address helper
 * (com.espressif.iot.esptouch.util.TouchNetUtil).
 */
package com.espressif.iot.esptouch.util;

import net.calnovan.wifi.IpUtils;

public final class TouchNetUtil {
    private TouchNetUtil() {
    }

    /** A BSSID such as "aa:bb:cc:dd:ee:ff" as its 6 bytes. */
    public static byte[] parseBssid2bytes(String bssid) {
        return IpUtils.hexToBytes(bssid);
    }
}

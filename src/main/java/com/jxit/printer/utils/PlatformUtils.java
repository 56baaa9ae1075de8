package com.jxit.printer.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Tells MediaTek devices apart, whose Bluetooth stack needs the secure RFCOMM socket and a pause
 * before connecting.
 */
public final class PlatformUtils {
    private PlatformUtils() {
    }

    public static boolean isMtkPlatform() {
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
        return hardware.matches("mt\\d+.*");
    }
}

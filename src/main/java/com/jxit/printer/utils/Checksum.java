package com.jxit.printer.utils;

/**
 * 16-bit checksum of JX upgrade frames: the one's complement of the byte sum, so a frame with no
 * payload carries ff ff. Senders put it low byte first.
 */
public final class Checksum {
    private Checksum() {
    }

    public static int calculate(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return ~sum & 0xFFFF;
    }
}

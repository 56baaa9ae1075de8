package com.jxit.printer.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses raster blocks (zlib). The printer inflates blocks sent with a compressed type;
 * a result that saves too little is sent uncompressed by the caller.
 */
public final class CompressUtils {
    private CompressUtils() {
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}

/*
 * Holds the firmware version text decoded from the printer's version reply.
 */
package jx.printer.protocol;

import app.printer.PrintLog;

import java.util.Arrays;

/**
 * 固件版本信息
 */
public class FirmwareInfo implements ByteReader {

    public String version;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public boolean parseFirmwareInfo(byte[] data) {
        if (data == null || data.length == 0) {
            PrintLog.error("JXFirmwareInfo", "bad param");
            return false;
        }

        try {
            // Byte 3 gives the text length and the text starts at byte 4; if the array is shorter,
            // copyOfRange pads with zero bytes, while fewer than 4 bytes throws and returns false.
            byte[] rest = Arrays.copyOfRange(data, 4, unsignedByte(data[3]) + 4);
            version = new String(rest, "GBK");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("JXFirmwareInfo", "parse data exception " + ex.getMessage());
        }

        return false;
    }
}

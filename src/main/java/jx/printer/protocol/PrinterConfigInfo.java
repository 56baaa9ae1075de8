/*
 * Reads and writes printer configuration items identified by a numeric id. Ids listed in
 * numericIds carry integers, written as 4 little-endian bytes and read back as 1, 2 or 4 bytes;
 * all other ids carry GBK text. parseConfigResponse stores the decoded value as a string in
 * configValue, and buildConfigCommand produces the matching write frame.
 */
package jx.printer.protocol;

import app.printer.PrintLog;

import java.util.Arrays;

public class PrinterConfigInfo implements ByteReader {


    /**
     * 以下id 都是数字类型的配置项目
     */
    final static int[] numericIds;
    //打印机配置项返回值
    public String configValue;

    static {

        numericIds = new int[]{
                6,
                13,
                16,
                17,
                18,
                21,
                22,
                37,
                38,
                39,
                40,
                41,
                42,
        };

    }

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    /**
     * Linear scan of the 13 listed ids.
     */
    boolean isNumericId(int id) {
        for (int a : numericIds) {
            if (a == id)
                return true;
        }
        return false;
    }

    /**
     * 解析打印机配置信息：
     * JXPrinterConfigInfo
     */
    public boolean parseConfigResponse(byte[] data) {
        if (data == null || data.length == 0) {
            PrintLog.error("JXPrinterConfigInfo", "bad param");
            return false;
        }

        try {

            // The reply carries the item id at byte 2, the value length at byte 4 and the value
            // from byte 5.
            int length = unsignedByte(data[4]);
            int id = unsignedByte(data[2]);

            if (isNumericId(id)) {

                String valueText = null;
                if (length == 1) {
                    valueText = String.valueOf(unsignedByte(data[5]));
                } else if (length == 2 || length == 4) {
                    // readInt gets true for the 2-byte form, so length 2 reads 16 bits and length
                    // 4 reads 32 bits; any other length is rejected below.
                    valueText = String.valueOf(readInt(data, 5, length == 2));
                } else {
                    PrintLog.error("JXPrinterConfigInfo", "id = " + id + " but response data length is not supported with length " + length);
                    return false;
                }
                configValue = valueText;
            } else {
                byte[] rest = Arrays.copyOfRange(data, 5, 5 + length);
                configValue = new String(rest, "GBK");
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("JXPrinterConfigInfo", "parse data exception " + ex.getMessage());
        }

        return false;
    }

    public byte[] buildConfigCommand(int configId, String configValue) {
        try {

            //判断是否是数字类型
            if (isNumericId(configId)) {
                // A non-numeric or null value throws NumberFormatException, caught below, so the
                // method returns null.
                int numeric = Integer.parseInt(configValue);

                // Frame is 10 02, id, 'W', length 04, then the value low byte first; id 6 with
                // "300" gives 10 02 06 57 04 2C 01 00 00.
                byte[] resp = new byte[9];
                resp[0] = 0x10;
                resp[1] = 0x02;
                resp[2] = (byte) configId;
                resp[3] = (byte) 'W';
                resp[4] = (byte) 0x04;
                resp[5] = (byte) (numeric & 0xff);
                resp[6] = (byte) ((numeric >> 8) & 0xff);
                resp[7] = (byte) ((numeric >> 16) & 0xff);
                resp[8] = (byte) ((numeric >> 24) & 0xff);

                return resp;

            } else {
                byte[] value = configValue.getBytes("GBK");

                // Text frames hold 5 header bytes, the GBK bytes and two trailing bytes left at
                // zero.
                byte[] resp = new byte[5 + value.length + 2];
                resp[0] = 0x10;
                resp[1] = 0x02;
                resp[2] = (byte) configId;
                resp[3] = (byte) 'W';
                // The length byte keeps only the low 8 bits of the encoded size.
                resp[4] = (byte) value.length;

                System.arraycopy(value, 0, resp, 5, value.length);
                return resp;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("JXPrinterConfigInfo", "createCommand  exception " + ex.getMessage());
        }
        return null;
    }

}

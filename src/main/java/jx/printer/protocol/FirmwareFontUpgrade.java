/*
 * Builds request frames for the firmware and font library upgrade exchange and checks the
 * printer's 4-byte replies. Each request starts with 0x10 0x08 and a type byte, then a 16-bit
 * little-endian payload length, the payload and a 16-bit checksum. Types 0x01 and 0x03 mark
 * firmware, 0x02 and 0x04 the font library. Each build method has a matching parse method for its
 * reply, and the class holds no state beyond the public result codes returned by
 * parseFileSizeCheckResponse.
 */
package jx.printer.protocol;

import app.printer.PrintLog;

import com.jxit.printer.utils.Checksum;

public class FirmwareFontUpgrade {

    /**
     * 命令 用于检查升级库文件的大小
     *
     * @param size   文件大小
     * @param isFont 是否是字库
     */
    public static byte[] buildFileSizeCommand(int size, boolean isFont) {

        // The size goes out as a 4-byte little-endian payload, so 0x12345 becomes 45 23 01 00; the
        // checksum covers these four bytes only.
        byte[] data = new byte[4];
        data[0] = (byte) (size & 0xff);
        data[1] = (byte) ((size >> 8) & 0xff);
        data[2] = (byte) ((size >> 16) & 0xff);
        data[3] = (byte) ((size >> 24) & 0xff);

        int checksum = Checksum.calculate(data);
        // Frame is 7 fixed bytes plus the 4-byte payload: header, type, payload length 04 00,
        // size, then checksum low byte before high.
        byte[] resp = new byte[7 + 4];
        resp[0] = 0x10;
        resp[1] = 0x08;
        resp[2] = (byte) (isFont ? 0x02 : 0x01);
        resp[3] = 0x04;
        resp[4] = 0x00;
        resp[5] = data[0];
        resp[6] = data[1];
        resp[7] = data[2];
        resp[8] = data[3];
        resp[9] = (byte) (checksum & 0xff);
        resp[10] = (byte) ((checksum >> 8) & 0xff);

        return resp;
    }

    /**
     * 文件大小检查
     * OK 文件大小验证通过
     */
    public static int sizeOk;
    /**
     * 文件大小为零
     */
    public static int sizeZero = 0x01;
    /**
     * 长度不匹配
     */
    public static int sizeMismatch = 0x02;
    /**
     * 打印机报告收到的固件文件过大
     */
    public static int sizeTooLarge = 0x03;
    /**
     * 未知错误
     */
    public static int sizeError = 0x04;

    /**
     * 解析文件大小检查
     *
     * @param isFont 是否是字库
     */
    public static int parseFileSizeCheckResponse(byte[] data, boolean isFont) {
        PrintLog.debugBytes("JXFirmwareFontUpgrade", "parseUpgradeFileSizeCheckCMD font=" + isFont, data);

        // A reply of any length other than 4 counts as an error, and byte 2 must echo the request
        // type, 0x02 for font or 0x01 for firmware.
        if (data == null || data.length != 4) {
            return sizeError;
        }

        if (isFont) {
            if (data[2] != 0x02) {
                return sizeError;
            }

        } else {
            if (data[2] != 0x01) {
                return sizeError;
            }
        }

        // Byte 3 holds the status; Java bytes are signed, so -3 and -4 are the raw values 0xFD and
        // 0xFC.
        if (data[3] == 0x00) {
            return sizeOk;
        } else if (data[3] == -3) {
            return sizeMismatch;
        } else if (data[3] == -4) {
            return sizeTooLarge;
        } else {
            PrintLog.error("JXFirmwareFontUpgrade", "parseUpgradeFileSizeCheckCMD not defined response " + data[3]);
            return sizeError;
        }
    }

    /**
     * 构建更新包数据
     * 数据会先后发送
     * 1、所有的升级数据
     * 2、check sum
     *
     * @param data     每次发送的数据
     * @param isFont   是否是字库
     */
    public static byte[] buildUploadPacket(byte[] data, boolean isFont) {

        // Layout is 5 header bytes, the data, a 2-byte checksum and a trailing 0x00, so a 100-byte
        // chunk gives a 108-byte frame.
        byte[] result = new byte[1 + 7 + data.length];
        result[0] = 0x10;
        result[1] = 0x08;
        result[2] = (byte) (isFont ? 0x04 : 0x03);
        // The length field keeps 16 bits; chunks over 65535 bytes lose their high length bits.
        result[3] = (byte) (data.length & 0xff);
        result[4] = (byte) ((data.length >> 8) & 0xff);

        int checksum = Checksum.calculate(data);
        result[result.length - 3] = (byte) (checksum & 0xff);
        result[result.length - 2] = (byte) ((checksum >> 8) & 0xff);

        result[result.length - 1] = 0x00;

        // Data lands at offset 5 and ends just before the checksum slot at length - 3.
        System.arraycopy(data, 0, result, 5, data.length);

        return result;
    }

    /**
     * 解析升级包发送结果
     *
     * @return true 说明发送升级包命令受响应
     */
    public static boolean parseFileUploadResponse(byte[] data, boolean isFont) {
        PrintLog.debugBytes("JXFirmwareFontUpgrade", "parseUpgradeFileUpload font=" + isFont, data);

        if (data == null || data.length != 4) {
            return false;
        }

        // Success needs a 4-byte reply echoing type 0x04 or 0x03 in byte 2 and a zero status in
        // byte 3.
        if (isFont) {
            if (data[2] != 0x04) {
                return false;
            }
        } else {
            if (data[2] != 0x03) {
                return false;
            }
        }

        if (data[3] == 0x00) {
            return true;
        }

        return false;
    }

    /**
     * 进入升级模式
     */
    public static byte[] buildEnterModeCommand() {
        // Type 0x00 with zero payload length; the checksum slot holds ff ff.
        return new byte[]{0x10, 0x08, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff};
    }

    /**
     * 解析进入升级模式
     *
     * @return true 响应成功
     */
    public static boolean parseUpgradeModeResponse(byte[] data) {
        PrintLog.debugBytes("JXFirmwareFontUpgrade", "parseUpgradeModeCheck", data);

        if (data == null || data.length != 4) {
            return false;
        }

        // Unlike the restart check, all four bytes are compared, including the 10 08 header.
        if (data[0] == 0x10 && data[1] == 0x08 && data[2] == 0x00 && data[3] == 0x00) {
            return true;
        }

        return false;
    }


    /**
     * 生成重启命令
     */
    public static byte[] buildRestartCommand() {
        return new byte[]{0x10, 0x08, 0x10, 0x00, 0x00, (byte) 0xff, (byte) 0xff};
    }

    /**
     * 解析重启响应：
     * 1、请求
     * 10 08 10 00 00 ff ff
     * 2、响应
     * 10 08 10 00
     */
    public static boolean parseRestartResponse(byte[] data) {
        PrintLog.debugBytes("JXFirmwareFontUpgrade", "parseUpgradeRestartCheck ", data);
        if (data == null || data.length != 4) {
            return false;
        }

        // Only the type echo and status are compared; bytes 0 and 1 are not checked.
        if (data[2] == 0x10 && data[3] == 0x00) {
            return true;
        }
        return false;
    }

}

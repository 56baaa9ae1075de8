/*
 * Parses BLE advertising scan records, which are a chain of AD structures laid out as a length
 * byte, a type byte and length-1 data bytes. hasServiceFrame, findFlagByte and parseBeacon look
 * for a Service Data structure (type 0x16) whose first data byte is 0xF0. hasSensorFrame and
 * parseSensor look for a Manufacturer Specific Data structure (type 0xFF) whose data starts FF F0
 * 02. parseBeacon joins both: it copies the service-data bytes, then builds a gateway beacon or a
 * sensor beacon whose fields come from parseSensor. The hex helpers format raw bytes for logging.
 */
package com.brinovia.feasywifi.library.utils;

import android.util.Log;

import com.brinovia.feasywifi.library.bean.FeasyBeacon;
import com.brinovia.feasywifi.library.bean.Sensor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Utils {

    /**
     * Indexed by a nibble value 0 to 15 to get its uppercase hex digit.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    private static final byte[] ASCII_ALPHANUMERIC = {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
            75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
            85, 86, 87, 88, 89, 90
    };

    /**
     * Stops on a zero length byte, which ends the used part of a padded record, or when fewer than
     * three bytes remain for length, type and first data byte. Example: 03 16 F0 .. matches at
     * index 0.
     */
    public static boolean hasServiceFrame(byte[] scanRecord){
        int index = 0;
        while (index < scanRecord.length) {
            final int length = toUnsigned(scanRecord[index]);
            if (length == 0) break;
            if (index + 2 >= scanRecord.length) break;
            final int type = toUnsigned(scanRecord[index + 1]);
            final int AdvFlag = toUnsigned(scanRecord[index + 2]);
            if(type == 0x16 && AdvFlag ==0xf0){
                return true;
            }
            // Jump to next flag
            index += length + 1;
        }
        return false;
    }

    public static int toUnsigned(byte b) {
        // Masks off sign extension, so (byte) 0xF0, which is -16, becomes 240 and can equal 0xf0.
        return 0xff & b;
    }

    /**
     * Copies length bytes starting at the 0xF0 byte (index+2) and returns the thirteenth of them,
     * or null when no such structure exists or the copy is shorter than 13 bytes.
     */
    public static Byte findFlagByte(byte[] scanRecord, String ignored) {
        byte[] bytes = null;
        int index = 0;
        if (Utils.hasServiceFrame(scanRecord)) {
            while (index < scanRecord.length) {
                final int length = Utils.toUnsigned(scanRecord[index]);
                if (index + 2 >= scanRecord.length) break;
                final int type = Utils.toUnsigned(scanRecord[index + 1]);
                final int AdvFlag = Utils.toUnsigned(scanRecord[index + 2]);
                if (type == 0x16 && AdvFlag == 0xf0) {
                    // Keeps the copy inside the record; otherwise ByteBuffer.get would throw
                    // BufferUnderflowException.
                    if (index + 2 + length > scanRecord.length) break;
                    bytes = new byte[length];
                    ByteBuffer buf = ByteBuffer.wrap(scanRecord);
                    ((Buffer) buf).position(index + 2);
                    buf.get(bytes, 0, length);
                    break;
                }
                index += length + 1;
            }
        }
        Byte flag = null;
        if (bytes != null && bytes.length > 12){
            flag = bytes[12];
        }
        return flag;
    }

    /**
     * Returns "" for a null array, an offset at or past the end, or a non-positive length.
     * Example: {0x0A, 0xFF}, offset 0, ox true gives "0x0AFF".
     */
    public static String toHexString(byte[] bytes, int offset, int length, boolean ox) {
        if (bytes == null || bytes.length <= offset || length <= 0) {
            return "";
        }
        // Clamps to the bytes that exist: 5 bytes, offset 3, length 10 gives size 2.
        final int size = Math.min(length, bytes.length - offset);
        final char[] chars = new char[size * 2];
        for (int i = 0; i < size; i++) {
            int value = bytes[offset + i] & 0xFF;
            // High nibble first, so 0xAB yields 'A' then 'B'.
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0xF];
        }
        if (!ox) {
            return new String(chars);
        }
        return "0x" + new String(chars);
    }

    public static String toHexString(byte[] bytes, boolean ox) {
        if (bytes == null) {
            return "";
        }
        return toHexString(bytes, 0, bytes.length, ox);
    }

    /**
     * Structures of other types are skipped by their length; a 0xFF structure needs index+4 inside
     * the record to read its three leading data bytes. Example: 06 FF FF F0 02 .. returns true.
     */
    public static boolean hasSensorFrame(byte[] scanRecord){
        int index = 0;
        while (index < scanRecord.length-1) {
            final int length = toUnsigned(scanRecord[index]);
            if (length == 0) break;
            final int type = toUnsigned(scanRecord[index + 1]);
            if(type != 0xff){
                index += (scanRecord[index] & 0xFF) + 1;
                if (index >= scanRecord.length-1) {
                    return false;
                }
                continue;
            }
            if (index + 4 >= scanRecord.length) {
                return false;
            }
            final int AdvFlag1 = toUnsigned(scanRecord[index + 2]);
            final int AdvFlag2 = toUnsigned(scanRecord[index + 3]);
            final int AdvFlag3 = toUnsigned(scanRecord[index + 4]);
            if(AdvFlag1 == 0xff && AdvFlag2 == 0xf0 && AdvFlag3 == 0x02){
                return true;
            }
            // Jump to next flag
            index += (scanRecord[index] & 0xFF) + 1;
            if (index >= scanRecord.length-1) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null when no service structure matches, when it is neither gateway nor sensor, or
     * when copying or indexing throws, for example reading bytes[12] from a copy shorter than 13
     * bytes.
     */
    public static FeasyBeacon parseBeacon(byte[] scanRecord){
        int index = 0;
        while (index < scanRecord.length) {
            final int length = Utils.toUnsigned(scanRecord[index]);
            if (length == 0) break;
            if (index + 2 >= scanRecord.length) break;
            final int type = Utils.toUnsigned(scanRecord[index + 1]);
            final int AdvFlag = Utils.toUnsigned(scanRecord[index + 2]);
            if (type == 0x16 && AdvFlag == 0xf0) {
                byte[] bytes = null;
                try {
                    bytes = new byte[length];
                    ByteBuffer b = ByteBuffer.wrap(scanRecord);
                    ((Buffer) b).position(index + 2);
                    b.get(bytes, 0, length);
                    // bytes[2] is scanRecord[index+4], the second byte after the 0xF0 flag.
                    if (bytes[2] == 0x1C){
                        Log.i("TAG", "getBeacon: gateway");
                        Log.i("TAG", "原数据: " + toHexString(bytes, false));
                        Log.i("TAG", "模块类型: " + bytes[2]);
                        Log.i("TAG", "电池: " + bytes[12]);
                        return new FeasyBeacon(null, true, bytes[12]);
                    }
                    else if (Utils.hasSensorFrame(scanRecord)){
                        Log.i("TAG", "getBeacon: sensor");
                        Log.i("TAG", "原数据: " + toHexString(bytes, false));
                        Log.i("TAG", "模块类型: " + bytes[2]);
                        Log.i("TAG", "电池: " + bytes[12]);
                        // parseSensor can still return null here, and that null is passed to the
                        // beacon.
                        return new FeasyBeacon(parseSensor(scanRecord), false, bytes[12]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Jump to next flag
            index += length + 1;
        }
        return null;
    }

    /**
     * After the FF F0 02 prefix, index+5 holds a type byte, index+6 to index+9 four version bytes,
     * and the name fills the rest of the structure. Example: length 12 gives a 3-byte name at
     * index+10 to index+12.
     */
    public static Sensor parseSensor(byte[] scanRecord){
        int index = 0;
        while (index < scanRecord.length-1) {
            final int length = toUnsigned(scanRecord[index]);
            if (length == 0) break;
            final int type = toUnsigned(scanRecord[index + 1]);
            if(type != 0xff){
                index += (scanRecord[index] & 0xFF) + 1;
                if (index >= scanRecord.length-1) {
                    return null;
                }
                continue;
            }
            if (index + 4 >= scanRecord.length) {
                return null;
            }
            final int AdvFlag1 = toUnsigned(scanRecord[index + 2]);
            final int AdvFlag2 = toUnsigned(scanRecord[index + 3]);
            final int AdvFlag3 = toUnsigned(scanRecord[index + 4]);
            if(AdvFlag1 == 0xff && AdvFlag2 == 0xf0 && AdvFlag3 == 0x02){
                // length 9 or more keeps the name length non-negative, and index+length is the
                // structure's last byte, which must lie inside the record.
                if (length < 9 || index + length >= scanRecord.length) {
                    return null;
                }
                byte[] bytes = new byte[4];
                System.arraycopy(scanRecord,index+6,bytes,0,4);
                Sensor sensor = new Sensor();
                // Lowercase hex with no padding, so 0x05 becomes "5".
                sensor.setType(Integer.toHexString(scanRecord[index+5] & 0xFF));
                byte[] name = new byte[(scanRecord[index] & 0xFF)-9];
                System.arraycopy(scanRecord,index+10,name,0, name.length);
                // Decoded with the platform default charset.
                sensor.setName(new String(name));
                // Example: version bytes 01 02 0A 10 give hardware "1.2" and firmware "a.10".
                sensor.setHardwareVersion(Integer.toHexString(bytes[0] & 0xFF)+"."+Integer.toHexString(bytes[1] & 0xFF));
                sensor.setFirmwareVersion(Integer.toHexString(bytes[2] & 0xFF)+"."+Integer.toHexString(bytes[3] & 0xFF));
                return sensor;
            }
            // Jump to next flag
            index += (scanRecord[index] & 0xFF) + 1;
            if (index >= scanRecord.length-1) {
                return null;
            }
        }
        return null;
    }

}

/*
 * Decodes a fixed 6-byte reply holding head temperature, battery voltage, a status byte and
 * battery percentage into public fields.
 */
package jx.printer.protocol;

import androidx.annotation.NonNull;

import app.printer.PrintLog;

/**
 * 打印头和电池电量信息
 * <p>
 * 数据格式：
 *   1、头温度，2个字节
 *   2、电池电压，2个字节
 *   3、打印机状态
 *   4、电池电量百分比
 */
public class HeadBatteryInfo implements ByteReader {


    //打印头温度
    public int headTemperature;
    //电池电压
    public int batteryVoltage;
    //打印机当前状态
    public int printerStatus;

    public int batteryPercent;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public boolean parseHeadAndBattery(byte[] data) {
        // Any other length is rejected and leaves the fields as they were.
        if (data == null || data.length != 6) {
            PrintLog.error("JXHeadAndBatteryInfo", "bad param !");
            return false;
        }
        // Both 16-bit values are unsigned and little-endian, so bytes 2C 01 read as 300.
        headTemperature = readInt(data, 0, true);
        batteryVoltage = readInt(data, 2, true);
        printerStatus = unsignedByte(data[4]);
        batteryPercent = unsignedByte(data[5]);
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "打印头温度 " + headTemperature + "°C, 电池电压 " + batteryVoltage + " mv,打印机状态 " + printerStatus + ", 电池电量百分比 " + batteryPercent + "%";
    }
}

/*
 * Decodes a 16-byte usage reply into power cycle, cover opening and print length counters.
 */
package jx.printer.protocol;

import androidx.annotation.NonNull;

/**
 * 电源使用信息
 */
public class PowerUsageInfo implements ByteReader {

	//关机次数
	public int powerOffCount;
	//开机次数
	public int powerOnCount;
	//开盖次数
	public int coverOpenCount;
	//打印长度
	public int printedDots;
	public float printedMeters;

	@Override
	public int unsignedByte(byte b) {
		return ByteReaders.unsignedByte(this, b);
	}

	@Override
	public int readInt(byte[] data, int pos, boolean shortFormat) {
		return ByteReaders.readInt(this, data, pos, shortFormat);
	}

	public boolean parseUsageStats(byte[] data) {
		if (data == null || data.length != 16) {
			return false;
		}
		// Three 4-byte little-endian counters sit at offsets 4, 8 and 12; bytes 0 to 3 are not
		// read.
		powerOffCount = readInt(data, 4, false);
		// Power-on count is derived rather than read: one more than the power-off count.
		powerOnCount = powerOffCount + 1;
		coverOpenCount = readInt(data, 8, false);
		printedDots = readInt(data, 12, false);
		// 8000 dots per metre, so 80000 dots gives 10.0.
		printedMeters = printedDots / 8000.0f;
		return true;
	}

	@NonNull
	@Override
	public String toString() {
		return "关机次数：" + powerOffCount + "，开机次数：" + powerOnCount + "，开盖次数：" + coverOpenCount + ", 打印长度：" + printedDots + "点，打印长度：" + printedMeters + "米";
	}
}

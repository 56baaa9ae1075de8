/*
 * Computes an 8-bit CRC through the java.util.zip.Checksum interface, using a 256-entry table
 * built once from the right-shifted polynomial 0x8C; each update folds bytes into crc, and
 * getValue returns its low byte.
 */
package net.calnovan.wifi;

import java.util.zip.Checksum;

public class Crc8 implements Checksum {
	private static final short[] table = new short[256];
	static {
		for (int i = 0; i < 256; i++) {
			int value = i;
			for (int j = 0; j < 8; j++) {
				int lsb = (value & 0x01);
				value >>>= 1;
				if (lsb != 0) {
					value ^= 0x8C;
				}
			}
			
			table[i] = (short)value;
		}
	}
	
	private final short initialValue;
	private short crc;
	public Crc8() {
		initialValue = 0;
		reset();
	}

	public void updateAll(byte[] data) {
		update(data, 0, data.length);
	}

	@Override
	public long getValue() {
		return crc & 0xFF;
	}

	@Override
	public void reset() {
		crc = initialValue;
	}

	@Override
	public void update(int b) {
		update(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// The new low byte is just the table entry, because crc << 8 has a zero low byte.
			crc = (short)(table[(buffer[offset+i] ^ crc) & 0xFF] ^ (crc << 8));
		}
	}
}

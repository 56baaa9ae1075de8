/*
 * Stores up to nine sensor readings decoded from a reply whose byte 3 gives how many readings
 * follow.
 */
package jx.printer.protocol;

import app.printer.PrintLog;

public class OptocouplerInfo implements ByteReader {
    public int optoValue1;
    public int optoValue2;
    public int optoValue3;
    public int optoValue4;
    public int optoValue5;
    public int optoValue6;
    public int optoValue7;
    public int optoValue8;
    public int optoValue9;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public boolean parseOptocouplerStatus(byte[] data) {
        // Only null is rejected; the array must hold at least 4 + len bytes, or indexing throws.
        if (data == null) {
            PrintLog.error("Optocoupler", "bad param");
            return false;
        }

        // A count of 3, 6 or 9 picks the layout: 3 fills values 1, 4 and 7; 6 adds 2, 5 and 8; 9
        // fills all nine in order. Values the layout does not name keep their earlier contents.
        int len = unsignedByte(data[3]);
        if (len == 3) {
            optoValue1 = unsignedByte(data[4]);
            optoValue4 = unsignedByte(data[5]);
            optoValue7 = unsignedByte(data[6]);
        } else if (len == 6) {
            optoValue1 = unsignedByte(data[4]);
            optoValue2 = unsignedByte(data[5]);
            optoValue4 = unsignedByte(data[6]);
            optoValue5 = unsignedByte(data[7]);
            optoValue7 = unsignedByte(data[8]);
            optoValue8 = unsignedByte(data[9]);
        } else if (len == 9) {
            optoValue1 = unsignedByte(data[4]);
            optoValue2 = unsignedByte(data[5]);
            optoValue3 = unsignedByte(data[6]);
            optoValue4 = unsignedByte(data[7]);
            optoValue5 = unsignedByte(data[8]);
            optoValue6 = unsignedByte(data[9]);
            optoValue7 = unsignedByte(data[10]);
            optoValue8 = unsignedByte(data[11]);
            optoValue9 = unsignedByte(data[12]);
        }

        // Any other count sets nothing yet still reports success.
        return true;
    }

}

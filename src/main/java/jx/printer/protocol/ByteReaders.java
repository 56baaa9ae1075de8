/*
 * Shared decoding bodies that every ByteReader implementation in this package delegates to,
 * passing itself in so readInt can call back into its unsignedByte.
 */
package jx.printer.protocol;

final class ByteReaders {
    static int readInt(ByteReader outer, byte[] data, int pos, boolean shortFormat) {
        int value;
        if (shortFormat) {
            value = outer.unsignedByte(data[pos]) | (outer.unsignedByte(data[pos + 1]) << 8);
        } else {
            // Four bytes, least significant first; a set top bit in the last byte yields a
            // negative int.
            value = outer.unsignedByte(data[pos++]) | (outer.unsignedByte(data[pos++]) << 8) | (outer.unsignedByte(data[pos++]) << 16) | (outer.unsignedByte(data[pos++]) << 24);
        }

        return value;
    }

    static int unsignedByte(ByteReader outer, byte b) {
        return b & 0xff;
    }
}

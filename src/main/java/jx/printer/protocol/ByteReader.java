/*
 * Contract for decoding unsigned little-endian values from raw printer response bytes.
 */
package jx.printer.protocol;

interface ByteReader {
    int readInt(byte[] data, int pos, boolean shortFormat);

    int unsignedByte(byte b);
}

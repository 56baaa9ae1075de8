/*
 * Byte-level link used by print code: open-state check, reconnect, flush, close, write and timed
 * read.
 */
package app.ble;

public interface Connection {
    boolean isConnected();

    boolean reopenConnection(int timeout);

    boolean flushReadBuffer();

    boolean closeConnection();

    boolean write(byte[] src, int offset, int length);

    boolean read(byte[] dest, int offset, int length, int timeOut);
}

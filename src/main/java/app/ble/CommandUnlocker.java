/*
 * Runs a challenge-response handshake over a Connection before printing. unlock chooses one of two
 * variants by message type. Each variant builds a frame from a random key below 500 and its
 * integer quotients. Both go through sendAndReceive, which clears stale input, writes the frame
 * and waits up to five seconds for a reply of fixed size.
 */
package app.ble;

import app.printer.PrintLog;

import java.util.Random;

/**
 * Utility class with method {@link #unlock(Connection, int)} to unlock
 * the printer connection.
 */
class CommandUnlocker {

    /**
     * Runs the unlock handshake for the given message type
     */
    public static boolean unlock(Connection conn, int msgType) {
        // Message types other than 1 and 2 match neither branch and fall through to true with no
        // exchange at all.
        boolean success = true;
        if (msgType == 1) {
            success = unlockX301(conn);
            if (!success) {
                PrintLog.error("openConnection","unlock x301 failed, close connection");
                return false; //error
            }else {
                PrintLog.error("openConnection","unlock x301 succeed");
            }
        }
        if (msgType == 2) {
            success = unlockPrint(conn);
            if (!success) {
                PrintLog.error("openConnection","unlock print failed, close connection");
                return false;  //error
            }else {
                PrintLog.error("openConnection","unlock print succeed");
            }
        }
        return true;
    }

    private static boolean unlockPrint(Connection conn) {
        Random rand = new Random();
        // key is in 0..499, so it fits in two little-endian bytes and its high byte is 0 or 1.
        int key = rand.nextInt(500);
        byte[] aaa = new byte[4];
        aaa[0] = 0x10;
        aaa[1] = 0x0a;
        aaa[2] = (byte) (key & 0x0ff);
        aaa[3] = (byte) ((key >> 8) & 0x0ff);

        // Example: key 300 gives key1 42, key2 15, key3 2, key4 1 and key5 1. key4 and key5 never
        // exceed 1 for keys below 500, so one byte each is enough.
        int key1 = key / 0x07;
        int key2 = key / 0x13;
        int key3 = key / 0x65;
        int key4 = key / 0x101;
        int key5 = key / 0x107;
        byte[] bbb = new byte[10];
        bbb[0] = 0x10;
        bbb[1] = 0x0a;
        bbb[2] = (byte) (key1 & 0xff);
        bbb[3] = (byte) ((key1 >> 8) & 0xff);
        bbb[4] = (byte) (key2 & 0xff);
        bbb[5] = (byte) ((key2 >> 8) & 0xff);

        bbb[6] = (byte) (key3 & 0xff);
        bbb[7] = (byte) ((key3 >> 8) & 0xff);
        bbb[8] = (byte) key4;
        bbb[9] = (byte) key5;

        // Only the four-byte aaa frame is sent. The reply is read into a buffer the size of bbb
        // and compared from index 2 on, so its first two bytes are not checked.
        byte[] back = new byte[bbb.length];

        if (sendAndReceive(conn, aaa, back)){
            for(int i=2;i<back.length;i++){
                if(back[i]!=bbb[i]){
                    return false;
                }
            }
            return true;
        }else return false;
    }

    private static boolean unlockX301(Connection conn) {
        int key; // 随机数
        byte[] send = new byte[12];
        byte[] back = new byte[3];

        Random rand = new Random();
        key = rand.nextInt(500);

        // Unlike unlockPrint, the key and all five quotients go out in one 12-byte frame: the key
        // at 2-3, then the quotients in bbb's order and widths, shifted two bytes along.
        int key1 = key / 0x07;
        int key2 = key / 0x13;
        int key3 = key / 0x65;
        int key4 = key / 0x101;
        int key5 = key / 0x107;
        send[0] = 0x10;
        send[1] = 0x0a;
        send[2] = (byte) (key & 0xff);
        send[3] = (byte) ((key >> 8) & 0xff);
        send[4] = (byte) (key1 & 0xff);
        send[5] = (byte) ((key1 >> 8) & 0xff);
        send[6] = (byte) (key2 & 0xff);
        send[7] = (byte) ((key2 >> 8) & 0xff);

        send[8] = (byte) (key3 & 0xff);
        send[9] = (byte) ((key3 >> 8) & 0xff);
        send[10] = (byte) key4;
        send[11] = (byte) key5;

        // Of the three reply bytes, only back[0] and back[2] are checked.
        return sendAndReceive(conn, send, back) && back[0] == 0x10
                && back[2] == 0x00;
    }

    /**
     * Flushing first keeps bytes from earlier traffic out of the reply. With TcpSocketClient,
     * offset 0 selects its fixed-length read of back.length bytes, and the && skips the read when
     * the write fails.
     */
    protected static boolean sendAndReceive(Connection conn, byte[] send, byte[] back) {
        conn.flushReadBuffer();
        return conn.write(send, 0, send.length)
                && conn.read(back, 0, back.length, 5 * 1000);
    }
}

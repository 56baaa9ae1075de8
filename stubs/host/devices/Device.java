/*
 * Stand-in for a device in range of the phone (a printer, a Wi-Fi module): devices aren't here.
 * A device reads what the app sends over a link (a Bluetooth socket, a GATT service, a TCP
 * connection), answers as the device would, and keeps a log of what it received so a run can
 * see what was printed.
 */
package devices;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public abstract class Device {
    public final String name;
    /** Over BLE, a device that refuses the app's mtu request keeps the default mtu of 23. */
    public volatile boolean refusesMtu;
    /** Above 0, each reply stops after this many bytes, as from a device that stalls mid-frame. */
    public volatile int replyCut;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<String> listener;
    private InputStream in;
    private OutputStream out;

    protected Device(String name) {
        this.name = name;
    }

    /** Where each log entry goes as it comes (the start prints them). */
    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    /** What the device received, one entry a command. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Serves one link until it ends; links call this on their own thread. */
    public void serve(InputStream in, OutputStream out) {
        synchronized (this) {
            this.in = in;
            this.out = out;
        }
        try {
            while (true) {
                command(read());
            }
        } catch (IOException e) {
            // the link ended
        }
    }

    /** Handles one command, whose first byte is first. */
    protected abstract void command(int first) throws IOException;

    protected int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    protected byte[] read(int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) read();
        }
        return bytes;
    }

    /** A little-endian 16-bit value. */
    protected int readShort() throws IOException {
        return read() | read() << 8;
    }

    protected void reply(byte[] bytes) throws IOException {
        out.write(bytes, 0, replyCut > 0 ? Math.min(replyCut, bytes.length) : bytes.length);
        out.flush();
    }

    protected void reply(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        reply(data);
    }

    protected void log(String entry) {
        received.add(entry);
        Consumer<String> current = listener;
        if (current != null) {
            current.accept(entry);
        }
    }

    /** Dark dots in a bitmap whose set bits are dark. */
    protected static int dots(byte[] data) {
        int count = 0;
        for (byte b : data) {
            count += Integer.bitCount(b & 0xFF);
        }
        return count;
    }
}

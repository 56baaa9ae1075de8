/*
 * Part of the device stand-ins: puts devices in range over classic Bluetooth (SPP), under
 * Robolectric. Each RFCOMM socket the app opens (BluetoothDeviceShadow asks here) leads to the
 * device at the socket's address, and a closed socket is followed by a fresh one, as a real
 * device accepts each new connection. A socket to an address where no device answers fails to
 * connect, as Android's does.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class ClassicLink {
    /** Major class of imaging devices (printers). */
    public static final int IMAGING = 0x0600;

    /** The devices that answer classic connections, by address. */
    private static final Map<String, ClassicLink> links = new HashMap<>();
    private final Device device;
    private volatile boolean running = true;
    private BluetoothSocket current;

    private ClassicLink(Device device) {
        this.device = device;
    }

    /** The device at address, as a phone sees it before any link: its name, bond state and class. */
    public static BluetoothDevice inRange(String address, String name, boolean bonded, int deviceClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            bondedDevices.add(device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
        return device;
    }

    /** Serves the classic connections the app opens to address with device, in place of any before. */
    public static synchronized void attach(String address, Device device) {
        ClassicLink before = links.put(address, new ClassicLink(device));
        if (before != null) {
            before.running = false;
        }
    }

    /** Takes every device out of range, as on a new phone. */
    public static synchronized void clear() {
        for (ClassicLink link : links.values()) {
            link.running = false;
        }
        links.clear();
    }

    /**
     * The socket an RFCOMM connection to address gets: the device's open one, else a fresh one;
     * with no device there, one whose connect fails.
     */
    static synchronized BluetoothSocket socket(String address) {
        ClassicLink link = links.get(address);
        if (link != null) {
            return link.open();
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        shadow.setConnectException(new IOException("no device answers at " + address));
        return socket;
    }

    private BluetoothSocket open() {
        if (current != null && !closed(current)) {
            return current;
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // The app reads the device's answers from a buffer of its own: Robolectric's pipe refuses
        // writes once the app thread that last read from it has ended.
        Answers answers = new Answers();
        ReflectionHelpers.setField(shadow, "inputStream", answers);
        Thread session = new Thread(() -> device.serve(
                new PollingInput(shadow.getOutputStreamSink(), () -> !running || closed(socket)), answers.writer()), device.name);
        session.setDaemon(true);
        session.start();
        current = socket;
        return socket;
    }

    private static boolean closed(BluetoothSocket socket) {
        Object state = ReflectionHelpers.getField(Shadow.extract(socket), "state");
        return "CLOSED".equals(String.valueOf(state));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a pipe by polling, so it never trips on the app's threads coming and going; -1 once ended. */
    static final class PollingInput extends InputStream {
        private final InputStream in;
        private final BooleanSupplier ended;

        PollingInput(InputStream in, BooleanSupplier ended) {
            this.in = in;
            this.ended = ended;
        }

        @Override
        public int read() throws IOException {
            while (in.available() == 0) {
                if (ended.getAsBoolean()) {
                    return -1;
                }
                sleep(1);
            }
            return in.read();
        }
    }

    /** The device's answers, as the app's socket input reads them. */
    static final class Answers extends InputStream {
        private final ArrayDeque<Byte> bytes = new ArrayDeque<>();

        synchronized void add(byte[] data, int off, int len) {
            for (int i = off; i < off + len; i++) {
                bytes.add(data[i]);
            }
            notifyAll();
        }

        OutputStream writer() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    add(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    add(b, off, len);
                }
            };
        }

        @Override
        public synchronized int available() {
            return bytes.size();
        }

        @Override
        public synchronized int read() throws IOException {
            while (bytes.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return bytes.poll() & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            b[off] = (byte) read();
            int count = 1;
            while (count < len && !bytes.isEmpty()) {
                b[off + count++] = bytes.poll();
            }
            return count;
        }
    }
}

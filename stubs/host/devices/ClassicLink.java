/*
 * Part of the device stand-ins: puts a device in range over classic Bluetooth (SPP), under
 * Robolectric. Robolectric hands every RFCOMM socket out from one shared slot and a closed socket
 * never connects again; this keeps a fresh socket in that slot, wired to the device, as a real
 * device accepts each new connection.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public final class ClassicLink {
    /** Major class of imaging devices (printers). */
    public static final int IMAGING = 0x0600;

    /** One device at a time answers classic connections: Robolectric has one socket slot. */
    private static ClassicLink active;
    private volatile boolean running = true;

    private ClassicLink() {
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

    /** Serves every classic connection the app opens with device, until another device is attached. */
    public static synchronized ClassicLink attach(Device device) {
        if (active != null) {
            active.running = false;
        }
        ClassicLink link = new ClassicLink();
        active = link;
        Thread watcher = new Thread(() -> {
            BluetoothSocket current = null;
            while (link.running) {
                BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
                if (socket == null || closed(socket)) {
                    socket = Shadow.newInstanceOf(BluetoothSocket.class);
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
                }
                if (!link.running) {
                    break;
                }
                if (socket != current) {
                    current = socket;
                    ShadowBluetoothSocket shadow = Shadow.extract(socket);
                    BluetoothSocket served = socket;
                    Thread session = new Thread(() -> device.serve(
                            new PollingInput(shadow.getOutputStreamSink(), () -> !link.running || closed(served)),
                            new QuietOutput(shadow.getInputStreamFeeder())), device.name);
                    session.setDaemon(true);
                    session.start();
                }
                sleep(2);
            }
        }, "classic link " + device.name);
        watcher.setDaemon(true);
        watcher.start();
        return link;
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
        private final java.util.function.BooleanSupplier ended;

        PollingInput(InputStream in, java.util.function.BooleanSupplier ended) {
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

    /** Drops what nobody reads any more: a pipe refuses writes once the app's reading thread is gone. */
    static final class QuietOutput extends OutputStream {
        private final OutputStream out;

        QuietOutput(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            try {
                out.write(b, off, len);
                out.flush();
            } catch (IOException e) {
                // the app closed the link or its reader is gone
            }
        }
    }
}

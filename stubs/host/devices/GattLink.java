/*
 * Part of the device stand-ins: puts a BLE device in range, under Robolectric. When the app
 * connects to its address, the link offers one GATT service with a notify and a write
 * characteristic, reports the connection, hands every write to the device and turns each of the
 * device's answers into a notification, as a BLE peripheral does.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GattLink {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattLink() {
    }

    /** Makes address answer GATT connections with device behind the given service. */
    public static BluetoothDevice attach(Device device, String address, String name, UUID service, UUID notify, UUID write) {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(remote).setName(name);
        shadowOf(remote).setGattConnectionInterceptor(gatt -> connect(device, address, gatt, service, notify, write));
        return remote;
    }

    private static void connect(Device device, String address, BluetoothGatt gatt, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                ended.set(newState == BluetoothProfile.STATE_DISCONNECTED);
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, device.refusesMtu ? 23 : mtu, device.refusesMtu ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    written.add(characteristic.getValue().clone());
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });

        InputStream in = new InputStream() {
            private byte[] packet = new byte[0];
            private int next;

            @Override
            public int read() {
                while (next >= packet.length) {
                    if (ended.get() || shadow.isClosed()) {
                        return -1;
                    }
                    try {
                        byte[] more = written.poll(5, TimeUnit.MILLISECONDS);
                        if (more != null) {
                            packet = more;
                            next = 0;
                        }
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                return packet[next++] & 0xFF;
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] value = new byte[len];
                System.arraycopy(b, off, value, 0, len);
                // Each write from the device reaches the app as a notification, whether or not the
                // app has written the client configuration descriptor added above. A BLE
                // peripheral sends notifications only after the client has enabled them in that
                // descriptor.
                synchronized (notify) {
                    notify.setValue(value);
                    app.onCharacteristicChanged(gatt, notify);
                }
            }
        };
        Thread session = new Thread(() -> {
            ClassicLink.sleep(100);
            shadow.notifyConnection(address);
            device.serve(in, out);
        }, device.name);
        session.setDaemon(true);
        session.start();
    }
}

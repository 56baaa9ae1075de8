/*
 * Part of the device stand-ins, for Robolectric: a BluetoothDevice shadow under which the
 * insecure RFCOMM socket reaches the device in range too, as it does on a phone (Robolectric's own
 * shadow wires up only the secure one). robolectric.properties installs it.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RfcommShadow extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}

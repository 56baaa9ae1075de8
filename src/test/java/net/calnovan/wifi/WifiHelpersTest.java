/*
 * Checks the Wi-Fi helper classes on fixed inputs. It covers the CRC-8 on a check string and on
 * one byte, IpUtils' parsing of colon-separated hex and of address bytes at an offset, and the
 * local address read from a Robolectric Wi-Fi connection.
 */
package net.calnovan.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** The Wi-Fi helpers on known values. */
@RunWith(RobolectricTestRunner.class)
public class WifiHelpersTest {
    @Test
    public void crc8() {
        Crc8 crc = new Crc8();
        crc.updateAll("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0xA1, crc.getValue());
        // reset clears the earlier value, so 0x5E depends on the single byte alone.
        crc.reset();
        crc.update(0x01);
        assertEquals(0x5E, crc.getValue());
    }

    @Test
    public void ipUtils() throws Exception {
        // Hex pairs parse regardless of case: "3F" gives 0x3f.
        assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, 1, 2, 0x3f}, IpUtils.hexToBytes("aa:bb:cc:01:02:3F"));
        // Offset 1 and length 4 skip the leading 9 and read 192.168.0.7.
        assertEquals(InetAddress.getByName("192.168.0.7"), IpUtils.bytesToAddress(new byte[]{9, (byte) 192, (byte) 168, 0, 7}, 1, 4));

        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals(InetAddress.getByName("192.168.0.1"), IpUtils.getLocalAddress(context));
    }
}

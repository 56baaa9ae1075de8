/*
 * Sets up a simulated printer Wi-Fi module over BLE through the bleApChannel: connect by address,
 * read its IP and SSID, send network credentials, disconnect. The module is attached with its
 * service, notify and write characteristics. The channel's answers come from the reports the
 * module sends back.
 */
package com.melrerel.label_hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrerel.label_hd.start.Host;

import devices.WifiModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Giving a printer's Wi-Fi module its network over BLE. */
@RunWith(RobolectricTestRunner.class)
public class BleApTest {
    private static final String AP = "jancssin.label/bleApChannel";
    private static final String ADDRESS = "DC:0D:30:6A:01:02";

    @Test
    public void moduleJoinsTheNetworkAndReportsItsIp() throws Exception {
        Host host = Host.start(null, null);
        WifiModule module = host.bleDevice(new WifiModule("FSC-BW236"), ADDRESS, "FSC-BW236",
                WifiModule.SERVICE, WifiModule.NOTIFY, WifiModule.WRITE);
        host.joinWifi("Office");

        // Code 0 means the login to the module at ADDRESS succeeded and the link is up.
        assertEquals(0, host.call(AP, "apConnect", Map.of("address", ADDRESS, "timeout", 5)).code());
        assertEquals(Map.of("code", 0, "data", "0.0.0.0"), host.call(AP, "apGetIP", null).value);
        assertEquals(Map.of("code", 0, "data", "Office"), host.call(AP, "apGetSSID", null).value);
        assertEquals(0, host.call(AP, "apSetNetWork", Map.of("ssid", "Office", "password", "s3cret")).code());
        // The module takes the network asynchronously, so the test polls its ssid for up to 2000
        // ms before expecting the new IP.
        assertTrue(host.await(() -> "Office".equals(module.ssid), 2000));
        assertEquals(Map.of("code", 0, "data", "127.0.0.1"), host.call(AP, "apGetIP", null).value);
        // Reports that come again after their call was answered answer nothing twice.
        module.report("$OK,Opened$");
        module.report("+LIP=127.0.0.1\r\n");
        // Lets the repeated reports be delivered before the next calls, which must still get their
        // own answers.
        host.idle(300);
        assertEquals(0, host.call(AP, "apDisconnect", null).code());
        // After apDisconnect there is no link, so setting the network fails with 1; the earlier
        // AT+RAP command with ssid and password is still in what the module received.
        assertEquals(1, host.call(AP, "apSetNetWork", Map.of("ssid", "Office", "password", "s3cret")).code());
        assertEquals(true, module.received().contains("AT+RAP=Office,s3cret"));
    }

    @Test
    public void aModuleThatAnswersWrongOrNothingFails() {
        Host host = Host.start(null, null);
        WifiModule module = host.bleDevice(new WifiModule("FSC-BW236"), ADDRESS, "FSC-BW236",
                WifiModule.SERVICE, WifiModule.NOTIFY, WifiModule.WRITE);
        // A module with another PIN answers the login wrongly, so the link is dropped.
        module.pin = "1234";
        // A wrong PIN fails within the timeout of 2, and an address with no device behind it fails
        // too.
        assertEquals(1, host.call(AP, "apConnect", Map.of("address", ADDRESS, "timeout", 2)).code());
        assertEquals(1, host.call(AP, "apConnect", Map.of("address", "DC:0D:30:6A:09:09", "timeout", 1)).code());
    }
}

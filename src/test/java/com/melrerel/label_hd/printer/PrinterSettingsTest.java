/*
 * Drives the printer and settings channels against a simulated X30 printer bonded over classic
 * Bluetooth, and checks what the app reports against what the device holds. Before each test, a
 * fresh Host attaches the printer and connects it as ptType 1, so every settings call runs on a
 * live link. The settings test reads values back after modifySetting and saveSetting, checks the
 * device's last log entry, and then cuts a reply short to see a read end with no data.
 */
package com.melrerel.label_hd.printer;

import static com.melrerel.label_hd.printer.Labels.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrerel.label_hd.start.Host;

import devices.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The printer's capabilities and settings, over classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
    private static final String PRINTER = "jancssin.label/printer";
    private static final String SETTINGS = "jancssin.label/settingChannel";
    private static final String ADDRESS = "DC:0D:30:00:00:01";
    private Host host;
    private Printer printer;

    @Before
    public void connect() {
        // Null intent and null stream give a plain launch with no log output. start also clears
        // the app's process-wide singletons, so no link carries over from an earlier test.
        host = Host.start(null, null);
        printer = host.bluetoothDevice(new Printer("X30"), ADDRESS, "X30-0001", true);
        assertEquals(0, host.call(PRINTER, "ptConnect", args("address", ADDRESS, "ptType", 1)).code());
    }

    @Test
    public void capabilityQuery() {
        assertEquals(0, host.call(PRINTER, "ptSupportGlobal", args("ptType", 1)).code());
        Map<String, Object> data = host.call(PRINTER, "ptParameter", args("ptType", 1)).get("data");
        assertEquals(576, data.get("width"));
        assertEquals(203, data.get("dpi"));
        assertEquals(1, data.get("supportGlobal"));

        // With the device's commandMask changed, the same query goes from code 0 to code 1, so the
        // answer comes from the device and not from the app.
        printer.commandMask = 0x07;
        assertEquals(1, host.call(PRINTER, "ptSupportGlobal", args("ptType", 1)).code());
    }

    @Test
    public void settings() {
        assertEquals("V2.1.7", host.call(SETTINGS, "readFirmwareVersionInfo", null).get("data"));
        // get is generic. The int cast makes it unbox an Integer, so assertEquals compares
        // numbers.
        assertEquals(1, (int) host.call(SETTINGS, "zhFontLibNumber", null).get("data"));
        assertEquals(2, (int) host.call(SETTINGS, "enFontLibNumber", null).get("data"));
        assertEquals(font(2, 32, "Mono"), host.call(SETTINGS, "enFontLibInfo", args("index", 1)).get("data"));
        assertEquals(font(9, 24, "宋体"), host.call(SETTINGS, "zhFontLibInfo", args("index", 0)).get("data"));
        Map<String, Object> use = host.call(SETTINGS, "readUseInfo", null).get("data");
        assertEquals(12, use.get("powerOffCount"));
        assertEquals(13, use.get("powerOnCount"));
        assertEquals(40, use.get("coverOpenCount"));
        // This is compared as a boxed Float, so the app must answer with a float, not a double.
        assertEquals(2.0f, use.get("printLength"));
        Map<String, Object> head = host.call(SETTINGS, "readTemperatureAndVoltage", null).get("data");
        // args builds a HashMap. Map equality compares entries only, so the reply's map type and
        // key order do not matter.
        assertEquals(args("temperature", 36, "voltage", 7400, "state", 0, "batteryPercent", 85), head);
        assertEquals(args("noPaperOptocoupler1", 11, "noPaperOptocoupler2", 12, "noPaperOptocoupler3", 13,
                        "paperOptocoupler1", 21, "paperOptocoupler2", 22, "paperOptocoupler3", 23),
                host.call(SETTINGS, "readOptocouplerInfo", null).get("data"));

        assertEquals("8", host.call(SETTINGS, "readSetting", args("id", 21)).get("data"));
        assertEquals("LP-X30", host.call(SETTINGS, "readSetting", args("id", 1)).get("data"));
        assertEquals(0, host.call(SETTINGS, "modifySetting", args("id", 21, "value", "12")).code());
        assertEquals(0, host.call(SETTINGS, "modifySetting", args("id", 1, "value", "仓库 A")).code());
        assertEquals(0, host.call(SETTINGS, "saveSetting", null).code());
        assertEquals("12", host.call(SETTINGS, "readSetting", args("id", 21)).get("data"));
        assertEquals("仓库 A", host.call(SETTINGS, "readSetting", args("id", 1)).get("data"));
        // The save is the last thing the device logged, after both modifications.
        assertEquals("JX settings saved", printer.received().get(printer.received().size() - 1));
        // A numeric setting takes only a number.
        assertEquals(1, host.call(SETTINGS, "modifySetting", args("id", 21, "value", "dark")).code());
        // A reply that stops half-way fails once the read times out.
        printer.replyCut = 3;
        // The longer timeout gives the app time to give up on the cut reply. done then shows that
        // it did answer, though with no data.
        Host.Reply stalled = host.call(SETTINGS, "readSetting", args("id", 1), 30000);
        assertTrue(stalled.done);
        assertEquals(null, stalled.get("data"));
    }

    private static Map<String, Object> font(int id, int height, String name) {
        return args("libId", id, "charHeight", height, "libName", name);
    }
}

/*
 * Sends files through the upgrade channel to a simulated X35 printer and follows the upgrade event
 * channel. A helper writes seeded random bytes into the app's files directory and starts
 * sendUpgradeData without waiting. It then runs the device until a status 4 event with code 0 has
 * come and the device holds the whole file. Events are reduced to "status code" strings, or
 * "status length" for uploads, so a whole sequence can be compared. A second test lowers the
 * device's size limit, checks the failure at status 2, and checks the argument errors.
 */
package com.melrerel.label_hd.printer;

import static com.melrerel.label_hd.printer.Labels.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrerel.label_hd.start.Host;

import devices.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** A firmware file and a font file reach the printer whole. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String ADDRESS = "DC:0D:30:00:00:08";

    @Test
    public void firmwareAndFontUpgrades() throws Exception {
        Host host = Host.start(null, null);
        Printer printer = host.bluetoothDevice(new Printer("X35"), ADDRESS, "X35-0008", true);
        assertEquals(0, host.call("jancssin.label/printer", "ptConnect", args("address", ADDRESS, "ptType", 5)).code());
        Host.Events events = host.listen("jancssin.label/upgradeEvent");

        // The 5000 bytes go as 2048, 2048 and 904, and the status 3 steps read 0, 2048 and 4096,
        // one 2048 step apart.
        byte[] firmware = upgrade(host, events, printer, 1, 5000);
        assertArrayEquals(firmware, printer.upgraded);
        // Setting and rechecking the upgrade mode, checking the size, sending 2048, 2048 and 904
        // bytes, restarting, done.
        assertEquals(List.of("1 0", "1 0", "1 0", "1 0", "2 0", "2 0", "3 0", "3 2048", "3 4096", "4 0", "4 0", "4 0"), steps(events));

        // Without clearing, the firmware run's "4 0" would already meet that half of the font
        // upgrade's wait.
        events.events.clear();
        byte[] font = upgrade(host, events, printer, 2, 3000);
        assertArrayEquals(font, printer.upgraded);
        assertEquals(List.of("JX upgrade mode", "JX upgrade received 5000 bytes, restarting",
                "JX upgrade mode", "JX upgrade received 3000 bytes, restarting"), printer.received());
    }

    @Test
    public void tooLargeAFileFailsAtTheSizeCheck() throws Exception {
        Host host = Host.start(null, null);
        Printer printer = host.bluetoothDevice(new Printer("X35"), ADDRESS, "X35-0008", true);
        printer.maxUpgradeSize = 1000;
        assertEquals(0, host.call("jancssin.label/printer", "ptConnect", args("address", ADDRESS, "ptType", 5)).code());
        Host.Events events = host.listen("jancssin.label/upgradeEvent");
        File file = file(host, 4000);
        assertEquals(0, host.call("jancssin.label/upgrade", "sendUpgradeData", args("upgradeType", 1, "path", file.getPath())).code());
        // Status 2 is the size check. Its code 1, for a 4000-byte file against a 1000-byte limit,
        // is the failure.
        assertTrue(host.await(() -> steps(events).contains("2 1"), 30000));
        assertEquals(null, printer.upgraded);
        // Without a path, or with a path naming no file, the call answers code 1 at once.
        assertEquals(1, host.call("jancssin.label/upgrade", "sendUpgradeData", args("upgradeType", 1)).code());
        assertEquals(1, host.call("jancssin.label/upgrade", "sendUpgradeData", args("upgradeType", 1, "path", file.getPath() + ".gone")).code());
        assertTrue(host.call("jancssin.label/upgrade", "upgradeStatus", null).notImplemented);
    }

    private static byte[] upgrade(Host host, Host.Events events, Printer printer, int type, int size) throws Exception {
        File file = file(host, size);
        Host.Reply reply = host.send("jancssin.label/upgrade", "sendUpgradeData", args("upgradeType", type, "path", file.getPath()));
        assertTrue("events " + events.events, host.await(() -> steps(events).contains("4 0") && printer.upgraded != null
                && printer.upgraded.length == size, 30000));
        // Runs the main looper a little longer so a queued reply is delivered before code() reads
        // it. code() throws if no map answer has come.
        host.idle(100);
        assertEquals(0, reply.code());
        return Files.readAllBytes(file.toPath());
    }

    private static File file(Host host, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with size makes each size's bytes the same on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(host.application().getFilesDir(), "upgrade-" + size + ".bin");
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Each event's status and, for uploads, its length, or its code for the others. */
    @SuppressWarnings("unchecked")
    private static List<String> steps(Host.Events events) {
        List<String> steps = new ArrayList<>();
        for (Map<String, Object> event : events.maps()) {
            Map<String, Object> data = (Map<String, Object>) event.get("data");
            // equals(3) matches only an Integer status, and a missing status throws.
            steps.add(data.get("status") + " " + (data.get("status").equals(3) ? data.get("length") : data.get("code")));
        }
        return steps;
    }
}

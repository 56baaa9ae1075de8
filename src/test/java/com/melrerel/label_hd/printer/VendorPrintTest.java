/*
 * Prints the test label through each vendor driver, chosen by ptType 102 to 106, on simulated
 * printers that log the commands they get. Each test builds a new Host in its field initializer
 * and puts one device at the shared address. It then runs Labels.printLabel or its own calls and
 * checks that the log contains the expected commands. Bitmap lines end in dark=DARK, the 128 dark
 * dots of the 16x8 box. A last test connects to an unbonded printer and checks that connecting
 * bonds it.
 */
package com.melrerel.label_hd.printer;

import static com.melrerel.label_hd.printer.Labels.DARK;
import static com.melrerel.label_hd.printer.Labels.PRINTER;
import static com.melrerel.label_hd.printer.Labels.args;
import static com.melrerel.label_hd.printer.Labels.assertReceived;
import static com.melrerel.label_hd.printer.Labels.printLabel;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melrerel.label_hd.start.Host;

import devices.JcPrinter;
import devices.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/** The drivers on vendor code: HPRT, ZK, JC, FST and JB, and pairing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorPrintTest {
    private static final String ADDRESS = "00:15:83:00:01:02";

    private Host host = Host.start(null, null);

    private Printer printer(String name) {
        return host.bluetoothDevice(new Printer(name), ADDRESS, name, true);
    }

    @Test
    public void hprtPrintsCpclThroughItsSdk() {
        Printer printer = printer("HPRT-102");
        assertEquals(0, host.call(PRINTER, "ptSetDarkness", args("ptType", 102, "value", 2)).code());
        assertEquals(0, host.call(PRINTER, "ptSetQuality", args("ptType", 102, "value", 0)).code());
        // Darkness 2 shows as CONTRAST 2 and quality 0 as SPEED 5. Out of paper is set only after
        // printing, so the print still answers code 0 and the status answers 4.
        printLabel(host, ADDRESS, 102, () -> printer.outOfPaper = true, 0, 4);
        // In CG 8 32, a 64-dot row takes 8 bytes, and the label has 32 rows.
        assertReceived(printer.received(), "! 0 200 200 32 1", "PAGE-WIDTH 64", "CONTRAST 2", "SPEED 5",
                "CG 8 32 0 0 dark=" + DARK, "FORM", "PRINT");
    }

    @Test
    public void zkPrintsCpclThroughItsSdk() {
        Printer printer = printer("ZK-103");
        printLabel(host, ADDRESS, 103, () -> { }, 0, 0);
        // This is called after printLabel has disconnected, and setting darkness answers 1.
        assertEquals(1, host.call(PRINTER, "ptSetDarkness", args("ptType", 103, "value", 2)).code());
        assertReceived(printer.received(), "! 0 200 200 32 1", "PAGE-WIDTH 64", "CG 8 32 0 0 dark=" + DARK,
                "GAP-SENSE", "FORM", "PRINT");
    }

    /**
     * Connects and sets darkness 1 and quality 0 before printLabel, which connects again; the
     * device logs these as density 2 and speed 5. Out of paper set before the status still expects
     * code 0 here.
     */
    private JcPrinter jc(int model) {
        JcPrinter printer = host.bluetoothDevice(new JcPrinter("JC-" + model, model), ADDRESS, "JC-" + model, true);
        assertEquals(0, host.call(PRINTER, "ptConnect", args("address", ADDRESS, "ptType", 104, "pairing", false)).code());
        assertEquals(0, host.call(PRINTER, "ptSetDarkness", args("ptType", 104, "value", 1)).code());
        assertEquals(0, host.call(PRINTER, "ptSetQuality", args("ptType", 104, "value", 0)).code());
        printLabel(host, ADDRESS, 104, () -> printer.outOfPaper = true, 0, 0);
        return printer;
    }

    @Test
    public void jcModelOnePrintsRows() {
        assertReceived(jc(1).received(), "density 2", "speed 5", "paper type 1", "printed 32 rows x1 dark=" + DARK, "self test");
    }

    @Test
    public void jcModelTwoPrintsRowsAndCopies() {
        // assertReceived checks containment only, so this does not show whether model two sends a
        // paper type.
        assertReceived(jc(2).received(), "density 2", "speed 5", "printed 32 rows x1 dark=" + DARK, "self test");
    }

    @Test
    public void jcPrinterThatDoesNotAnswerFailsToConnect() {
        // A plain Printer, not a JcPrinter, sits at the address, and connecting as ptType 104
        // answers 1.
        printer("JC-silent");
        assertEquals(1, host.call(PRINTER, "ptConnect", args("address", ADDRESS, "ptType", 104, "pairing", false)).code());
    }

    @Test
    public void fstPrintsLpkCommands() {
        Printer printer = printer("LPK-105");
        printLabel(host, ADDRESS, 105, () -> { }, 0, 0);
        // The same ptType 105 sends LPK commands here and CPCL to MPL-105. The command set
        // therefore follows the device, which differs only by name.
        assertReceived(printer.received(), "LPK position 64,32", "LPK bitmap 0,0 64x32 dark=" + DARK, "LPK origin 0,1");
    }

    @Test
    public void fstPrintsCpcl() {
        Printer printer = printer("MPL-105");
        printLabel(host, ADDRESS, 105, () -> { }, 0, 0);
        assertReceived(printer.received(), "! 0 200 200 32 1", "PAGE-WIDTH 64", "CG 8 32 0 0 dark=" + DARK,
                "GAP-SENSE", "FORM", "PRINT");
        // A label wider than the printer's 576 dots keeps its left part, reversed or not.
        for (boolean reverse : new boolean[]{false, true}) {
            // printLabel ended by disconnecting, so each pass connects again.
            assertEquals(0, host.call(PRINTER, "ptConnect", args("address", ADDRESS, "ptType", 105, "pairing", false)).code());
            assertEquals(0, host.call(PRINTER, "ptSetupPage", args("ptType", 105, "width", 600, "height", 32, "paperType", 0, "reverse", reverse)).code());
            assertEquals(0, host.call(PRINTER, "ptDrawBitmap", args("ptType", 105, "x", 0, "y", 0, "width", 600, "height", 32, "data", Labels.png(600))).code());
            assertEquals(0, host.call(PRINTER, "ptPrint", args("ptType", 105, "checkStatus", true)).code());
            assertEquals(0, host.call(PRINTER, "ptDisconnect", args("ptType", 105)).code());
        }
        // 576 dots divided by 8 give 72 bytes a row, so the 600-dot label prints 72 bytes wide,
        // once per pass.
        assertEquals(2, Collections.frequency(printer.received(), "CG 72 32 0 0 dark=" + DARK));
    }

    @Test
    public void jbPrintsTspl() {
        Printer printer = printer("JB-106");
        printLabel(host, ADDRESS, 106, () -> { }, 0, 0);
        // 64 by 32 dots match 8 by 4 mm at 8 dots per mm, and the 8 in BITMAP is bytes per row.
        assertReceived(printer.received(), "SIZE 8 mm, 4 mm", "GAP 2 mm,0", "CLS", "BITMAP 0,0,8,32,0 dark=" + DARK,
                "DIRECTION 0", "PRINT 1,1");
    }

    @Test
    public void connectingPairsAnUnbondedPrinterFirst() {
        host.bluetoothDevice(new Printer("X30"), ADDRESS, "X30", false);
        assertEquals(0, host.call(PRINTER, "ptConnect", args("address", ADDRESS, "ptType", 1)).code());
        // The device was put in range unbonded, so a bonded state means ptConnect paired it.
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).getBondState());
    }
}

/*
 * Prints one label through each printer driver chosen by ptType, against a simulated Bluetooth
 * printer that decodes what it receives into readable commands. Labels.printLabel drives the
 * printer channel and assertReceived compares the decoded commands with the expected ones. Other
 * tests check which driver class each type resolves to and the connect argument checks. They also
 * check that EleprtM243Printer, used directly, sends the X35 sequence.
 */
package com.melrerel.label_hd.printer;

import static com.melrerel.label_hd.printer.Labels.DARK;
import static com.melrerel.label_hd.printer.Labels.args;
import static com.melrerel.label_hd.printer.Labels.assertReceived;
import static com.melrerel.label_hd.printer.Labels.drawArgs;
import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.melrerel.label.printer.printer.EleprtM243Printer;
import com.melrerel.label_hd.printer.printer.CpclPrinter;
import com.melrerel.label_hd.printer.printer.MelrerelPrinter;
import com.melrerel.label_hd.printer.printer.MelrerelX35Printer;
import com.melrerel.label_hd.start.Host;

import devices.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.UUID;

/** A label printed by each JX-family driver, on its printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothPrintTest {
    private static final String PRINTER = "jancssin.label/printer";
    private static final String ADDRESS = "DC:0D:30:00:00:05";

    /**
     * Set by inRange or by the BLE test, and shared so printLabel can read what the current
     * printer received.
     */
    private Host host;
    private Printer printer;

    /**
     * Starts the host and puts a classic Bluetooth printer named Printer in range at ADDRESS.
     */
    private void inRange() {
        host = Host.start(null, null);
        printer = host.bluetoothDevice(new Printer("P"), ADDRESS, "Printer", true);
    }

    private List<String> printLabel(int ptType, int printCode, int statusCode, Object... more) {
        // The hook marks the printer out of paper when Labels calls it; the decoded commands are
        // then read back from the printer.
        Labels.printLabel(host, ADDRESS, ptType, () -> printer.outOfPaper = true, printCode, statusCode, more);
        return printer.received();
    }

    @Test
    public void melrerelPrintsJxpl() {
        inRange();
        // Type 1 selects the Melrerel driver: a JXPL page of 64x32, the bitmap sent inverted, and
        // one copy.
        assertReceived(printLabel(1, 0, 4), "JXPL page 64x32 paper 0",
                "JXPL bitmap x=0 y=0 64x32 inverted dark=" + DARK, "JXPL print copies 1");
    }

    @Test
    public void x35PrintsJxplAndRewindsOnce() {
        inRange();
        // Type 5 uses the X35 driver, which adds density, heat, speed and a buffer clear before
        // printing.
        assertReceived(printLabel(5, 0, 4), "JXPL page 64x32 paper 0", "JXPL bitmap x=0 y=0 64x32 inverted dark=" + DARK,
                "JXPL density value 5", "JXPL heat 0", "JXPL speed 0", "JXPL clear buffer", "JXPL print copies 1");
    }

    @Test
    public void cpclPrinterPrintsCpcl() {
        inRange();
        // Type 2 sends CPCL: page height 32 and width 64 in dots, and EG graphics 8 bytes wide
        // because 64 dots / 8 = 8, by 32 rows.
        assertReceived(printLabel(2, 0, 0), "! 0 200 200 32 1", "PAGE-WIDTH 64", "SPEED 0", "CONTRAST 0",
                "EG 8 32 0 0 dark=" + DARK, "FORM", "PRINT");
    }

    @Test
    public void jqPrintsCpclAndReadsJxStatus() {
        inRange();
        // Type 101 sends a feed first, then the CPCL job without the speed and contrast lines.
        assertReceived(printLabel(101, 0, 4), "feed", "! 0 200 200 32 1", "PAGE-WIDTH 64",
                "EG 8 32 0 0 dark=" + DARK, "FORM", "PRINT");
    }

    @Test
    public void esc1PrintsRaster() {
        inRange();
        // Type 107 sends one 64x32 raster in mode 0 followed by a form feed.
        assertReceived(printLabel(107, 0, 0), "ESC raster 64x32 mode 0 dark=" + DARK, "ESC form feed");
    }

    @Test
    public void esc2PrintsBitImageBands() {
        inRange();
        // Type 110 sends bit-image bands 64 dots wide; the first band carries 64 dark dots and the
        // second none.
        assertReceived(printLabel(110, 0, 0), "ESC init", "ESC line spacing 0",
                "ESC bit image mode 1 width 64 dark=64", "ESC bit image mode 1 width 64 dark=0", "ESC form feed");
    }

    @Test
    public void tsplPrintsTspl() {
        inRange();
        // TSPL sizes are in millimetres: 64 by 32 dots become 8 mm by 4 mm at 8 dots per mm, and
        // BITMAP's width 8 counts bytes per row.
        assertReceived(printLabel(108, 0, 0), "SIZE 8 mm, 4 mm", "GAP 2 mm,0", "CLS",
                "BITMAP 0,0,8,32,0 dark=" + DARK, "DIRECTION 0", "PRINT 1,1");
    }

    @Test
    public void m235PrintsCompressedRaster() {
        inRange();
        // Type 111 sends a compressed raster 576 dots wide rather than the label's 64, framed by
        // two parameter commands.
        assertReceived(printLabel(111, 0, 0), "JX parameters 0,0,60", "JX raster 576x32 compressed dark=" + DARK,
                "JX parameters 1,600,0");
    }

    @Test
    public void te40PrintsTsplOrEscOverBle() {
        host = Host.start(null, null);
        // The TE40 is reached over BLE through the service ff00 and the characteristics ff01 and
        // ff02, all 16-bit values on the Bluetooth base UUID.
        printer = host.bleDevice(new Printer("TE40"), ADDRESS, "TE40", UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
        // For type 6, isTSPL true chooses TSPL; without it, the same type prints an ESC raster.
        assertReceived(printLabel(6, 0, 0, "isTSPL", true), "BITMAP 0,0,8,32,0 dark=" + DARK, "DIRECTION 0", "PRINT 1,1");
        assertReceived(printLabel(6, 0, 0), "ESC raster 64x32 mode 0 dark=" + DARK, "ESC form feed");
        // A printer that refuses the larger mtu still connects and prints, 20 bytes a write.
        printer = host.bleDevice(new Printer("TE40"), "DC:0D:30:00:00:06", "TE40", UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
        printer.refusesMtu = true;
        // Labels is called directly because the printLabel helper always prints to ADDRESS.
        Labels.printLabel(host, "DC:0D:30:00:00:06", 6, () -> printer.outOfPaper = true, 0, 0);
        assertReceived(printer.received(), "ESC raster 64x32 mode 0 dark=" + DARK, "ESC form feed");
    }

    @Test
    public void typesChooseTheirDriver() {
        Host.start(null, null);
        for (int type : new int[]{1, 3, 4}) {
            // Types are grouped by the driver they resolve to; 99 and 112 go to X35 while 109 and
            // 200 go to CPCL, so the choice is not a plain range.
            assertEquals(MelrerelPrinter.class, PrinterManager.INSTANCE.getPrinter(type, true).getClass());
        }
        for (int type : new int[]{5, 99, 112}) {
            assertEquals(MelrerelX35Printer.class, PrinterManager.INSTANCE.getPrinter(type, true).getClass());
        }
        for (int type : new int[]{2, 109, 200}) {
            assertEquals(CpclPrinter.class, PrinterManager.INSTANCE.getPrinter(type, true).getClass());
        }
    }

    @Test
    public void connectingNeedsAnAddressWithAPrinter() {
        inRange();
        // Without an address, the call fails with error code "-1"; an address with no printer
        // behind it answers code 1.
        assertEquals("-1", host.call(PRINTER, "ptConnect", args("ptType", 1)).errorCode);
        assertEquals(1, host.call(PRINTER, "ptConnect", args("address", "DC:0D:30:00:00:09", "ptType", 1, "pairing", false)).code());
    }

    @Test
    public void eleprtM243PrintsLikeX35() {
        inRange();
        // The M243 driver is used without the channel, in this order: init with the activity,
        // open, set up the page, draw and print.
        EleprtM243Printer m243 = new EleprtM243Printer();
        m243.init(host.activity);
        assertEquals(true, m243.openConnection(ADDRESS));
        m243.setupPage(64, 32, 0, false, new PrintOffset(0, 0));
        byte[] png = Labels.png();
        m243.drawBitmap(0, 0, BitmapFactory.decodeByteArray(png, 0, png.length));
        assertEquals(true, m243.print());
        // Sending finishes after print returns, so the test waits until all seven commands have
        // arrived.
        host.await(() -> printer.received().size() == 7, 5000);
        assertReceived(printer.received(), "JXPL page 64x32 paper 0", "JXPL bitmap x=0 y=0 64x32 inverted dark=" + DARK,
                "JXPL density value 5", "JXPL heat 0", "JXPL speed 0", "JXPL clear buffer", "JXPL print copies 1");
    }
}

/*
 * Exposes printer operations as blocking calls over one Connection. The constructor builds six
 * command objects and hands the same connection to each. Most public operations wrap a private
 * task method that forwards to one of these objects, submit it to ThreadPoolHolder's secondary
 * pool and wait on the Future, so the work runs on a pool thread while the caller blocks. Any
 * Exception, including one thrown inside the task, is logged and turned into false, null or -1
 * depending on the return type. The two upgrade starters pass the driver to a new
 * FirmwareUpgrader, which then runs on its own thread.
 */
package app.printer;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.util.concurrent.Future;

import app.ble.Connection;
import jx.printer.protocol.FontLibInfo;
import jx.printer.protocol.HeadBatteryInfo;
import jx.printer.protocol.OptocouplerInfo;
import jx.printer.protocol.PowerUsageInfo;
import jx.printer.protocol.PrinterAbility;
import jx.printer.protocol.PrinterStatus2;

import com.jxit.printer.utils.JXJNISDK;

public final class PrinterClient {
    /**
     * Returned by getApi; the same object was handed to each command object below.
     */
    private Connection api;
    /**
     * Serves the status reads, configuration writes and upgrades, and is also used to set up
     * graphicCommands in printBitmapTask.
     */
    private PrinterDriver jniCommands;
    private EscBitImagePrinter escCommands;
    private CpclPrinter2 cpclCommands;
    /**
     * Backs the page print, copies, speed, density, heat, buffer-clearing and inverted-flag calls.
     */
    private PageBlockPrinter settingCommands;
    private TsplPrinter labelCommands;
    private RasterPrinter graphicCommands;

    /**
     * A null connection is logged and rejected with IllegalArgumentException before any command
     * object is built, so every field is non-null once construction succeeds.
     */
    public PrinterClient(Connection api) {
        if (api == null) {
            PrintLog.error("ExamplePrinter", "interfaceApi must not be null!");
            throw new IllegalArgumentException("interfaceApi must not be null");
        }
        this.api = api;
        jniCommands = new PrinterDriver(api);
        escCommands = new EscBitImagePrinter(api);
        cpclCommands = new CpclPrinter2(api);
        settingCommands = new PageBlockPrinter(api);
        labelCommands = new TsplPrinter(api);
        graphicCommands = new RasterPrinter(api);
    }

    private PrinterAbility fetchSupportInfo() { return jniCommands.readAbility(); }
    private PowerUsageInfo fetchUsageData() { return jniCommands.readPowerUsage(); }
    /**
     * Forwards the three values unchanged to the driver's setParameters; configureSpeed is its
     * only caller.
     */
    private Boolean applySpeedConfig(int mode, int level, int value) { return jniCommands.setParameters(mode, level, value); }
    private Boolean applyConfig(int key, String value) { return jniCommands.applyConfig(key, value); }
    private Boolean applySaveConfig() { return jniCommands.saveConfig(); }
    /**
     * Sends the bitmap at x, y through settingCommands.printPage, whereas drawBitmapAt goes
     * through labelCommands instead.
     */
    private Boolean drawBitmapTask(int x, int y, Bitmap bitmap) { return settingCommands.printPage(x, y, bitmap); }

    /**
     * Static, so it needs no PrinterClient instance; PrintLog is initialized before the JXJNISDK
     * call.
     */
    public static void init(Context context, boolean enabled) {
        PrintLog.init(context, enabled);
        JXJNISDK.a();
    }

    /**
     * configure must return true before any printing happens: && skips printBitmap when configure
     * fails, and the result is then false. The third argument to printBitmap is always true here.
     */
    private Boolean printBitmapTask(Bitmap bitmap, boolean option, String tag) {
        return graphicCommands.configure(jniCommands) && graphicCommands.printBitmap(bitmap, option, true, tag);
    }
    /**
     * setFeedMode passes its flag and value to settingCommands.printCopies; the printCopies method
     * further down uses labelCommands instead.
     */
    private Boolean setFeedTask(boolean enabled, int value) { return settingCommands.printCopies(enabled, value); }
    private Boolean cpclDrawGraphicTask(int x, int y, int width, int height, Bitmap bitmap) { return cpclCommands.printBitmap(x, y, width, height, bitmap); }
    /**
     * value is narrowed to a byte, keeping only its low 8 bits: 300 becomes 44 and 200 becomes
     * -56.
     */
    private Boolean escSetDensityTask(int mode, int level, int value) { return settingCommands.setPageFormat(mode, level, (byte) value); }
    private Boolean cpclFeedTask() { return cpclCommands.reset(); }
    private Boolean setSpeedTask(int speed) { return settingCommands.setSpeed(speed); }
    /**
     * This class keeps no page state, so the order of beginPage, writeLine and endPage is left
     * entirely to the caller.
     */
    private Boolean cpclPageSetupTask(int width, int height) { return cpclCommands.beginPage(width, height); }
    private Boolean checkModeTask() { return settingCommands.setCheckMode(); }
    private Boolean cpclPrintTask(int mode, int value) { return cpclCommands.endPage(mode, value); }
    private Boolean printTask(boolean reverse) { return settingCommands.print(reverse); }
    private Boolean cpclWriteTask(String command) { return cpclCommands.writeLine(command); }
    private Boolean setDensityTask(int density) { return settingCommands.setDensity(density); }
    private Boolean escBitmapTask(int mode, Bitmap bitmap) { return escCommands.printBitImage(mode, bitmap); }
    private Boolean setHeatTask(int heat) { return settingCommands.setHeat(heat); }
    private Boolean escPrintLabelTask() { return escCommands.formFeed(); }
    private Boolean clearBufferTask() { return settingCommands.clearBuffer(); }
    private Boolean escRasterTask(Bitmap bitmap) { return escCommands.printRaster(bitmap); }
    /**
     * setPrintDarkness and setPrintDensity differ only in the key written: 21 here, 22 in
     * setPrintDensityTask.
     */
    private Boolean setDarknessTask(String value) { return jniCommands.writeConfigAndSave(21, value); }
    private Boolean escResetTask() { return escCommands.initialize(); }
    private Boolean setPrintDensityTask(String value) { return jniCommands.writeConfigAndSave(22, value); }
    private Boolean escWriteBytesTask(byte[] data) { return escCommands.writeBytes(data); }
    private Boolean clearImageBufferTask() { return labelCommands.clearImageBuffer(); }
    /**
     * Reads a config string chosen by type; getUsageData reads a PowerUsageInfo record through a
     * different driver call.
     */
    private String usageTextTask(int type) { return jniCommands.readConfigString(type); }
    private Boolean drawBitmapPosTask(int x, int y, Bitmap bitmap) { return labelCommands.printBitmap(x, y, bitmap); }
    /**
     * Reads page info by index, while configItemTask reads block info; both return FontLibInfo.
     */
    private FontLibInfo infoByIndexTask(int index) { return jniCommands.readPageInfo(index); }
    private Boolean setLabelSizeTask(int width, int height, int gap) { return labelCommands.setSize(width, height, gap); }
    /**
     * Returns an Integer that getStatusCode unboxes to int; headStatusTask is handled the same way
     * for getHeadStatus.
     */
    private Integer statusCodeTask() { return jniCommands.readStatusByte(); }
    private Boolean printCopiesTask(int copies, boolean reverse) { return labelCommands.printCopies(copies, reverse); }
    private String firmwareTask() { return jniCommands.readFirmwareVersion(); }
    private HeadBatteryInfo headTempTask() { return jniCommands.readHeadAndBattery(); }
    private OptocouplerInfo printerInfoTask() { return jniCommands.readOptocouplerInfo(); }
    /**
     * The status reply carries no payload beyond its status byte and trailer.
     */
    private PrinterStatus2 printerStatusTask() { return jniCommands.readStatus(0); }
    private FontLibInfo configItemTask(int index) { return jniCommands.readBlockInfo(index); }
    private Integer headStatusTask() { return jniCommands.readCounterByte(); }

    /**
     * Returns null without starting anything when the data is null or empty or the listener is
     * null. Otherwise the returned upgrader is already running on its own thread and reports
     * through the listener, and calling quit on it cancels pending steps. The data goes down the
     * firmware path (type 1).
     */
    public FirmwareUpgrader startFirmwareUpgradeBluetooth(int upgradeMode, byte[] firmware, UpgradeListener listener) {
        if (firmware == null || firmware.length <= 0 || listener == null) return null;
        // A new upgrader is needed for each call, because an instance refuses to start twice.
        FirmwareUpgrader upgrader = new FirmwareUpgrader("ExampleFirmwareUpgrade");
        upgrader.upgradeFirmware(upgradeMode, jniCommands, firmware, listener);
        return upgrader;
    }

    /**
     * Applies the same null and empty checks as the method above, but sends the data down the font
     * path: size check step 30, with blocks flagged as font.
     */
    public FirmwareUpgrader startFirmwareUpgradeSerial(int upgradeMode, byte[] firmware, UpgradeListener listener) {
        if (firmware == null || firmware.length <= 0 || listener == null) return null;
        FirmwareUpgrader upgrader = new FirmwareUpgrader("ExampleFirmwareUpgrade");
        upgrader.upgradeFont(upgradeMode, jniCommands, firmware, listener);
        return upgrader;
    }

    /**
     * Blocks until the pool thread finishes. An ExecutionException from the task or an interrupted
     * wait lands in the catch and yields false. A null Boolean from the task also yields false,
     * because unboxing it throws inside the try.
     */
    public boolean drawBitmap(int x, int y, Bitmap bitmap) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> drawBitmapTask(x, y, bitmap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    @Deprecated
    public boolean setFeedMode(boolean enabled, int value) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setFeedTask(enabled, value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * The byte narrowing in escSetDensityTask applies to value here.
     */
    @Deprecated
    public boolean setDensity(int mode, int level, int value) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escSetDensityTask(mode, level, value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Runs on the caller's thread rather than the pool and returns nothing, so it is the only
     * public setter here that cannot report failure.
     */
    public void setFlag(boolean on) { settingCommands.setInverted(on); }

    public boolean checkMode() {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> checkModeTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean setSpeed(int speed) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setSpeedTask(speed));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * reverse is passed unchanged to settingCommands.print.
     */
    public boolean print(boolean reverse) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> printTask(reverse));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean setDensityValue(int density) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setDensityTask(density));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean clearBuffer() {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> clearBufferTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean setHeat(int heat) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setHeatTask(heat));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * tag may be null; it is passed through unchanged to graphicCommands.
     */
    public boolean printBitmap(Bitmap bitmap, boolean option, @Nullable String tag) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> printBitmapTask(bitmap, option, tag));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * The arguments are logged before the task is submitted, so the log entry appears even if the
     * task then fails.
     */
    public boolean cpclDrawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        try {
            PrintLog.debugParams("ExamplePrinter", "cpcl_drawGraphic", x, y, width, height, bitmap);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> cpclDrawGraphicTask(x, y, width, height, bitmap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Issues cpclCommands.reset and returns its result.
     */
    public boolean cpclFeed() {
        try {
            PrintLog.debugParams("ExamplePrinter", "cpcl_feed");
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> cpclFeedTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean cpclPageSetup(int width, int height) {
        try {
            PrintLog.debugParams("ExamplePrinter", "cpcl_pageSetup", width, height);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> cpclPageSetupTask(width, height));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean cpclPrint(int mode, int value) {
        try {
            PrintLog.debugParams("ExamplePrinter", "cpcl_print", mode, value);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> cpclPrintTask(mode, value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * The command string is logged in full and passed to writeLine unchanged.
     */
    public boolean cpclWriteCmd(String command) {
        try {
            PrintLog.debugParams("ExamplePrinter", "cpcl_writeCmd", command);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> cpclWriteTask(command));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean escBitmapMode(int mode, Bitmap bitmap) {
        try {
            PrintLog.debugParams("ExamplePrinter", "esc_bitmap_mode", mode, bitmap);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escBitmapTask(mode, bitmap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean escPrintLabel() {
        try {
            PrintLog.debugParams("ExamplePrinter", "esc_print_label");
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escPrintLabelTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean escRasterImage(Bitmap bitmap) {
        try {
            PrintLog.debugParams("ExamplePrinter", "esc_raster_image", bitmap);
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escRasterTask(bitmap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public boolean escReset() {
        try {
            PrintLog.debugParams("ExamplePrinter", "esc_reset");
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escResetTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Only the label is logged, not the bytes.
     */
    public boolean escWriteBytes(byte[] data) {
        try {
            PrintLog.debugParams("ExamplePrinter", "esc_write_bytes");
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> escWriteBytesTask(data));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns the constructor's connection directly, without using the pool.
     */
    public Connection getApi() { return api; }

    /**
     * Returns null on any Exception; it logs under the same label as getUsageData, but only this
     * method includes the type in the log.
     */
    public String getUsageDataText(int type) {
        PrintLog.debugParams("ExamplePrinter", "gj_info_usage_data", type);
        try {
            Future<String> future = ThreadPoolHolder.getSecondaryPool().submit(() -> usageTextTask(type));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    public FontLibInfo getInfoByIndex(int index) {
        try {
            Future<FontLibInfo> future = ThreadPoolHolder.getSecondaryPool().submit(() -> infoByIndexTask(index));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    /**
     * -1 signals failure, which also covers the task returning null, because unboxing to int then
     * throws inside the try.
     */
    public int getStatusCode() {
        try {
            Future<Integer> future = ThreadPoolHolder.getSecondaryPool().submit(() -> statusCodeTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return -1;
    }

    public String getFirmwareVersion() {
        PrintLog.debugParams("ExamplePrinter", "gj_info_firmware_version");
        try {
            Future<String> future = ThreadPoolHolder.getSecondaryPool().submit(() -> firmwareTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    /**
     * The write and the save happen in a single driver call, so no separate saveConfiguration is
     * needed.
     */
    public boolean setPrintDarkness(String value) {
        PrintLog.debugParams("ExamplePrinter", "set_print_darkness", value);
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setDarknessTask(value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public HeadBatteryInfo getHeadTemperatureVoltage() {
        PrintLog.debugParams("ExamplePrinter", "gj_info_head_temperature_voltage");
        try {
            Future<HeadBatteryInfo> future = ThreadPoolHolder.getSecondaryPool().submit(() -> headTempTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    /**
     * Logs with the same label as setPrintDarkness.
     */
    public boolean setPrintDensity(String value) {
        PrintLog.debugParams("ExamplePrinter", "set_print_darkness", value);
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setPrintDensityTask(value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public OptocouplerInfo getPrinterInfo() {
        try {
            Future<OptocouplerInfo> future = ThreadPoolHolder.getSecondaryPool().submit(() -> printerInfoTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    public boolean clearImageBuffer() {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> clearImageBufferTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * The status read is always requested with argument 0.
     */
    public PrinterStatus2 getPrinterStatus() {
        PrintLog.debugParams("ExamplePrinter", "info_printer_status");
        try {
            Future<PrinterStatus2> future = ThreadPoolHolder.getSecondaryPool().submit(() -> printerStatusTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    /**
     * Goes through labelCommands, unlike drawBitmap, which uses settingCommands.
     */
    public boolean drawBitmapAt(int x, int y, Bitmap bitmap) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> drawBitmapPosTask(x, y, bitmap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    public FontLibInfo getConfigItem(int index) {
        try {
            Future<FontLibInfo> future = ThreadPoolHolder.getSecondaryPool().submit(() -> configItemTask(index));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    public boolean setLabelSize(int width, int height, int gap) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> setLabelSizeTask(width, height, gap));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns -1 on failure, the same way getStatusCode does, including when the task returns
     * null.
     */
    public int getHeadStatus() {
        try {
            Future<Integer> future = ThreadPoolHolder.getSecondaryPool().submit(() -> headStatusTask());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return -1;
    }

    /**
     * Sends the copy count and reverse flag to labelCommands.printCopies.
     */
    public boolean printCopies(int copies, boolean reverse) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> printCopiesTask(copies, reverse));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns null on any Exception; a null result from the driver is passed through unchanged.
     */
    public PrinterAbility getSupportInfo() {
        PrintLog.debugParams("ExamplePrinter", "gj_info_support");
        try {
            Future<PrinterAbility> future = ThreadPoolHolder.getSecondaryPool().submit(() -> fetchSupportInfo());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    public PowerUsageInfo getUsageData() {
        PrintLog.debugParams("ExamplePrinter", "gj_info_usage_data");
        try {
            Future<PowerUsageInfo> future = ThreadPoolHolder.getSecondaryPool().submit(() -> fetchUsageData());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return null;
    }

    public boolean configureSpeed(int mode, int level, int value) {
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> applySpeedConfig(mode, level, value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Only the value is logged, not the key. This goes through the driver's applyConfig rather
     * than writeConfigAndSave; saveConfiguration calls saveConfig separately.
     */
    public boolean setConfiguration(int key, String value) {
        PrintLog.debugParams("ExamplePrinter", "gj_set_configuration", value);
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> applyConfig(key, value));
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }

    /**
     * Calls the driver's saveConfig on the pool and returns false on any Exception.
     */
    public boolean saveConfiguration() {
        PrintLog.debugParams("ExamplePrinter", "gj_set_save_configuration");
        try {
            Future<Boolean> future = ThreadPoolHolder.getSecondaryPool().submit(() -> applySaveConfig());
            return future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintLog.error("ExamplePrinter", "execute exception " + ex.getMessage());
        }
        return false;
    }
}

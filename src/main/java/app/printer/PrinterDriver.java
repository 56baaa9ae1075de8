/*
 * Builds the printer's fixed command frames, the ones built here all starting with 0x10 then a
 * command byte, and exchanges them over the Connection held by BaseChannel. Query methods check
 * isConnected, send the frame, read a fixed-size reply and hand it to a protocol parser, returning
 * null, -1 or false when any step fails. Most go through transceive or sendWithRetry, which
 * reconnect once on failure; checkFileSize, readStatus and setParameters make a single attempt.
 * print and setPageFormat only write and never read a reply. Firmware upgrade steps delegate frame
 * building and reply checks to FirmwareFontUpgrade.
 */
package app.printer;

import app.ble.Connection;
import jx.printer.protocol.FirmwareFontUpgrade;
import jx.printer.protocol.FirmwareInfo;
import jx.printer.protocol.FontLibInfo;
import jx.printer.protocol.HeadBatteryInfo;
import jx.printer.protocol.OptocouplerInfo;
import jx.printer.protocol.PowerUsageInfo;
import jx.printer.protocol.PrinterAbility;
import jx.printer.protocol.PrinterConfigInfo;
import jx.printer.protocol.PrinterStatus2;

/**
 * Low-level printer driver building the printer's byte commands and reading their replies
 * over the underlying {@link Connection}.
 */
class PrinterDriver extends BaseChannel {
    private volatile int lastStatus = 0;
    private volatile int errorCount = 0;

    public PrinterDriver(Connection channel) {
        super(channel);
    }

    /**
     * Write the request and read the reply at offset {@code ~offset}; if that fails and
     * the connection can be reopened, try once more.
     */
    private boolean sendWithRetry(byte[] request, int offset, byte[] response) {
        // Bytes left over from an earlier exchange are discarded so the read below sees only this
        // reply.
        this.channel.flushReadBuffer();
        Connection conn = this.channel;
        int length = request.length;
        // The && short-circuits, so a failed write skips the read and goes straight to the
        // reconnect path.
        boolean match = conn.write(request, 0, length)
                && conn.read(response, ~offset, response.length, 5000);
        if (match) {
            return true;
        }
        // first read failed — try reconnect once
        if (!this.channel.reopenConnection(200)) {
            // Reached when the reconnect itself fails, so no second attempt is made.
            return false;
        }
        // retry on a fresh connection
        return this.channel.write(request, 0, request.length)
                && this.channel.read(response, ~offset, response.length, 5000);
    }

    // --- Firmware upgrade: enter upgrade mode ---

    boolean enterUpgradeMode() {
        // Unlike the query methods, no isConnected check is made; a dead link shows up as
        // transceive returning false.
        byte[] request = FirmwareFontUpgrade.buildEnterModeCommand();
        byte[] response = new byte[4];
        if (!transceive(request, response)) return false;
        return FirmwareFontUpgrade.parseUpgradeModeResponse(response);
    }

    // --- Firmware upgrade: file size check (120 s timeout, no retry) ---

    int checkFileSize(boolean sd, int fileSize) {
        // This exchange waits up to 120 seconds for its 4-byte reply instead of the 5 seconds used
        // elsewhere, and makes one attempt; a failed write or read returns -1, otherwise the
        // parser's result is returned.
        byte[] request = FirmwareFontUpgrade.buildFileSizeCommand(fileSize, sd);
        byte[] response = new byte[4];
        this.channel.flushReadBuffer();
        if (!this.channel.write(request, 0, request.length)) return -1;
        if (!this.channel.read(response, 0, response.length, 120000)) return -1;
        return FirmwareFontUpgrade.parseFileSizeCheckResponse(response, sd);
    }

    // --- 0x02 <slot> 'R' — read config string ---

    String readConfigString(int slot) {
        if (!this.channel.isConnected()) return null;
        // The slot is cast to a byte, so only its low 8 bits are sent.
        byte[] request = {0x10, 0x02, (byte) slot, 'R'};
        byte[] response = new byte[128];
        if (!sendWithRetry(request, 4, response)) return null;

        PrinterConfigInfo info = new PrinterConfigInfo();
        // A reply the parser rejects is reported as null, the same as a transport failure, so
        // callers cannot tell the two apart.
        if (!info.parseConfigResponse(response)) return null;
        return info.configValue;
    }

    // --- 0x04 0x43 <addr> — read FontLibInfo record ---

    FontLibInfo readPageInfo(int addr) {
        if (!this.channel.isConnected()) return null;
        // Same frame shape as readBlockInfo, differing only in the selector byte; both parse into
        // FontLibInfo.
        byte[] request = {0x10, 0x04, (byte) 0x43, (byte) addr};
        byte[] response = new byte[128];
        if (!sendWithRetry(request, 4, response)) return null;

        FontLibInfo info = new FontLibInfo();
        if (!info.parseFontLibInfo(response)) return null;
        return info;
    }

    // --- 0x04 0x42 — read status byte ---

    int readStatusByte() {
        // -1 marks a disconnected link or failed exchange and cannot collide with a real value,
        // which is masked to 0..255.
        if (!this.channel.isConnected()) return -1;
        byte[] request = {0x10, 0x04, (byte) 0x42};
        byte[] response = new byte[5];
        if (!transceive(request, response)) return -1;
        // Only the fifth reply byte carries the value; e.g. 0xFF read as signed -1 is masked to
        // 255, keeping it apart from the -1 failure code.
        return response[4] & 0xFF;
    }

    // --- 0x04 0x10 — read firmware version ---

    String readFirmwareVersion() {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x10};
        byte[] response = new byte[128];
        if (!sendWithRetry(request, 3, response)) return null;

        FirmwareInfo firmwareInfo = new FirmwareInfo();
        if (!firmwareInfo.parseFirmwareInfo(response)) return null;
        return firmwareInfo.version;
    }

    // --- 0x04 0x06 — read head & battery info ---

    HeadBatteryInfo readHeadAndBattery() {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x06};
        byte[] response = new byte[6];
        if (!transceive(request, response)) return null;

        HeadBatteryInfo headBatteryInfo = new HeadBatteryInfo();
        if (!headBatteryInfo.parseHeadAndBattery(response)) return null;
        return headBatteryInfo;
    }

    // --- 0x04 0x30 — read optocoupler info ---

    OptocouplerInfo readOptocouplerInfo() {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x30};
        byte[] response = new byte[13];
        if (!sendWithRetry(request, 3, response)) return null;

        OptocouplerInfo optocouplerInfo = new OptocouplerInfo();
        if (!optocouplerInfo.parseOptocouplerStatus(response)) return null;
        return optocouplerInfo;
    }

    // --- 0x04 0x41 <addr> — read FontLibInfo record ---

    FontLibInfo readBlockInfo(int addr) {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x41, (byte) addr};
        byte[] response = new byte[128];
        if (!sendWithRetry(request, 4, response)) return null;

        FontLibInfo info = new FontLibInfo();
        if (!info.parseFontLibInfo(response)) return null;
        return info;
    }

    // --- 0x04 0x40 — read counter byte ---

    int readCounterByte() {
        if (!this.channel.isConnected()) return -1;
        byte[] request = {0x10, 0x04, (byte) 0x40};
        byte[] response = new byte[5];
        if (!transceive(request, response)) return -1;
        // Same layout as readStatusByte: the fifth reply byte, masked to 0..255.
        return response[4] & 0xFF;
    }

    // --- 0x04 0x08 — read printer ability ---

    PrinterAbility readAbility() {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x08};
        byte[] response = new byte[8];
        if (!transceive(request, response)) return null;

        PrinterAbility ability = new PrinterAbility();
        if (!ability.parseAbility(response)) return null;
        return ability;
    }

    // --- 0x04 0x20 — read power usage info ---

    PowerUsageInfo readPowerUsage() {
        if (!this.channel.isConnected()) return null;
        byte[] request = {0x10, 0x04, (byte) 0x20};
        byte[] response = new byte[16];
        if (!transceive(request, response)) return null;

        PowerUsageInfo usageInfo = new PowerUsageInfo();
        if (!usageInfo.parseUsageStats(response)) return null;
        return usageInfo;
    }

    // --- 0x21 0x01 / 0x02 — print copies, reversed with 0x02 ---

    public boolean print(boolean reversed, int copies) {
        // Copies are clamped to 1..255 to fit the command's single byte: 0 sends 1, and 300 sends
        // 255.
        if (copies > 255) copies = 255;
        if (copies < 1) copies = 1;

        // The copy count fills the last byte; e.g. 3 copies send 10 21 01 01 00 03.
        byte[] command = {0x10, 0x21, 0x01, 0x01, 0x00, (byte) (copies & 0xFF)};
        // Byte 2 is 0x01 by default and 0x02 when reversed is set.
        if (reversed) command[2] = 0x02;
        // Success means only that all six bytes were written; no reply is read, so printer-side
        // errors are not seen here.
        if (this.channel.write(command, 0, 6)) {
            return true;
        }
        return false;
    }

    // --- 0x21 0x00 0x05 — page format ---

    public boolean setPageFormat(int width, int height, byte paperType) {
        // round up width to next multiple of 8
        int packedWidth = (width - 1) / 8 + 1;
        // Multiplying back gives the width rounded up to a multiple of 8: 100 becomes 13 × 8 =
        // 104, 104 stays 104, and 0 becomes 8 because -1 / 8 is 0 in Java.
        packedWidth *= 8;

        // Width and height go low byte first via % 256 and / 256; e.g. height 300 sends 44 then 1.
        // Values above 65535 lose their high bits in the byte cast.
        byte[] command = {
                0x10, 0x21, 0x00, 0x05, 0x00,
                (byte) ((packedWidth) % 256),
                (byte) ((packedWidth) / 256),
                (byte) ((height) % 256),
                (byte) ((height) / 256),
                paperType};
        // The whole 10-byte frame is written and no reply is read.
        if (this.channel.write(command, 0, 10)) {
            return true;
        }
        return false;
    }

    // --- Device-status query with reply length (no retry) ---

    PrinterStatus2 readStatus(int responseLen) {
        if (!this.channel.isConnected()) return null;
        PrinterStatus2 status = new PrinterStatus2();
        // PrinterStatus2 both builds the query and parses its reply, so the same instance is
        // returned on success.
        byte[] request = status.buildStatusQueryCommand();
        // The buffer is two bytes longer than responseLen; e.g. responseLen 10 reads 12 bytes.
        byte[] response = new byte[responseLen + 2];
        // retry is false, so a failed exchange is not followed by a reconnect.
        boolean ok = transceiveWithRetry(request, response, false) && status.parseStatus(response);
        return ok ? status : null;
    }

    // --- Write config, then 0x02 0x00 'S' ---

    boolean writeConfigAndSave(int configPages, String dataHex) {
        // Saving happens only when applying succeeded, because && short-circuits.
        boolean ok = applyConfig(configPages, dataHex);
        return ok && saveConfig();
    }

    boolean applyConfig(int configPages, String dataHex) {
        if (!this.channel.isConnected()) return false;
        byte[] command = new PrinterConfigInfo().buildConfigCommand(configPages, dataHex);
        // A null command from buildConfigCommand ends the call with false before anything is sent.
        if (command == null) return false;
        byte[] response = new byte[5];
        // Success needs the third reply byte to echo configPages and the fifth to be zero;
        // configPages above 255 can never match since the echoed byte is masked to 0..255.
        return transceive(command, response) && (response[2] & 0xFF) == configPages && response[4] == 0;
    }

    // --- 0x07 0x01 — authorize type A ---

    boolean isAuthorizedA() {
        if (!this.channel.isConnected()) return false;
        // The two authorization frames differ only in the third byte, 0x01 here and 0x02 in
        // isAuthorizedB; a zero third reply byte counts as authorized.
        byte[] command = {0x10, 0x07, 0x01, 0x2F, (byte) 0x99, 0x6B, 0x23, 0x4D, 0x58, (byte) 0x9B};
        byte[] response = new byte[3];
        return transceive(command, response) && response[2] == 0;
    }

    // --- 0x07 0x02 — authorize type B ---

    boolean isAuthorizedB() {
        if (!this.channel.isConnected()) return false;
        byte[] command = {0x10, 0x07, 0x02, 0x2F, (byte) 0x99, 0x6B, 0x23, 0x4D, 0x58, (byte) 0x9B};
        byte[] response = new byte[3];
        // Same reply check as isAuthorizedA.
        return transceive(command, response) && response[2] == 0;
    }

    // --- 0x0C — set parameters (two 16-bit values, low byte first) ---

    boolean setParameters(int param1, int param2, int param3) {
        if (!this.channel.isConnected()) return false;
        // param1 is sent as one byte and param2 and param3 as two bytes each, low first; e.g.
        // param2 = 0x1234 sends 0x34 then 0x12.
        byte[] command = {
                0x10, 0x0C, (byte) param1,
                (byte) (param2 & 0xFF), (byte) (param2 >> 8 & 0xFF),
                (byte) (param3 & 0xFF), (byte) (param3 >> 8 & 0xFF)
        };
        // One attempt with no read-buffer flush; the 3-byte reply goes into a throwaway array, so
        // success only means the write and the read both returned true.
        return this.channel.write(command, 0, 7)
                && this.channel.read(new byte[3], 0, 3, 5000);
    }

    boolean saveConfig() {
        if (!this.channel.isConnected()) return false;
        // 0x53 is ASCII 'S'; the fifth reply byte must be zero for success.
        byte[] command = {0x10, 0x02, 0x00, 0x53};
        byte[] response = new byte[5];
        return transceive(command, response) && response[4] == 0;
    }

    // --- Firmware upgrade: restart ---

    boolean restart() {
        byte[] command = FirmwareFontUpgrade.buildRestartCommand();
        byte[] response = new byte[4];
        // The 4-byte reply is judged by FirmwareFontUpgrade rather than by a byte check here.
        if (!transceive(command, response)) return false;
        return FirmwareFontUpgrade.parseRestartResponse(response);
    }

    // --- Firmware upgrade: upload packet ---

    boolean uploadPacket(byte[] data, boolean isFirst) {
        // isFirst is passed to both the builder and the reply parser, so the same value shapes the
        // frame and the check of its reply.
        byte[] command = FirmwareFontUpgrade.buildUploadPacket(data, isFirst);
        byte[] response = new byte[4];
        // Each packet gets its own transceive, so a failed packet is resent once after a reconnect
        // before false is returned.
        if (!transceive(command, response)) return false;
        return FirmwareFontUpgrade.parseFileUploadResponse(response, isFirst);
    }
}

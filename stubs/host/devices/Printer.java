/*
 * Stand-in for a label printer (a device, not here). It speaks the JX protocol (frames starting
 * 10: queries, settings, JXPL pages, raster blocks, firmware and font upgrades) and also takes
 * ESC/POS, TSPL, CPCL and the LPK label commands, as the printers the app drives do. It answers
 * every query from the state below (a setting written is the value read back; a received upgrade
 * is checked by its checksums) and logs everything else it receives.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Printer extends Device {
    private static final Charset GBK = Charset.forName("GBK");
    /** The settings this printer keeps as numbers; the others are text. */
    private static final Set<Integer> NUMERIC_SETTINGS = new HashSet<>(Arrays.asList(6, 13, 16, 17, 18, 21, 22, 37, 38, 39, 40, 41, 42));

    // What the printer reports about itself.
    public int printWidth = 576;
    public int pageHeight = 1600;
    public int commandMask = 0x0F;
    public int dpi = 203;
    public String firmwareVersion = "V2.1.7";
    public int headTemperature = 36;
    public int batteryVoltage = 7400;
    public int batteryPercent = 85;
    public int powerOffCount = 12;
    public int coverOpenCount = 40;
    public int printedDots = 16000;
    public int[] optocoupler = {11, 12, 13, 21, 22, 23, 31, 32, 33};
    public final List<String[]> englishFonts = Arrays.asList(new String[][]{{"1", "24", "Sans"}, {"2", "32", "Mono"}});
    public final List<String[]> chineseFonts = Arrays.asList(new String[][]{{"9", "24", "宋体"}});
    public final Map<Integer, String> settings = new HashMap<>();
    public volatile boolean outOfPaper;
    public volatile boolean coverOpen;
    public volatile boolean printing;
    public volatile boolean lowBattery;
    public volatile boolean overheated;
    /** Upgrades larger than this are refused. */
    public int maxUpgradeSize = 1 << 20;

    private boolean upgradeAuthorized;
    private int upgradeSize;
    private final ByteArrayOutputStream upgrade = new ByteArrayOutputStream();
    /** The last firmware or font file the printer received whole. */
    public volatile byte[] upgraded;

    public Printer(String name) {
        super(name);
        settings.put(1, "LP-" + name);
        settings.put(21, "8");
        settings.put(22, "2");
    }

    @Override
    protected void command(int first) throws IOException {
        switch (first) {
            case 0x10:
                jx(read());
                break;
            case 0x1B:
                esc(read());
                break;
            case 0x1D:
                gs(read());
                break;
            case 0x1C:
                lpk();
                break;
            case 0x0E:
                log("feed");
                break;
            case '\r':
            case '\n':
                break;
            default:
                text(first);
        }
    }

    private int statusByte() {
        return (outOfPaper ? 0x01 : 0) | (overheated ? 0x02 : 0) | (lowBattery ? 0x04 : 0) | (printing ? 0x08 : 0) | (coverOpen ? 0x10 : 0);
    }

    private void jx(int command) throws IOException {
        switch (command) {
            case 0x04:
                query(read());
                break;
            case 0x02:
                setting(read(), read());
                break;
            case 0x21:
                jxpl(read(), readShort());
                break;
            case 0x22:
                raster();
                break;
            case 0x08:
                upgrade(read(), readShort());
                break;
            case 0x07:
                read(8);
                upgradeAuthorized = true;
                reply(0x10, 0x07, 0x00);
                log("JX upgrade mode");
                break;
            case 0x0C:
                int mode = read();
                int first = readShort();
                int second = readShort();
                reply(0x10, 0x0C, 0x00);
                log("JX parameters " + mode + "," + first + "," + second);
                break;
            default:
                log(String.format("JX unknown 10 %02x", command));
        }
    }

    private void query(int what) throws IOException {
        switch (what) {
            case 0x05:
                reply(statusByte(), 0x00);
                break;
            case 0x06:
                reply(headTemperature, headTemperature >> 8, batteryVoltage, batteryVoltage >> 8, statusByte(), batteryPercent);
                break;
            case 0x08:
                reply(printWidth, printWidth >> 8, pageHeight, pageHeight >> 8, commandMask, commandMask >> 8, dpi, dpi >> 8);
                break;
            case 0x10:
                byte[] version = firmwareVersion.getBytes(GBK);
                replyFrame(new byte[]{0x10, 0x04, 0x10, (byte) version.length}, version);
                break;
            case 0x20:
                ByteArrayOutputStream usage = new ByteArrayOutputStream();
                usage.write(new byte[]{0x10, 0x04, 0x20, 12});
                for (int value : new int[]{powerOffCount, coverOpenCount, printedDots}) {
                    usage.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
                }
                reply(usage.toByteArray());
                break;
            case 0x30:
                byte[] values = new byte[optocoupler.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = (byte) optocoupler[i];
                }
                replyFrame(new byte[]{0x10, 0x04, 0x30, (byte) values.length}, values);
                break;
            case 0x40:
            case 0x42:
                reply(0x10, 0x04, what, 0x01, (what == 0x40 ? englishFonts : chineseFonts).size());
                break;
            case 0x41:
            case 0x43:
                int index = read();
                List<String[]> fonts = what == 0x41 ? englishFonts : chineseFonts;
                String[] font = fonts.get(Math.min(index, fonts.size() - 1));
                byte[] name = font[2].getBytes(GBK);
                replyFrame(new byte[]{0x10, 0x04, (byte) what, (byte) index, (byte) (name.length + 2),
                        (byte) Integer.parseInt(font[0]), (byte) Integer.parseInt(font[1])}, name);
                break;
            default:
                log(String.format("JX unknown query 10 04 %02x", what));
        }
    }

    private void setting(int id, int op) throws IOException {
        if (op == 'R') {
            String value = settings.getOrDefault(id, NUMERIC_SETTINGS.contains(id) ? "0" : "");
            byte[] bytes;
            if (NUMERIC_SETTINGS.contains(id)) {
                int number = Integer.parseInt(value);
                bytes = new byte[]{(byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) (number >> 24)};
            } else {
                bytes = value.getBytes(GBK);
            }
            replyFrame(new byte[]{0x10, 0x02, (byte) id, 'R', (byte) bytes.length}, bytes);
        } else if (op == 'W') {
            byte[] bytes = read(read());
            String value;
            if (NUMERIC_SETTINGS.contains(id)) {
                value = String.valueOf((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | bytes[3] << 24);
            } else {
                read(2);
                value = new String(bytes, GBK);
            }
            settings.put(id, value);
            reply(0x10, 0x02, id, 'W', 0x00);
            log("JX setting " + id + " = " + value);
        } else if (op == 'S') {
            reply(0x10, 0x02, 0x00, 'S', 0x00);
            log("JX settings saved");
        } else {
            log(String.format("JX unknown setting 10 02 %02x %02x", id, op));
        }
    }

    private void jxpl(int type, int length) throws IOException {
        byte[] payload = read(length);
        switch (type) {
            case 0x00:
                log("JXPL page " + shortAt(payload, 0) + "x" + shortAt(payload, 2) + " paper " + payload[4]);
                break;
            case 0x01:
            case 0x02:
                log("JXPL print" + (type == 0x02 ? " reversed" : "") + " copies " + payload[0]);
                break;
            case 0x03:
            case 0x04:
                int bytesPerLine = shortAt(payload, 0);
                int rows = shortAt(payload, 2);
                log("JXPL bitmap x=" + shortAt(payload, 4) + " y=" + shortAt(payload, 6) + " " + bytesPerLine * 8 + "x" + rows
                        + (type == 0x04 ? " inverted" : "") + " dark=" + dots(Arrays.copyOfRange(payload, 8, payload.length)));
                break;
            case 0x05:
                log("JXPL density value " + payload[0]);
                break;
            case 0x06:
                log("JXPL check mode");
                break;
            case 0x07:
                log("JXPL clear buffer");
                break;
            case 0x08:
                log("JXPL speed " + shortAt(payload, 0));
                break;
            case 0x09:
                log("JXPL heat " + shortAt(payload, 0));
                break;
            default:
                log(String.format("JXPL unknown type %02x", type));
        }
    }

    private void raster() throws IOException {
        int type = read();
        int bytesPerLine = readShort();
        int rows = readShort();
        byte[] data = read(readShort());
        boolean compressed = type == 1 || type == 3;
        if (compressed) {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            byte[] plain = new byte[bytesPerLine * rows];
            try {
                inflater.inflate(plain);
            } catch (DataFormatException e) {
                throw new IOException(e);
            }
            data = plain;
        }
        if (type >= 2) {
            reply(0x22);
        }
        log("JX raster " + bytesPerLine * 8 + "x" + rows + (compressed ? " compressed" : "") + " dark=" + dots(data));
    }

    private void upgrade(int type, int length) throws IOException {
        byte[] payload = read(length);
        int checksum = readShort();
        boolean checked = checksum == checksum(payload);
        switch (type) {
            case 0x00:
                reply(0x10, 0x08, 0x00, upgradeAuthorized ? 0x00 : 0x01);
                break;
            case 0x01:
            case 0x02:
                upgradeSize = shortAt(payload, 0) | shortAt(payload, 2) << 16;
                upgrade.reset();
                reply(0x10, 0x08, type, !checked ? 0xFD : upgradeSize > maxUpgradeSize ? 0xFC : 0x00);
                break;
            case 0x03:
            case 0x04:
                read(1);
                if (checked) {
                    upgrade.write(payload);
                }
                reply(0x10, 0x08, type, checked ? 0x00 : 0x01);
                break;
            case 0x10:
                reply(0x10, 0x08, 0x10, 0x00);
                if (upgrade.size() == upgradeSize) {
                    upgraded = upgrade.toByteArray();
                    upgradeAuthorized = false;
                    log("JX upgrade received " + upgradeSize + " bytes, restarting");
                }
                break;
            default:
                log(String.format("JX unknown upgrade step %02x", type));
        }
    }

    private void esc(int command) throws IOException {
        switch (command) {
            // ESC @ is only logged here. ESC/POS initialisation clears the print buffer and resets
            // the print modes, but this stub keeps no such state to reset.
            case '@':
                log("ESC init");
                break;
            // The line spacing is logged and then dropped, so later lines are not spaced by it. In
            // ESC/POS, ESC 3 n sets the line spacing to n dots for the lines that follow.
            case '3':
                log("ESC line spacing " + read());
                break;
            case '*':
                int mode = read();
                int width = readShort();
                log("ESC bit image mode " + mode + " width " + width + " dark=" + dots(read(width * (mode >= 32 ? 3 : 1))));
                break;
            case 'h':
                // CPCL status: bit 0 busy, bit 1 out of paper, bit 2 cover open
                reply((printing ? 0x01 : 0) | (outOfPaper ? 0x02 : 0) | (coverOpen ? 0x04 : 0));
                break;
            default:
                log(String.format("ESC unknown 1b %02x", command));
        }
    }

    private void gs(int command) throws IOException {
        // The GS v 0 mode byte is only logged, and the dark count covers the raster at its own
        // size. In ESC/POS, modes 1 to 3 print the same data at double width, double height or
        // both.
        if (command == 'v' && read() == '0') {
            int mode = read();
            int bytesPerLine = readShort();
            int rows = readShort();
            log("ESC raster " + bytesPerLine * 8 + "x" + rows + " mode " + mode + " dark=" + dots(read(bytesPerLine * rows)));
        } else if (command == 0x0C) {
            log("ESC form feed");
        } else {
            log(String.format("ESC unknown 1d %02x", command));
        }
    }

    private void lpk() throws IOException {
        read(1);
        int command = read();
        if (command == 'p') {
            int x = readShort();
            int y = readShort();
            read(1);
            log("LPK position " + x + "," + y);
        } else if (command == 'o') {
            byte[] origin = read(4);
            log("LPK origin " + origin[0] + "," + origin[1]);
        } else if (command == 'm') {
            int x = readShort();
            int y = readShort();
            int bytesPerLine = readShort();
            int rows = readShort();
            read(1);
            log("LPK bitmap " + x + "," + y + " " + bytesPerLine * 8 + "x" + rows + " dark=" + dots(read(bytesPerLine * rows)));
        } else {
            log(String.format("LPK unknown 1c 4c %02x", command));
        }
    }

    /** A TSPL or CPCL line; graphics whose data is binary are read by their declared size. */
    private void text(int first) throws IOException {
        StringBuilder line = new StringBuilder().append((char) first);
        while (true) {
            int b = read();
            if (b == '\n') {
                break;
            }
            line.append((char) b);
            if ((b == ' ' || b == ',') && (line.charAt(0) == 'C' || line.charAt(0) == 'V' || line.charAt(0) == 'B')) {
                String head = line.toString();
                if (head.matches("V?CG \\d+ \\d+ \\d+ \\d+ ")) {
                    String[] size = head.trim().split(" ");
                    byte[] data = read(Integer.parseInt(size[1]) * Integer.parseInt(size[2]));
                    log(head.trim() + " dark=" + dots(data));
                    return;
                } else if (head.matches("BITMAP \\d+,\\d+,\\d+,\\d+,\\d+,")) {
                    String[] size = head.substring(7).split(",");
                    int bits = Integer.parseInt(size[2]) * Integer.parseInt(size[3]) * 8;
                    byte[] data = read(bits / 8);
                    log(head.substring(0, head.length() - 1) + " dark=" + (bits - dots(data)));
                    return;
                }
            }
        }
        String command = line.toString().trim();
        if (command.startsWith("EG ")) {
            String[] parts = command.split(" ");
            int dark = 0;
            for (char c : parts[5].toCharArray()) {
                dark += Integer.bitCount(Character.digit(c, 16));
            }
            command = String.join(" ", Arrays.copyOf(parts, 5)) + " dark=" + dark;
        }
        if (!command.isEmpty()) {
            log(command);
        }
    }

    private void replyFrame(byte[] head, byte[] body) throws IOException {
        byte[] frame = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, frame, head.length, body.length);
        reply(frame);
    }

    private static int shortAt(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    /** The upgrade frames' checksum: the one's complement of the byte sum, 16 bits. */
    private static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return ~sum & 0xFFFF;
    }
}

/*
 * Stand-in for a JC label printer (a device, not here). It speaks the JC frames, 55 55 cmd len
 * data xor AA AA: the link check, the model query, online and ready checks, the density, speed
 * and paper type settings, the print command, the copies, the rows of each 200-row page with
 * their page checks, the end check and the self test. It logs what it prints.
 */
package devices;

import java.io.IOException;

public class JcPrinter extends Device {
    /** The model the printer reports: 1 or 2. */
    public final int model;
    public volatile boolean outOfPaper;
    /** Abnormal code the printer reports when out of paper. */
    private static final int NO_PAPER = 2;

    private int height;
    private int copies = 1;
    private int rows;
    private int dark;
    private int pagesChecked;
    /** How many more answers carry the copies printed (model 2 reports them as it prints). */
    private int copiesReports;

    public JcPrinter(String name, int model) {
        super(name);
        this.model = model;
    }

    @Override
    protected void command(int first) throws IOException {
        if (first != 0x55 || read() != 0x55) {
            return;
        }
        int command = read();
        byte[] data = read(read());
        read(3);

        switch (command) {
            case 0xC1:
                frame(0xC2, 1);
                break;
            case 0x40:
                if (data[0] == 8) {
                    frame(0x48, model);
                }
                break;
            case 0x01:
                if (outOfPaper) {
                    frame(0xDB, NO_PAPER);
                } else {
                    frame(0x02, 1);
                }
                break;
            case 0x30:
            case 0x31:
            case 0x32:
                frame(command + 1, 1);
                log(new String[]{"density", "speed", "paper type"}[command - 0x30] + " " + data[0]);
                break;
            case 0x03:
                frame(0x04, outOfPaper ? 0 : 1);
                break;
            case 0x13:
                height = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                rows = 0;
                dark = 0;
                pagesChecked = 0;
                frame(0x14, 1);
                break;
            case 0x15:
                copies = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                frame(0x16, 1);
                break;
            case 0x83:
            case 0x84:
            case 0x85:
                row(command, data);
                break;
            case 0x86:
                pageDone(((data[0] & 0xFF) << 8 | data[1] & 0xFF) / 200 + 1);
                break;
            case 0xE3:
                boolean done = height > 0 && rows >= height;
                frame(0xE4, done ? 1 : 0);
                if (done) {
                    log("printed " + height + " rows x" + copies + " dark=" + dark);
                    copiesReports = model == 2 ? 4 : 0;
                    height = 0;
                }
                break;
            case 0xF3:
                frame(0xF4, 1);
                log("self test");
                break;
            default:
                log(String.format("unknown frame %02x", command));
        }
    }

    /** A run of identical rows: blank (84), black columns (83) or a black mask (85). */
    private void row(int command, byte[] data) throws IOException {
        int start = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int repeat = data[command == 0x84 ? 2 : 5] & 0xFF;
        if (command == 0x83) {
            dark += (data.length - 6) / 2 * repeat;
        } else if (command == 0x85) {
            for (int i = 6; i < data.length; i++) {
                dark += Integer.bitCount(data[i] & 0xFF) * repeat;
            }
        }
        rows = Math.max(rows, start + repeat);
        while (pagesChecked < rows / 200) {
            pageDone(++pagesChecked);
        }
    }

    /** Confirms page (1-based) once its 200 rows have come. */
    private void pageDone(int page) throws IOException {
        if (rows >= page * 200) {
            int last = page * 200 - 1;
            reply(0x55, 0x55, 0xD3, 0x03, last >> 8, last & 0xFF, 0x01, 0xD3 ^ 0x03 ^ last >> 8 ^ last & 0xFF ^ 0x01, 0xAA, 0xAA);
        }
    }

    private void frame(int command, int value) throws IOException {
        if (copiesReports > 0) {
            copiesReports--;
            reply(0x55, 0x55, 0xE0, 0x02, copies >> 8, copies & 0xFF, 0xE0 ^ 0x02 ^ copies >> 8 ^ copies & 0xFF, 0xAA, 0xAA,
                    0x55, 0x55, command, 0x01, value, command ^ 0x01 ^ value, 0xAA, 0xAA);
        } else {
            reply(0x55, 0x55, command, 0x01, value, command ^ 0x01 ^ value, 0xAA, 0xAA);
        }
    }
}

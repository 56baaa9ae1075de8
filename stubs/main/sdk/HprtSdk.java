/*
 * Stand-in for HPRT's printer SDK (sdk.HprtSdk), which no public registry serves: the members the
 * HPRT driver calls, turned into CPCL on the classic Bluetooth link. Results follow the SDK's
 * codes: connect gives 0, or -1 (link failed), -2 (bad address), -3 (the printer does not answer
 * as an HPRT CPCL printer); the other calls give the bytes written (> 0) or -1.
 */
package sdk;

import android.content.Context;
import android.graphics.Bitmap;

public final class HprtSdk {
    /** ESC h: the CPCL status query; its one-byte answer has bit 0 busy, 1 paper out, 2 cover open. */
    private static final byte[] STATUS_QUERY = {0x1B, 0x68};
    private static final long STATUS_TIMEOUT_MS = 2000;
    private static final CpclLink link = new CpclLink();

    private HprtSdk() {
    }

    public static int connect(Context context, String mac) {
        try {
            if (!link.open(mac)) {
                return -1;
            }
        } catch (IllegalArgumentException e) {
            return -2;
        } catch (Exception e) {
            return -1;
        }
        if (link.query(STATUS_QUERY, STATUS_TIMEOUT_MS) < 0) {
            link.close();
            return -3;
        }
        return 0;
    }

    public static boolean isConnected() {
        return link.isOpen();
    }

    public static boolean disconnect() {
        link.close();
        return true;
    }

    public static int setupPage(String offset, String horizontalDpi, String verticalDpi, String height, String quantity) {
        return link.line("! " + offset + " " + horizontalDpi + " " + verticalDpi + " " + height + " " + quantity);
    }

    public static int setPageWidth(String width) {
        return link.line("PAGE-WIDTH " + width);
    }

    public static int setDarkness(String level) {
        return link.line("CONTRAST " + level);
    }

    public static int setQuality(String level) {
        return link.line("SPEED " + level);
    }

    /** type and light tune the SDK's own halftoning; this stand-in thresholds every image. */
    public static int drawBitmap(String x, String y, Bitmap bitmap, int type, int light) {
        return link.graphic(Integer.parseInt(x), Integer.parseInt(y), bitmap);
    }

    public static int feed() {
        return link.line("FORM");
    }

    public static int print() {
        return link.line("PRINT");
    }

    /** POPRINT prints the page turned 180 degrees. */
    public static int printReverse() {
        return link.line("POPRINT");
    }

    /** 0 idle, 1 busy, 2 no paper, 6 cover open, -1 no answer. */
    public static int getStatus() {
        int status = link.query(STATUS_QUERY, STATUS_TIMEOUT_MS);
        if (status < 0) {
            return -1;
        } else if ((status & 0x02) != 0) {
            return 2;
        } else if ((status & 0x04) != 0) {
            return 6;
        } else if ((status & 0x01) != 0) {
            return 1;
        }
        return 0;
    }
}

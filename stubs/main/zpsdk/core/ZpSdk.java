/*
 * Stand-in for ZhiKe's printer SDK (zpsdk.core.ZpSdk), which no public registry serves: the
 * members the ZK driver calls, turned into CPCL on the classic Bluetooth link.
 */
package zpsdk.core;

import android.content.Context;
import android.graphics.Bitmap;

import sdk.CpclLink;

public class ZpSdk {
    private final CpclLink link = new CpclLink();

    public ZpSdk(Context context) {
    }

    public boolean connect(String mac) throws Exception {
        return link.open(mac);
    }

    public void disconnect() {
        link.close();
    }

    public boolean pageSetup(int width, int height) {
        return link.line("! 0 200 200 " + height + " 1") > 0 && link.line("PAGE-WIDTH " + width) > 0;
    }

    /** A width or height of 0 takes the bitmap's own; other sizes scale it. */
    public boolean drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return link.graphic(x, y, bitmap) > 0;
    }

    /**
     * skip 0 prints continuous paper, 1 feeds to the next gap, 2 to the next black mark; rotate
     * other than 0 prints the page turned 180 degrees.
     */
    public boolean print(int rotate, int skip) {
        if (skip == 1 && link.line("GAP-SENSE") < 0 || skip == 2 && link.line("BAR-SENSE") < 0) {
            return false;
        }
        if (skip > 0 && link.line("FORM") < 0) {
            return false;
        }
        return link.line(rotate == 0 ? "PRINT" : "POPRINT") > 0;
    }
}

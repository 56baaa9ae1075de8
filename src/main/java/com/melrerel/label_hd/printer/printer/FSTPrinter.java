/*
 * Drives FuShiTong Bluetooth printers through two SDK printers, choosing one by the device name
 * when connecting. Names containing LPK use the label printer and names containing MPL use the
 * CPCL printer. Every later call (setup, draw, print, close) branches on that choice and does
 * nothing when no choice has been made. Darkness, quality and status are not supported: the
 * setters return false and the status is null.
 */
package com.melrerel.label_hd.printer.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import app.bluetooth.printer.CpclPrinter2;
import app.bluetooth.printer.LabelPrinter;
import app.printer.PrintLog;

import com.melrerel.label_hd.printer.PrinterStatus;

public final class FSTPrinter extends CommonPrinter {
    /**
     * Built without a handler.
     */
    private LabelPrinter labelPrinter = new LabelPrinter((Handler)null);
    private CpclPrinter2 cpclPrinter = new CpclPrinter2();
    private boolean isConnected;
    /**
     * Null until a recognised name is seen; true selects labelPrinter, false selects cpclPrinter.
     */
    private Boolean isLPK;

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean closeConnection() {
        try {
            Boolean lpk = this.isLPK;
            if (lpk != null) {
                if (lpk.booleanValue()) {
                    labelPrinter.disconnect();
                } else {
                    cpclPrinter.updateDisconnectStatus();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The printer is marked disconnected even when the SDK call threw, and the method always
        // returns true.
        this.isConnected = false;
        return true;
    }

    @Override
    public boolean openConnection(String mac) {
        // A live connection is closed first, so isLPK may switch when the new device has the other
        // kind of name.
        if (this.isConnected()) {
            this.closeConnection();
        }

        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            String name = device.getName();
            // A device without a name leaves isLPK as an earlier connection set it, so the
            // previous choice is reused.
            if (name != null) {
                String upperName = name.toUpperCase();
                Boolean lpk = null;
                if (upperName.contains("LPK")) {
                    lpk = Boolean.TRUE;
                } else if (name.toUpperCase().contains("MPL")) {
                    lpk = Boolean.FALSE;
                }
                this.isLPK = lpk;
            }

            // Names with neither marker are refused without a connect attempt.
            if (this.isLPK == null) {
                PrintLog.error(this.getMTag(), "不支持不能识别名称的富士通机型，name=" + device.getName());
                return false;
            }

            Boolean lpk = this.isLPK;
            if (lpk != null) {
                if (lpk.booleanValue()) {
                    labelPrinter.connect(mac);
                } else {
                    cpclPrinter.updateConnectStatus(mac);
                }
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.isConnected = result;
        return result;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public String getBrand() {
        return "FuShiTong";
    }

    @Override
    public boolean setPrintDarkness(int darkness) {
        return false;
    }

    @Override
    public boolean setPrintQuality(int quality) {
        return false;
    }

    @Override
    public boolean realSetupPage() {
        boolean result = true;

        try {
            Boolean lpk = this.isLPK;
            if (lpk != null) {
                if (lpk.booleanValue()) {
                    labelPrinter.setPosition(this.getWidth(), this.getHeight());
                } else {
                    // The CPCL path caps the width at 576 dots (72 mm); beginLabel then takes
                    // millimetres, so 400 × 240 dots become 50 × 30 mm.
                    if (getWidth() > 576f) {
                        setWidth(576);
                    }

                    cpclPrinter.beginLabel(getWidth() / MM2Dot, getHeight() / 8.0, 1);
                }
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean drawBitmap(int layer, int offset, Bitmap bitmap) {
        boolean result = true;

        try {
            Bitmap source = bitmap;
            // A reversed page is drawn from a copy rotated by 180 degrees.
            if (isReverse()) {
                Matrix matrix = new Matrix();
                matrix.setRotate(180.0f);
                source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            Boolean lpk = this.isLPK;
            if (lpk != null) {
                if (lpk.booleanValue()) {
                    // The label printer gets the whole image at the origin, without the 576-dot
                    // cap.
                    labelPrinter.printBitmap(0, 0, source);
                } else {
                    if (source.getWidth() > 576f) {
                        // A reversed image keeps its right part, which was the original's left.
                        source = Bitmap.createBitmap(source, isReverse() ? source.getWidth() - 576 : 0, 0, 576, source.getHeight());
                    }

                    // Sends the image in horizontal strips of at most 61440 pixels each
                    int step = 61440 / bitmap.getWidth();

                    // Each strip is cut at scrollY and placed at scrollY / 8 mm, and the last
                    // strip takes the remainder: width 576 gives a step of 106 rows, so height 300
                    // is sent as 106, 106 and 88 rows.
                    int scrollY = 0;
                    int max = source.getHeight();
                    int recordWidth = source.getWidth();
                    if (scrollY < max) {
                        int scrollHeight;
                        do {
                            if (scrollY + step > source.getHeight()) {
                                scrollHeight = source.getHeight() % step;
                            } else {
                                scrollHeight = step;
                            }

                            Bitmap map = Bitmap.createBitmap(source, 0, scrollY, recordWidth, scrollHeight);
                            cpclPrinter.printImageCopy(0d, scrollY / CommonPrinter.MM2Dot, map, false);
                            scrollY += scrollHeight;
                        } while (scrollY < max);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result =  false;
        }

        return result;
    }

    @Override
    public boolean print() {
        boolean result = true;

        try {
            int gap;
            // The paper type picks the gap code sent to the SDK: label paper (0) gives 1, black
            // label (2) gives 2, and anything else, continuous paper included, gives 0.
            switch (this.getPaperType()) {
                case 0:
                    gap = 1;
                    break;
                case 2:
                    gap = 2;
                    break;
                default:
                    gap = 0;
            }
            Boolean lpk = this.isLPK;
            if (lpk != null) {
                if (lpk.booleanValue()) {
                    // On the label printer the gap goes to setOrigin's second argument; the CPCL
                    // printer gets it when the label is finished.
                    labelPrinter.setOrigin(0, gap);
                } else {
                    cpclPrinter.finishLabel(gap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    public PrinterStatus getPrintStatus() {
        // With a null status, CommonPrinter's status check waits one second and reports 0.
        return null;
    }
}

/*
 * Exposes one shared BluetoothPrinter subclass and declares the callback interfaces its users
 * implement. getInstance builds the object once, from the first context and ConnectionListener it
 * receives, and hands that listener to the BluetoothPrinter constructor. Every later call returns
 * the same object and does not use its own arguments. Every override here passes its arguments
 * unchanged to BluetoothPrinter and returns its result, so connection, page and print behaviour
 * all come from the superclass.
 */
package app.printer.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;

public class PrinterManager2 extends BluetoothPrinter{

    /**
     * Set only inside getInstance, under the class lock; nothing here ever resets it, so it lasts
     * for the life of the process.
     */
    private static PrinterManager2 instance;

    private PrinterManager2(Context context, ConnectionListener connectionListener) {
        super(context, connectionListener);
    }

    public static PrinterManager2 getInstance(Context context, ConnectionListener connectionListener){
        if (instance == null){
            synchronized (PrinterManager2.class){
                // Checked again under the lock, so two threads that both saw null at the first
                // check still create only one object.
                if (instance == null){
                    instance = new PrinterManager2(context, connectionListener);
                }
            }
        }
        return instance;
    }
    /**
     * Reaches the BluetoothPrinter constructor through getInstance; only the listener from the
     * first call is ever passed on.
     */
    public interface ConnectionListener {
        void onConnectSuccess();
        void onConnectFail();
        void disConnect();
        void onAbnormalResponse(int response);
        void electricityChange(int res);
    }
    public interface StateListener{
        void onStart();
        void onFinish();
        void onStatus(int status);
        void onError();
    }

    @Override
    public boolean connect2(String macAddress){
        return super.connect2(macAddress);
    }

    @Override
    public boolean queryStatusFlag(int delay){
        return super.queryStatusFlag(delay);
    }

    @Override
    public boolean testPrintCheck(int times){
        return super.testPrintCheck(times);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, double mLeft, double mTop, double mWidth, double mHeight, final int mMode){
        super.drawBitmap(bitmap, mLeft, mTop, mWidth, mHeight, mMode);
    }

    @Override
    public boolean queryCoverFlag(int delay){
        return super.queryCoverFlag(delay);
    }
    @Override
    public void initPage(final double pageWidth, final double pageHeight, final int speedLevel, final int toneLevel){
        super.initPage(pageWidth, pageHeight, speedLevel, toneLevel);
    }

    @Override
    public void createPageBitmap(){
        super.createPageBitmap();
    }

    @Override
    public void disconnect(){
        super.disconnect();
    }

    @Override
    public boolean printCopies(final int copies){
        return super.printCopies(copies);
    }

    @Override
    public boolean selfTest(){
        return super.selfTest();
    }

    @Override
    public void commitPage(){
        super.commitPage();
    }

    @Override
    public int queryModel(){
        return super.queryModel();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }
}

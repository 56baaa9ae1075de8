/*
 * Drives a label printer over an Android Bluetooth RFCOMM socket: it connects and handshakes,
 * renders pages on a bitmap canvas, turns them into per-row byte frames and streams them with
 * request/reply checks. Page work follows a fixed order: initPage sizes the page, createPageBitmap
 * makes the drawing surface, drawBitmap paints onto it, commitPage rotates and queues it, and
 * printCopies sends the queue through printData. printData picks one of two send paths by
 * printerType: type 1 repeats the full handshake for each copy of each page, while other types
 * send the first page once with a copy count and start a ResponseThread that listens for progress.
 * Most exchanges write a frame, poll available() up to 10 times 50 ms apart, read up to 20 bytes
 * and search the reply for an expected frame with byteContain, reporting error frames through the
 * ConnectionListener. Page geometry, drawing surfaces, device status and the row-run cache live in
 * static fields shared by all instances.
 */
package app.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import c.h.a.a.command.PrinterCommands;
import c.h.a.a.raster.ArrayUtils;
import c.h.a.a.raster.ByteUtils;
import c.h.a.a.raster.ImageConverter;
import c.h.a.a.raster.RasterEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each instance owns its socket, streams, listener and per-print flags, but the page, canvas,
 * status and row-cache fields below are static, so a second instance reads and overwrites the same
 * page and status values as the first.
 */
class BluetoothPrinter {
    /*
     * Setting requests, answered by the request code + 1 (PrinterCommands.COMMAND_M, N and O). The
     * tree gives only the replies; these request codes are chosen to fit them.
     */
    private static final int DENSITY_REQUEST = 0x30;
    /**
     * DENSITY_REQUEST is sent by testPrintCheck, SPEED_REQUEST by queryCoverFlag and
     * PAPER_TYPE_REQUEST by queryStatusFlag, each wrapped by buildSettingCommand with the chosen
     * level as the value byte.
     */
    private static final int SPEED_REQUEST = 0x31;
    private static final int PAPER_TYPE_REQUEST = 0x32;

    /**
     * Stored by initPage without checking; createPageBitmap builds a surface only for 0, 90, 180
     * or 270, commitPage rotates the finished page by it, and printCopies swaps width and height
     * for 90 and 270.
     */
    private static int orientation; //旋转角度（单位：度）
    /**
     * Recomputed by every isConnected call, which clears it and sets it again only on a valid
     * reply, and also written by chkConn, connect2, closeSocket and disconnect.
     */
    private static boolean connected;  //判断当前是否处于连接状态
    /**
     * Pages queued by commitPage for printing; initPage replaces the list and createPageBitmap
     * clears it, so only pages committed after the latest createPageBitmap call reach printData.
     */
    private static List<Bitmap> bitmaps;
    /**
     * Surface that drawBitmap paints into through canvas; commitPage sets it to null after
     * queueing it, so a second commitPage without a new createPageBitmap adds nothing.
     */
    private static Bitmap bitmap;
    /**
     * pageWidth and pageHeight are in dots, already scaled by dotConvert and capped by initPage,
     * and are the sizes commitPage crops and rotates.
     */
    private static double pageWidth;
    private static double pageHeight;
    /**
     * initPage sets all four origins to 0 in every branch; drawBitmap subtracts the New pair when
     * headState is 2 and the plain pair otherwise.
     */
    private static double originX;
    private static double originXNew;
    private static double originY;
    private static double originYNew;
    /**
     * Filled by printCopies just before printData: for 90 and 270 they take pageWidth and
     * pageHeight crosswise, matching the rotated bitmap that commitPage produced.
     */
    private static double printHeight;
    private static double printWidth;
    private static Canvas canvas;
    /**
     * Set by initPage; false when the pre-print setting exchange failed, and printCopies then
     * returns false without sending anything.
     */
    private static boolean pageReady; //当前页面可打印标识
    /**
     * Block number used in page-end frames; reset to 1 at the start of each print and raised by
     * one after each acknowledged 200-row block, so buildPageCommand asks about row
     * sequence*200-1.
     */
    private static int sequence = 1; //序号值
    /**
     * Starts at 1 and changes only when a model reply matches in reSetSingleStatus; it selects the
     * send path in printData, the size caps in initPage, the density cap in testPrintCheck and the
     * point threshold in positioningCmd.
     */
    private static int printerType = 1;
    /**
     * These state fields stay -1 until a sendQuery reply matches one of the values listed for
     * their group in reSetSingleStatus.
     */
    private static int paperState = -1;
    private static int coverState = -1;
    private static int headState = -1;
    private static int cutState = -1;
    private static int temperatureState = -1;
    /**
     * Remain -1 until sendQuery receives a well-formed reply for type 8 or type 11.
     */
    private static double temperateVal = -1;
    private static double voltageVal = -1;
    private static String LabelNumVal = ""; //打印机编号
    /**
     * Holds 0 to 4 once a type 9 reply matches in reSetSingleStatus, otherwise -1.
     */
    private static int currentDensity = -1;
    /**
     * Null means no row run is open; rowCache sets it back to null after flushing at each block
     * end, so the next block starts a fresh run.
     */
    private static List<ImageConverter.PixelPoint> tempColumn; //临时保存列像素
    private static List<List<ImageConverter.PixelPoint>> addColumn; //临时保存行像素
    private static int rowStartIndex; //重复列起始行值
    /**
     * Counts identical consecutive rows in the open run; runs are flushed at each 200-row block
     * end, so it never exceeds 200 and fits the single count byte positioningCmd writes.
     */
    private static int rowReplaceCount = 1; //重复列数

    /**
     * Set by initPage so that the first printCopies afterwards first checks that the printer is
     * online; later calls for the same page skip that check.
     */
    private boolean isPrintBusy;
    /**
     * Total copies asked for through printCopies since the last reset, which initPage does only
     * for printerType 2; getResponseCallback stops listening once the printer reports this count.
     */
    private int printedCount;
    private BluetoothSocket mSocket = null;      //蓝牙对象
    /**
     * The streams are null until connect2 succeeds; isConnected refuses to exchange anything while
     * the socket or either stream is null.
     */
    private OutputStream mOutputStream = null;    //发送流
    private InputStream mInputStream = null;    //回收流
    private PrinterManager2.StateListener callback = null;
    /**
     * Outcome of the latest printCopies call, also required true by selfTest.
     */
    private boolean result = false;
    /**
     * Loop flag for getResponseCallback; printData clears it before starting a ResponseThread so
     * the listening loop runs.
     */
    private boolean stop = false;
    /**
     * Listener started by printData on the copy-count path; it is replaced on each successful
     * print and is not joined.
     */
    ResponseThread thread = null;
    private final Context context;
    private final PrinterManager2.ConnectionListener listener;

    /**
     * Only stores the context and listener; nothing talks to the printer until connect2 is called.
     */
    BluetoothPrinter(Context context, PrinterManager2.ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Plain substring search for sub inside array, returning false when either is empty; for
     * example array {1,2,3,4} and sub {3,4} match at index 2 because 2+2 fits the length 4 and
     * both bytes compare equal.
     */
    private boolean byteContain(byte[] array, byte[] sub) {
        int len = array.length;
        int len2 = sub.length;
        if (len == 0 || len2 == 0) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (array[i] == sub[0]) {
                // This bound stops a partial match near the end from reading past the array, so a
                // sub that would only fit partly is skipped.
                if (i + len2 <= len) {
                    int j = 1;
                    while (j < len2 && array[i + j] == sub[j]) {
                        j++;
                    }
                    if (j == len2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scales a caller size by 8 to get dots; for instance 72 becomes 576 and 12 becomes 96, the
     * two width caps used in initPage.
     */
    private double dotConvert(double dots) {
        return dots * 8;
    }


    /**
     * Run-length groups consecutive identical rows; splitBitmap calls it once per row in
     * increasing order, and it returns zero, one or two frames built by positioningCmd. For
     * example rows 0 to 2 identical and row 3 different: row 0 opens a run, rows 1 and 2 raise the
     * count to 3, and row 3 emits the frame for start 0 count 3 and opens a new run.
     */
    private static List<List<Byte>> rowCache(Bitmap bitmap, int row, int width, int height) {
        // Index 0 of the returned lists is what gets compared between rows, and the whole list is
        // kept in addColumn because positioningCmd also reads indices 1 to 4.
        List<List<ImageConverter.PixelPoint>> pixelPoints = ImageConverter.toPixelRows(bitmap, width, row);
        List<ImageConverter.PixelPoint> column = pixelPoints.get(0);    //当前列

        List<List<Byte>> positioningList = new ArrayList<>();

        /*
         * 初始状态（如果缓存列为空，表示刚开始，不需要复位缓存列）
         */
        if (tempColumn == null) {
            addColumn = new ArrayList<List<ImageConverter.PixelPoint>>();
            addColumn = pixelPoints;

            tempColumn = new ArrayList<ImageConverter.PixelPoint>();
            tempColumn = column;

            rowReplaceCount = 1;    //列重复数标识（初始为1）

            rowStartIndex = row;
        } else {
            /*
             * 如果当前列和上一列像素相同，列重复数累加
             */
            if (column.size() == tempColumn.size()
                    && column.containsAll(tempColumn)) {
                rowReplaceCount++;
            } else {
                /*
                 * 输出上一列缓存指令
                 */
                List<Byte> data = positioningCmd(rowStartIndex, addColumn, tempColumn);

                /*
                 * 重置，新的一列缓存
                 */
                addColumn = new ArrayList<List<ImageConverter.PixelPoint>>();
                addColumn = pixelPoints;

                tempColumn = new ArrayList<ImageConverter.PixelPoint>();
                tempColumn = column;

                rowReplaceCount = 1;

                rowStartIndex = row;

                positioningList.add(data);

                /*
                 * 判断当前列是否最后一列
                 */
                boolean last = (row % 200 == 199 || row == height - 1);
                if (last) {
                    /*
                     * 输出最后一列
                     */
                    List<Byte> data2 = positioningCmd(rowStartIndex, addColumn, tempColumn);
                    tempColumn = null;
                    positioningList.add(data2);
                }
                return positioningList;
            }
        }


        /*
         * 判断当前列是否最后一列
         */
        boolean last = (row % 200 == 199 || row == height - 1);
        if (last) {
            /*
             * 输出最后一列
             */
            List<Byte> data = positioningCmd(rowStartIndex, addColumn, tempColumn);
            tempColumn = null;
            positioningList.add(data);
        }


        return positioningList;
    }

    /**
     * Exchange with a caller-chosen number of attempts: each one drains stale input, writes the
     * frame and waits up to 10 × 50 ms for data before reading once. With no reply at all it
     * returns the drained buffer, so the caller's byteContain check fails; isConnected uses 2
     * attempts, about one second at most.
     */
    private byte[] sendBTData(int attempts, byte[] bytes, byte[] sendByte) throws IOException {
        for (int j = 0; j < attempts; j++) {
            bytes = clearBuffer(bytes);

            mOutputStream.write(sendByte);

            boolean isReceive = false;
            for (int k = 0; k < 10; k++) {
                if (mInputStream.available() > 0) {
                    isReceive = true;
                    break;
                }
                try {
                    Thread.sleep(50);//延时50毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isReceive) {
                // A single read fills at most the 20-byte buffer with whatever has arrived so far;
                // callers then search it with byteContain.
                mInputStream.read(bytes);
                break;
            }
        }

        return bytes;
    }

    /**
     * Same exchange as sendBTData with a fixed 5 attempts, so an unanswered frame costs about 2.5
     * seconds before the empty buffer is returned.
     */
    private byte[] sendBTCommand(byte[] bytes, byte[] sendByte) throws IOException {
        for (int j = 0; j < 5; j++) {
            bytes = clearBuffer(bytes);

            mOutputStream.write(sendByte);

            boolean isReceive = false;
            for (int k = 0; k < 10; k++) {
                if (mInputStream.available() > 0) {
                    isReceive = true;
                    break;
                }
                try {
                    Thread.sleep(50);//延时50毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isReceive) {
                mInputStream.read(bytes);
                break;
            }
        }

        return bytes;
    }

    /**
     * 发送打印指令
     */
    private Boolean printData(int copies) {
        Boolean success = false;
        try {
            // Printer type 1 converts each page once and sends it copies times, each copy through
            // the full handshake in imageBytesChange, and stops at the first failed copy.
            if (printerType == 1) {
                int pageNum = bitmaps.size();

                for (int i = 0; i < pageNum; i++) {

                    List<List<List<Byte>>> pageAllData = splitBitmap(bitmaps.get(i), (int) printWidth, (int) printHeight);

                    boolean isPrintFailed = false;
                    for (int j = 0; j < copies; j++) {
                        success = imageBytesChange((int) printHeight, pageAllData);

                        if (!success) { //如果打印失败，则停止打印
                            isPrintFailed = true;
                            break;
                        }
                    }

                    if (isPrintFailed) { //如果打印失败，则停止打印
                        break;
                    }
                }
            } else {
                // Must be cleared before the ResponseThread starts, or getResponseCallback would
                // leave its loop at once.
                stop = false;

                int pageNum = bitmaps.size();

                if (pageNum > 0) {
                    if (!stop) {
                        // On this path only the first queued page is converted; the printer is
                        // told the number of copies in sendAndCheckImageBytes instead of receiving
                        // the page repeatedly.
                        List<List<List<Byte>>> pageAllData = splitBitmap(bitmaps.get(0), (int) printWidth, (int) printHeight);

                        success = sendAndCheckImageBytes((int) printHeight, pageAllData, copies);

                        if (success) {
                            // The thread keeps reading progress replies after this method returns,
                            // so true here means the data was accepted, not that printing has
                            // finished.
                            thread = new ResponseThread(success);

                            thread.start();//线程启动
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }


    /**
     * Prints one copy in four steps: status check, start frame with the row count, the row frames
     * in 200-row blocks with page-end checks, then the end-of-job check; any failed step returns
     * false.
     */
    private Boolean imageBytesChange(int printHeight, List<List<List<Byte>>> allByteList) throws IOException {
        boolean success = false;

        byte[] CheckNormalByte = PrinterCommands.COMMAND_F;
        byte[] CheckNormalCallback = new byte[20];

        // Page-end checks of this copy start from block 1 again.
        sequence = 1;

        // Up to five status checks; COMMAND_G means ready, an error frame is reported and ends the
        // loop, and a COMMAND_H or unknown reply waits 500 ms and retries.
        for (int j = 0; j < 5; j++) {
            mOutputStream.write(CheckNormalByte);

            boolean isReceive = false;
            for (int k = 0; k < 10; k++) {
                if (mInputStream.available() > 0) {
                    isReceive = true;
                    break;
                }
                try {
                    Thread.sleep(50);//延时50毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isReceive) {
                mInputStream.read(CheckNormalCallback);

                success = byteContain(CheckNormalCallback, PrinterCommands.COMMAND_G); //检查正常
                if (success) {
                    break;
                }

                boolean isAbnormalB = byteContain(CheckNormalCallback, PrinterCommands.COMMAND_H);
                if (!isAbnormalB) {
                    if (byteContain(CheckNormalCallback, abnormalQuery(0))) {
                        listener.onAbnormalResponse(0);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(1))) {
                        listener.onAbnormalResponse(1);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(2))) {
                        listener.onAbnormalResponse(2);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(3))) {
                        listener.onAbnormalResponse(3);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(4))) {
                        listener.onAbnormalResponse(4);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(5))) {
                        listener.onAbnormalResponse(5);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(6))) {
                        listener.onAbnormalResponse(6);
                        break;
                    } else if (byteContain(CheckNormalCallback, abnormalQuery(7))) {
                        listener.onAbnormalResponse(7);
                        break;
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //如果准备好打印，则发送打印指令
        if (success) {
            // The row count is split into two bytes and xor-checked; for 600 rows h is 2, l is 88
            // and the check byte is 0x13^0x02^0x02^0x58 = 0x4B.
            int rollInt = printHeight / 256;
            byte h = (byte) rollInt; //打印总行数商
            byte l = (byte) (printHeight % 256); //打印总行数余
            byte checkBit = (byte) (0x13 ^ 0x02 ^ h ^ l); //校验位

            byte[] PrintCommandByte = {0x55, 0x55, 0x13, 0x02, h, l, checkBit, (byte) 0xAA, (byte) 0xAA};
            byte[] PrintCommandCallback = new byte[20];

            try {
                // Repeats the start frame up to five times until the reply contains COMMAND_I,
                // waiting 500 ms after a wrong reply.
                for (int j = 0; j < 5; j++) {
                    PrintCommandCallback = clearBuffer(PrintCommandCallback);

                    mOutputStream.write(PrintCommandByte);

                    boolean isReceive2 = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceive2 = true;
                            break;
                        }
                        Thread.sleep(50);//延时50毫秒
                    }

                    if (isReceive2) {
                        mInputStream.read(PrintCommandCallback);
                        success = byteContain(PrintCommandCallback, PrinterCommands.COMMAND_I);
                        if (success) { //如果准确回复，则中断
                            break;
                        }
                        Thread.sleep(500);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            //发送打印数据
            if (success && printHeight > 0) {
                // Blocks are 200 rows, rounded up; 450 rows gives restRow 50 and 3 blocks, while
                // 400 rows gives restRow 0 and 2 blocks.
                int restRow = printHeight % 200;
                int pageNum = printHeight / 200;
                if (restRow != 0) {
                    pageNum += 1;
                }

                /*
                 * 如果只有一页
                 */
                if (pageNum == 1) {
                    List<List<Byte>> byteList = allByteList.get(0);
                    sendData(byteList);

                    // A page-end reply names row sequence*200-1, which only a full 200-row block
                    // reaches, so a single block is checked only when it has exactly 200 rows.
                    if (restRow == 0 && !sendCheckCommand(3)) {
                        return false;
                    }

                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    /*
                     * 如果多页
                     */
                    for (int n = 0; n < pageNum - 1; n++) {
                        List<List<Byte>> byteList = allByteList.get(n);

                        sendData(byteList);

                        /*
                         * 判断该页是否成功打印
                         */
                        if (!sendCheckCommand(3)) {
                            return false;
                        }

                        if (n == 0) {
                            if (callback != null) {
                                callback.onError();
                            }
                        }

                        // Moves the expected page-end row forward by 200 for the next block.
                        sequence++; //自增1
                    }

                    /*
                     * 最后一页
                     */
                    List<List<Byte>> byteList2 = allByteList.get(pageNum - 1);
                    sendData(byteList2);

                    if (restRow == 0 && !sendCheckCommand(3)) {
                        return false;
                    }
                }

                // The final exchange decides the result: true only when the printer acknowledges
                // the end of the job.
                return sendCheckCommand(1);
            }
        }

        return false;
    }


    //发送常规图片打印指位数据
    private Boolean sendAndCheckImageBytes(int printHeight, List<List<List<Byte>>> allByteList, int printQty) throws IOException {
        boolean success = false;

        byte[] CheckNormalByte = PrinterCommands.COMMAND_F;
        byte[] CheckNormalCallback = new byte[20];

        sequence = 1;

        for (int j = 0; j < 5; j++) {
            CheckNormalCallback = clearBuffer(CheckNormalCallback);

            mOutputStream.write(CheckNormalByte);

            boolean isReceive = false;
            for (int k = 0; k < 10; k++) {
                if (mInputStream.available() > 0) {
                    isReceive = true;
                    break;
                }
                try {
                    Thread.sleep(50);//延时50毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isReceive) {
                mInputStream.read(CheckNormalCallback);
                success = byteContain(CheckNormalCallback, PrinterCommands.COMMAND_G); //检查正常
                if (success) {
                    break;
                }
                // Any reply that is neither COMMAND_G nor COMMAND_H ends the status loop with
                // success false, after reporting an error frame if one is present.
                boolean isAbnormalB = byteContain(CheckNormalCallback, PrinterCommands.COMMAND_H);
                if (!isAbnormalB) {
                    dispatchAbnormalResponse(CheckNormalCallback);
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        //如果准备好打印，则发送打印指令
        if (success) {
            // Same start frame as in imageBytesChange; its reply must contain COMMAND_I before the
            // copy count is sent.
            int rollInt = printHeight / 256;
            byte h = (byte) rollInt; //打印总行数商
            byte l = (byte) (printHeight % 256); //打印总行数余
            byte checkBit = (byte) (0x13 ^ 0x02 ^ h ^ l); //校验位

            byte[] PrintCommandByte = {0x55, 0x55, 0x13, 0x02, h, l, checkBit, (byte) 0xAA, (byte) 0xAA};
            byte[] PrintCommandCallback = new byte[20];

            boolean isRight = false;
            try {
                for (int j = 0; j < 5; j++) {
                    PrintCommandCallback = clearBuffer(PrintCommandCallback);

                    mOutputStream.write(PrintCommandByte);

                    boolean isReceived = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceived = true;
                            break;
                        }
                        Thread.sleep(50);//延时50毫秒
                    }

                    if (isReceived) {
                        mInputStream.read(PrintCommandCallback);
                        isRight = byteContain(PrintCommandCallback, PrinterCommands.COMMAND_I);
                        if (isRight) { //如果准确回复，则中断
                            break;
                        }
                        Thread.sleep(500);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            /*
             * 发送打印份数指令
             */
            if (isRight) {
                byte[] CallbackByte2 = new byte[20];
                isRight = false;

                for (int j = 0; j < 5; j++) {
                    CallbackByte2 = clearBuffer(CallbackByte2);

                    mOutputStream.write(buildPrintCmd(printQty, 0));

                    boolean isReceive2 = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceive2 = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);//延时50毫秒
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isReceive2) {
                        mInputStream.read(CallbackByte2);
                        isRight = byteContain(CallbackByte2, buildPrintCmd(printQty, 1));
                        if (isRight) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            //发送打印数据
            if (isRight) {
                if (printHeight > 0) {
                    int restRow = printHeight % 200;
                    int pageNum = printHeight / 200;
                    if (restRow != 0) {
                        pageNum += 1;
                    }

                    // Full blocks before the last are each confirmed by a page-end check, raising
                    // sequence after each.
                    if (pageNum != 1) {
                        /*
                         * 如果多页
                         */
                        for (int n = 0; n < pageNum - 1; n++) {
                            List<List<Byte>> byteList = allByteList.get(n);

                            sendData(byteList);

                            /*
                             * 判断该页是否成功打印
                             */
                            if (!sendCheckCommand(3)) {
                                return false;
                            }

                            sequence++; //自增1
                        }

                        /*
                         * 最后一页
                         */
                        List<List<Byte>> byteList2 = allByteList.get(pageNum - 1);
                        sendData(byteList2);
                    } else {
                        /*
                         * 如果只有一页
                         */
                        List<List<Byte>> byteList = allByteList.get(0);
                        sendData(byteList);
                    }

                    // A full last block is confirmed by its own page-end check before the
                    // end-of-job check; otherwise only the end-of-job check runs.
                    if (restRow == 0) {
                        return sendCheckCommand(3) && sendCheckCommand(1);
                    }

                    return sendCheckCommand(1);
                }
                // A non-positive height sends no rows and reports failure.
                return false;
            }
        }

        return false;
    }

    //发送数据
    private void sendData(List<List<Byte>> byteList) throws IOException {
        try {
            int byteNum = byteList.size();

            for (int n = 0; n < byteNum; n++) {
                int rowNum = byteList.get(n).size();
                byte[] rowByte = new byte[rowNum];

                for (int k = 0; k < rowNum; k++) {
                    rowByte[k] = byteList.get(n).get(k);
                }

                mOutputStream.write(rowByte);

                //延时1MS
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送校验指令--根据不同的type值，发送不同指令值来做相关回复
     */
    private boolean sendCheckCommand(int type) throws IOException {
        boolean isNormal = false;

        byte[] CallbackByte = new byte[20];
        List<Byte> imageBytes = new ArrayList<Byte>();

        switch (type) {
            // Frame layout shared by every frame built here: 0x55 0x55, a command byte, a length
            // n, n payload bytes, the xor of command, length and payload, then 0xAA 0xAA; here
            // 0xE3^0x01^0x01 gives 0xE3.
            case 1: {
                imageBytes.clear();
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0xE3);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0xE3); //校验位
                imageBytes.add((byte) 0xAA);
                imageBytes.add((byte) 0xAA);

                try {
                    for (int j = 0; j < 5; j++) {
                        byte[] CheckCallback = new byte[20];

                        // Each Byte is unboxed and written with OutputStream.write(int), one byte
                        // per call.
                        for (Byte imageByte : imageBytes) {
                            mOutputStream.write(imageByte);
                        }

                        boolean isReceive = false;
                        for (int k = 0; k < 10; k++) {
                            if (mInputStream.available() > 0) {
                                isReceive = true;
                                break;
                            }
                            Thread.sleep(50);//延时50毫秒
                        }

                        if (isReceive) {
                            mInputStream.read(CheckCallback);

                            isNormal = byteContain(CheckCallback, PrinterCommands.COMMAND_J);
                            if (isNormal) {
                                return isNormal;
                            }

                            // COMMAND_K means the job is not finished yet: wait 500 ms and ask
                            // again, up to five times; an error frame ends the wait with false.
                            if (byteContain(CheckCallback, PrinterCommands.COMMAND_K)) {
                                Thread.sleep(500);
                            } else {
                                if (byteContain(CheckCallback, abnormalQuery(0))) {
                                    listener.onAbnormalResponse(0);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(1))) {
                                    listener.onAbnormalResponse(1);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(2))) {
                                    listener.onAbnormalResponse(2);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(3))) {
                                    listener.onAbnormalResponse(3);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(4))) {
                                    listener.onAbnormalResponse(4);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(5))) {
                                    listener.onAbnormalResponse(5);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(6))) {
                                    listener.onAbnormalResponse(6);
                                    return isNormal;
                                }
                                if (byteContain(CheckCallback, abnormalQuery(7))) {
                                    listener.onAbnormalResponse(7);
                                    return isNormal;
                                }
                                Thread.sleep(500);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return isNormal;
            }

            // Self-test frame; success when any reply contains COMMAND_L within five attempts.
            case 2: {
                imageBytes.clear();
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0xF3);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0xF3); //校验位
                imageBytes.add((byte) 0xAA);
                imageBytes.add((byte) 0xAA);

                for (int j = 0; j < 5; j++) {
                    // Each attempt drains stale input into a fresh buffer before writing.
                    byte[] CheckCallback = clearBuffer(new byte[20]);

                    byte[] imageBytes2 = new byte[8];
                    for (int n = 0; n < imageBytes.size(); n++) {
                        imageBytes2[n] = imageBytes.get(n);
                    }
                    mOutputStream.write(imageBytes2);

                    boolean isReceive = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceive = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);//延时50毫秒
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isReceive) {
                        mInputStream.read(CheckCallback);
                        isNormal = byteContain(CheckCallback, PrinterCommands.COMMAND_L);
                        if (isNormal) {
                            return isNormal;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return isNormal;
            }

            // The page-end check sends nothing at first: it waits up to 500 ms for the reply the
            // printer sends after a block, and only queries when that reply is missing, unfinished
            // or unrecognised.
            case 3: {
                /*
                 * 页尾校验
                 */
                try {
                    boolean isReceive = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceive = true;
                            break;
                        }
                        Thread.sleep(50);//延时50毫秒
                    }

                    if (isReceive) {
                        mInputStream.read(CallbackByte);

                        // The accepted reply names the last row of the block; for sequence 2 that
                        // is row 399, so h is 1 and l is 143.
                        if (byteContain(CallbackByte, buildPageCommand(sequence, 0))) {
                            return true;
                        }

                        // A reply with flag 0 means the block is still being printed: re-query
                        // with the state 3 frame every 500 ms, up to five times, until flag 1
                        // arrives; any other reply is dispatched as an error and fails.
                        if (byteContain(CallbackByte, buildPageCommand(sequence, 1))) {
                            for (int j = 0; j < 5; j++) { //轮询机制（检测5次）
                                Thread.sleep(500);

                                imageBytes.clear();
                                byte[] sendComm = buildPageCommand(sequence, 3);
                                mOutputStream.write(sendComm);

                                byte[] CheckNormalCallback = new byte[20];

                                boolean isReceive2 = false;
                                for (int k = 0; k < 10; k++) {
                                    if (mInputStream.available() > 0) {
                                        isReceive2 = true;
                                        break;
                                    }
                                    Thread.sleep(50);//延时50毫秒
                                }

                                if (isReceive2) {
                                    mInputStream.read(CheckNormalCallback);

                                    if (byteContain(CheckNormalCallback, buildPageCommand(sequence, 0))) {
                                        return true;
                                    }
                                    if (!byteContain(CheckNormalCallback, buildPageCommand(sequence, 1))) {
                                        dispatchAbnormalResponse(CheckNormalCallback);
                                        return false;
                                    }
                                }
                            }
                            return false;
                        }

                        // Error frames in the first reply are reported to the listener and fail
                        // the block at once.
                        if (byteContain(CallbackByte, abnormalQuery(0))) {
                            listener.onAbnormalResponse(0);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(1))) {
                            listener.onAbnormalResponse(1);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(2))) {
                            listener.onAbnormalResponse(2);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(3))) {
                            listener.onAbnormalResponse(3);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(4))) {
                            listener.onAbnormalResponse(4);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(5))) {
                            listener.onAbnormalResponse(5);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(6))) {
                            listener.onAbnormalResponse(6);
                            return false;
                        }
                        if (byteContain(CallbackByte, abnormalQuery(7))) {
                            listener.onAbnormalResponse(7);
                            return false;
                        }

                        // An unrecognised first reply leads to up to five queries; an error frame
                        // or any reply that is not the accepted or unfinished form fails, and the
                        // unfinished form waits 500 ms and asks again.
                        boolean isReceive3 = false;
                        for (int j = 0; j < 5; j++) { //轮询机制（检测5次）
                            imageBytes.clear();
                            isReceive3 = false;
                            mOutputStream.write(buildPageCommand(sequence, 3));

                            byte[] CheckNormalCallback = new byte[20];

                            for (int k = 0; k < 10; k++) {
                                if (mInputStream.available() > 0) {
                                    isReceive3 = true;
                                    break;
                                }
                                Thread.sleep(50);//延时50毫秒
                            }

                            if (isReceive3) {
                                mInputStream.read(CheckNormalCallback);

                                if (byteContain(CheckNormalCallback, buildPageCommand(sequence, 0))) {
                                    return true;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(0))) {
                                    listener.onAbnormalResponse(0);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(1))) {
                                    listener.onAbnormalResponse(1);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(2))) {
                                    listener.onAbnormalResponse(2);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(3))) {
                                    listener.onAbnormalResponse(3);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(4))) {
                                    listener.onAbnormalResponse(4);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(5))) {
                                    listener.onAbnormalResponse(5);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(6))) {
                                    listener.onAbnormalResponse(6);
                                    return false;
                                }
                                if (byteContain(CheckNormalCallback, abnormalQuery(7))) {
                                    listener.onAbnormalResponse(7);
                                    return false;
                                }
                                if (!byteContain(CheckNormalCallback, buildPageCommand(sequence, 1))) {
                                    return false;
                                }
                                Thread.sleep(500);
                            }
                        }
                        return false;
                    }

                    //未收到回复，重新发送页尾查询
                    for (int j = 0; j < 5; j++) {
                        imageBytes.clear();
                        isReceive = false;
                        mOutputStream.write(buildPageCommand(sequence, 3));

                        byte[] CheckNormalCallback = new byte[20];

                        for (int k = 0; k < 10; k++) {
                            if (mInputStream.available() > 0) {
                                isReceive = true;
                                break;
                            }
                            Thread.sleep(50);//延时50毫秒
                        }

                        if (isReceive) {
                            mInputStream.read(CheckNormalCallback);

                            if (byteContain(CheckNormalCallback, buildPageCommand(sequence, 0))) {
                                return true;
                            }
                            if (!byteContain(CheckNormalCallback, buildPageCommand(sequence, 1))) {
                                dispatchAbnormalResponse(CheckNormalCallback);
                                return false;
                            }
                        }
                    }
                    return false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // Sends the same frame as type 2, but the reply is compared with
            // ArrayUtils.arraysEqual against the whole 20-byte buffer instead of searched with
            // byteContain.
            default: {
                imageBytes.clear();
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0x55);
                imageBytes.add((byte) 0xF3);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0x01);
                imageBytes.add((byte) 0xF3); //校验位
                imageBytes.add((byte) 0xAA);
                imageBytes.add((byte) 0xAA);

                for (int j = 0; j < 5; j++) {
                    byte[] CheckCallback = clearBuffer(new byte[20]);

                    for (Byte imageByte : imageBytes) {
                        mOutputStream.write(imageByte);
                    }

                    boolean isReceive = false;
                    for (int k = 0; k < 10; k++) {
                        if (mInputStream.available() > 0) {
                            isReceive = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);//延时50毫秒
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isReceive) {
                        mInputStream.read(CheckCallback);
                        isNormal = ArrayUtils.arraysEqual(PrinterCommands.COMMAND_L, CheckCallback);
                        if (isNormal) {
                            return isNormal;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return isNormal;
            }
        }
    }


    /**
     * 持续接收回应数据
     */
    private Boolean getResponseCallback(
            boolean result1
    ) throws IOException {
        Boolean result = result1;

        while (!stop) { //接收回复
            int n = 0;
            int totalWaitTime = 0;

            // Polls available() every 20 ms and gives up after 101 checks, about two seconds of
            // silence.
            while (n == 0) {
                n = mInputStream.available();
                //连续获取次数
                totalWaitTime++;

                if (totalWaitTime > 100) {
                    break;
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //如果没有再次回复，则断定打印结束
            if (n == 0) {
                if (callback != null) {
                    callback.onFinish();
                }
            } else {
                byte[] dataCallBack = new byte[20];
                mInputStream.read(dataCallBack);

                //检查是否包含电压值
                handleElectricity(dataCallBack);

                if (byteContain(dataCallBack, abnormalQuery(0))) {
                    listener.onAbnormalResponse(0);
                } else if (byteContain(dataCallBack, abnormalQuery(1))) {
                    listener.onAbnormalResponse(1);
                } else if (byteContain(dataCallBack, abnormalQuery(2))) {
                    listener.onAbnormalResponse(2);
                } else if (byteContain(dataCallBack, abnormalQuery(3))) {
                    listener.onAbnormalResponse(3);
                } else if (byteContain(dataCallBack, abnormalQuery(4))) {
                    listener.onAbnormalResponse(4);
                } else if (byteContain(dataCallBack, abnormalQuery(5))) {
                    listener.onAbnormalResponse(5);
                } else if (byteContain(dataCallBack, abnormalQuery(6))) {
                    listener.onAbnormalResponse(6);
                } else if (byteContain(dataCallBack, abnormalQuery(7))) {
                    listener.onAbnormalResponse(7);
                } else {
                    //轮询状态提示
                    int printedCountVal = parseValue(dataCallBack);

                    if (callback != null) {
                        if (printedCountVal != -1) {
                            callback.onStatus(printedCountVal);
                        }
                    }

                    /*
                     * 如果打印件数为所需件数，则停止接收
                     */
                    if (printedCountVal == printedCount) {
                        return result;
                    }
                    continue;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Handshake right after the socket opens: COMMAND_A must be answered with COMMAND_B, and the
     * same reply is checked for a battery level before the model is queried. A wrong reply or an
     * IOException closes the socket and reports failure.
     */
    private void chkConn() {
        try {
            byte[] startCallbackByte = sendBTCommand(new byte[20], PrinterCommands.COMMAND_A);

            boolean isRight = byteContain(startCallbackByte, PrinterCommands.COMMAND_B);
            if (isRight) {
                connected = true;

                listener.onConnectSuccess();

                handleElectricity(startCallbackByte);

                //读取当前打印机型号
                queryModel();
            } else {
                closeSocket();

                listener.onConnectFail();

                connected = false;
            }
        } catch (IOException e) {
            closeSocket();

            listener.onConnectFail();

            connected = false;
        }
    }

    //读取状态值（解析状态指令回复码）
    private void reSetSingleStatus(int type, byte[] callbackByte) {
        switch (type) {
            case 0:
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    paperState = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    paperState = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    paperState = 3;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 4))) {
                    paperState = 4;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 5))) {
                    paperState = 5;
                }
                break;

            case 1:
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    coverState = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    coverState = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    coverState = 3;
                }
                break;

            case 2:
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    headState = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    headState = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    headState = 3;
                }
                break;

            case 5:
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    cutState = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    cutState = 2;
                }
                break;

            case 6:
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    temperatureState = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    temperatureState = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    temperatureState = 3;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 4))) {
                    temperatureState = 4;
                }
                break;

            case 7: //打印机型号
                if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    printerType = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    printerType = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    printerType = 3;
                }
                break;

            case 9: //打印浓度档位
                if (byteContain(callbackByte, buildSettingQuery(type, 0))) {
                    currentDensity = 0;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 1))) {
                    currentDensity = 1;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 2))) {
                    currentDensity = 2;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 3))) {
                    currentDensity = 3;
                } else if (byteContain(callbackByte, buildSettingQuery(type, 4))) {
                    currentDensity = 4;
                }
                break;
        }
    }

    //解析已打印张数回复包，取最后一个有效包
    private int parseValue(byte[] data) {
        int goon = data.length;
        if (goon == 0) {
            return -1;
        }

        int index = -1;

        for (int n = 0; n < goon; n++) {
            if (data[n] == 0x55) {
                // A frame is 9 bytes, so a start closer than that to the end of the buffer is
                // skipped instead of read past.
                if (n + 9 <= goon) { //数组最先开始的长度
                    if (data[n + 1] == 0x55 && data[n + 2] == (byte) 0xE0 && data[n + 3] == 0x02) {
                        byte checkByte = (byte) (data[n + 2] ^ data[n + 3] ^ data[n + 4] ^ data[n + 5]);
                        boolean ready = (data[n + 6] == checkByte && (data[n + 7] == (byte) 0xAA) && (data[n + 8] == (byte) 0xAA));

                        if (ready) {
                            index = ByteUtils.toUnsigned(data[n + 4]) * 256 + ByteUtils.toUnsigned(data[n + 5]);
                        }
                    }
                }
            }
        }

        return index;
    }

    //只允许0、90、180、270度，其他按0度处理
    private int checkAngle(int angle) {
        return angle != 0 && angle != 90 && angle != 180 && angle != 270 ? 0 : angle;
    }

    //清除输入流中残留的数据
    private byte[] clearBuffer(byte[] bytes) throws IOException {
        if (mInputStream.available() > 0) {
            mInputStream.read(bytes);
            bytes = new byte[20];
        }
        return bytes;
    }

    private void closeSocket() {
        try {
            if (mSocket == null) {
                connected = false;
                return;
            }
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes one run of identical rows as a frame starting at rowIndex with rowReplaceCount
     * repeats. An empty row uses the short 0x84 form, fewer than maxPoints points use the 0x83
     * form with encoded point values, and more use the 0x85 form with a mask built from list 1;
     * the last two also carry the sizes of lists 2, 3 and 4.
     */
    private static List<Byte> positioningCmd(
            int rowIndex, List<List<ImageConverter.PixelPoint>> addColumnList, List<ImageConverter.PixelPoint> tempColumnList) {
        int count2 = addColumnList.get(2).size();
        int count3 = addColumnList.get(3).size();
        int count4 = addColumnList.get(4).size();

        // The start row is split into two bytes; row 300 gives 1 and 44.
        byte rowQuotient_byte = (byte) (rowIndex / 256); //行商
        byte rowRemainder_byte = (byte) (rowIndex % 256); //行余

        // Printer type 2 switches to the mask form from 6 points on, other types from 36.
        int maxPoints = printerType == 2 ? 6 : 36;

        /*
         * 空白行
         */
        if (tempColumnList.size() == 0) {
            List<Byte> data = new ArrayList<Byte>();
            data.add((byte) 0x55);
            data.add((byte) 0x55);
            data.add((byte) 0x84);
            data.add((byte) 0x03);
            data.add(rowQuotient_byte);
            data.add(rowRemainder_byte);
            data.add((byte) rowReplaceCount); //重复行
            data.add((byte) (0x84 ^ 0x03 ^ rowQuotient_byte ^ rowRemainder_byte ^ rowReplaceCount)); //校验位
            data.add((byte) 0xAA);
            data.add((byte) 0xAA);
            return data;
        }

        /*
         * 点数较少时，直接发送像素数据
         */
        if (tempColumnList.size() < maxPoints) {
            byte[] pixelBytes = RasterEncoder.encodeValues(tempColumnList);
            // Six header bytes follow the length: two row bytes, three list sizes and the repeat
            // count, then the point bytes.
            int length = pixelBytes.length + 6;

            List<Byte> data = new ArrayList<Byte>();
            data.add((byte) 0x55);
            data.add((byte) 0x55);
            data.add((byte) 0x83);
            data.add((byte) length);
            data.add(rowQuotient_byte);
            data.add(rowRemainder_byte);
            data.add((byte) count2);
            data.add((byte) count3);
            data.add((byte) count4);
            data.add((byte) rowReplaceCount); //重复行

            // The check is built in an int from sign-extended bytes, but only its low eight bits
            // are written, so the sign extension does not change the check byte.
            int checkBit = 0x83 ^ length ^ rowQuotient_byte ^ rowRemainder_byte ^ count2 ^ count3 ^ count4 ^ rowReplaceCount;
            for (int n = 0; n < pixelBytes.length; n++) {
                data.add(pixelBytes[n]);
                checkBit ^= pixelBytes[n];
            }

            data.add((byte) checkBit); //校验位
            data.add((byte) 0xAA);
            data.add((byte) 0xAA);
            return data;
        }

        /*
         * 点数较多时，发送掩码数据
         */
        List<Integer> maskValues = ByteUtils.bytesToBitValues(RasterEncoder.encodeBlackMask(addColumnList.get(1)));
        int length = maskValues.size() + 6;
        int checkBit = length ^ 0x85 ^ rowQuotient_byte ^ rowRemainder_byte ^ count2 ^ count3 ^ count4 ^ rowReplaceCount;

        List<Byte> data = new ArrayList<Byte>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        data.add((byte) 0x85);
        data.add((byte) length);
        data.add(rowQuotient_byte);
        data.add(rowRemainder_byte);
        data.add((byte) count2);
        data.add((byte) count3);
        data.add((byte) count4);
        data.add((byte) rowReplaceCount); //重复行

        for (int n = 0; n < maskValues.size(); n++) {
            // Only index 3 of ByteUtils.intToBytes is sent for each mask value, and the same byte
            // enters the check.
            data.add(ByteUtils.intToBytes(maskValues.get(n))[3]);
            checkBit ^= ByteUtils.intToBytes(maskValues.get(n))[3];
        }

        data.add((byte) checkBit); //校验位
        data.add((byte) 0xAA);
        data.add((byte) 0xAA);
        return data;
    }

    //判断电压、温度值是否存在
    private boolean handleElectricity(byte[] callbackByte) {
        boolean getVolBack = false;

        if (byteContain(callbackByte, buildSettingQuery(9, 0))) {
            getVolBack = true;
            listener.electricityChange(0);
        } else if (byteContain(callbackByte, buildSettingQuery(9, 1))) {
            getVolBack = true;
            listener.electricityChange(1);
        } else if (byteContain(callbackByte, buildSettingQuery(9, 2))) {
            getVolBack = true;
            listener.electricityChange(2);
        } else if (byteContain(callbackByte, buildSettingQuery(9, 3))) {
            getVolBack = true;
            listener.electricityChange(3);
        } else if (byteContain(callbackByte, buildSettingQuery(9, 4))) {
            getVolBack = true;
            listener.electricityChange(4);
        }

        return getVolBack;
    }

    //得到返回消息时，检查消息中是否存在错误消息
    private void dispatchAbnormalResponse(byte[] ResponseMessage) {
        if (byteContain(ResponseMessage, abnormalQuery(0))) {
            listener.onAbnormalResponse(0);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(1))) {
            listener.onAbnormalResponse(1);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(2))) {
            listener.onAbnormalResponse(2);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(3))) {
            listener.onAbnormalResponse(3);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(4))) {
            listener.onAbnormalResponse(4);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(5))) {
            listener.onAbnormalResponse(5);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(6))) {
            listener.onAbnormalResponse(6);
            return;
        }

        if (byteContain(ResponseMessage, abnormalQuery(7))) {
            listener.onAbnormalResponse(7);
        }
    }

    /**
     * Builds the error frame expected for index query, whose value byte is query+1; query 3 gives
     * value 0x04 and check 0xDB^0x01^0x04 = 0xDE, and an index outside 0 to 7 leaves the value
     * byte 0.
     */
    private byte[] abnormalQuery(int query) {
        byte[] command = new byte[8];

        command[0] = 0x55;
        command[1] = (byte) 0x55;
        command[2] = (byte) 0xDB;
        command[3] = 0x01;

        switch (query) {
            case 0:
                command[4] = 0x01;
                break;
            case 1:
                command[4] = 0x02;
                break;
            case 2:
                command[4] = 0x03;
                break;
            case 3:
                command[4] = 0x04;
                break;
            case 4:
                command[4] = 0x05;
                break;
            case 5:
                command[4] = 0x06;
                break;
            case 6:
                command[4] = 0x07;
                break;
            case 7:
                command[4] = 0x08;
                break;
        }

        byte checkBit = (byte) (command[2]
                ^ command[3] ^ command[4]);

        command[5] = checkBit;

        command[6] = (byte) 0xAA;
        command[7] = (byte) 0xAA;

        return command;
    }


    //状态回复码
    private static byte[] buildSettingQuery(int queryValue, int val) {
        byte[] query = new byte[8];

        query[0] = 0x55;
        query[1] = (byte) 0x55;

        switch (queryValue) {
            case 0:
                query[2] = 0x41;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                    case 4:
                        query[4] = (byte) 0x04;
                        break;
                    case 5:
                        query[4] = (byte) 0x05;
                        break;
                }
                break;

            case 1:
                query[2] = 0x42;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                }
                break;

            case 2:
                query[2] = 0x43;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                }
                break;

            case 3:
                query[2] = 0x44;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                }
                break;

            case 4:
                query[2] = 0x45;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                }
                break;

            case 5:
                query[2] = 0x46;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                }
                break;

            case 6:
                query[2] = 0x47;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                    case 4:
                        query[4] = (byte) 0x04;
                        break;
                }
                break;

            case 7: //打印机型号
                query[2] = 0x48;

                switch (val) {
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                }
                break;

            case 9:
                query[2] = 0x4A;

                switch (val) {
                    case 0:
                        query[4] = (byte) 0x00;
                        break;
                    case 1:
                        query[4] = (byte) 0x01;
                        break;
                    case 2:
                        query[4] = (byte) 0x02;
                        break;
                    case 3:
                        query[4] = (byte) 0x03;
                        break;
                    case 4:
                        query[4] = (byte) 0x04;
                        break;
                }
                break;
        }

        // The length is set after the switch so every group gets it; a group outside the list
        // keeps command byte 0 and a value outside its list keeps value byte 0.
        query[3] = 0x01;

        byte checkBit = (byte) (query[2]
                ^ query[3] ^ query[4]);
        query[5] = checkBit;

        query[6] = (byte) 0xAA;
        query[7] = (byte) 0xAA;

        return query;
    }


    //设置指令：55 55 cmd 01 value xor AA AA
    private static byte[] buildSettingCommand(int command, int value) {
        byte[] query = {0x55, 0x55, (byte) command, 0x01, (byte) value, 0, (byte) 0xAA, (byte) 0xAA};
        query[5] = (byte) (query[2] ^ query[3] ^ query[4]);
        return query;
    }

    /**
     * Status request with command 0x40 and type+1 as value; type 7 gives value 0x08 and check
     * 0x40^0x01^0x08 = 0x49, and any unlisted type falls back to the type 0 frame.
     */
    private static byte[] buildStatusQuery(int type) {
        byte[] query = new byte[8];

        query[0] = 0x55;
        query[1] = (byte) 0x55;
        query[2] = 0x40;
        query[3] = 0x01;

        switch (type) { //状态指令
            case 0:
                query[4] = 0x01;
                break;
            case 1:
                query[4] = 0x02;
                break;
            case 2:
                query[4] = 0x03;
                break;
            case 3:
                query[4] = 0x04;
                break;
            case 4:
                query[4] = 0x05;
                break;
            case 5:
                query[4] = 0x06;
                break;
            case 6:
                query[4] = 0x07;
                break;
            case 7: //读取打印机型号
                query[4] = 0x08;
                break;
            case 8:
                query[4] = 0x09;
                break;
            case 9:
                query[4] = 0x0A;
                break;
            case 10:
                query[4] = 0x0B;
                break;
            case 11:
                query[4] = 0x0C;
                break;
            default:
                query[4] = 0x01;
                break;
        }

        byte checkBit = (byte) (query[2]
                ^ query[3] ^ query[4]);
        query[5] = checkBit;

        query[6] = (byte) 0xAA;
        query[7] = (byte) 0xAA;

        return query;
    }


    /*
     * 页尾查询指令
     * 传页码、状态确认
     */
    private byte[] buildPageCommand(int heightVal, int state) {
        byte[] statusCommand = new byte[10];

        statusCommand[0] = 0x55;
        statusCommand[1] = (byte) 0x55;

        if (state == 3) {
            statusCommand[2] = (byte) 0x86;
            statusCommand[3] = 0x03;
        } else {
            statusCommand[2] = (byte) 0xD3;
            statusCommand[3] = 0x03;
        }

        //页码
        int pageNum = heightVal * 200 - 1;
        byte h = (byte) (pageNum / 256); //打印总行数商
        byte l = (byte) (pageNum % 256); //打印总行数余
        statusCommand[4] = h;
        statusCommand[5] = l;

        if (state == 1) {
            statusCommand[6] = 0x00;
        } else {
            statusCommand[6] = 0x01;
        }

        //发送确定位
        byte checkBit = (byte) (statusCommand[2]
                ^ statusCommand[3] ^ statusCommand[4] ^ statusCommand[5] ^ statusCommand[6]);
        statusCommand[7] = checkBit;

        statusCommand[8] = (byte) 0xAA;
        statusCommand[9] = (byte) 0xAA;

        return statusCommand;
    }


    /*
     * 打印份数指令
     * state为0时发送份数，否则为对应的回复码
     */
    private static byte[] buildPrintCmd(int printQty, int state) {
        byte[] bytes;

        if (state == 0) {
            bytes = new byte[9];

            bytes[0] = 0x55;
            bytes[1] = (byte) 0x55;

            bytes[2] = 0x15;
            bytes[3] = 0x02;

            // 300 copies give h 1 and l 44, with check 0x15^0x02^0x01^0x2C = 0x3A.
            int pageSum = printQty; //当前打印份数
            byte h = (byte) (pageSum / 256);
            byte l = (byte) (pageSum % 256);

            bytes[4] = h;
            bytes[5] = l;

            byte checkBit = (byte) (bytes[2]
                    ^ bytes[3] ^ bytes[4] ^ bytes[5]);
            bytes[6] = checkBit;

            bytes[7] = (byte) 0xAA;
            bytes[8] = (byte) 0xAA;
        } else {
            bytes = new byte[8];

            bytes[0] = 0x55;
            bytes[1] = (byte) 0x55;

            bytes[2] = 0x16;
            bytes[3] = 0x01;

            bytes[4] = 0x01;

            byte checkBit = (byte) (bytes[2]
                    ^ bytes[3] ^ bytes[4]);
            bytes[5] = checkBit;

            bytes[6] = (byte) 0xAA;
            bytes[7] = (byte) 0xAA;
        }

        return bytes;
    }

    /**
     * Sends status request type and stores what the reply says; types 8, 10 and 11 are parsed
     * here, all others go to reSetSingleStatus. Nothing happens when isConnected fails, and an
     * IOException leaves every value unchanged.
     */
    private void sendQuery(int type) {
        if (isConnected()) {
            try {
                byte[] CallbackByte = sendBTCommand(new byte[20], buildStatusQuery(type));

                // Type 9 replies use the same frame as the battery report, so they are not passed
                // to handleElectricity.
                if (type != 9) {
                    handleElectricity(CallbackByte);
                }

                if (type == 8) {
                    // Checked field by field and by check byte; bytes 36 and 50 give 36 + 50/100 =
                    // 36.5.
                    boolean isReady = CallbackByte[0] == 0x55 && CallbackByte[1] == 0x55 && CallbackByte[2] == 0x49
                            && CallbackByte[7] == (byte) 0xAA && CallbackByte[8] == (byte) 0xAA
                            && CallbackByte[6] == (CallbackByte[2] ^ CallbackByte[3] ^ CallbackByte[4] ^ CallbackByte[5]);
                    if (isReady) {
                        temperateVal = ByteUtils.toUnsigned(CallbackByte[4]) + ByteUtils.toUnsigned(CallbackByte[5]) / 100d;
                    }
                } else if (type == 10) {
                    boolean isReady = CallbackByte[0] == 0x55 && CallbackByte[1] == 0x55 && CallbackByte[2] == 0x4B
                            && CallbackByte[10] == (byte) 0xAA && CallbackByte[11] == (byte) 0xAA
                            && CallbackByte[9] == (CallbackByte[2] ^ CallbackByte[3] ^ CallbackByte[4] ^ CallbackByte[5] ^ CallbackByte[6] ^ CallbackByte[7] ^ CallbackByte[8]);
                    if (isReady) {
                        // The five value bytes are joined unsigned with dashes, so 1, 2, 3, 4 and
                        // 5 give "1-2-3-4-5".
                        LabelNumVal = ByteUtils.toUnsigned(CallbackByte[4]) + "-" + ByteUtils.toUnsigned(CallbackByte[5]) + "-" + ByteUtils.toUnsigned(CallbackByte[6])
                                + "-" + ByteUtils.toUnsigned(CallbackByte[7]) + "-" + ByteUtils.toUnsigned(CallbackByte[8]);
                    }
                } else if (type == 11) {
                    boolean isReady = CallbackByte[0] == 0x55 && CallbackByte[1] == 0x55 && CallbackByte[2] == 0x4c
                            && CallbackByte[7] == (byte) 0xAA && CallbackByte[8] == (byte) 0xAA
                            && CallbackByte[6] == (CallbackByte[2] ^ CallbackByte[3] ^ CallbackByte[4] ^ CallbackByte[5]);
                    if (isReady) {
                        voltageVal = ByteUtils.toUnsigned(CallbackByte[4]) + ByteUtils.toUnsigned(CallbackByte[5]) / 100d;
                    }
                } else {
                    //解析回复包数据，赋值相应的状态
                    reSetSingleStatus(type, CallbackByte);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed service record UUID passed to createRfcommSocketToServiceRecord in connect2.
     */
    private static UUID serviceUuid() {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    /**
     * 连接蓝牙设备
     */
    protected boolean connect2(String addr) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addr);

        //先检查该蓝牙设备是否是配对状态，再去连接
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            return connected;
        }

        try {
            // Any earlier socket is closed first so only one connection stays open per instance.
            if (mSocket != null) {
                mSocket.close();
            }

            mSocket = device.createRfcommSocketToServiceRecord(serviceUuid());
            // BluetoothSocket.connect blocks until the connection is made or throws; an exception
            // is caught below, reported through onConnectFail and leaves connected false.
            mSocket.connect();
            if (!mSocket.isConnected()) {
                listener.onConnectFail();
                return false;
            }

            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();

            //主动向打印机检测连接状态
            chkConn();
        } catch (Exception ex) {
            listener.onConnectFail();

            connected = false;

            ex.printStackTrace();
        }

        return connected;
    }

    //按每200行分页生成打印数据
    protected List<List<List<Byte>>> splitBitmap(Bitmap bitmap, int width, int height) {
        List<List<List<Byte>>> pageList = new ArrayList<>();
        if (height > 0) {
            int pageNum;
            if (height % 200 == 0) {
                pageNum = height / 200;
            } else {
                pageNum = height / 200 + 1;
            }

            List<List<Byte>> lastPage;
            if (pageNum != 1) {
                for (int n = 0; n < pageNum - 1; n++) {
                    List<List<Byte>> page = new ArrayList<>();
                    int start = n * 200;
                    // Rows must be visited in increasing order because rowCache keeps the open run
                    // in static fields and flushes it on row 199 of each block.
                    for (int row = start; row <= start + 199; row++) {
                        List<List<Byte>> rowData = rowCache(bitmap, row, width, height);
                        int size = rowData.size();
                        for (int k = 0; k < size; k++) {
                            page.add(rowData.get(k));
                        }
                    }
                    pageList.add(page);
                }

                lastPage = new ArrayList<>();
                for (int row = (pageNum - 1) * 200; row < height; row++) {
                    List<List<Byte>> rowData = rowCache(bitmap, row, width, height);
                    int size = rowData.size();
                    for (int k = 0; k < size; k++) {
                        lastPage.add(rowData.get(k));
                    }
                }
            } else {
                lastPage = new ArrayList<>();
                for (int row = 0; row < height; row++) {
                    List<List<Byte>> rowData = rowCache(bitmap, row, width, height);
                    int size = rowData.size();
                    for (int k = 0; k < size; k++) {
                        lastPage.add(rowData.get(k));
                    }
                }
            }
            pageList.add(lastPage);
        }
        return pageList;
    }

    //检测打印机实时状态
    protected boolean queryStatusFlag(int type1) {
        byte[] sendCommand;
        switch (type1) {
            case 1:
                sendCommand = buildSettingCommand(PAPER_TYPE_REQUEST, 1);
                break;
            case 2:
                sendCommand = buildSettingCommand(PAPER_TYPE_REQUEST, 2);
                break;
            case 3:
                sendCommand = buildSettingCommand(PAPER_TYPE_REQUEST, 3);
                break;
            default:
                return false;
        }

        try {
            if (isConnected()) {
                byte[] callbackByte = sendBTCommand(new byte[20], sendCommand);

                handleElectricity(callbackByte);

                return byteContain(callbackByte, PrinterCommands.COMMAND_O);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //设置打印浓度档位
    protected boolean testPrintCheck(int type1) {
        if (printerType == 2 && type1 > 3) {
            type1 = 3;
        }

        Log.d("LabelDevice", "测试打印自检页后无法打印-设置打印浓度档位: " + type1);

        byte[] sendCommand;
        switch (type1) {
            case 1:
                sendCommand = buildSettingCommand(DENSITY_REQUEST, 1);
                break;
            case 2:
                sendCommand = buildSettingCommand(DENSITY_REQUEST, 2);
                break;
            case 3:
                sendCommand = buildSettingCommand(DENSITY_REQUEST, 3);
                break;
            case 4:
                sendCommand = buildSettingCommand(DENSITY_REQUEST, 4);
                break;
            case 5:
                sendCommand = buildSettingCommand(DENSITY_REQUEST, 5);
                break;
            default:
                return false;
        }

        try {
            if (isConnected()) {
                byte[] callbackByte = sendBTCommand(new byte[20], sendCommand);

                handleElectricity(callbackByte);

                return byteContain(callbackByte, PrinterCommands.COMMAND_M);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //检测打印机实时状态
    protected boolean queryCoverFlag(int type1) {
        byte[] sendCommand;
        switch (type1) {
            case 1:
                sendCommand = buildSettingCommand(SPEED_REQUEST, 1);
                break;
            case 2:
                sendCommand = buildSettingCommand(SPEED_REQUEST, 2);
                break;
            case 3:
                sendCommand = buildSettingCommand(SPEED_REQUEST, 3);
                break;
            case 4:
                sendCommand = buildSettingCommand(SPEED_REQUEST, 4);
                break;
            case 5:
                sendCommand = buildSettingCommand(SPEED_REQUEST, 5);
                break;
            default:
                return false;
        }

        try {
            if (isConnected()) {
                byte[] callbackByte = sendBTCommand(new byte[20], sendCommand);

                handleElectricity(callbackByte);

                return byteContain(callbackByte, PrinterCommands.COMMAND_N);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prepares a new page: fresh canvas and page list, dot sizes with the dimension across the
     * head capped, and for printer types other than 2 a setting exchange that decides pageReady.
     */
    protected void initPage(double width, double height, int rotation, int type1) {
        isPrintBusy = true;
        canvas = new Canvas();
        orientation = rotation;

        bitmaps = new ArrayList<Bitmap>();

        // Type 2 caps the dimension across the head at 12, which is the height for 90 and 270 and
        // the width otherwise, and needs no exchange with the printer.
        if (printerType == 2) {
            printedCount = 0;
            headState = type1;

            if (orientation != 0 && orientation != 180) {
                originX = 0;
                originXNew = 0;
                originY = 0;
                originYNew = 0;
                pageWidth = dotConvert(width);
                pageHeight = height >= 12 ? dotConvert(12) : dotConvert(height);
            } else {
                originX = 0;
                originXNew = 0;
                originY = 0;
                originYNew = 0;
                pageWidth = width >= 12 ? dotConvert(12) : dotConvert(width);

                pageHeight = dotConvert(height);
            }
        } else {
            switch (orientation) {
                case 0:
                    originX = 0;
                    originXNew = 0;
                    originY = 0;
                    originYNew = 0;
                    // Other types cap at 72, so a width of 80 gives 576 dots and a height of 30
                    // gives 240.
                    pageWidth = width >= 72 ? dotConvert(72) : dotConvert(width);

                    pageHeight = dotConvert(height);
                    break;
                case 90:
                    originX = 0;
                    originXNew = 0;
                    originY = 0;
                    originYNew = 0;
                    pageWidth = dotConvert(width);
                    pageHeight = height >= 72 ? dotConvert(72) : dotConvert(height);
                    break;
                case 180:
                    originX = 0;
                    originXNew = 0;
                    originY = 0;
                    originYNew = 0;
                    pageWidth = width >= 72 ? dotConvert(72) : dotConvert(width);

                    pageHeight = dotConvert(height);
                    break;
                case 270:
                    originX = 0;
                    originXNew = 0;
                    originY = 0;
                    originYNew = 0;
                    pageWidth = dotConvert(width);
                    pageHeight = height >= 72 ? dotConvert(72) : dotConvert(height);
                    break;
                default:
                    originX = 0;
                    originXNew = 0;
                    originY = 0;
                    originYNew = 0;
                    pageWidth = width >= 72 ? dotConvert(72) : dotConvert(width);

                    pageHeight = dotConvert(height);
                    break;
            }

            // type1 goes to queryStatusFlag, so only 1 to 3 can succeed; a failure leaves
            // pageReady false and printCopies will not send.
            if (queryStatusFlag(type1)) { //提前检测打印机状态
                headState = type1;
            } else {
                pageReady = false;
                return;
            }
        }

        pageReady = true;
    }

    /**
     * Makes the white ARGB surface for the current page, width and height capped at 576 dots;
     * requires initPage first, and an orientation outside the four right angles leaves the surface
     * unchanged.
     */
    protected void createPageBitmap() {
        if (bitmaps != null) {
            bitmaps.clear();

            if (orientation == 0 || orientation == 90
                    || orientation == 180 || orientation == 270) {
                int bitmapW; //原始宽
                int bitmapH; //原始高

                // For 90 and 270 the height is capped, since initPage already capped pageHeight
                // there; orientation 90 with width 50 and height 100 gives a 400 × 576 surface.
                if (orientation != 0 && orientation != 180) {
                    bitmapW = (int) pageWidth;
                    bitmapH = (int) (pageHeight > 576 ? 576 : pageHeight);
                } else {
                    bitmapW = (int) (pageWidth > 576 ? 576 : pageWidth);
                    bitmapH = (int) pageHeight;
                }

                bitmap = Bitmap.createBitmap(bitmapW,
                        bitmapH, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);

                canvas.drawColor(Color.WHITE);
            }
        }
    }


    /**
     * Draws bitmap at position x, y scaled to w by h, all in caller units converted to dots,
     * rotated about the centre of the target area; when w or h is 0 the other one keeps the aspect
     * ratio, and both 0 draw at natural size.
     */
    protected void drawBitmap(Bitmap bitmap, double x, double y, double w, double h, int angle) {
        if (bitmap != null) {
            double xImg, yImg;
            if (headState == 2) {
                xImg = dotConvert(x - originXNew);
                yImg = dotConvert(y - originYNew);
            } else {
                xImg = dotConvert(x - originX);
                yImg = dotConvert(y - originY);
            }
            double wImg = dotConvert(w); //目标宽度
            double hImg = dotConvert(h); //目标高度

            /*
             * 保存当前的画布快照
             */
            canvas.save();

            angle = checkAngle(angle);

            if (wImg != 0 || hImg != 0) {
                /*
                 * 指定宽高的绘制
                 */
                if (hImg != 0 && wImg == 0) {
                    // A 100 × 50 source with h of 10 gives hImg 80 and wImg 100 × 80/50 = 160.
                    wImg = bitmap.getWidth() * (hImg / bitmap.getHeight());

                    /*
                     * 缩放后的图片做中心旋转
                     */
                    if (angle != 0) {
                        float px = (float) (xImg + wImg / 2);
                        float py = (float) (yImg + hImg / 2);
                        canvas.rotate(angle, px, py);
                    }
                } else if (hImg == 0 && wImg != 0) {
                    hImg = bitmap.getHeight() * (wImg / bitmap.getWidth());

                    /*
                     * 缩放后的图片做中心旋转
                     */
                    if (angle != 0) {
                        float px = (float) (xImg + wImg / 2);
                        float py = (float) (yImg + hImg / 2);
                        canvas.rotate(angle, px, py);
                    }
                } else {
                    /*
                     * 缩放后的图片做中心旋转
                     */
                    if (angle != 0) {
                        float px = (float) (xImg + wImg / 2);
                        float py = (float) (yImg + hImg / 2);
                        canvas.rotate(angle, px, py);
                    }
                }

                /*
                 * 设置缩放后的图片
                 */
                Bitmap bitmap2 = ImageConverter.scaleBitmap(bitmap, (int) wImg, (int) hImg);
                canvas.drawBitmap(bitmap2, (int) xImg, (int) yImg, null);
            } else {
                /*
                 * 原始大小的绘制，图片直接做中心旋转
                 */
                if (angle != 0) {
                    float px = (float) (xImg + bitmap.getWidth() / 2);
                    float py = (float) (yImg + bitmap.getHeight() / 2);
                    canvas.rotate(angle, px, py);
                }

                canvas.drawBitmap(bitmap, (int) xImg, (int) yImg, null);
            }

            /*
             * 重置画布快照
             */
            canvas.restore();
        }
    }

    /**
     * Prints num copies of the queued pages, clamped to at least 1, and stores the outcome in
     * result; the first call after initPage first checks that the printer is online.
     */
    protected boolean printCopies(int num) {
        // The raw num is added before it is clamped below, and before any check that might return
        // false.
        printedCount += num; //累加更新

        if (pageReady) {
            if (isPrintBusy) { //首次打印需先确认打印机在线
                isPrintBusy = false;

                //蓝牙连接检测
                if (!isConnected()) {
                    result = false;
                    return result;
                }

                byte[] buffer = new byte[20];
                try {
                    buffer = sendBTCommand(buffer, PrinterCommands.COMMAND_C);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // COMMAND_D means online; COMMAND_E fails without a report, and any other reply is
                // searched for error frames before failing.
                boolean isOnlineCallback = byteContain(buffer, PrinterCommands.COMMAND_D); //检查在线
                if (!isOnlineCallback) {
                    boolean isNothingCallback = byteContain(buffer, PrinterCommands.COMMAND_E);
                    if (isNothingCallback) {
                        result = false;
                        return result;
                    } else {
                        dispatchAbnormalResponse(buffer);
                        result = false;
                        return result;
                    }
                }

                if (num <= 0) {
                    num = 1;
                }

                if (bitmaps.size() != 0) {
                    /*
                     * 发送打印指令
                     */
                    if (orientation == 90 || orientation == 270) {
                        printHeight = pageWidth; //横向打印
                        printWidth = pageHeight; //横向打印
                    } else {
                        printHeight = pageHeight;
                        printWidth = pageWidth;
                    }

                    result = printData(num);
                    return result;
                }
            } else {
                if (num <= 0) {
                    num = 1;
                }

                if (bitmaps.size() != 0) {
                    /*
                     * 发送打印指令
                     */
                    if (orientation == 90 || orientation == 270) {
                        printHeight = pageWidth; //横向打印
                        printWidth = pageHeight; //横向打印
                    } else {
                        printHeight = pageHeight;
                        printWidth = pageWidth;
                    }

                    result = printData(num);
                    return result;
                }
            }
        }

        result = false;
        return result;
    }

    /**
     * Queues the current surface, rotated by orientation through a Matrix when it is not 0; for 90
     * a 400 × 576 surface becomes 576 × 400. Clearing bitmap afterwards makes a repeated call add
     * nothing.
     */
    protected void commitPage() {
        if (bitmap != null) {
            /*
             * 如果角度值为0，则不做旋转变换
             */
            Bitmap bitmap2 = bitmap;
            if (orientation != 0) {
                /*
                 * 旋转图片
                 */
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);

                bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, (int) pageWidth, (int) pageHeight, matrix, true);
            }

            bitmaps.add(bitmap2);

            bitmap = null;
        }
    }

    /**
     * Closes the socket and reports disConnect; with no socket only the flag is cleared, and an
     * IOException on close leaves the flag and listener untouched.
     */
    protected void disconnect() {
        try {
            if (mSocket == null) {
                connected = false;
                return;
            } else {
                mSocket.close();

                listener.disConnect();
                connected = false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the printer is reachable, answers the type 2 check with COMMAND_L and the
     * latest printCopies call succeeded.
     */
    protected boolean selfTest() {
        boolean isSuccess = false;
        try {
            if (isConnected()) {
                if (sendCheckCommand(2) && result) {
                    isSuccess = true;
                }
                return isSuccess;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns printerType after a model query; it keeps its earlier value when not connected or
     * when the reply matches none of models 1 to 3.
     */
    protected int queryModel() {
        sendQuery(7);

        return printerType;
    }

    /**
     * Pings the printer with COMMAND_A up to twice and accepts either COMMAND_B or a battery
     * frame; also needs the Bluetooth adapter enabled. Each call costs an exchange of up to about
     * one second.
     */
    protected boolean isConnected() {
        boolean isReady = false;

        if (mSocket != null && mOutputStream != null && mInputStream != null) {
            try {
                // Cleared first so a failed or missing reply leaves the connection marked as lost.
                connected = false;

                byte[] startCallbackByte = sendBTData(2, new byte[20], PrinterCommands.COMMAND_A); //测试2次，防止漏测
                boolean isRight = byteContain(startCallbackByte, PrinterCommands.COMMAND_B) || handleElectricity(startCallbackByte);
                if (isRight) {
                    connected = true;
                }
            } catch (IOException e) {
                connected = false;
            }

            if (BluetoothAdapter.getDefaultAdapter().isEnabled() && connected) {
                isReady = true;
            }
        }

        return isReady;
    }

    /**
     * Reads progress replies off the caller's thread after sendAndCheckImageBytes succeeds, and
     * calls onStart only when getResponseCallback returns true.
     */
    public class ResponseThread extends Thread {
        boolean result;

        public ResponseThread(boolean result) {
            this.result = result;
        }

        @Override
        public void run() {
            super.run();

            //持续监听回应值
            try {
                boolean result2 = getResponseCallback(result);
                if (result2 && callback != null) {
                    callback.onStart(); //开始打印
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Drives a printer firmware or font upgrade as a chain of Handler messages on this HandlerThread's
 * own looper. startUpgrade stores the driver, data and listener, then posts step 10. handleStep
 * runs one step per message and posts the next: 10 asks for upgrade authorization and drops the
 * link, 20 reconnects and enters upgrade mode, 30 or 31 checks the file size, 40 sends the data in
 * blocks, and 50 restarts the device. message.what carries the step and arg1 the attempt count,
 * which retryOrFail uses to either re-post a failed step or report an error. An instance runs a
 * single upgrade, and quit cancels any pending steps.
 */
package app.printer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import jx.printer.protocol.FirmwareFontUpgrade;

public class FirmwareUpgrader extends HandlerThread {

    private static final String TAG = FirmwareUpgrader.class.getSimpleName();
    /**
     * Upgrade mode, 1 or 2.
     */
    private int upgradeMode = 0x01;
    /**
     * Status callback.
     */
    private UpgradeListener listener;
    /**
     * Uploaded blocks should not exceed this size.
     */
    private final static int BLE_BURST = 2048;
    /**
     * 1 for a firmware file, 2 for a font file.
     */
    private int connectionType;
    /**
     * Bound to this thread's looper in startUpgrade; once it is non-null, a second start is
     * refused.
     */
    private Handler handler;
    private PrinterDriver commands;
    /**
     * The whole file to send; its length is checked in step 30 or 31 and sliced into blocks in
     * step 40.
     */
    private byte[] firmware;
    /**
     * Index of the next byte to send in step 40; it is zeroed at startup and again when a size
     * check passes.
     */
    private int offset;

    public FirmwareUpgrader(String s) {
        super(s);
    }

    /**
     * Re-posts the same step after 2000 ms with the count raised by one, until the count reaches
     * 10; then it calls onError and posts nothing, which ends the chain. A step starting at count
     * 1 that keeps failing runs 10 times: attempts 1 to 9 retry and the tenth gives up.
     */
    private void retryOrFail(Handler handler, int what, String where, int failCount) {
        if (failCount < 10) {
            listener.onRetry(what, "retry to " + where + "...");
            handler.sendMessageDelayed(handler.obtainMessage(what, failCount + 1, 0), 2000);
        } else listener.onError(what, "upgrade failed by failing to " + where);
    }

    /**
     * Runs on this thread only, one step per message. Step codes not listed fall through and do
     * nothing.
     */
    private void handleStep(Handler handler, Message message) {
        int failCount = message.arg1;
        switch (message.what) {
            case 10://First step, set upgrade mode
                listener.onProcess(message.what, "set the upgrade mode " + message.arg1 + " times...");
                boolean authorized;
                if (upgradeMode == 1) {
                    authorized = commands.isAuthorizedA();
                } else if (upgradeMode == 2) {
                    authorized = commands.isAuthorizedB();
                } else {
                    PrintLog.error(TAG, "Unsupported upgrade type " + upgradeMode);
                    // Passing 10 as the count makes retryOrFail report the error at once with no
                    // retry, so any mode other than 1 or 2 ends the upgrade here.
                    retryOrFail(handler, message.what, "set the upgrade mode ", 10);
                    return;
                }
                if (authorized) {
                    // The link is closed after authorization, and step 20 is posted 5000 ms later
                    // with a fresh count of 1; step 20 reopens the link before using it.
                    commands.channel.closeConnection();
                    Message m = handler.obtainMessage(20, 1, 0);
                    listener.onProcess(message.what, "succeed to set the upgrade mode to bluetooth and will recheck it soon...");
                    handler.sendMessageDelayed(m, 5000);
                } else {
                    retryOrFail(handler, message.what, "set the upgrade mode ", failCount);
                }
                break;
            case 20://Second step, recheck the upgrade mode
                // Step 10 closed the link, so the first run of step 20 reopens it; a retry skips
                // this if the link is already up.
                if (!commands.channel.isConnected()) {
                    commands.channel.reopenConnection(20000);
                }
                listener.onProcess(message.what, "recheck the upgrade mode " + message.arg1 + " times...");
                if (commands.enterUpgradeMode()) {
                    // connectionType chooses the size check: 1 goes to step 31, which passes false
                    // to checkFileSize, and any other value goes to step 30, which passes true.
                    Message m = handler.obtainMessage(connectionType == 1 ? 31 : 30, 1, 0);
                    listener.onProcess(message.what, "upgrade mode is bluetooth now and will check file legality soon...");
                    handler.sendMessage(m);
                } else {
                    retryOrFail(handler, message.what, "recheck the upgrade mode", failCount);
                }
                break;
            case 30://Third step, check font file size legality
                listener.onProcess(message.what, "check font file size legality " + failCount + " times...");
                int result = commands.checkFileSize(true, firmware.length);
                // A zero size or a too-large size is a final error with no retry; any other
                // unexpected result is retried.
                if (result == FirmwareFontUpgrade.sizeOk) {
                    listener.onProcess(message.what, "file is available and will start to download file to device soon...");
                    // Resetting here makes every upload begin at byte 0 once the size is accepted.
                    offset = 0;
                    Message m = handler.obtainMessage(40, 1, 0);
                    handler.sendMessage(m);
                } else if (result == FirmwareFontUpgrade.sizeZero) {
                    listener.onError(message.what,"upgrade failed by file size is zero");
                } else if (result == FirmwareFontUpgrade.sizeTooLarge) {
                    listener.onError(message.what,"upgrade failed by file size is too large");
                } else {
                    retryOrFail(handler, message.what, "check file size legality", failCount);
                }
                break;
            case 31://The third point one, check firmware file size legality
                listener.onProcess(message.what, "check firmware file size legality " + failCount + " times...");
                int size = commands.checkFileSize(false, firmware.length);
                if (size == FirmwareFontUpgrade.sizeOk) {
                    listener.onProcess(message.what, "file is available and will start to download file to device soon...");
                    offset = 0;
                    Message m = handler.obtainMessage(40, 1, 0);
                    handler.sendMessage(m);
                } else if (size == FirmwareFontUpgrade.sizeZero) {
                    listener.onError(message.what,"upgrade failed by file size is zero");
                } else if (size == FirmwareFontUpgrade.sizeTooLarge) {
                    listener.onError(message.what,"upgrade failed by file size is too large");
                } else {
                    retryOrFail(handler, message.what, "check file size legality", failCount);
                }
                break;
            case 40://step four, download file to device
                // For example, a 5000-byte file is sent as 2048, 2048 and 904 bytes; after the
                // third block needToUpload is 0 and step 50 is posted with count 1.
                int needToUpload = firmware.length - offset;
                if (needToUpload == 0) {
                    Message nextStepStartMsg = handler.obtainMessage(50, 1, 0);
                    handler.sendMessage(nextStepStartMsg);
                    return;
                }
                int currentBlockSize = needToUpload;
                if (needToUpload > BLE_BURST) {
                    currentBlockSize = BLE_BURST;
                }
                byte[] block = new byte[currentBlockSize];
                System.arraycopy(firmware, offset, block, 0, currentBlockSize);
                // Progress is reported before each block, using that block's offset, so the
                // example reports 0, 2048 and 4096 but never the full 5000.
                listener.onUpload(firmware.length, offset);
                // The flag is true only for a font upgrade (connectionType 2).
                boolean isSendSuccess = commands.uploadPacket(block, connectionType == 2);
                if (isSendSuccess) {
                    // The offset advances only on success, so a retried block is resent from the
                    // same position.
                    offset += currentBlockSize;
                    // The next block is posted as a new message rather than sent in a loop, so
                    // quit can remove it between blocks. obtainMessage(what) leaves arg1 at 0, so
                    // the failure count starts over for each later block.
                    Message nextMsg = handler.obtainMessage(message.what);
                    handler.sendMessage(nextMsg);
                } else {
                    retryOrFail(handler, message.what, "downloading file to device", failCount);
                }
                break;
            case 50://The fifth step, restart
                listener.onProcess(message.what, "restart the device to finish upgrade " + failCount + " times...");
                // onSuccess is the last callback; nothing more is posted, and the thread keeps its
                // looper until quit is called.
                if (commands.restart()) {
                    listener.onProcess(message.what, "please wait the device to restart");
                    listener.onSuccess();
                } else {
                    retryOrFail(handler, message.what, "restart the device to finish upgrade", failCount);
                }
                break;
        }
    }

    /**
     * The handler check makes a second call throw before start() would be called again on an
     * already started thread. start() must come before getLooper(), which waits until the looper
     * exists. The fields are set before the first message is queued, so step 10 reads them.
     */
    private void startUpgrade(int connectionType, int upgradeMode, PrinterDriver commands, byte[] firmware, UpgradeListener listener) {

        if (handler != null) {
            throw new IllegalStateException("can't invoke this upgrade method more than once，please create a new instance");
        }
        this.start();
        this.upgradeMode = upgradeMode;
        this.commands = commands;
        this.firmware = firmware;
        this.listener = listener;
        this.connectionType = connectionType;
        offset = 0;
        handler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Passing this handler makes each step re-post to the same queue.
                handleStep(this, message);
            }
        };
        // Every run begins at step 10 with an attempt count of 1.
        handler.obtainMessage(10, 1, 0).sendToTarget();
    }

    /**
     * Start the firmware upgrade.
     *
     * @param commands Instruction interface.
     * @param firmware Firmware data.
     * @param listener Firmware upgrade status callback.
     */
    public void upgradeFirmware(int upgradeMode, PrinterDriver commands, byte[] firmware, UpgradeListener listener) {
        // Type 1 sends the data down the firmware path, where step 31 does the size check.
        startUpgrade(1, upgradeMode, commands, firmware, listener);
    }

    /**
     * Start the font upgrade.
     *
     * @param commands Instruction interface.
     * @param firmware Font data.
     * @param listener Upgrade status callback.
     */
    public void upgradeFont(int upgradeMode, PrinterDriver commands, byte[] firmware, UpgradeListener listener) {
        // Type 2 sends the data down the font path: step 30 does the size check, and uploaded
        // blocks are flagged as font.
        startUpgrade(2, upgradeMode, commands, firmware, listener);
    }

    @Override
    public boolean quit() {
        if (handler != null) {
            // Removing all messages cancels pending steps, including delayed retries, so no
            // further step starts; a step that is already running is not interrupted.
            handler.removeCallbacksAndMessages(null);
            PrintLog.debug(TAG, "upgrade service quit");
        }
        return super.quit();
    }
}

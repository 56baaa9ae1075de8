package app.printer;

/**
 * Called on the upgrader's own thread; step is the message code of the step that reports.
 */
public interface UpgradeListener {
    /**
     * Upload progress
     *
     * @param total    Total size of the file.
     * @param uploaded Bytes uploaded so far.
     */
    void onUpload(int total, int uploaded);

    /**
     * Upgrade process information
     */
    void onProcess(int step, String message);
    /**
     * Upgrade failed exception information
     */
    void onError(int step, String message);

    /**
     * success
     */
    void onSuccess();

    /**
     * retry
     */
    void onRetry(int step, String message);
}

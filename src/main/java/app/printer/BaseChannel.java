package app.printer;

import app.ble.Connection;

/** Minimal base holding a Connection reference and a log tag (the simple class name).
 * Subclasses inherit transceive, which retries once after a reconnect. */
class BaseChannel {
    protected Connection channel;
    /**
     * getClass() reports the runtime class, so each subclass logs under its own name.
     */
    protected String logTag = getClass().getSimpleName();

    public BaseChannel(Connection connection) {
        this.channel = connection;
    }

    /** Transceive with one reconnect-retry. */
    protected boolean transceive(byte[] request, byte[] response) {
        return transceiveWithRetry(request, response, true);
    }

    /** Write cmd then read reply; if the first attempt fails and {@code retry} is set,
     * reconnect and try once more. */
    protected boolean transceiveWithRetry(byte[] request, byte[] response, boolean retry) {
        this.channel.flushReadBuffer();
        boolean ok = this.channel.write(request, 0, request.length)
                && this.channel.read(response, 0, response.length, 5000);
        if (!ok && retry && this.channel.reopenConnection(200)) {
            // Recursing with retry false caps the work at one extra flush, write and read.
            return transceiveWithRetry(request, response, false);
        }
        return ok;
    }
}

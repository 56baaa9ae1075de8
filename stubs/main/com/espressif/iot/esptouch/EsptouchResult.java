/*
 * Stand-in for the ESP-Touch smart-config library (com.espressif.iot.esptouch): one module's answer, or the mark of
 * a wait that ended without one.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public final class EsptouchResult implements IEsptouchResult {
    private final boolean success;
    private final boolean cancelled;
    private final InetAddress address;

    EsptouchResult(boolean success, boolean cancelled, InetAddress address) {
        this.success = success;
        this.cancelled = cancelled;
        this.address = address;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isSuc() {
        return success;
    }

    @Override
    public InetAddress getInetAddress() {
        return address;
    }
}

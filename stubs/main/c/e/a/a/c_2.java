/*
 * Stand-in for the ESP-Touch smart-config library (c.e.a.a): one module's answer, or the mark of
 * a wait that ended without one.
 */
package c.e.a.a;

import java.net.InetAddress;

public final class c_2 {
    private final boolean success;
    private final boolean cancelled;
    private final InetAddress address;

    c_2(boolean success, boolean cancelled, InetAddress address) {
        this.success = success;
        this.cancelled = cancelled;
        this.address = address;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** True when a module answered. */
    public boolean a() {
        return success;
    }

    /** The answering module's address. */
    public InetAddress c() {
        return address;
    }
}

/*
 * Stand-in for the ESP-Touch smart-config library (com.espressif.iot.esptouch): what a wait for
 * modules' answers gives back.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    /** True when a module answered. */
    boolean isSuc();

    /** True when the wait was stopped. */
    boolean isCancelled();

    /** The answering module's address. */
    InetAddress getInetAddress();
}

/*
 * Stand-in for the ESP-Touch smart-config library (com.espressif.iot.esptouch): told of each
 * module's answer as it comes.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}

/*
 * Stand-in for the ESP-Touch smart-config library (com.espressif.iot.esptouch), which no
 * registry here serves: the
 * task that tells a module which Wi-Fi network to join and collects the modules' answers.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    /** Whether the credentials go out by broadcast. */
    void setPackageBroadcast(boolean broadcast);

    /** Called with each answer as it comes. */
    void setEsptouchListener(IEsptouchListener listener);

    /** Waits for up to expectCount answers; blocks. */
    List<IEsptouchResult> executeForResults(int expectCount);

    /** Stops a running wait. */
    void interrupt();
}

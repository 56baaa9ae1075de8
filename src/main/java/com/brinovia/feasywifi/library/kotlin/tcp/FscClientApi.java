/*
 * TCP client contract: connect to a device address and port from a chosen local port, send bytes,
 * disconnect.
 */
package com.brinovia.feasywifi.library.kotlin.tcp;

public interface FscClientApi {
    void send(byte[] data);

    void disconnect();

    void connect3(String deviceAddress, int devicePort, int localPort);
}

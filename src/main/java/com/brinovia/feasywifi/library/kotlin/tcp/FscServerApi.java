/*
 * Server contract whose connect takes the port to use; DefaultImpls.connect supplies a default
 * port.
 */
package com.brinovia.feasywifi.library.kotlin.tcp;

public interface FscServerApi {

    void send(byte[] data);

    void disconnect();

    void connect(int devicePort);

    final class DefaultImpls {
        public static void connect(FscServerApi api, int port, int mask, Object marker) {
            // A non-null marker makes it throw instead of connecting.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: connect");
            } else {
                // Bit 0 of mask marks the port as omitted, so a mask of 1 replaces the passed port
                // with 8080 before api.connect, while a mask of 0 keeps it.
                if ((mask & 1) != 0) {
                    port = 8080;
                }

                api.connect(port);
            }
        }
    }
}

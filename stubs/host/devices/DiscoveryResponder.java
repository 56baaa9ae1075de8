/*
 * Stand-in for a Wi-Fi printer's discovery service (a device, not here): it listens for the app's
 * discovery request on 127.0.0.1, UDP port 7200, and answers each with the printer's
 * "mfg;model;cmd;ip;port;" line.
 */
package devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class DiscoveryResponder {
    public static final int PORT = 7200;
    private final DatagramSocket socket;

    private DiscoveryResponder(DatagramSocket socket) {
        this.socket = socket;
    }

    /** Answers discovery for the printer at 127.0.0.1:printerPort. */
    public static DiscoveryResponder start(String mfg, String model, String cmd, int printerPort) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        DiscoveryResponder responder = new DiscoveryResponder(socket);
        byte[] answer = (mfg + ";" + model + ";" + cmd + ";127.0.0.1;" + printerPort + ";").getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    if (new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8).startsWith("mfg;model;cmd;ip;port;")) {
                        socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "discovery " + model);
        thread.setDaemon(true);
        thread.start();
        return responder;
    }

    public void stop() {
        socket.close();
    }
}

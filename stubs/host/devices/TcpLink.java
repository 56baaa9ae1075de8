/*
 * Part of the device stand-ins: puts a device on the network, listening on 127.0.0.1 at a port,
 * as a Wi-Fi printer does.
 */
package devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpLink {
    private final ServerSocket server;

    private TcpLink(ServerSocket server) {
        this.server = server;
    }

    /** Serves each connection to 127.0.0.1:port (0 for any free port) with device. */
    public static TcpLink attach(Device device, int port) throws IOException {
        TcpLink link = new TcpLink(new ServerSocket(port, 4, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(() -> {
            while (!link.server.isClosed()) {
                try {
                    Socket socket = link.server.accept();
                    Thread session = new Thread(() -> {
                        try (Socket s = socket) {
                            device.serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                            // the connection ended
                        }
                    }, device.name);
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "tcp link " + device.name);
        acceptor.setDaemon(true);
        acceptor.start();
        return link;
    }

    public int port() {
        return server.getLocalPort();
    }
}

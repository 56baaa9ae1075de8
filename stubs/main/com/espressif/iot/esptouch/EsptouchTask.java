/*
 * Stand-in for the ESP-Touch smart-config library (com.espressif.iot.esptouch), which no registry
 * here serves. The real library encodes the
 * credentials in broadcast packet lengths; that radio side is not rebuilt. This part waits, for
 * the time the setting esptouch.timeout gives (ms, 58000 by default), for modules' answers on
 * the local UDP port the setting esptouch.port names (18266 by default). An answer is ESP-Touch's:
 * one byte holding the SSID and password lengths added, the module's 6-byte MAC, its 4-byte IP.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final int credentialsLength;
    private IEsptouchListener listener;
    private volatile boolean cancelled;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this.credentialsLength = ssid.length + password.length;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000L);
        try (DatagramSocket udp = new DatagramSocket(Integer.getInteger("esptouch.port", 18266))) {
            socket = udp;
            byte[] buffer = new byte[64];
            while (!cancelled && results.size() < expectCount) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                udp.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (packet.getLength() >= 11 && (buffer[0] & 0xFF) == credentialsLength) {
                    IEsptouchResult result = new EsptouchResult(true, false, InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11)));
                    results.add(result);
                    if (listener != null) {
                        listener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (SocketException e) {
            // closed by interrupt(), or the port is taken
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, cancelled, null));
        }
        return results;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        DatagramSocket udp = socket;
        if (udp != null) {
            udp.close();
        }
    }
}

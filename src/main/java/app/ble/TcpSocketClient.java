/*
 * Keeps one process-wide TCP link to a printer and finds printers with a UDP query. openConnection
 * connects and probes the socket, then opens the streams that write (through writeBuffer) and read
 * use; closeConnection clears all of it. read clamps its timeout and, by the sign of offset,
 * either fills a fixed count of bytes or reads a frame that carries its own length. For discovery,
 * setScanListener must come before startDiscovery. That starts startScan on a thread, which binds
 * port 7300, starts the reply listener and repeats a query to port 7200. Closing the UDP socket at
 * the end also stops the listener.
 */
package app.ble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.printer.ScanListener;
import app.printer.PrintLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpSocketClient implements Connection {
    private final static String TAG = "TcpSocketClient";
    /**
     * Setting (a system property) that names where printer discovery is sent; the broadcast
     * address unless it is set.
     */
    public final static String DISCOVERY_ADDRESS_SETTING = "printer.discovery.address";
    private ConnectivityManager connectivityManager;
    private Context context;
    private Boolean scanning = false;
    private ScanListener scanListener;
    private WifiManager wifiManager;
    /**
     * The last target passed to openConnection, kept so reopenConnection can reconnect to it.
     */
    private String             ip              = "";
    private int port = 0;
    private Socket tcpSocket;
    private DatagramSocket udpSocket;
    private InputStream        inputStream     = null;
    private OutputStream outputStream    = null;
    /**
     * Double-checked singleton; volatile lets other threads see the instance only once it is fully
     * built.
     */
    private volatile static TcpSocketClient instance;
    /**
     * Means something only while tcpSocket is non-null, since isConnected ignores it otherwise;
     * closeConnection resets it to false.
     */
    private Boolean connected = false;

    /**
     * The first caller's context is kept in the single instance; contexts passed to later calls
     * are ignored.
     */
    public static TcpSocketClient getInstance(@NonNull Context context) {//传入context
        if (instance == null) {
            synchronized (TcpSocketClient.class) {
                if (instance == null) {
                    instance = new TcpSocketClient(context);
                }
            }
        }
        return instance;
    }

    TcpSocketClient(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 判断连接是否断开
     *
     * @return 是否已连接
     */
    private boolean isIpSocketConnected() {
        // Probes by reading one byte with a 300 ms timeout. A timeout means the peer is open but
        // silent, and connected stays true. -1 or an IOException closes the connection, which sets
        // connected back to false. A byte that does arrive is consumed and dropped.
        connected = true;
        if (tcpSocket != null) {
            // 已连接过并已获得连接状态
            try {
                tcpSocket.setSoTimeout(300);
                byte[] temp = new byte[1];
                int    value = tcpSocket.getInputStream().read(temp);
                PrintLog.error(TAG, "ipSocketConnected  value = " + value);
                if (value == -1) {
                    PrintLog.debug(TAG, "ipSocketConnected  连接失败");
                    closeConnection();
                }
            } catch (SocketTimeoutException e) {
                PrintLog.debug(TAG, "ipSocketConnected  连接成功" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                closeConnection();
                PrintLog.error(TAG, "ipSocketConnected  连接失败 Exception" + e.getMessage());
            }
        }else {
            connected = false;
        }

        return connected;
    }

    /**
     * 读取固定长度字节
     *
     * @param bytes   需填充的字节数组
     * @param offset  偏移量
     * @param length  读取数据长度
     * @param timeout 超时时间
     * @return 是否读取成功
     */
    private boolean readFixLengthBytes(byte[] bytes, int offset, int length, int timeout) {
        // Polls available() every 20 ms and reads byte by byte. Each pass stops at what
        // available() reported or at offset+length. The timeout counts from the last pass that got
        // data, so a slow but steady stream never times out. Example: length 10 with 4 and then 6
        // bytes arriving gives remainRead 6, then 0, and returns true.
        int i;
        try {
            int  remainRead      = 0;
            long fromElapsedTime = SystemClock.elapsedRealtime();
            int  index           = offset;
            remainRead = length; // 应该读取到的数据大小
            int available = 0; // 可读取的有效数据大小
            int read      = 0; // 接口实际读取到的数据大小

            while (true) {
                if ((available = inputStream.available()) > 0) {
                    read = 0;
                    // 循环读取报文
                    while ((i = inputStream.read()) != -1) {
                        bytes[index] = (byte) i;
                        ++index;
                        ++read;
                        if ((index) >= length + offset) {
                            PrintLog.debug("readFixLengthBytes", "index = " + index + "_length = " + length + " break this read while");
                            break;
                        }
                        if (read >= available) {
                            PrintLog.debug("readFixLengthBytes", "available = " + available + "_read = " + read + " break this read while");
                            break;
                        }
                    }
                    remainRead -= read;
                    fromElapsedTime = SystemClock.elapsedRealtime();
                }

                if (remainRead <= 0) {
                    PrintLog.debugBytes("readFixLengthBytes","read", bytes);
                    return true;
                }

                if (SystemClock.elapsedRealtime() - fromElapsedTime > timeout) {
                    PrintLog.error(TAG, "readFixLengthBytes timeout");
                    PrintLog.debugBytes("readFixLengthBytes","read timeout", bytes);
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            PrintLog.error(TAG, "read exception " + e.getMessage());
            closeConnection();
        }
        return false;
    }

    /**
     * 读取缓冲区
     *
     * @param bytes          需填充的字节数组
     * @param lengthPosition 数据长度所在的字节位置
     * @param timeout        超时时间
     * @return 是否读取成功
     */
    private boolean readVariableLengthBytes(byte[] bytes, int lengthPosition, int timeout) {
        // The byte at lengthPosition gives how many bytes follow it. count starts at
        // lengthPosition+1, counts down through the header, is replaced by the length byte at
        // lengthPosition, and the read ends at 0. Example: lengthPosition 2 and length byte 3.
        // Bytes 0..2 take count from 3 to 0, where it is reset to 3. Bytes 3, 4 and 5 then take it
        // to 0, so six bytes are returned.
        try {
            long fromElapsedTime = SystemClock.elapsedRealtime();
            int  count           = lengthPosition + 1; // 先读取固定数量
            int  i;
            int  index = 0;
            int  available;
            while (true) {
                if ((available = inputStream.available()) > 0) {
                    // Reads no more than available() bytes per pass, so a frame that stops
                    // half-way waits here for the timeout and not in a blocking read.
                    while (available-- > 0 && (i = inputStream.read()) != -1) {
                        if (index >= bytes.length) {
                            PrintLog.error(TAG, "readVariableLengthBytes buffer too small");
                            return false;
                        }
                        bytes[index] = (byte) i;
                        --count;
                        if (index == lengthPosition) {
                            // bytes[index] is a signed byte, so lengths above 127 read as negative
                            // and are rejected. A length of 0 ends the read with just the header,
                            // and a frame that would not fit in bytes is refused before anything
                            // overflows.
                            count = bytes[index];
                            if (count < 0 || index + count >= bytes.length) {
                                PrintLog.error(TAG, "readVariableLengthBytes invalid length " + count);
                                return false;
                            }
                        }
                        if (count == 0) {
                            PrintLog.debugBytes("readVariableLengthBytes","read", bytes);
                            return true;
                        }
                        ++index;
                    }
                    fromElapsedTime = SystemClock.elapsedRealtime();
                }
                if (SystemClock.elapsedRealtime() - fromElapsedTime > timeout) {
                    PrintLog.error(TAG, "readVariableLengthBytes timeout");
                    PrintLog.debugBytes("readVariableLengthBytes","read", bytes);
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            PrintLog.error(TAG, "read exception " + e.getMessage());
            closeConnection();
        }
        return false;
    }

    /**
     * Runs a blocking receive loop on its own thread until receive throws, which happens when
     * startScan closes the socket. It reads the udpSocket field on each receive, so it has to
     * start after the socket is assigned.
     */
    private void startUdpListener() {
        if (udpSocket == null) return;
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[]         by          = new byte[1024];
                    // 创建接收类型的报文,接收和发送都是打包和解包
                    DatagramPacket responsePkt = new DatagramPacket(by, by.length);
                    while (true) {
                        udpSocket.receive(responsePkt); // 阻塞
                        // 接收数据
                        int    length      = responsePkt.getLength(); // 获取传输数据长度
                        // 将接收到的字节数组转换为字符串
                        String getReceive1 = new String(by, 0, length);
                        // Everything after the last ';' is dropped. With no ';', lastIndexOf gives
                        // -1 and the result is empty, which splits into one field and is ignored
                        // below.
                        String getReceive  = getReceive1.substring(0, getReceive1.lastIndexOf(";") + 1);
                        String mfg          = "";
                        String model       = "";
                        String cmd       = "";
                        String ip       = "";
                        int    port  = 0;
                        String[] subStrings = getReceive.split(";");
                        // Fields are taken in order: mfg, model, cmd (upper-cased), ip, port.
                        // Replies with fewer than five fields are skipped silently.
                        if (subStrings.length >= 5) {
                            mfg = subStrings[0];
                            model = subStrings[1];
                            cmd = subStrings[2].toUpperCase();
                            ip = subStrings[3];
                            try {
                                port = Integer.parseInt(subStrings[4]);
                            } catch (NumberFormatException e) {
                                // Not a printer's reply: skip it and keep listening.
                                continue;
                            }
                            // Copying to a local means a concurrent stopScan that nulls the field
                            // cannot cause a call on null between the check and the use.
                            ScanListener listener = scanListener;
                            if (listener != null) {
                                listener.onReceive(mfg,model,cmd,ip,port);
                            }
                        }

                    }
                } catch (IOException e) {
                    if (udpSocket != null) {
                        udpSocket.close();
                        udpSocket = null;
                        PrintLog.error(TAG, "startScan  responseUdp" + e.getMessage());
                    }
                    // startScan reports the end of the scan once, when it closes the socket.
                    scanning = false;
                }
            }
        }).start();
    }

    /**
     * Binds port 7300 for replies, starts the listener and sends the same query to port 7200 once
     * a second until millisInFuture has passed. Closing the socket afterwards frees the port and
     * ends the listener's blocking receive. onScanEnd is called once on both the normal and the
     * exception path.
     */
    private void startScan(int millisInFuture) {
        long startTime = SystemClock.elapsedRealtime();
        try {
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
            udpSocket = new DatagramSocket(7300);
            startUdpListener();
            String str_send = "mfg;model;cmd;ip;port;";
            // 将字符串转换为字节数组
            //GBK
            byte[] buf = str_send.getBytes("GBK");
            PrintLog.debugBytes(TAG, "startScan  send cmd", buf);
            // 创建发送类型的数据报：
            DatagramPacket packagesend = new DatagramPacket(buf, 0,
                                                            buf.length);
            //setPort 接收端口
            packagesend.setPort(7200);
            // By default the query goes to the limited broadcast address, so it reaches the local
            // segment only. Setting the system property sends it to the named host instead.
            packagesend.setAddress(InetAddress.getByName(System.getProperty(DISCOVERY_ADDRESS_SETTING, "255.255.255.255")));
            // With 10000 ms the loop sends about ten datagrams, one at the start of each second.
            while (SystemClock.elapsedRealtime() - startTime < millisInFuture) {
                udpSocket.send(packagesend);
                //发送每隔1秒
                Thread.sleep(1000);
            }
            udpSocket.close();
            udpSocket = null;

            if (scanListener != null) scanListener.onScanEnd();
        } catch (IOException | InterruptedException e1) {
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
            if (scanListener != null) scanListener.onScanEnd();
            PrintLog.error(TAG, "startScan  Exception" + e1.getMessage());
        }
    }

    /**
     * With toRetry true, a failed write closes the link, waits 200 ms, reopens to the saved ip and
     * port with a 10 s timeout and tries once more with toRetry false. The recursion therefore
     * goes at most one level deep, and write itself always passes false.
     */
    private boolean writeBuffer(byte[] bytes, int offset, int count, boolean toRetry) {
        if (!isConnected()) {
            PrintLog.error(TAG, "disconnected");
            return false;
        }
        if (tcpSocket == null) {
            PrintLog.error(TAG, "socket is null");
            return false;
        }

        if (outputStream != null) {
            PrintLog.debugBytes(TAG, "writeBuffer", bytes);
            try {
                outputStream.write(bytes, offset, count);
                outputStream.flush();
                Thread.sleep(1);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                PrintLog.error(TAG, "writeBuffer exception: " + e.getMessage());
                closeConnection();
                if (toRetry) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (reopenConnection(10 * 1000)) {
                        return writeBuffer(bytes, offset, count, false);
                    } else {
                        closeConnection();
                    }
                }
            }
        } else {
            PrintLog.error(TAG, "osSocket is null");
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        if (tcpSocket != null) {
            return connected;
        }
        return false;
    }

    @Override
    public boolean reopenConnection(int timeout) {
        // Reconnects to the ip and port saved by the last openConnection, so it is only meaningful
        // after that has been called once.
        closeConnection();
        PrintLog.error(TAG, "reopenConnection");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
            PrintLog.error(TAG, "reopenConnection exception: " + e.getMessage());
        }
        return openConnection(ip, port, timeout);
    }

    @Override
    public boolean flushReadBuffer() {
        byte[] temp = new byte[64];
        int    available;

        if (!isConnected()) {
            return false;
        }

        if (inputStream == null) {
            PrintLog.error(TAG, " is is null when flushReadBuffer");
            return false;
        }

        // Drains pending input in chunks of at most 64 bytes and returns true once available()
        // reports nothing left, or false when the stream fails.
        while (true) {
            try {
                available = inputStream.available();
                if (available == 0) break;
                if (available > 0) {
                    if (available > 64) available = 64;
                    inputStream.read(temp, 0, available);
                    PrintLog.debugBytes(TAG, "flush Reader ", temp);
                }
            } catch (IOException e) {
                e.printStackTrace();
                PrintLog.error(TAG, "io exception when flushReadBuffer");
                return false;
            }

            try {
                // The 10 ms pause gives bytes still in transit time to show in available() before
                // the loop treats the input as empty.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Closes output, then input, then the socket, logging and ignoring close errors and nulling
     * each one. It can be called repeatedly, and after it isConnected is false.
     */
    @Override
    public boolean closeConnection() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                PrintLog.debug(TAG, "closeConnection  ioException = " + e.getMessage());
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                PrintLog.debug(TAG, "closeConnection  ioException = " + e.getMessage());
            }
            inputStream = null;
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                PrintLog.debug(TAG, "closeConnection  ioException = " + e.getMessage());
            }
            tcpSocket = null;
        }
        connected = false;
        PrintLog.debug(TAG, "closeConnection  ");
        return true;
    }

    @Override
    public boolean write(byte[] bytes, int offset, int count) {
        PrintLog.debugBytes(TAG, "write buffer", bytes);
        return writeBuffer(bytes, offset, count, false);
    }

    @Override
    public boolean read(byte[] bytes, int offset, int count, int timeout) {
        if (!isConnected()) return false;
        if (tcpSocket == null) {
            PrintLog.error(TAG, "ipSocket is null");
            return false;
        }
        if (inputStream == null) {
            PrintLog.error(TAG, "is is null");
            return false;
        }
        // Clamps the timeout to 200..50000 ms; for example, 5000 stays 5000 and 100 becomes 200.
        timeout = timeout < 200 ? 200 : timeout;
        timeout = timeout > 50000 ? 50000 : timeout;

        // 负偏移量表示可变长度读取, ~offset 为长度字节位置
        if (offset >= 0) {
            return readFixLengthBytes(bytes, offset, count, timeout);
        } else {
            // Example: offset -3 gives ~(-3) = 2 as the length position. count is not used in this
            // mode; the frame's length byte decides how much is read.
            return readVariableLengthBytes(bytes, ~offset, timeout);
        }
    }

    /**
     * Clears the flag and the listener only. The scan thread keeps sending until its time runs
     * out, and the listener's null check drops any replies that arrive after this. Always returns
     * true.
     */
    public boolean stopScan() {
        scanning = false;
        scanListener = null;
        return !scanning;
    }

    /**
     * 查询端口是否被占用
     *
     * @return 端口是否空闲
     */
    public boolean isPortOccupied() {
        //端口占用
        if (udpSocket != null) {
            // An open scan socket in this object counts as busy.
            PrintLog.debug(TAG, "isOccupied   udpSocket is not null");
            return false;
        }
        // Returns true only when port 7300 can be bound and released at once, that is, when it is
        // free. A bind failure means another socket holds it, and the method returns false.
        try {
            udpSocket = new DatagramSocket(7300);
            udpSocket.close();
            udpSocket = null;
        } catch (SocketException e) {
            e.printStackTrace();
            PrintLog.error(TAG, "isOccupied  Exception" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * @return 返回Wifi连接状态
     */
    public boolean isWifiConnected() {
        // Re-fetches the manager if it is null. Reports the Wi-Fi network's state, not whether the
        // printer socket is open.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Clamps the timeout as read does, closes any earlier socket and saves ip and port before
     * connecting, so they are kept even when the connect fails. Success depends on
     * isIpSocketConnected's probe, and only after it are the streams set that read and write need.
     */
    public boolean openConnection(String ip, int port, int timeout) {
        timeout = timeout < 200 ? 200 : timeout;
        timeout = timeout > 50000 ? 50000 : timeout;
        try {
            PrintLog.debug(TAG, "openConnection   ip = " + ip + "  port = " + port);
            if (tcpSocket != null) {
                tcpSocket.close();
            }
            this.ip = ip;
            this.port = port;

            tcpSocket = new Socket();
            InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
            tcpSocket.connect(remoteAddr,timeout);
            // Asks for an 80 KB send buffer; the log line shows the size actually granted.
            tcpSocket.setSendBufferSize(80*1024);
            PrintLog.error(TAG, "openConnection  size =  " + tcpSocket.getSendBufferSize());
            if (isIpSocketConnected()) {
                // Replaces the probe's 300 ms timeout, so blocking reads on this socket wait up to
                // 5 s.
                tcpSocket.setSoTimeout(5000); // 等待5s
                tcpSocket.setTcpNoDelay(true);
                inputStream = tcpSocket.getInputStream();
                outputStream = tcpSocket.getOutputStream();
                PrintLog.debug(TAG, "openConnection ipSocketConnected()= true");
                return true;
            } else {
                closeConnection();
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.error(TAG, "openConnection exception: " + e.getMessage());
            closeConnection();
        }
        return false;
    }

    public void setScanListener(ScanListener  listener) {
        this.scanListener = listener;
    }

    public Boolean startDiscovery() {
        // Needs a listener set first and port 7300 free. The scan runs for 10 s on a new thread,
        // so this returns at once, and replies and the end of the scan arrive through the
        // listener.
        if (scanListener != null && isPortOccupied()) { // 端口为空闲
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startScan(10*1000); //10秒
                }
            }).start();

            return true;
        }
        PrintLog.debug(TAG, "startDiscovery   JXTcpListener is null");
        return false;
    }
}

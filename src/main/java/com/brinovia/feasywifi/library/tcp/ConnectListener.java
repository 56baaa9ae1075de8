/*
 * Listener that connect3 attaches to the connect future. It keeps the target host and port so that
 * the logged result can name them.
 */
package com.brinovia.feasywifi.library.tcp;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

public final class ConnectListener implements GenericFutureListener {
    public final String host;
    public final int port;

    public ConnectListener(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void operationComplete(Future future) {
        FscClientApiImp.logConnectResult(host, port, future);
    }
}

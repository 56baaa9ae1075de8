/*
 * Outbound pass-through in the client pipeline: writes are forwarded unchanged, and errors are
 * passed on and then printed.
 */
package com.brinovia.feasywifi.library.tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

public final class ClientOutboundHandler extends ChannelOutboundHandlerAdapter {
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super forwards the exception to the next handler before the trace is printed.
        super.exceptionCaught(ctx, cause);
        cause.printStackTrace();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Forwarding moves the write on toward StringEncoder and the socket; without this call no
        // send would reach the network.
        super.write(ctx, msg, promise);
    }
}

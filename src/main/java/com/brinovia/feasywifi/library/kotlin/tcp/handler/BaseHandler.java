/*
 * Netty inbound handler whose open, close and read callbacks do nothing. Only exceptionCaught
 * acts: it prints the trace and closes the channel through the context.
 */
package com.brinovia.feasywifi.library.kotlin.tcp.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class BaseHandler extends ChannelInboundHandlerAdapter {
    @Override
    public void channelActive(ChannelHandlerContext ctx) {

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {

    }

    /**
     * The message is not passed on with ctx.fireChannelRead, so handlers after this one never see
     * reads.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The null checks let it run with either argument absent.
        if (cause != null){
            cause.printStackTrace();
        }
        if (ctx != null){
            ctx.close();
        }
    }
}

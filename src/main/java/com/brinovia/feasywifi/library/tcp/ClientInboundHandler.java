/*
 * Inbound end of the client pipeline. It gives FscClientApiImp the channel context when the
 * connection opens and clears it when the connection closes, so send writes only while connected.
 * Every received buffer goes to the client's callback as UTF-8 text and raw bytes.
 */
package com.brinovia.feasywifi.library.tcp;

import com.brinovia.feasywifi.library.kotlin.tcp.FscCallback;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.Charset;

public final class ClientInboundHandler extends ChannelInboundHandlerAdapter {
    public final FscClientApiImp client;

    public ClientInboundHandler(FscClientApiImp client) {
        this.client = client;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        client.setContext(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        client.setContext(null);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Reads arrive as ByteBuf because no decoder is installed before this handler.
        ByteBuf buf = (ByteBuf) msg;
        String message = buf.toString(Charset.forName("utf-8"));
        FscCallback callback = client.getCallback();
        if (callback != null) {
            // The text goes in the broker position and the bytes in data, with topic and message
            // null. Neither toString nor getBytes moves the reader index, so both see the same
            // content.
            callback.onMessage(message, null, ByteBufUtil.getBytes(buf), null);
        }
        // This is the last handler, so the buffer is released here.
        buf.release();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing the channel fires channelInactive, which clears the client's context.
        cause.printStackTrace();
        ctx.close();
    }
}

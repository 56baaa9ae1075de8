/*
 * Sets up the pipeline of each new client channel and ties its inbound handler to the owning
 * FscClientApiImp.
 */
package com.brinovia.feasywifi.library.tcp;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.string.StringEncoder;

public final class ClientChannelInitializer extends ChannelInitializer<Channel> {
    public final FscClientApiImp client;

    public ClientChannelInitializer(FscClientApiImp client) {
        this.client = client;
    }

    @Override
    public void initChannel(Channel ch) {
        // Outbound writes travel back from the tail, so ClientOutboundHandler sees them before
        // StringEncoder, which encodes String messages to bytes; inbound reads reach
        // ClientInboundHandler.
        ch.pipeline().addLast(new StringEncoder());
        ch.pipeline().addLast(new ClientInboundHandler(client));
        ch.pipeline().addLast(new ClientOutboundHandler());
    }
}

/*
 * TCP client built on Netty. connect3 configures the lazily built Bootstrap and event loop group
 * on a background thread and connects from the given local port. ClientChannelInitializer installs
 * handlers, and the inbound one stores the live ChannelHandlerContext here and hands reads to the
 * callback. send writes through that stored context, so it does nothing before the channel is
 * active or after it closes.
 */
package com.brinovia.feasywifi.library.tcp;

import android.util.Log;

import com.brinovia.feasywifi.library.kotlin.tcp.FscClientApi;
import com.brinovia.feasywifi.library.kotlin.tcp.FscClientCallback;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;

public final class FscClientApiImp implements FscClientApi {
    public static final Companion companion = new Companion();
    private static final String TAG = "FscClientApiImp";
    /**
     * ClientInboundHandler sets this on channelActive and nulls it on channelInactive, on the
     * Netty event loop; send reads it on whatever thread calls it.
     */
    private ChannelHandlerContext context;
    private FscClientCallback callback;

    /**
     * The group and bootstrap are created on first use and reused by connect3 until disconnect,
     * which shuts the group down and leaves new ones for the next connect3.
     */
    private Lazy eventLoopGroup = LazyKt.lazy(EventLoopGroupFactory.INSTANCE);
    private Lazy bootstrap = LazyKt.lazy(BootstrapFactory.INSTANCE);

    private final Bootstrap getBootstrap() {
        Object value = bootstrap.getValue();
        return (Bootstrap) value;
    }

    /**
     * Static accessors used by the connect3 lambda.
     */
    public static final Bootstrap bootstrapOf(FscClientApiImp client) {
        return client.getBootstrap();
    }

    public static final NioEventLoopGroup eventLoopGroupOf(FscClientApiImp client) {
        return client.getEventLoopGroup();
    }

    private final NioEventLoopGroup getEventLoopGroup() {
        Object value = eventLoopGroup.getValue();
        return (NioEventLoopGroup) value;
    }

    public final void setCallback(FscClientCallback callback) {
        this.callback = callback;
    }

    public final void setContext(ChannelHandlerContext context) {
        this.context = context;
    }

    /**
     * The Kotlin thread arguments are start true, isDaemon false, no class loader, no name and
     * priority -1, which keeps the default; the block returns Unit as the function type requires.
     */
    @Override
    public void connect3(String host, int port, int localPort) {
        // Connects on a new thread; the listener logs whether the connection succeeded.
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            // Each call reapplies group, channel, handler and option to the same bootstrap.
            // InetSocketAddress(localPort) binds the wildcard address, and a local port of 0 lets
            // the system pick one. connect is asynchronous, so the thread ends once the future
            // exists.
            ChannelFuture future = bootstrapOf(this)
                    .group(eventLoopGroupOf(this))
                    .channel(NioSocketChannel.class)
                    .handler(new ClientChannelInitializer(this))
                    .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                    .connect(new InetSocketAddress(host, port), new InetSocketAddress(localPort));
            future.addListener(new ConnectListener(host, port));
            return Unit.INSTANCE;
        });
    }

    public final FscClientCallback getCallback() {
        return callback;
    }

    public final ChannelHandlerContext getContext() {
        return context;
    }

    @Override
    public void disconnect() {
        // Shutting down the group closes the channels registered on it, which fires
        // channelInactive and clears context. The lazies are replaced so the stopped group and its
        // bootstrap are not reused. A disconnect before any connect creates a group only to shut
        // it down.
        getEventLoopGroup().shutdownGracefully();
        eventLoopGroup = LazyKt.lazy(EventLoopGroupFactory.INSTANCE);
        bootstrap = LazyKt.lazy(BootstrapFactory.INSTANCE);
    }

    @Override
    public void send(byte[] data) {
        // The local copy keeps one context for both the check and the write, even if
        // channelInactive clears the field meanwhile. The buffer comes from the channel's
        // allocator and is handed to the pipeline by writeAndFlush. StringEncoder passes a ByteBuf
        // through, since it encodes only CharSequence, and an empty array sends an empty buffer.
        ChannelHandlerContext current = context;
        if (current != null) {
            ByteBuf message = current.alloc().buffer();
            message.writeBytes(data);
            Channel channel = current.channel();
            if (channel != null) {
                channel.writeAndFlush(message);
            }
        }

    }

    /**
     * Logs under TAG at debug level: one fixed message when the future succeeded, and otherwise a
     * message that includes host and port.
     */
    static final void logConnectResult(String host, int port, Future future) {
        Log.d(TAG, future.isSuccess() ? "\u8fde\u63a5\u6210\u529f"
                : host + "\uff1a" + port + "\u8fde\u63a5\u4e0d\u6210\u529f");
    }

    public static final class Companion {
        private Companion() {
        }
    }


}

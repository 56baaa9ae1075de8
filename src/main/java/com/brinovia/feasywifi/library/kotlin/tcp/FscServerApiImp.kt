/*
 * Runs a Netty TCP server on a background thread and relays its events to a FscServerCallback.
 * connect creates boss and worker event loops, binds the port and blocks that thread until the
 * server channel closes. Each accepted connection's handler stores its context, reports open and
 * close, and passes incoming bytes on as UTF-8 text. send writes raw bytes through the stored
 * context, so a connection must have become active first. disconnect shuts down both loop groups,
 * which ends the blocked wait and lets the thread finish.
 */
package com.brinovia.feasywifi.library.kotlin.tcp

import android.util.Log
import com.brinovia.feasywifi.library.tcp.FscServerCallback
import com.brinovia.feasywifi.library.kotlin.tcp.handler.BaseHandler
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.string.StringEncoder
import java.net.ConnectException
import java.net.SocketException
import java.nio.charset.Charset
import java.util.concurrent.RejectedExecutionException
import kotlin.concurrent.thread

class FscServerApiImp : FscServerApi {
    /**
     * Overwritten on every channelActive, so with several clients it holds the one that connected
     * last, and send writes only to that client.
     */
    var context: ChannelHandlerContext? = null
    var callback: FscServerCallback? = null
    /**
     * Kept so that disconnect can stop the groups made by the latest connect call.
     */
    private var bossGroup: NioEventLoopGroup? = null
    private var workerGroup: NioEventLoopGroup? = null

    override fun connect(port: Int) {
        // Each start gets its own event loops and bootstrap, as shut-down groups can't run again.
        val bossGroup = NioEventLoopGroup()
        val workerGroup = NioEventLoopGroup()
        this.bossGroup = bossGroup
        this.workerGroup = workerGroup
        // Both sync() calls block, so the server runs here instead of on the caller's thread.
        thread {
            try {
                ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel::class.java)
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        override fun initChannel(ch: SocketChannel?) {
                            ch?.pipeline()
                                ?.addLast(StringEncoder())
                                ?.addLast(object : BaseHandler() {

                                    override fun channelActive(ctx: ChannelHandlerContext?) {
                                        super.channelActive(ctx)
                                        context = ctx
                                        callback?.onOpen()
                                    }

                                    override fun channelInactive(ctx: ChannelHandlerContext?) {
                                        callback?.onClose()
                                    }

                                    override fun channelRead(ctx: ChannelHandlerContext?, msg: Any?) {
                                        super.channelRead(ctx, msg)
                                        // The cast expects the raw ByteBuf read from the socket.
                                        val byteBuf: ByteBuf = msg as ByteBuf
                                        callback?.onMessage(byteBuf.toString(Charset.forName("utf-8")),null,null,null)
                                        // Released once its text has been passed to the callback.
                                        byteBuf.release()
                                    }
                                })
                        }
                    }).option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .bind(port).sync()
                    .channel().closeFuture().sync()
            } catch (e: ConnectException) {
                Log.d(TAG, "connect: 连接超时")
            } catch (e: SocketException) {
                Log.d(TAG, "connect: 端口占用")
            } catch (e: RejectedExecutionException) {
                Log.d(TAG, "connect: 连接被终止")
            } finally {
                // Runs whether binding fails or the server channel closes, so the groups from this
                // call are stopped either way.
                workerGroup.shutdownGracefully()
                bossGroup.shutdownGracefully()
            }
        }
    }

    override fun disconnect() {
        // Stopping the groups closes the server channel, which lets the thread in connect return
        // from closeFuture().sync().
        workerGroup?.shutdownGracefully()
        bossGroup?.shutdownGracefully()
    }

    override fun send(data: ByteArray) {
        // The buffer comes from the connection's allocator, and writeAndFlush takes over releasing
        // it after the write.
        val byteBuf = context!!.alloc().buffer()
        byteBuf.writeBytes(data)
        context?.channel()?.writeAndFlush(byteBuf)
    }

    companion object {
        private const val TAG = "FscServerApiImp"

    }
}

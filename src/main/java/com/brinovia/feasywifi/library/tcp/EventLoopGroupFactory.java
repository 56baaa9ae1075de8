/*
 * Function object that returns a new NioEventLoopGroup, with Netty's default thread count, on
 * every invoke. FscClientApiImp wraps it in LazyKt.lazy.
 */
package com.brinovia.feasywifi.library.tcp;

import io.netty.channel.nio.NioEventLoopGroup;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class EventLoopGroupFactory extends Lambda<NioEventLoopGroup> implements Function0<NioEventLoopGroup> {
    public static final EventLoopGroupFactory INSTANCE = new EventLoopGroupFactory();

    public EventLoopGroupFactory() {
        super(0);
    }

    @Override
    public final NioEventLoopGroup invoke() {
        return new NioEventLoopGroup();
    }
}

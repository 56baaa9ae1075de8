/*
 * A Kotlin zero-argument function (super(0)) whose invoke builds a new AppEventChannelHandler,
 * passing null; INSTANCE holds no state, so it can be shared.
 */
package com.melrerel.label_hd.printer.channel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AppEventChannelHandlerFactory extends Lambda<AppEventChannelHandler>
        implements Function0<AppEventChannelHandler> {
    public static final AppEventChannelHandlerFactory INSTANCE = new AppEventChannelHandlerFactory();

    AppEventChannelHandlerFactory() {
        super(0);
    }

    @Override
    public final AppEventChannelHandler invoke() {
        return new AppEventChannelHandler(null);
    }
}

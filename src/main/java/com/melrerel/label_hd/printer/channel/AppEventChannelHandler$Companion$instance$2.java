package com.melrerel.label_hd.printer.channel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

/**
 * Factory for the SYNCHRONIZED lazy, which calls invoke at most once, so Companion.getInstance
 * always returns the same handler.
 */
final class AppEventChannelHandler$Companion$instance$2 extends Lambda<AppEventChannelHandler>
        implements Function0<AppEventChannelHandler> {
    public static final AppEventChannelHandler$Companion$instance$2 INSTANCE;

    AppEventChannelHandler$Companion$instance$2() {
        super(0);
    }

    @Override
    public final AppEventChannelHandler invoke() {
        return new AppEventChannelHandler((DefaultConstructorMarker) null);
    }

    static {
        AppEventChannelHandler$Companion$instance$2 instance = new AppEventChannelHandler$Companion$instance$2();
        INSTANCE = instance;
    }
}

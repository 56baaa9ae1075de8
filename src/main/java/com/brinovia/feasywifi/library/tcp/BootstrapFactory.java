/*
 * Kotlin zero-argument function that builds a new Netty Bootstrap on every invoke. FscClientApiImp
 * passes INSTANCE to LazyKt.lazy, so a bootstrap is made only on first use.
 */
package com.brinovia.feasywifi.library.tcp;

import io.netty.bootstrap.Bootstrap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BootstrapFactory extends Lambda<Bootstrap> implements Function0<Bootstrap> {
    public static final BootstrapFactory INSTANCE = new BootstrapFactory();

    public BootstrapFactory() {
        // Arity 0, matching Function0.
        super(0);
    }

    @Override
    public final Bootstrap invoke() {
        return new Bootstrap();
    }
}

package com.melrerel.label_hd.printer.channel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

/**
 * Factory for the SYNCHRONIZED lazy, which calls invoke at most once, so Companion.getInstance
 * always returns the same receiver.
 */
final class BluetoothEventReceiver$Companion$instance$2 extends Lambda<BluetoothEventReceiver>
        implements Function0<BluetoothEventReceiver> {
    public static final BluetoothEventReceiver$Companion$instance$2 INSTANCE;

    BluetoothEventReceiver$Companion$instance$2() {
        super(0);
    }

    @Override
    public final BluetoothEventReceiver invoke() {
        return new BluetoothEventReceiver((DefaultConstructorMarker) null);
    }

    static {
        BluetoothEventReceiver$Companion$instance$2 instance = new BluetoothEventReceiver$Companion$instance$2();
        INSTANCE = instance;
    }
}

/*
 * A Kotlin zero-argument function (super(0)) whose invoke builds a new BluetoothEventReceiver,
 * passing null; INSTANCE holds no state, so it can be shared.
 */
package com.melrerel.label_hd.printer.channel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BluetoothEventReceiverFactory extends Lambda<BluetoothEventReceiver>
        implements Function0<BluetoothEventReceiver> {
    public static final BluetoothEventReceiverFactory INSTANCE = new BluetoothEventReceiverFactory();

    BluetoothEventReceiverFactory() {
        super(0);
    }

    @Override
    public final BluetoothEventReceiver invoke() {
        return new BluetoothEventReceiver(null);
    }
}

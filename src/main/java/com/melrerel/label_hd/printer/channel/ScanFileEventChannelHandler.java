/*
 * Pushes imported-file notices to Flutter over an event channel through one lazily built shared
 * instance. Flutter's listen call hands over the event sink, and onImportFile then sends a map of
 * code, name and path through it. destroy ends the stream. Notices sent before any listener has
 * attached are dropped, since the sink is still null then.
 */
package com.melrerel.label_hd.printer.channel;

import app.printer.PrintLog;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class ScanFileEventChannelHandler implements EventChannel.StreamHandler {
    public static final String CHANNEL_NAME = "jancssin.label/scanFileEventChannel";

    public static final Companion Companion = new Companion();
    /**
     * The SYNCHRONIZED mode makes concurrent first callers get the same single instance.
     */
    private static final Lazy<ScanFileEventChannelHandler> instanceDelegate =
            LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, ScanFileEventChannelHandler::new);

    private String mTag;
    private EventChannel.EventSink eventSink;

    private ScanFileEventChannelHandler() {
        this.mTag = "ScanFileEventChannelHandler";
    }

    @Override
    public void onListen(final Object args, final EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(final Object args) {
        // Only logs; the stored sink is left as it was.
        PrintLog.debug(mTag, "onCancel");
    }

    public final void onImportFile(int code, String filePath, String fileName) {
        if (eventSink != null) {
            Map result = new HashMap<>();
            result.put("code", code);
            result.put("name", fileName);
            result.put("path", filePath);
            eventSink.success(result);
        }
    }

    public final void destroy() {
        if (eventSink != null) {
            eventSink.endOfStream();
        }
    }

    /**
     * The shared instance, for Kotlin callers, which can't reach the nested Companion.
     */
    public static ScanFileEventChannelHandler getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public final ScanFileEventChannelHandler getInstance() {
            return instanceDelegate.getValue();
        }
    }
}

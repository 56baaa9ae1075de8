/*
 * Bridges imported shared files to the Dart side over the event channel named CHANNEL_NAME.
 * onListen stores the sink. onImportFile either parks the file in a single static slot or sends it
 * at once, depending on the static isMainPageInit flag. onMainPageInit sets the flag and replays
 * the parked file. The flag and the slot are static and exposed through Companion, while the sink
 * belongs to the lazily created shared instance. destroy ends the stream.
 */
package com.melrerel.label_hd.printer.channel;

import app.printer.PrintLog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends imported shared files to Flutter, caching them until the main page is initialised.
 */
public final class AppEventChannelHandler implements EventChannel.StreamHandler {
    /**
     * Static, so the flag is shared process-wide. It stays true until
     * Companion.setMainPageInit(false) resets it.
     */
    private static boolean isMainPageInit = false;
    /**
     * Holds one file only; a second import before the main page is ready replaces the first.
     */
    private static SharedFile cachedImportFilesBeforeMainPageInit;
    private EventChannel.EventSink eventSink;
    private String mTag = "AppEventChannelHandler";

    private AppEventChannelHandler() {
    }

    public static final AppEventChannelHandler.Companion Companion = new AppEventChannelHandler.Companion(null);
    public static final String CHANNEL_NAME = "jancssin.label/appEventChannel";

    /**
     * SYNCHRONIZED laziness yields a single instance even when getInstance is first reached from
     * several threads; AppEventChannelHandlerFactory builds it.
     */
    private static final Lazy<AppEventChannelHandler> instanceDelegate = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, AppEventChannelHandlerFactory.INSTANCE);

    /**
     * Returns true only when a file is parked and it has at least one path. The replay in
     * onMainPageInit does not clear the slot, so the result stays true afterwards.
     */
    public final boolean getPathString() {
        return cachedImportFilesBeforeMainPageInit != null && !cachedImportFilesBeforeMainPageInit.getPaths().isEmpty();
    }

    @Override
    public void onCancel(Object arguments) {
        PrintLog.debug(this.mTag, "onCancel");
    }

    public final void onImportFile(SharedFile file) {
        if (!isMainPageInit) {
            cachedImportFilesBeforeMainPageInit = file;
        } else {
            // After initialisation, an import that arrives before any onListen has no sink and is
            // neither sent nor parked.
            EventChannel.EventSink sink = this.eventSink;
            if (sink != null) {
                // The Dart side receives a map with exactly two keys: "type" and "paths".
                Map map = new HashMap();
                map.put("type", file.getType());
                map.put("paths", file.getPaths());
                sink.success(map);
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
    }

    public final void onMainPageInit() {
        // The flag is set before the replay so that onImportFile takes the sending branch instead
        // of parking the file again.
        isMainPageInit = true;
        if (cachedImportFilesBeforeMainPageInit != null) {
            this.onImportFile(cachedImportFilesBeforeMainPageInit);
        }
    }

    public AppEventChannelHandler(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * The sink is left assigned after endOfStream.
     */
    public final void destroy() {
        EventChannel.EventSink sink = this.eventSink;
        if (sink != null) {
            sink.endOfStream();
        }
    }

    /**
     * The shared instance, for Kotlin callers, which can't reach the nested Companion.
     */
    public static AppEventChannelHandler getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        public final AppEventChannelHandler getInstance() {
            return AppEventChannelHandler.instanceDelegate.getValue();
        }

        public final boolean isMainPageInit() {
            return AppEventChannelHandler.isMainPageInit;
        }

        /**
         * Setting this back to false makes later imports park again instead of being sent.
         */
        public final void setMainPageInit(boolean mainPageInit) {
            AppEventChannelHandler.isMainPageInit = mainPageInit;
        }

        public final SharedFile getCachedImportFilesBeforeMainPageInit() {
            return AppEventChannelHandler.cachedImportFilesBeforeMainPageInit;
        }

        public final void setCachedImportFilesBeforeMainPageInit(SharedFile file) {
            AppEventChannelHandler.cachedImportFilesBeforeMainPageInit = file;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

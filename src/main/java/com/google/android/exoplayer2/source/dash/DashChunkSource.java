/*
 * Declares the chunk source for DASH playback and the factory that builds one. A source is created
 * for one period and a set of adaptation sets of a manifest. It also gets a track selection and a
 * BaseUrlExclusionList, whose selectBaseUrl and exclude choose among base URLs. The two update
 * methods later hand it a new selection or a new manifest.
 */
package com.google.android.exoplayer2.source.dash;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

public interface DashChunkSource extends ChunkSource {
    interface Factory {
        /**
         * Creates a DashChunkSource. Later, updateTrackSelection takes a new track selection, and
         * updateManifest a new manifest with a period index.
         */
        DashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest,
                BaseUrlExclusionList baseUrlExclusionList, int periodIndex, int[] adaptationSetIndices,
                ExoTrackSelection trackSelection, int trackType, long elapsedRealtimeOffsetMs,
                boolean enableEventMessageTrack, List<Format> closedCaptionFormats,
                @Nullable PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
                @Nullable TransferListener transferListener, PlayerId playerId);
    }

    /**
     * Takes the selection that replaces the one given at creation.
     */
    void updateTrackSelection(ExoTrackSelection trackSelection);

    /**
     * The index names the period within the new manifest, not the old one.
     */
    void updateManifest(DashManifest manifest, int periodIndex);
}

/*
 * Stand-in for ExoPlayer's player emsg handler (com.google.android.exoplayer2.source.dash.PlayerEmsgHandler); see the README for why the library isn't used.
 * Only the types are named here.
 */
package com.google.android.exoplayer2.source.dash;

public final class PlayerEmsgHandler {
    public final class PlayerTrackEmsgHandler {
    }
}

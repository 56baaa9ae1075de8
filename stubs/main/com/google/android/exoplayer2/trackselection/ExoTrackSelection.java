/*
 * Stand-in for ExoPlayer's track selection (com.google.android.exoplayer2.trackselection.ExoTrackSelection); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.trackselection;

public interface ExoTrackSelection {
}

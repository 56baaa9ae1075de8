/*
 * Stand-in for ExoPlayer's player id (com.google.android.exoplayer2.analytics.PlayerId); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.analytics;

public final class PlayerId {
}

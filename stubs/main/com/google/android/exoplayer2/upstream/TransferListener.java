/*
 * Stand-in for ExoPlayer's transfer listener (com.google.android.exoplayer2.upstream.TransferListener); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}

/*
 * Stand-in for ExoPlayer's format (com.google.android.exoplayer2.Format); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2;

public final class Format {
}

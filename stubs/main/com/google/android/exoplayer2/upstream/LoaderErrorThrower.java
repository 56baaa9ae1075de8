/*
 * Stand-in for ExoPlayer's loader error thrower (com.google.android.exoplayer2.upstream.LoaderErrorThrower); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.upstream;

public interface LoaderErrorThrower {
}

/*
 * Stand-in for ExoPlayer's util (com.google.android.exoplayer2.util.Util); see the README for why the library isn't used.
 * Only the member BaseUrlExclusionList calls is here.
 */
package com.google.android.exoplayer2.util;

public final class Util {
    private Util() {
    }

    /** Hands its argument back as non-null for the checker; no check is made. */
    public static <T> T castNonNull(T value) {
        return value;
    }
}

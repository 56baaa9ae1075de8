/*
 * Stand-in for ExoPlayer's player emsg handler (com.google.android.exoplayer2.source.dash.m_2), which no public registry serves under this name.
 * Only the types are named here.
 */
package com.google.android.exoplayer2.source.dash;

public final class m_2 {
    public final class c_2 {
    }
}

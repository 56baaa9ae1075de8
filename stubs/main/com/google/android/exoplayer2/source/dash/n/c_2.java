/*
 * Stand-in for ExoPlayer's DASH manifest (com.google.android.exoplayer2.source.dash.n.c_2), which no public registry serves under this name.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.source.dash.n;

public class c_2 {
}

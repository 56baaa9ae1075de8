/*
 * Stand-in for ExoPlayer's base URL (com.google.android.exoplayer2.source.dash.n.b_2), which no public registry serves under this name.
 * It holds the fields d_2 reads.
 */
package com.google.android.exoplayer2.source.dash.n;

public final class b_2 {
    /** Service location. */
    public final String b;
    /** Priority: lower is preferred. */
    public final int c_4;
    /** Weight among base URLs of one priority. */
    public final int d;

    public b_2(String serviceLocation, int priority, int weight) {
        this.b = serviceLocation;
        this.c_4 = priority;
        this.d = weight;
    }
}

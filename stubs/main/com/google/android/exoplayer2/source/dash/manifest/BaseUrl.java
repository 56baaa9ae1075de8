/*
 * Stand-in for ExoPlayer's base URL (com.google.android.exoplayer2.source.dash.manifest.BaseUrl); see the README for why the library isn't used.
 * It holds the fields BaseUrlExclusionList reads.
 */
package com.google.android.exoplayer2.source.dash.manifest;

public final class BaseUrl {
    /** Service location. */
    public final String serviceLocation;
    /** Priority: lower is preferred. */
    public final int priority;
    /** Weight among base URLs of one priority. */
    public final int weight;

    public BaseUrl(String serviceLocation, int priority, int weight) {
        this.serviceLocation = serviceLocation;
        this.priority = priority;
        this.weight = weight;
    }
}

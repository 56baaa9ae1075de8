/*
 * Stand-in for ExoPlayer's DASH manifest (com.google.android.exoplayer2.source.dash.manifest.DashManifest); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.source.dash.manifest;

public class DashManifest {
}

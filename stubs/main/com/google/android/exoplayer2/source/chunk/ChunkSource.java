/*
 * Stand-in for ExoPlayer's chunk source (com.google.android.exoplayer2.source.chunk.ChunkSource); see the README for why the library isn't used.
 * Only the type is named here.
 */
package com.google.android.exoplayer2.source.chunk;

public interface ChunkSource {
}

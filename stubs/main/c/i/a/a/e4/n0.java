/*
 * Stand-in for ExoPlayer's transfer listener (c.i.a.a.e4.n0), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a.e4;

public interface n0 {
}

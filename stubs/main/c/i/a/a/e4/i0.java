/*
 * Stand-in for ExoPlayer's loader error thrower (c.i.a.a.e4.i0), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a.e4;

public interface i0 {
}

/*
 * Stand-in for ExoPlayer's track selection (c.i.a.a.d4.v), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a.d4;

public interface v {
}

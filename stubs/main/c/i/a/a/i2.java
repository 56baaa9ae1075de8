/*
 * Stand-in for ExoPlayer's format (c.i.a.a.i2), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a;

public final class i2 {
}

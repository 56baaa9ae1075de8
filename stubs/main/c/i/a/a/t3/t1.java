/*
 * Stand-in for ExoPlayer's player id (c.i.a.a.t3.t1), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a.t3;

public final class t1 {
}

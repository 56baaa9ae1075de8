/*
 * Stand-in for ExoPlayer's chunk source (c.i.a.a.b4.a1.j_2), which no public registry serves under this name.
 * Only the type is named here.
 */
package c.i.a.a.b4.a1;

public interface j_2 {
}

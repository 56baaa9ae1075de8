/*
 * Stand-in for ExoPlayer's util (c.i.a.a.f4.m0), which no public registry serves under this name.
 * Only the member d_2 calls is here.
 */
package c.i.a.a.f4;

public final class m0 {
    private m0() {
    }

    /** Hands its argument back as non-null for the checker; no check is made. */
    public static <T> T i(T value) {
        return value;
    }
}

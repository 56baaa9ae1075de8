/*
 * Stand-in for the ESP-Touch smart-config library (c.e.a.a), not served under these names: the
 * task that tells a module which Wi-Fi network to join and collects the modules' answers.
 */
package c.e.a.a;

import java.util.List;
import java.util.function.Consumer;

public interface d_2 {
    /** Whether the credentials go out by broadcast. */
    void d(boolean broadcast);

    /** Called with each answer as it comes. */
    void a(Consumer<c_2> listener);

    /** Waits for up to expectCount answers; blocks. */
    List<c_2> c(int expectCount);

    /** Stops a running wait. */
    void b();
}

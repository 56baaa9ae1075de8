package com.google.android.exoplayer2.source.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.exoplayer2.source.dash.n.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Random;

/** J16: the base-URL exclusion list. */
@RunWith(RobolectricTestRunner.class)
public class BaseUrlExclusionTest {
    /** A random source whose next pick is set by the test. */
    private static final class Fixed extends Random {
        int next;

        @Override
        public int nextInt(int bound) {
            return next;
        }
    }

    private final b_2 a = new b_2("a", 1, 1);
    private final b_2 b = new b_2("b", 1, 3);
    private final b_2 c = new b_2("c", 2, 1);
    private final List<b_2> urls = List.of(a, b, c);

    @Test
    public void selectsByWeightAmongTheBestPriority() {
        Fixed random = new Fixed();
        d_2 exclusions = new d_2(random);
        assertEquals(2, d_2.e(urls));
        assertEquals(2, exclusions.f(urls));
        // Weights 1 and 3: draws 0 picks a, 1 to 3 pick b; a group keeps its first pick.
        random.next = 1;
        assertSame(b, exclusions.j(urls));
        random.next = 0;
        assertSame(b, exclusions.j(urls));
        exclusions.i();
        assertSame(a, exclusions.j(urls));
    }

    @Test
    public void excludesALocationAndItsPriorityForATime() {
        d_2 exclusions = new d_2(new Fixed());
        exclusions.d(a, 1000);
        assertEquals(1, exclusions.f(urls));
        assertSame(c, exclusions.j(urls));
        exclusions.d(c, 500);
        assertNull(exclusions.j(urls));

        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertSame(c, exclusions.j(urls));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(2, exclusions.f(urls));
        assertEquals(3, exclusions.f(List.of(a, b, c, new b_2("d", 3, 1))));
    }
}

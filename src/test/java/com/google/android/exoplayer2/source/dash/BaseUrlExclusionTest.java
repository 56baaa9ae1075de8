/*
 * Tests the base-URL exclusion list with three URLs spread over two priorities. A fixed random
 * source steers the weighted pick, and Robolectric's shadow system clock is moved forward so that
 * timed exclusions run out.
 */
package com.google.android.exoplayer2.source.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Random;

/** The base-URL exclusion list. */
@RunWith(RobolectricTestRunner.class)
public class BaseUrlExclusionTest {
    /** A random source whose next pick is set by the test. */
    private static final class Fixed extends Random {
        /**
         * The value every nextInt call returns, whatever the bound, so a test chooses the weighted
         * draw directly.
         */
        int next;

        @Override
        public int nextInt(int bound) {
            return next;
        }
    }

    private final BaseUrl a = new BaseUrl("a", 1, 1);
    private final BaseUrl b = new BaseUrl("b", 1, 3);
    private final BaseUrl c = new BaseUrl("c", 2, 1);
    /**
     * a and b share priority 1 with weights 1 and 3, and selection prefers them over c, which is
     * alone at priority 2; so the list counts two priorities.
     */
    private final List<BaseUrl> urls = List.of(a, b, c);

    @Test
    public void selectsByWeightAmongTheBestPriority() {
        Fixed random = new Fixed();
        BaseUrlExclusionList exclusions = new BaseUrlExclusionList(random);
        assertEquals(2, BaseUrlExclusionList.getPriorityCount(urls));
        assertEquals(2, exclusions.getPriorityCountAfterExclusion(urls));
        // Weights 1 and 3: draws 0 picks a, 1 to 3 pick b; a group keeps its first pick.
        random.next = 1;
        assertSame(b, exclusions.selectBaseUrl(urls));
        random.next = 0;
        assertSame(b, exclusions.selectBaseUrl(urls));
        // reset drops the remembered pick, so the same draw of 0 now lands on a.
        exclusions.reset();
        assertSame(a, exclusions.selectBaseUrl(urls));
    }

    @Test
    public void excludesALocationAndItsPriorityForATime() {
        BaseUrlExclusionList exclusions = new BaseUrlExclusionList(new Fixed());
        // Excluding a for 1000 ms also takes out its priority 1, so b goes with it and only c's
        // priority is left.
        exclusions.exclude(a, 1000);
        assertEquals(1, exclusions.getPriorityCountAfterExclusion(urls));
        assertSame(c, exclusions.selectBaseUrl(urls));
        // With c excluded as well, no URL remains and selection returns null.
        exclusions.exclude(c, 500);
        assertNull(exclusions.selectBaseUrl(urls));

        // At 600 ms c's 500 ms exclusion has ended but a's 1000 ms one has not, so c is picked
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertSame(c, exclusions.selectBaseUrl(urls));
        // At 1100 ms both exclusions are over and the two priorities count again; a fourth URL
        // with a new priority 3 makes three.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(2, exclusions.getPriorityCountAfterExclusion(urls));
        assertEquals(3, exclusions.getPriorityCountAfterExclusion(List.of(a, b, c, new BaseUrl("d", 3, 1))));
    }
}

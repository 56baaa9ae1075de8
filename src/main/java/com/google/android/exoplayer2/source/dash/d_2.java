package com.google.android.exoplayer2.source.dash;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import c.i.a.a.f4.m0;

import com.google.common.collect.Iterables;

import com.google.android.exoplayer2.source.dash.n.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class d_2 {
    private final Random d;

    /**
     * Caches the pick for each lowest-c_4 group, keyed by its (b, d) pairs.
     */
    private final Map<List<Pair<String, Integer>>, b_2> c_4;

    /**
     * Exclusion expiry times keyed by b; the next map keys them by c_4.
     */
    private final Map<String, Long> a;

    private final Map<Integer, Long> b;

    public d_2() {
        this(new Random());
    }

    @VisibleForTesting
    d_2(Random random) {
        this.c_4 = new HashMap();
        this.d = random;
        this.a = new HashMap();
        this.b = new HashMap();
    }

    // Keeps the later of the stored and the given expiry time.
    private static <T> void a(T key, long expiry, Map<T, Long> map) {
        if (map.containsKey(key)) {
            expiry = Math.max(expiry, m0.i(map.get(key)).longValue());
        }
        map.put(key, Long.valueOf(expiry));
    }

    private List<b_2> b(List<b_2> list) {
        // elapsedRealtime is monotonic, so wall-clock changes never move exclusions. Expired
        // entries are purged before filtering.
        long now = SystemClock.elapsedRealtime();
        h(now, this.a);
        h(now, this.b);
        ArrayList available = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            b_2 candidate = list.get(i);
            if (!this.a.containsKey(candidate.b) && !this.b.containsKey(candidate.c_4)) {
                available.add(candidate);
            }
        }
        return available;
    }

    private static int c(b_2 first, b_2 second) {
        int result = Integer.compare(first.c_4, second.c_4);
        // Sorts by ascending c_4, with ties broken by b. The group then forms a prefix in a fixed
        // order, which keeps its cache key stable.
        return result == 0 ? first.b.compareTo(second.b) : result;
    }

    public static int e(List<b_2> list) {
        HashSet priorities = new HashSet();
        for (int i = 0; i < list.size(); i++) {
            priorities.add(Integer.valueOf(list.get(i).c_4));
        }
        return priorities.size();
    }

    // Drops every entry whose expiry time is not after the given time.
    private static <T> void h(long now, Map<T, Long> map) {
        // Removal waits for a second pass, since removing while iterating entrySet throws
        // ConcurrentModificationException.
        ArrayList expired = new ArrayList();
        for (Map.Entry<T, Long> entry : map.entrySet()) {
            if (entry.getValue().longValue() <= now) {
                expired.add(entry.getKey());
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            map.remove(expired.get(i));
        }
    }

    // Picks an element at random, weighted by its d field.
    private b_2 k(List<b_2> list) {
        int totalWeight = 0;
        for (int i2 = 0; i2 < list.size(); i2++) {
            totalWeight += list.get(i2).d;
        }
        // totalWeight must be positive or nextInt throws. With weights 1 and 3, a target of 0
        // picks the first and 1 to 3 picks the second.
        int target = this.d.nextInt(totalWeight);
        int cumulative = 0;
        for (int index = 0; index < list.size(); index++) {
            b_2 candidate = list.get(index);
            cumulative += candidate.d;
            if (target < cumulative) {
                return candidate;
            }
        }
        return Iterables.getLast(list);
    }

    public void d(b_2 item, long durationMs) {
        long expiry = SystemClock.elapsedRealtime() + durationMs;
        String id = item.b;

        Map<String, Long> map = this.a;
        a(id, expiry, map);
        int priority = item.c_4;
        // An element whose c_4 is Integer.MIN_VALUE is excluded by b only.
        if (priority != Integer.MIN_VALUE) {
            Map<Integer, Long> map2 = this.b;
            a(priority, expiry, map2);
        }
    }

    public int f(List<b_2> list) {
        HashSet priorities = new HashSet();
        List<b_2> available = b(list);
        for (int i = 0; i < available.size(); i++) {
            priorities.add(Integer.valueOf(available.get(i).c_4));
        }
        return priorities.size();
    }

    public void i() {
        this.a.clear();
        this.b.clear();
        this.c_4.clear();
    }

    @Nullable
    public b_2 j(List<b_2> list) {
        List<b_2> available = b(list);
        if (available.size() < 2) {
            return Iterables.getFirst(available, null);
        }
        Collections.sort(available, (first, second) -> c(first, second));
        // Collect the leading group that shares the lowest c_4 value.
        ArrayList group = new ArrayList();
        int firstPriority = available.get(0).c_4;
        int index = 0;
        while (true) {
            if (index >= available.size()) {
                break;
            }
            b_2 candidate = available.get(index);
            if (firstPriority != candidate.c_4) {
                // A lone element in the lowest group is returned directly, bypassing the cache.
                if (group.size() == 1) {
                    return available.get(0);
                }
                break;
            } else {
                group.add(new Pair(candidate.b, Integer.valueOf(candidate.d)));
                index++;
            }
        }
        // An unchanged group reuses its earlier pick. A changed weight makes a new key and a new
        // pick.
        b_2 selected = this.c_4.get(group);
        if (selected == null) {
            selected = k(available.subList(0, group.size()));
            this.c_4.put(group, selected);
        }
        return selected;
    }
}

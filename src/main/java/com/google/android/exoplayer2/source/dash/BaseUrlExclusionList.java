/*
 * Tracks timed exclusions of base URLs by service location and by priority, and picks one base URL
 * from those still allowed. Both selectBaseUrl and getPriorityCountAfterExclusion filter through
 * applyExclusions, which first drops entries whose expiry on the SystemClock.elapsedRealtime clock
 * has passed. From the lowest-priority group that is left, selectBaseUrl makes a weighted random
 * pick and caches it per group, so the same group gives the same URL. exclude feeds both maps, and
 * reset clears them together with the cached picks.
 */
package com.google.android.exoplayer2.source.dash;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.exoplayer2.util.Util;

import com.google.common.collect.Iterables;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class BaseUrlExclusionList {
    private final Random random;

    /**
     * Caches the pick for each lowest-priority group, keyed by its (service location, weight) pairs.
     */
    private final Map<List<Pair<String, Integer>>, BaseUrl> selectionsTaken;

    /**
     * Exclusion expiry times keyed by service location; the next map keys them by priority.
     */
    private final Map<String, Long> excludedServiceLocations;

    private final Map<Integer, Long> excludedPriorities;

    public BaseUrlExclusionList() {
        // The package-private constructor lets a caller supply the Random that selectWeighted
        // draws from.
        this(new Random());
    }

    @VisibleForTesting
    BaseUrlExclusionList(Random random) {
        this.selectionsTaken = new HashMap<>();
        this.random = random;
        this.excludedServiceLocations = new HashMap<>();
        this.excludedPriorities = new HashMap<>();
    }

    // Keeps the later of the stored and the given expiry time.
    private static <T> void addExclusion(T key, long expiry, Map<T, Long> map) {
        if (map.containsKey(key)) {
            expiry = Math.max(expiry, Util.castNonNull(map.get(key)));
        }
        map.put(key, expiry);
    }

    private List<BaseUrl> applyExclusions(List<BaseUrl> list) {
        // Expired entries go first, so an exclusion whose expiry equals now no longer hides
        // anything.
        long now = SystemClock.elapsedRealtime();
        removeExpiredExclusions(now, this.excludedServiceLocations);
        removeExpiredExclusions(now, this.excludedPriorities);
        List<BaseUrl> available = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            BaseUrl candidate = list.get(i);
            // Excluding one URL also hides every other URL that shares its priority, unless that
            // priority is Integer.MIN_VALUE.
            if (!this.excludedServiceLocations.containsKey(candidate.serviceLocation)
                    && !this.excludedPriorities.containsKey(candidate.priority)) {
                available.add(candidate);
            }
        }
        return available;
    }

    private static int compareBaseUrl(BaseUrl first, BaseUrl second) {
        int result = Integer.compare(first.priority, second.priority);
        // Sorts by ascending priority, with ties broken by service location. The group then forms a prefix in a fixed
        // order, which keeps its cache key stable.
        return result == 0 ? first.serviceLocation.compareTo(second.serviceLocation) : result;
    }

    /**
     * Counts distinct priority values without regard to exclusions; for example, priorities 1, 1
     * and 2 give 2.
     */
    public static int getPriorityCount(List<BaseUrl> list) {
        Set<Integer> priorities = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            priorities.add(list.get(i).priority);
        }
        return priorities.size();
    }

    // Drops every entry whose expiry time is not after the given time.
    private static <T> void removeExpiredExclusions(long now, Map<T, Long> map) {
        // Keys are gathered first and removed after the loop, because removing inside the entrySet
        // loop would throw ConcurrentModificationException.
        List<T> expired = new ArrayList<>();
        for (Map.Entry<T, Long> entry : map.entrySet()) {
            if (entry.getValue() <= now) {
                expired.add(entry.getKey());
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            map.remove(expired.get(i));
        }
    }

    // Picks an element at random, weighted by its weight field.
    private BaseUrl selectWeighted(List<BaseUrl> list) {
        int totalWeight = 0;
        for (int i2 = 0; i2 < list.size(); i2++) {
            totalWeight += list.get(i2).weight;
        }
        // nextInt needs a positive bound, so the weights must sum to more than zero; for example,
        // weights 1 and 3 give target 0 for the first element and 1 to 3 for the second.
        int target = this.random.nextInt(totalWeight);
        int cumulative = 0;
        for (int index = 0; index < list.size(); index++) {
            BaseUrl candidate = list.get(index);
            cumulative += candidate.weight;
            if (target < cumulative) {
                return candidate;
            }
        }
        return Iterables.getLast(list);
    }

    public void exclude(BaseUrl item, long durationMs) {
        // Uses the same clock as applyExclusions; through addExclusion, a shorter second exclusion
        // never shortens an existing one.
        long expiry = SystemClock.elapsedRealtime() + durationMs;
        addExclusion(item.serviceLocation, expiry, this.excludedServiceLocations);
        int priority = item.priority;
        // An element whose priority is Integer.MIN_VALUE is excluded by service location only.
        if (priority != Integer.MIN_VALUE) {
            addExclusion(priority, expiry, this.excludedPriorities);
        }
    }

    /**
     * Counts the priority levels that are still selectable after exclusions, such as 2 when
     * priorities 1, 2 and 3 are present and only 3 is excluded.
     */
    public int getPriorityCountAfterExclusion(List<BaseUrl> list) {
        Set<Integer> priorities = new HashSet<>();
        List<BaseUrl> available = applyExclusions(list);
        for (int i = 0; i < available.size(); i++) {
            priorities.add(available.get(i).priority);
        }
        return priorities.size();
    }

    public void reset() {
        this.excludedServiceLocations.clear();
        this.excludedPriorities.clear();
        // Clearing the cache makes the next selection for any group a fresh weighted draw.
        this.selectionsTaken.clear();
    }

    @Nullable
    public BaseUrl selectBaseUrl(List<BaseUrl> list) {
        List<BaseUrl> available = applyExclusions(list);
        if (available.size() < 2) {
            // With zero or one URL left, the result is null or that URL, and the cache is not
            // used.
            return Iterables.getFirst(available, null);
        }
        Collections.sort(available, BaseUrlExclusionList::compareBaseUrl);
        // Collect the leading group that shares the lowest priority value.
        List<Pair<String, Integer>> group = new ArrayList<>();
        int firstPriority = available.get(0).priority;
        int index = 0;
        while (true) {
            if (index >= available.size()) {
                break;
            }
            BaseUrl candidate = available.get(index);
            if (firstPriority != candidate.priority) {
                // When the lowest priority holds a single URL, it is returned directly; for
                // example, sorted priorities 1, 2, 2 return the priority-1 URL without caching.
                if (group.size() == 1) {
                    return available.get(0);
                }
                break;
            } else {
                group.add(new Pair<>(candidate.serviceLocation, candidate.weight));
                index++;
            }
        }
        // The key is the group's exact (location, weight) list, so excluding one member gives a
        // new key and a new draw.
        BaseUrl selected = this.selectionsTaken.get(group);
        if (selected == null) {
            // Sorting puts the group first, so this prefix is exactly the group.
            selected = selectWeighted(available.subList(0, group.size()));
            this.selectionsTaken.put(group, selected);
        }
        return selected;
    }
}

package com.drarimex.videodownloader.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A thread-safe set that holds its members weakly, so a listener that is no longer referenced
 * elsewhere drops out by itself.
 */
public class WeakHashSet<T> {

    public interface Consumer<T> {
        void apply(T t);
    }

    private final Set<T> items = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        items.remove(item);
    }

    /**
     * Applies the consumer to a snapshot of the live members, so it may add or remove members.
     */
    public void foreach(Consumer<T> consumer) {
        List<T> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        for (T item : snapshot) {
            if (item != null) consumer.apply(item);
        }
    }
}

/*
 * Tracks items through weak references, so being listed here does not keep them alive. toList and
 * toSet each return a snapshot of the items still reachable and, while building it, drop cleared
 * references from the internal list.
 */
package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WeakCollection<T> {
    private ArrayList<WeakReference<T>> items = new ArrayList<>();
    private void copyAliveInto(Collection<T> aliveItems) {
        ArrayList<WeakReference<T>> newItems = new ArrayList<>();
        for (WeakReference<T> ref : items) {
            T item = ref.get();
            if (item != null) {
                newItems.add(ref);
                aliveItems.add(item);
            }
        }
        this.items = newItems;
    }
    public final List<T> toList() {
        List<T> result = new ArrayList<>();
        copyAliveInto(result);
        return result;
    }

    public final void add(T item) {
        // No duplicate check; toList repeats an item added twice, while toSet keeps one.
        items.add(new WeakReference<>(item));
    }

    public final Set<T> toSet() {
        Set<T> result = new HashSet<>();
        copyAliveInto(result);
        return result;
    }
}

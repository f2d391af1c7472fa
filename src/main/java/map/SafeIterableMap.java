/*
 * Keeps insertion order in a doubly linked list of immutable entries with head, tail and count;
 * the default lookup walks from head using equals, so it is linear. Each iterator handed out is
 * registered in a weak-keyed listener set, and remove notifies them before unlinking the node, so
 * they can step over it through its still-intact links. Subclasses may swap in a faster getEntry
 * if they keep it in step with addEntry and remove.
 */
package map;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Safe iterable map - supports access to a map during iterations (add new values or remove values).
 * <p>
 * New elements are always put to the tail. Iterators are notified of removals, so removed
 * elements that were not visited yet are skipped.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Current size.
     */
    private int count = 0;
    Entry<K, V> head;
    private Entry<K, V> tail;
    /**
     * WeakHashMap is used as a set to save all listeners
     */
    private WeakHashMap<SupportRemove<K, V>, Boolean> listeners = new WeakHashMap<>();

    @Override
    @NonNull
    public Iterator<Map.Entry<K, V>> iterator() {
        // Iterates head to tail with the end fixed to the tail at creation, so entries added later
        // are not visited.
        AscendingIterator<K, V> ascendingIterator = new AscendingIterator<>(head, tail);
        listeners.put(ascendingIterator, false);
        return ascendingIterator;
    }

    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Iterates tail to head, stopping at the head captured now; entries appended later are
        // never visited.
        DescendingIterator<K, V> descendingIterator = new DescendingIterator<>(tail, head);
        listeners.put(descendingIterator, false);
        return descendingIterator;
    }

    /**
     * @return an iterator with additions(newly added elements to SafeIterableMap) support
     */
    public ListenedIterator iteratorWithAdditions() {
        // Has no fixed end, so entries appended during iteration are visited.
        ListenedIterator listenedIterator = new ListenedIterator();
        listeners.put(listenedIterator, false);
        return listenedIterator;
    }

    public Map.Entry<K, V> eldest() {
        return head;
    }

    public Map.Entry<K, V> newest() {
        return tail;
    }

    protected Entry<K, V> getEntry(K key) {
        Entry<K, V> currentNode = head;
        while (currentNode != null) {
            if (currentNode.key.equals(key)) {
                break;
            }
            currentNode = currentNode.next;
        }
        return currentNode;
    }

    /**
     * If the specified key is not already associated with a value, associates
     * it with the given value.
     *
     * @param key   key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with the specified key, or
     * <tt>null</tt> if there was no mapping for the key.
     */
    public V putIfAbsent(@NonNull K key, @NonNull V value) {
        // An existing mapping is left untouched and its value returned; a value can never be
        // replaced because Entry.value is final.
        Entry<K, V> entry = getEntry(key);
        if (entry != null) {
            return entry.value;
        }
        addEntry(key, value);
        return null;
    }

    /**
     * Does not check for an existing key, so callers must look the key up first, as putIfAbsent
     * does; the first entry becomes both head and tail.
     */
    protected Entry<K, V> addEntry(@NonNull K key, @NonNull V value) {
        Entry<K, V> newEntry = new Entry<>(key, value);
        count++;
        if (tail == null) {
            head = newEntry;
            tail = head;
            return newEntry;
        }

        tail.next = newEntry;
        newEntry.prev = tail;
        tail = newEntry;
        return newEntry;
    }

    public V remove(@NonNull K key) {
        Entry<K, V> toRemove = getEntry(key);
        if (toRemove == null) {
            return null;
        }
        --count;
        // Runs before the links change, because each iterator's onRemove reads the removed entry's
        // neighbours.
        if (!listeners.isEmpty()) {
            for (SupportRemove<K, V> iter : listeners.keySet()) {
                iter.onRemove(toRemove);
            }
        }
        // A null prev or next means the node was the head or tail, so head or tail moves to the
        // neighbour.
        Entry<K, V> prev = toRemove.prev;
        Entry<K, V> next = toRemove.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }

        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    /**
     * Returns size of a map
     *
     * @return size
     */
    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Uses a registered ascending iterator, so entries appear in insertion order as key=value.
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * cursor holds the last returned entry; first means the next call starts again from the
     * current head.
     */
    private class ListenedIterator implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {
        private Entry<K, V> cursor;
        private boolean first = true;

        ListenedIterator() {
        }

        @Override
        public void onRemove(@NonNull Entry<K, V> entry) {
            // If the last returned entry is removed, cursor steps back to its predecessor so
            // next() resumes at its successor; with no predecessor it restarts from head. Example:
            // after returning B from A,B,C, removing B sets cursor to A and next() returns C.
            if (entry == cursor) {
                cursor = cursor.prev;
                if (cursor == null) {
                    first = true;
                }
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (first) {
                first = false;
                cursor = head;
            } else {
                cursor = cursor != null ? cursor.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            }
            // Reads cursor.next live, so an entry appended after the current last one makes
            // hasNext true again.
            return cursor != null && cursor.next != null;
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V> {

        AscendingIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Entry<K, V> forward(Entry<K, V> entry) {
            // Here forward returns prev and only pulls the end back toward the start when the end
            // entry is removed; backward returns next and drives iteration.
            return entry.prev;
        }

        @Override
        Entry<K, V> backward(Entry<K, V> entry) {
            return entry.next;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {

        DescendingIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Entry<K, V> forward(Entry<K, V> entry) {
            // Mirror of the ascending case: forward pulls the end toward the tail, backward
            // advances by prev.
            return entry.next;
        }

        @Override
        Entry<K, V> backward(Entry<K, V> entry) {
            return entry.prev;
        }
    }

    private static abstract class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {
        Entry<K, V> expectedEnd;
        Entry<K, V> next;

        BaseIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            this.expectedEnd = expectedEnd;
            this.next = start;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Entry<K, V> result = next;
            next = nextNode();
            return result;
        }

        /**
         * Returns the entry that follows {@link #next}, or null once the expected end has been reached.
         */
        private Entry<K, V> nextNode() {
            // Example: over A,B with end B, next() returns A then B, and nextNode gives null even
            // if C has been appended since.
            boolean inRange = next != expectedEnd && expectedEnd != null;
            return inRange ? backward(next) : null;
        }

        @Override
        public void onRemove(@NonNull Entry<K, V> entry) {
            if (expectedEnd == entry && entry == next) {
                // the only remaining entry has been removed
                next = null;
                expectedEnd = null;
            }

            // Example: next A and end C; removing C makes B the end, so iteration yields A then B.
            if (expectedEnd == entry) {
                // the expected end has been removed
                expectedEnd = forward(expectedEnd);
            }

            if (next == entry) {
                // the upcoming entry has been removed
                next = nextNode();
            }
        }

        abstract Entry<K, V> forward(Entry<K, V> entry);

        abstract Entry<K, V> backward(Entry<K, V> entry);
    }

    interface SupportRemove<K, V> {
        void onRemove(@NonNull Entry<K, V> entry);
    }

    /**
     * Immutable key-value node; only the list links change, and setValue always throws.
     */
    static class Entry<K, V> implements Map.Entry<K, V> {
        @NonNull
        final K key;
        @NonNull
        final V value;

        Entry<K, V> next;
        Entry<K, V> prev;

        Entry(@NonNull K key, @NonNull V value) {
            this.key = key;
            this.value = value;
        }

        @NonNull
        @Override
        public K getKey() {
            return key;
        }

        @NonNull
        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry<K, V> entry = (Entry<K, V>) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }
    }

    @Override
    public int hashCode() {
        // Sums entry hashes (key hash XOR value hash), so the result ignores order, while equals
        // does not.
        int h = 0;
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext())
            h += i.next().hashCode();
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap<?, ?> other = (SafeIterableMap<?, ?>) obj;
        // After the size check entries are compared pairwise in iteration order, so the same
        // mappings added in a different order are not equal.
        if (this.size() != other.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> thisMapIterator = this.iterator();
        Iterator<?> thatMapIterator = other.iterator();
        while (thisMapIterator.hasNext() && thatMapIterator.hasNext()) {
            Map.Entry<K, V> thisNext = thisMapIterator.next();
            Object thatNext = thatMapIterator.next();
            if ((thisNext == null && thatNext != null)
                    || (thisNext != null && !thisNext.equals(thatNext))) {
                return false;
            }
        }
        return !(thisMapIterator.hasNext() || thatMapIterator.hasNext());
    }
}

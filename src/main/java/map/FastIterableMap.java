package map;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FastIterableMap<K, V> extends SafeIterableMap<K, V> {
    /**
     * Mirrors the linked list: every key in the list has its entry here, so lookups are a hash hit
     * instead of a list walk.
     */
    private HashMap<K, Entry<K, V>> cache = new HashMap<>();

    @Override
    protected Entry<K,V> getEntry(K key) {
        return cache.get(key);
    }

    public boolean contains(K key) {
        return cache.containsKey(key);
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
    @Override
    public V putIfAbsent(@NonNull K key, @NonNull V value) {
        Entry<K, V> entry = getEntry(key);
        if (entry != null) {
            return entry.value;
        }
        cache.put(key, addEntry(key, value));
        return null;
    }

    @Override
    public V remove(@NonNull K key) {
        V removed = super.remove(key);
        // Must come after super.remove, which finds the entry through getEntry and so through this
        // cache; dropping the key first would make super.remove find nothing.
        cache.remove(key);
        return removed;
    }

    /**
     * Returns the entry added just before the entry of the given key, or null.
     */
    public Map.Entry<K, V> getPrevious(K key) {
        if (contains(key)) {
            // The prev of the eldest entry is null, so null comes back both for the first key and
            // for an absent key.
            return cache.get(key).prev;
        }
        return null;
    }
}

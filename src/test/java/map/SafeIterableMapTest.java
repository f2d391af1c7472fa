/*
 * Exercises SafeIterableMap and FastIterableMap as insertion-ordered maps that stay usable while
 * they change under iteration. Removals skip the removed entry, the additions iterator sees
 * entries put after it started, and the fast map answers membership and the entry put just before
 * a key.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SafeIterableMapTest {

    @Test
    public void removalWhileIteratingSkipsRemovedEntriesAndKeepsOrder() {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        map.putIfAbsent("a", 1);
        map.putIfAbsent("b", 2);
        map.putIfAbsent("c", 3);
        // putIfAbsent on a key already present keeps 1 and returns it; 9 is never stored.
        assertEquals(Integer.valueOf(1), map.putIfAbsent("a", 9));

        List<String> seen = new ArrayList<>();
        for (Map.Entry<String, Integer> e : map) {
            seen.add(e.getKey());
            if (e.getKey().equals("a")) {
                // b is removed while the loop stands on a, so iteration goes on to c without
                // failing and never yields b.
                map.remove("b");
            }
        }
        assertEquals(List.of("a", "c"), seen);
        assertEquals("a", map.eldest().getKey());
        assertEquals("c", map.newest().getKey());

        List<String> backwards = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = map.descendingIterator();
        while (it.hasNext()) {
            backwards.add(it.next().getKey());
        }
        // The descending iterator walks from newest to eldest over what the removal left.
        assertEquals(List.of("c", "a"), backwards);
    }

    @Test
    public void iteratorWithAdditionsSeesEntriesAddedDuringIteration() {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        map.putIfAbsent("a", 1);
        List<String> seen = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = map.iteratorWithAdditions();
        while (it.hasNext()) {
            String key = it.next().getKey();
            seen.add(key);
            if (key.equals("a")) {
                map.putIfAbsent("b", 2);
            }
        }
        assertEquals(List.of("a", "b"), seen);
        assertEquals(2, map.size());
    }

    @Test
    public void fastMapLooksUpAndGivesThePreviousEntry() {
        FastIterableMap<String, Integer> map = new FastIterableMap<>();
        map.putIfAbsent("a", 1);
        map.putIfAbsent("b", 2);
        assertTrue(map.contains("b"));
        assertEquals("a", map.getPrevious("b").getKey());
        // a, put first, has no previous entry; once a is removed, b is the eldest and has none
        // either.
        assertNull(map.getPrevious("a"));
        map.remove("a");
        assertFalse(map.contains("a"));
        assertNull(map.getPrevious("b"));
    }
}

/*
 * Works as a LinkedHashMap kept in access order, so reads count as use. It evicts the least
 * recently used entry as soon as an insert pushes the size past the fixed capacity.
 */
package geo;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap {
    private final int capacity;

    /**
     * @param capacity
     *            the maximum capacity of this Map.
     */
    public LruMap(int capacity) {
        super(initialCapacity(capacity), 0.6f, true);
        this.capacity = capacity;
    }

    private static int initialCapacity(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negative: " + capacity);
        }
        // Sizing by the 0.6 load factor fits capacity entries without a rehash; for example,
        // capacity 6 gives (int)(6 / 0.6) + 2 = 12.
        return (int) (capacity / 0.6f) + 2;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        return size() > this.capacity;
    }
}

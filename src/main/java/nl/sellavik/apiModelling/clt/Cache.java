/*
 * Holds values by key in a synchronised HashMap; each get and put is atomic, but a get followed by
 * a put is not.
 */
package nl.sellavik.apiModelling.clt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A thread-safe in-memory map of values by key; a null key is allowed, a null value reads as empty.
 */
public class Cache<K, V> {

    private final Map<K, V> values = Collections.synchronizedMap(new HashMap<>());

    public Optional<V> get(K key) {
        return Optional.ofNullable(values.get(key));
    }

    public void put(K key, V value) {
        // Storing null is allowed, and get then reads that key as empty.
        values.put(key, value);
    }
}

package com.priritor.atlasplugins.samlsso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map whose entries expire a fixed time after they were put.
 */
public class AgingMap<K, V> {

    private final long maxAgeMillis;
    private record Entry<V>(V value, long created) {
    }

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public AgingMap(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public void put(K key, V value) {
        long now = System.currentTimeMillis();
        entries.values().removeIf(entry -> entry.created() < now - maxAgeMillis);
        entries.put(key, new Entry<>(value, now));
    }

    public V get(K key) {
        Entry<V> entry = key == null ? null : entries.get(key);
        if (entry == null || entry.created() < System.currentTimeMillis() - maxAgeMillis) {
            return null;
        }
        return entry.value();
    }
}

package de.dfki.inquisitor.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most capacity entries: putting one more drops the least recently used one.
 * Iteration runs from the least to the most recently used entry.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = -5158376342410128390L;

    protected final int m_iCapacity;

    public LRUCache(int capacity)
    {
        // True orders entries by access, so a get also counts as a use. The default insertion
        // order would evict the oldest put instead.
        super(16, 0.75f, true);
        m_iCapacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // Called after every put. It removes one entry at most, which keeps the map at capacity
        // once it is full.
        return size() > m_iCapacity;
    }
}

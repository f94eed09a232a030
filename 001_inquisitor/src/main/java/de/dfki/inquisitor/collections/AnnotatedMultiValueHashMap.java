package de.dfki.inquisitor.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to several values, in the order they were added, with a separate map of string
 * annotations about the whole map (its source, id, ...).
 */
public class AnnotatedMultiValueHashMap<K, V> extends LinkedHashMap<K, List<V>>
{
    private static final long serialVersionUID = 2316785113645930532L;

    /**
     * Kept outside the map's entries, so size, iteration and equals ignore the annotations.
     */
    protected final HashMap<String, String> m_hsAnnotations = new HashMap<>();

    /**
     * Adds the value behind the values the key already has.
     */
    public AnnotatedMultiValueHashMap<K, V> add(K key, V value)
    {
        // The list is created with the key's first value, so add never leaves a key with an empty
        // list.
        computeIfAbsent(key, k -> new LinkedList<>()).add(value);
        return this;
    }

    public AnnotatedMultiValueHashMap<K, V> addAnnotation(String name, String value)
    {
        m_hsAnnotations.put(name, value);
        return this;
    }

    /**
     * Adds every entry of the map; a collection value becomes several values of its key.
     */
    @SuppressWarnings("unchecked")
    public AnnotatedMultiValueHashMap<K, V> addConvert(Map<? extends K, ?> map)
    {
        for (Map.Entry<? extends K, ?> entry : map.entrySet())
        {
            // Any collection is spread into single values. An empty collection adds nothing and
            // does not create the key.
            if (entry.getValue() instanceof Collection)
            {
                for (Object value : (Collection<?>) entry.getValue())
                    add(entry.getKey(), (V) value);
            }
            else
            {
                // The cast is unchecked. A value of the wrong type fails only where it is later
                // read as V.
                add(entry.getKey(), (V) entry.getValue());
            }
        }
        return this;
    }

    /**
     * The annotations themselves, not a copy.
     */
    public Map<String, String> getAnnotations()
    {
        return m_hsAnnotations;
    }
}

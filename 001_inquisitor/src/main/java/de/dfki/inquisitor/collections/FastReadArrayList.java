package de.dfki.inquisitor.collections;

import java.util.ArrayList;

/**
 * An ArrayList that can be grown to a size with null slots, to set values at any index below it.
 */
public class FastReadArrayList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = -3040153472063367531L;

    /**
     * Appends null slots until the list holds size elements; a longer list stays as it is.
     */
    public void grow(int size)
    {
        // Reserves the room once, so the loop below does not reallocate repeatedly.
        ensureCapacity(size);
        // A size at or below the current size adds nothing.
        while (size() < size)
            add(null);
    }

    /**
     * Sets the value at an index below size().
     */
    public void setQuick(int index, T value)
    {
        set(index, value);
    }
}

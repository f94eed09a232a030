package de.dfki.inquisitor.comparables;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares map entries in the natural order of their keys, or of their values after
 * compareValues(true).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EntryComparator implements Comparator<Map.Entry>
{
    protected boolean m_bCompareValues = false;

    @Override
    public int compare(Map.Entry entry1, Map.Entry entry2)
    {
        // Keys, or values, must be mutually Comparable; a null one on the left throws
        // NullPointerException.
        if (m_bCompareValues)
            return ((Comparable) entry1.getValue()).compareTo(entry2.getValue());

        return ((Comparable) entry1.getKey()).compareTo(entry2.getKey());
    }

    // Returns this comparator so it can be set up in one expression.
    public EntryComparator compareValues(boolean compareValues)
    {
        m_bCompareValues = compareValues;
        return this;
    }
}

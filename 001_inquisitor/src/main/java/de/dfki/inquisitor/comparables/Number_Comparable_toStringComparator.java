package de.dfki.inquisitor.comparables;

import de.dfki.inquisitor.text.StringUtils;

import java.util.Comparator;

/**
 * Compares numbers, and strings that hold numbers, by their numeric value (equal values then by
 * their text), other Comparables of one class by their natural order, and anything else by its
 * string form. Created with false, the order is reversed.
 */
public class Number_Comparable_toStringComparator implements Comparator<Object>
{
    protected final boolean m_bAscending;

    public Number_Comparable_toStringComparator()
    {
        this(true);
    }

    public Number_Comparable_toStringComparator(boolean ascending)
    {
        m_bAscending = ascending;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        final int iResult = compareAscending(object1, object2);
        return m_bAscending ? iResult : -iResult;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected int compareAscending(Object object1, Object object2)
    {
        final Double dNumber1 = asNumber(object1), dNumber2 = asNumber(object2);
        if (dNumber1 != null && dNumber2 != null)
        {
            // Double.compare orders NaN above every number and -0.0 below 0.0.
            final int iResult = Double.compare(dNumber1, dNumber2);
            // Equal values fall through to the text, so "1" and "1.0" stay distinct and sort by
            // their text.
            if (iResult != 0)
                return iResult;
        }
        else if (object1 instanceof Comparable && object2 != null && object1.getClass().equals(object2.getClass()))
        {
            return ((Comparable) object1).compareTo(object2);
        }
        // Null compares as the text "null".
        return String.valueOf(object1).compareTo(String.valueOf(object2));
    }

    protected static Double asNumber(Object object)
    {
        if (object instanceof Number)
            return ((Number) object).doubleValue();
        if (object instanceof String && StringUtils.isDouble((String) object))
            return Double.valueOf((String) object);
        return null;
    }
}

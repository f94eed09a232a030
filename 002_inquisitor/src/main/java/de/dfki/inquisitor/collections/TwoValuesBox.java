/*
 * Stores two values that callers can read and replace, and lets such pairs be sorted and used as
 * hash keys. Equality and hash code both rest on the two values, compared with Objects.equals so
 * that nulls are allowed.
 */
package de.dfki.inquisitor.collections;

import java.util.Objects;

/**
 * A mutable pair. Boxes compare by their first value, then by their second one, in natural order.
 */
public class TwoValuesBox<F, S> implements Comparable<TwoValuesBox<F, S>>
{
    protected F m_first;
    protected S m_second;

    public TwoValuesBox()
    {
    }

    public TwoValuesBox(F first, S second)
    {
        m_first = first;
        m_second = second;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(TwoValuesBox<F, S> other)
    {
        // Each value must implement Comparable, else the cast fails with ClassCastException, and a
        // null value in this box throws NullPointerException. Example: (1, "b") against (1, "a")
        // ties on 1, then returns a positive number from "b" against "a".
        final int iFirstCompare = ((Comparable<F>) m_first).compareTo(other.m_first);
        if (iFirstCompare != 0)
            return iFirstCompare;

        return ((Comparable<S>) m_second).compareTo(other.m_second);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof TwoValuesBox))
            return false;
        final TwoValuesBox<?, ?> other = (TwoValuesBox<?, ?>) obj;

        return Objects.equals(m_first, other.m_first) && Objects.equals(m_second, other.m_second);
    }

    public F getFirst()
    {
        return m_first;
    }

    public S getSecond()
    {
        return m_second;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_first, m_second);
    }

    public void setFirst(F first)
    {
        m_first = first;
    }

    public void setSecond(S second)
    {
        m_second = second;
    }

    @Override
    public String toString()
    {
        return "(" + m_first + ", " + m_second + ")";
    }
}

package de.dfki.inquisitor.collections;

/**
 * Holds one value, e.g. to hand a result out of a method that returns something else.
 */
public class ValueBox<T>
{
    protected T m_value;

    public ValueBox()
    {
    }

    public ValueBox(T value)
    {
        m_value = value;
    }

    public T getValue()
    {
        return m_value;
    }

    /**
     * Returns this box so calls can be chained.
     */
    public ValueBox<T> setValue(T value)
    {
        m_value = value;
        return this;
    }

    @Override
    public String toString()
    {
        // A null value prints as null.
        return String.valueOf(m_value);
    }
}

package de.dfki.inquisitor.collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A configuration whose keys may hold several values, each a string or a nested configuration.
 * Entries keep the order in which they were added. The getUnique... methods read a key that holds
 * one value: they return null for a missing key and throw for a key with several values.
 */
public class MultiValueConfiguration
{
    /**
     * This is a list, not a map, because it must keep duplicate keys and the order of all entries
     * across keys.
     */
    protected final List<Map.Entry<String, ConfigurationValue>> m_lEntries = new ArrayList<>();

    public MultiValueConfiguration add(String key, String value)
    {
        m_lEntries.add(new AbstractMap.SimpleImmutableEntry<>(key, new ConfigurationValue(value)));
        return this;
    }

    public MultiValueConfiguration add(String key, MultiValueConfiguration value)
    {
        m_lEntries.add(new AbstractMap.SimpleImmutableEntry<>(key, new ConfigurationValue(value)));
        return this;
    }

    /**
     * All key/value entries in the order they were added; a key with several values has several
     * entries.
     */
    public List<Map.Entry<String, ConfigurationValue>> entryList()
    {
        return Collections.unmodifiableList(m_lEntries);
    }

    public Boolean getUniqueAsBoolean(String key)
    {
        final String strValue = getUniqueAsString(key);
        // Only "true", in any letter case, gives true. Any other text gives false without an
        // error.
        return strValue == null ? null : Boolean.valueOf(strValue.trim());
    }

    public MultiValueConfiguration getUniqueAsConfiguration(String key)
    {
        final ConfigurationValue value = getUnique(key);
        // A string value throws ClassCastException here.
        return value == null ? null : value.getAsConfiguration();
    }

    public Double getUniqueAsDouble(String key)
    {
        final String strValue = getUniqueAsString(key);
        // Trim allows surrounding whitespace. Text that is not a number throws
        // NumberFormatException.
        return strValue == null ? null : Double.valueOf(strValue.trim());
    }

    public Integer getUniqueAsInteger(String key)
    {
        final String strValue = getUniqueAsString(key);
        // A number outside the int range also throws NumberFormatException.
        return strValue == null ? null : Integer.valueOf(strValue.trim());
    }

    public Long getUniqueAsLong(String key)
    {
        final String strValue = getUniqueAsString(key);
        return strValue == null ? null : Long.valueOf(strValue.trim());
    }

    /**
     * The key's value split at the delimiter; a missing or blank value gives an empty list.
     */
    public List<String> getUniqueAsParsedEnumString(String key, String delimiter)
    {
        final ConfigurationValue value = getUnique(key);
        return value == null ? new ArrayList<>() : value.getAsParsedEnumString(delimiter);
    }

    public String getUniqueAsString(String key)
    {
        final ConfigurationValue value = getUnique(key);
        return value == null ? null : value.getAsString();
    }

    /**
     * All values of the key, in the order they were added.
     */
    protected List<ConfigurationValue> getValues(String key)
    {
        // A linear scan over all entries, so each getUnique... call costs time in proportion to
        // the entry count.
        return m_lEntries.stream().filter(entry -> entry.getKey().equals(key)).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    @Override
    public String toString()
    {
        return m_lEntries.toString();
    }

    protected ConfigurationValue getUnique(String key)
    {
        final List<ConfigurationValue> lValues = getValues(key);
        // An ambiguous key fails here instead of quietly using its first value.
        if (lValues.size() > 1)
            throw new IllegalStateException("Key '" + key + "' holds " + lValues.size() + " values, expected one: " + lValues);

        return lValues.isEmpty() ? null : lValues.get(0);
    }
}

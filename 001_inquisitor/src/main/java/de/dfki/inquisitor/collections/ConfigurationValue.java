package de.dfki.inquisitor.collections;

import de.dfki.inquisitor.text.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * One value of a {@link MultiValueConfiguration}: a string or a nested configuration.
 */
public class ConfigurationValue
{
    protected final Object m_value;

    public ConfigurationValue(String value)
    {
        m_value = value;
    }

    public ConfigurationValue(MultiValueConfiguration value)
    {
        m_value = value;
    }

    /**
     * The value split at the delimiter, surrounding whitespace removed. A blank value gives an empty
     * list.
     */
    public List<String> getAsParsedEnumString(String delimiter)
    {
        // A nested configuration throws ClassCastException here, through getAsString.
        return Arrays.asList(StringUtils.parseCommaSeparatedStrings(getAsString(), delimiter));
    }

    /**
     * @throws ClassCastException if the value is a string
     */
    public MultiValueConfiguration getAsConfiguration()
    {
        return (MultiValueConfiguration) m_value;
    }

    /**
     * @throws ClassCastException if the value is a nested configuration
     */
    public String getAsString()
    {
        return (String) m_value;
    }

    @Override
    public String toString()
    {
        // A null value gives "null". A nested configuration prints its entry list.
        return String.valueOf(m_value);
    }
}

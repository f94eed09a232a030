/*
 * Turns a date string into a java.util.Date by trying a fixed list of formats in order: first the
 * forms that carry a time, then those with only a date. The first format that parses the whole
 * trimmed text decides the result. If every format fails, a ParseException ends the call.
 */
package de.dfki.inquisitor.text;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parses dates written in the common date and date-time forms. Forms without a time zone are read
 * in the default time zone, forms without a time as the start of that day.
 */
public class DateParser
{
    /**
     * Order matters where a text could fit several forms. A slash date such as 03/01/2024 10:00
     * fails yyyy/MM/dd and is read month first, as March 1. The last entry reads the text that
     * Date.toString() produces.
     */
    protected static final List<DateTimeFormatter> DATE_TIME_FORMATS = List.of(
            DateTimeFormatter.ISO_DATE_TIME,
            DateTimeFormatter.RFC_1123_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][.SSS][XXX]"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm[:ss]"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm[:ss]"),
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm[:ss]"),
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH));

    protected static final List<DateTimeFormatter> DATE_FORMATS = List.of(
            DateTimeFormatter.ISO_DATE,
            DateTimeFormatter.BASIC_ISO_DATE,
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy"),
            DateTimeFormatter.ofPattern("MM/dd/yyyy"));

    /**
     * @throws ParseException if the text is in none of the known forms
     */
    public static Date parseDateString(String strDate) throws ParseException
    {
        // A null argument throws NullPointerException here, before any format is tried.
        final String strTrimmed = strDate.trim();

        for (DateTimeFormatter format : DATE_TIME_FORMATS)
        {
            try
            {
                // parseBest tries the queries in the listed order, so a zone or offset in the text
                // is kept. A text with neither yields a LocalDateTime, and a text this format
                // cannot read throws.
                final TemporalAccessor parsed = format.parseBest(strTrimmed, ZonedDateTime::from, OffsetDateTime::from, LocalDateTime::from);
                if (parsed instanceof ZonedDateTime)
                    return Date.from(((ZonedDateTime) parsed).toInstant());
                if (parsed instanceof OffsetDateTime)
                    return Date.from(((OffsetDateTime) parsed).toInstant());
                return Date.from(((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant());
            }
            catch (DateTimeParseException e)
            {
                // try the next form
            }
        }

        for (DateTimeFormatter format : DATE_FORMATS)
        {
            try
            {
                // BASIC_ISO_DATE takes the compact form with no separators, e.g. 20240301.
                return Date.from(LocalDate.parse(strTrimmed, format).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            catch (DateTimeParseException e)
            {
                // try the next form
            }
        }

        // The message quotes the input as given, before trimming.
        throw new ParseException("Unparseable date: '" + strDate + "'", 0);
    }
}

/*
 * Pins down the expected behaviour of the collection helpers on small literal inputs: building,
 * converting and parsing, padding and selecting items, histograms, top-N and extreme entries,
 * emptiness checks and date conversion. Every test builds its own collections, so none depends on
 * another.
 */
package de.dfki.inquisitor.collections;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectionUtilzTest
{
    @Test
    void createConvertAndParse()
    {
        assertEquals(List.of(1, 2, 3), CollectionUtilz.createArrayList(1, 2, 3));
        assertEquals(new LinkedList<>(List.of("a", "b")), CollectionUtilz.createLinkedList("a", "b"));
        assertEquals(Set.of("a", "b"), CollectionUtilz.createHashSet("a", "b", "a"));
        // Duplicates keep their first position, so "b", "a", "b" yields the order b, a.
        assertEquals(List.of("b", "a"), new ArrayList<>(CollectionUtilz.createLinkedHashSet("b", "a", "b")));
        // Arguments alternate key and value; the trailing "dropped" has no partner and must not
        // appear.
        assertEquals(Map.of("a", 1, "b", 2), CollectionUtilz.createHashMap("a", 1, "b", 2, "dropped"));
        assertEquals(Map.of("k", "v"), CollectionUtilz.createSingleEntryHashMap("k", "v"));
        // The list must have size 2, filled with nulls, not merely room for two elements.
        assertEquals(Arrays.asList(null, null), CollectionUtilz.createSizedArrayList(2));

        assertArrayEquals(new double[] {1, 2.5}, CollectionUtilz.convertToSimpleDouble(List.of(1, "2.5")));
        // The strings "true" and "false" are expected to become 1 and 0; numeric strings become
        // their value.
        assertArrayEquals(new double[][] {{1, 0}, {1, 3}}, CollectionUtilz.convertToSimpleDouble2D(List.of(List.of("true", "false"), List.of(1, "3"))));
        // 2.9 must become 2: the fraction is cut off, not rounded.
        assertArrayEquals(new int[] {2, 3}, CollectionUtilz.convertToSimpleInteger(List.of(2.9, "3")));
        assertArrayEquals(new long[] {1, 2}, CollectionUtilz.parseToSimpleLong("1, 2"));
        assertArrayEquals(new float[] {1.5f, 2f}, CollectionUtilz.parseToSimpleFloat("1.5,2"));
        assertArrayEquals(new String[] {"x", "y"}, CollectionUtilz.parseToSimpleString("x , y"));
        assertEquals(List.of(1L, 2L), CollectionUtilz.convertValuesToLong(List.of("1", 2.0), true));
        assertEquals(new HashSet<>(List.of("1", "2")), CollectionUtilz.convertValuesToString(new HashSet<>(List.of(1, 2))));
        assertThrows(NumberFormatException.class, () -> CollectionUtilz.parseToSimpleDouble("1, x"));
    }

    @Test
    void addMultipleTimesHistogramAndSetGrowing()
    {
        final List<StringBuilder> lBuilders = new ArrayList<>();
        final StringBuilder builder = new StringBuilder("x");
        CollectionUtilz.addMultipleTimes(builder, 2, lBuilders);
        // After two plain adds at indexes 0 and 1, the flagged call adds at index 2 an object that
        // must differ from builder.
        CollectionUtilz.addMultipleTimes(builder, 1, lBuilders, true);
        assertSame(builder, lBuilders.get(1));
        assertNotSame(builder, lBuilders.get(2));
        // Pads a one-element list with "y" up to size 5. The next call pads an empty list until
        // index 3 exists, which gives size 4.
        assertEquals(5, CollectionUtilz.addMultipleTimesUntilSize("y", 5, new ArrayList<>(List.of("a"))).size());
        assertEquals(4, CollectionUtilz.addMultipleTimesUntilMaxIndex("y", 3, new ArrayList<>()).size());

        final HashMap<String, Integer> hsHistogram = new HashMap<>();
        CollectionUtilz.addKey2Histogram("a", hsHistogram);
        CollectionUtilz.addKey2Histogram("a", hsHistogram);
        CollectionUtilz.addKey2Histogram("b", hsHistogram);
        assertEquals(Map.of("a", 2, "b", 1), hsHistogram);
        final HashMap<String, Double> hsSums = new HashMap<>(Map.of("a", 1.5));
        // Values of keys already present are added (1.5 + 2.0 = 3.5); new keys are put as they
        // are.
        CollectionUtilz.addAll2ExistingValOrPut(hsSums, Map.of("a", 2.0, "c", 1.0));
        assertEquals(Map.of("a", 3.5, "c", 1.0), hsSums);

        // Setting index 3 in a one-element list must first fill indexes 1 and 2 with null.
        assertEquals(Arrays.asList("a", null, null, "d"), CollectionUtilz.setGrowing(3, "d", new ArrayList<>(List.of("a"))));
        assertEquals(List.of(0, 3, 6), CollectionUtilz.selectEveryNthItem(List.of(0, 1, 2, 3, 4, 5, 6), 3));
        // Skipping wins over selecting: index 2 is in both sets and is dropped, leaving indexes 1
        // and 3.
        assertEquals(List.of("b", "d"), CollectionUtilz.selectOrSkipItems(List.of("a", "b", "c", "d"), Set.of(1, 2, 3), Set.of(2)));
        assertEquals(2, CollectionUtilz.countObject("a", List.of("a", "b", "a")));
    }

    @Test
    void topNMinMaxAndLastEntries()
    {
        final HashMap<String, Integer> hsScores = new HashMap<>(Map.of("a", 5, "b", 9, "c", 1, "d", 7));
        // With a=5, b=9, c=1, d=7 ranked by value, the flag true puts the highest first (b, d, a)
        // and false the lowest first (c, a). Ranked by key, true gives d, c. The result maps must
        // keep that rank order in their key sets.
        assertEquals(new LinkedHashMap<>(Map.of("b", 9)), CollectionUtilz.getTopNValueEntries(1, hsScores, true));
        assertEquals(List.of("b", "d", "a"), new ArrayList<>(CollectionUtilz.getTopNValueEntries(3, hsScores, true).keySet()));
        assertEquals(List.of("c", "a"), new ArrayList<>(CollectionUtilz.getTopNValueEntries(2, hsScores, false).keySet()));
        assertEquals(List.of("d", "c"), new ArrayList<>(CollectionUtilz.getTopNKeyEntries(2, hsScores, true).keySet()));
        assertEquals(4, CollectionUtilz.getTopNKeyEntries(10, hsScores, false).size());

        assertEquals("b", CollectionUtilz.getMaxValueEntry(hsScores).getKey());
        assertEquals("c", CollectionUtilz.getMinValueEntry(hsScores).getKey());
        assertEquals("d", CollectionUtilz.getMaxKeyEntry(hsScores).getKey());
        assertEquals("a", CollectionUtilz.getMinKeyEntry(hsScores).getKey());
        // Strings and numbers are compared by numeric value and the result is a Double, so "3"
        // counts as 3.0.
        assertEquals(9.0, CollectionUtilz.getMaxNumberEntry(List.of("3", 9, 4.5)));
        assertEquals(3.0, CollectionUtilz.getMinNumberEntry(List.of("3", 9, 4.5)));

        assertEquals(List.of(4, 5), CollectionUtilz.getLastN(List.of(1, 2, 3, 4, 5), 2));
        assertEquals(List.of(4, 5), CollectionUtilz.getLastNOrLess(List.of(1, 2, 3, 4, 5), 2));
        // With n larger than the list every item comes back; with 0, none.
        assertEquals(List.of(1, 2), CollectionUtilz.getLastNOrLess(List.of(1, 2), 5));
        assertEquals(List.of(), CollectionUtilz.getLastNOrLess(List.of(1, 2), 0));
        assertEquals(3, CollectionUtilz.getLast1(1, 2, 3));

        final PriorityQueue<Integer> queue = new PriorityQueue<>(List.of(5, 1, 3));
        // A PriorityQueue iterates in heap order, which need not be sorted. The helper must sort
        // first, and true gives descending order.
        assertEquals("[5, 3, 1]", CollectionUtilz.sortedToString(queue, true));
        assertEquals(3.0, CollectionUtilz.sumValues(new HashMap<>(Map.of(1, 1, 2, 2))));
    }

    @Test
    void nullOrEmptyChecks()
    {
        // The casts pick among the overloads. Null and empty arrays count as empty, just like null
        // and empty collections.
        assertTrue(CollectionUtilz.nullOrEmpty((Collection<?>) null));
        assertTrue(CollectionUtilz.nullOrEmpty(new ArrayList<>()));
        assertFalse(CollectionUtilz.nullOrEmpty(List.of(1)));
        assertTrue(CollectionUtilz.nullOrEmpty(new String[0]));
        assertTrue(CollectionUtilz.notNullOrEmpty(new int[] {1}));
        assertFalse(CollectionUtilz.notNullOrEmpty((double[]) null));
        assertFalse(CollectionUtilz.notNullOrEmpty(new String[0]));
        assertEquals("x", CollectionUtilz.getOrDefault("k", new HashMap<String, String>(), "x"));
    }

    @Test
    void convertValuesToDateParsesTheCommonForms()
    {
        final ZoneId zone = ZoneId.systemDefault();
        final Date date = new Date(0);
        // Mixes an ISO instant, an ISO text with offset, a plain date, a date-time without zone, a
        // dotted day-first date, a Date object and null, so each kind of element is converted
        // once.
        final List<Date> lDates = new ArrayList<>(CollectionUtilz.convertValuesToDate(Arrays.asList("2024-03-01T10:15:30Z", "2024-03-01T10:15:30+01:00",
                "2024-03-01", "2024-03-01 10:15:30", "01.03.2024", date, null), true));

        assertEquals(Date.from(ZonedDateTime.parse("2024-03-01T10:15:30Z").toInstant()), lDates.get(0));
        // 10:15:30 at +01:00 is 09:15:30 UTC, so the offset in the text must be honoured.
        assertEquals(Date.from(ZonedDateTime.parse("2024-03-01T09:15:30Z").toInstant()), lDates.get(1));
        assertEquals(Date.from(LocalDate.of(2024, 3, 1).atStartOfDay(zone).toInstant()), lDates.get(2));
        assertEquals(Date.from(LocalDate.of(2024, 3, 1).atTime(10, 15, 30).atZone(zone).toInstant()), lDates.get(3));
        // 01.03.2024 is read day first, giving the same March 1 as 2024-03-01.
        assertEquals(lDates.get(2), lDates.get(4));
        // A Date element must pass through as the same object, and null must stay null.
        assertSame(date, lDates.get(5));
        assertNull(lDates.get(6));

        final RuntimeException e = assertThrows(RuntimeException.class, () -> CollectionUtilz.convertValuesToDate(List.of("no date")));
        // The failure surfaces unchecked, carrying the ParseException as its cause.
        assertTrue(e.getCause() instanceof java.text.ParseException);
    }
}

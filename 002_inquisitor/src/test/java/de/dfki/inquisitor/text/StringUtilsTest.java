/*
 * Checks the expected outputs of the StringUtils helpers: number formatting, cutting, counting,
 * escaping, regex search, bracket matching, number parsing into a ValueBox, hashing and splitting.
 * The one test that changes JVM-wide state, the default locale and System.out, restores each in a
 * finally block so later tests see the usual settings.
 */
package de.dfki.inquisitor.text;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.collections.ValueBox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StringUtilsTest
{
    @Test
    void beautifyNumbersWithAndWithoutDigits()
    {
        assertEquals("1,234,567", StringUtils.beautifyNumber(1234567));
        assertEquals("1,234.5", StringUtils.beautifyNumber(1234.5d));
        assertEquals("12,345,678,901", StringUtils.beautifyNumber(12345678901L));
        // The expected values round toward positive infinity: 1.231 becomes 1.24, -1.239 becomes
        // -1.23, and "1234.2" with zero digits becomes 1,235.
        assertEquals("1.24", StringUtils.beautifyNumber(1.231, 2));
        assertEquals("-1.23", StringUtils.beautifyNumber(-1.239, 2));
        assertEquals("1,235", StringUtils.beautifyNumber("1234.2", 0));
        assertEquals("1,234.5", StringUtils.beautifyNumber("1234.50"));
        // where the dot is the grouping mark
        final Locale locale = Locale.getDefault();
        // Under the German locale the decimal mark is a comma, so 1.5 is expected as "1,5".
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals("1,5", StringUtils.beautifyNumber(new BigDecimal("1.5")));
        }
        finally
        {
            // Restoring the locale keeps the comma-formatted output out of the other assertions
            // and tests.
            Locale.setDefault(locale);
        }

        final PrintStream stdOut = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try
        {
            StringUtils.main(new String[0]);
        }
        finally
        {
            System.setOut(stdOut);
        }
        // trim drops the line separator that follows the printed number.
        assertEquals("1,230,024.625", out.toString().trim());
    }

    @Test
    void cutCountEscapeAndLastChars()
    {
        assertEquals("abcdefg...", StringUtils.cut("abcdefghijklmn", 10));
        // A closing bracket stays at the end and only two dots are used, so the result is still 10
        // characters long.
        assertEquals("(abcdef..)", StringUtils.cut("(abcdefghijk)", 10));
        assertEquals("[abcdef..]", StringUtils.cut("[abcdefghijk]", 10));
        // With a limit of 3 no dots fit, so the text is cut plainly.
        assertEquals("abc", StringUtils.cut("abcdef", 3));
        assertEquals("short", StringUtils.cut("short", 10));
        // A negative limit leaves the text uncut.
        assertEquals("unlimited", StringUtils.cut("unlimited", -1));

        // Matches are counted without overlap: "aaaa" holds "aa" twice, not three times.
        assertEquals(2, StringUtils.countMatches("aaaa", "aa"));
        assertEquals(0, StringUtils.countMatches("abc", "x"));
        // An empty search string counts as zero matches.
        assertEquals(0, StringUtils.countMatches("abc", ""));

        assertEquals("a\\/b\\\"c", StringUtils.escapeChars("a/b\"c", '/', '"'));
        assertEquals("a/b\"c", StringUtils.unescapeChars("a\\/b\\\"c", '/', '"'));

        assertEquals('z', StringUtils.lastChar("xyz"));
        // An empty string has no last character and the call throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> StringUtils.lastChar(""));
        assertEquals("yz", StringUtils.lastChars("xyz", 2).toString());
        // A negative count gives the same result as its absolute value.
        assertEquals("yz", StringUtils.lastChars("xyz", -2).toString());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> StringUtils.lastChars("xyz", 4));
        assertEquals("ab", StringUtils.removeLastChars(2, "abcd").toString());
        assertTrue(StringUtils.containsIgnoreCase("HeLLo", "x", "hello"));
        assertFalse(StringUtils.containsIgnoreCase("hello", "x"));
    }

    @Test
    void regexFindersAndMatchingBrackets()
    {
        final Matcher matcher = StringUtils.find("(\\d+)-(\\d+)", "a 12-34 b 5-6");
        // The returned matcher has not searched yet, so find must run before group can be read.
        assertTrue(matcher.find());
        assertEquals("34", matcher.group(2));
        assertEquals(List.of("12-34", "5-6"), StringUtils.findAll("(\\d+)-(\\d+)", "a 12-34 b 5-6").stream().map(MatchResult::group).collect(Collectors.toList()));
        assertEquals("12-34", StringUtils.findFirst("\\d+-\\d+", "a 12-34 b 5-6"));
        assertEquals("34", StringUtils.findFirstMatch("(\\d+)-(\\d+)", "a 12-34 b 5-6").group(2));
        assertEquals("5-6", StringUtils.findLast("\\d+-\\d+", "a 12-34 b 5-6"));
        assertEquals("5", StringUtils.findLastMatch("(\\d+)-(\\d+)", "a 12-34 b 5-6").group(1));
        assertNull(StringUtils.findFirst("x", "abc"));
        assertNull(StringUtils.findLastMatch("x", "abc"));

        // Index 4 is the '(' after "Test"; the nested "()" at 13 and 14 is skipped, and the match
        // is the ')' at 15.
        assertEquals(15, StringUtils.findMatchingBracket(4, "Test(myMethod()){test}"));
        assertEquals(21, StringUtils.findMatchingBracket(16, "Test(myMethod()){test}"));
        assertEquals(6, StringUtils.findMatchingBracket(0, "[a[b]c]"));
        // An unclosed bracket gives -1.
        assertEquals(-1, StringUtils.findMatchingBracket(0, "(abc"));
    }

    @Test
    void numberChecksFillTheValueBox()
    {
        final ValueBox<Double> doubleBox = new ValueBox<>();
        assertTrue(StringUtils.isDouble("1.2E3", doubleBox));
        assertEquals(1200.0, doubleBox.getValue());
        final ValueBox<Float> floatBox = new ValueBox<>();
        assertTrue(StringUtils.isFloat("0.5", floatBox));
        assertEquals(0.5f, floatBox.getValue());
        final ValueBox<Integer> intBox = new ValueBox<>(7);
        // A failed parse leaves the box's earlier value, 7, untouched.
        assertFalse(StringUtils.isInteger("1.5", intBox));
        assertEquals(7, intBox.getValue());
        assertTrue(StringUtils.isInteger("-42", intBox));
        assertEquals(-42, intBox.getValue());
        final ValueBox<Long> longBox = new ValueBox<>();
        assertTrue(StringUtils.isLong("12345678901", longBox));
        assertEquals(12345678901L, longBox.getValue());

        assertTrue(StringUtils.isDouble("3"));
        assertFalse(StringUtils.isDouble("three"));
        assertFalse(StringUtils.isFloat("x"));
        // 12345678901 is beyond the int range, so it is rejected as an int but accepted as a long
        // at 127.
        assertFalse(StringUtils.isInteger("12345678901"));
        assertTrue(StringUtils.isLong("12345678901"));
    }

    @Test
    void hashesAndParseHelpers()
    {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtils.sha1Hash("abc"));
        assertEquals("0ade7c2cf97f75d009975f4d720d1fa6c19f4897", StringUtils.sha1Hash("9"));
        assertEquals(StringUtils.sha1Hash("abc"), StringUtils.sha1Hash("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0x248bfa47, StringUtils.murmur3_32Hash("hello"));
        // The unsigned form is the same 32 bits read as a non-negative long.
        assertEquals(Integer.toUnsignedLong(StringUtils.murmur3_32Hash("world")), StringUtils.murmur3_32HashUnsigned("world"));
        assertNotEquals(StringUtils.murmur3_128Hash("hello"), StringUtils.murmur3_128Hash("hello!"));

        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtils.parseCommaSeparatedStrings("a , b,c"));
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.parseCommaSeparatedStrings("a|b", "|"));
        // A blank input yields an empty array, not an array holding one empty string.
        assertArrayEquals(new String[0], StringUtils.parseCommaSeparatedStrings("  "));
        // Commas inside quotes do not split, and the quotes are removed from the parts.
        assertArrayEquals(new String[] {"a,b", "c"}, StringUtils.parseCommaSeparatedQuotedStrings("\"a,b\", \"c\""));
        assertTrue(StringUtils.nullOrWhitespace(" \t"));
        assertTrue(StringUtils.notNullOrWhitespace(" x "));
        assertEquals(36, StringUtils.randomString().length());
    }
}

/*
 * Checks the ANSI-colored heat maps that StringHeatMap builds, where each value becomes a cell
 * with a grey background from 232 at the minimum to 255 at the maximum. Values in the marked set
 * get a foreground of their own, and cells are padded to a common width. Expected strings are
 * built with cell, and stripAnsiTags turns output back into its visible text so widths and
 * separators can be compared.
 */
package de.dfki.inquisitor.math;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.TestOutput;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringHeatMapTest
{
    /**
     * Builds the escape sequence of one expected cell: background grey code, foreground code, the
     * already padded text, then the reset.
     */
    static String cell(int grey, int foreground, String text)
    {
        return StringHeatMap.bgPrefix + grey + "m" + StringHeatMap.fgPrefix + foreground + "m" + text + StringHeatMap.ansiReset;
    }

    @Test
    void mainPrintsBothHeatMaps() throws Exception
    {
        final String[] straLines = TestOutput.stdOut(() -> StringHeatMap.main(new String[0])).split("\n");
        assertEquals(2, straLines.length);
        // The first line holds the numbers 1 to 24, each right-aligned to the width of "24" and
        // joined by "|".
        assertEquals(" 1| 2| 3| 4| 5| 6| 7| 8| 9|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24", StringHeatMap.stripAnsiTags(straLines[0]));
        assertTrue(straLines[0].startsWith(cell(232, 254, " 1")));
        assertTrue(StringHeatMap.stripAnsiTags(straLines[1]).endsWith("vier:1,234.13"));
    }

    @Test
    void heatMapOverNumbersShadesFromMinToMax()
    {
        final String strHeatMap = StringHeatMap.heatMap(List.of(1, 13, 24), Set.of(13), 0);
        // Greys trace as 1 to 232 and 24 to 255, while 13, twelve of 23 steps above the minimum,
        // gets 232 + 12 = 244; only the marked 13 gets foreground 24.
        assertEquals(cell(232, 254, " 1") + "|" + cell(244, 24, "13") + "|" + cell(255, 232, "24"), strHeatMap);
        // The longer overload swaps the separator for ", " and keeps the padding.
        assertEquals(" 1, 13, 24", StringHeatMap.stripAnsiTags(StringHeatMap.heatMap(List.of(1, 13, 24), null, 0, ", ", null, null)));
        // a single value divides 0 by 0 and still gives a cell
        assertEquals("5", StringHeatMap.stripAnsiTags(StringHeatMap.heatMap(List.of(5), null, 0)));
    }

    @Test
    void heatMapOverLabelledValues()
    {
        final LinkedHashMap<String, Number> hsHistogram = new LinkedHashMap<>();
        hsHistogram.put("a", 0);
        hsHistogram.put("bb", 23);
        // Both labels are padded to the five characters of the longer label "bb:23".
        assertEquals(cell(232, 254, "  a:0") + "|" + cell(255, 28, "bb:23"), StringHeatMap.heatMap(hsHistogram, Set.of("bb"), 0));
        // A width of -1 turns padding off, and a width of 6 widens every cell to six characters.
        assertEquals("a:0|bb:23", StringHeatMap.stripAnsiTags(StringHeatMap.heatMap(hsHistogram, null, 0, -1)));
        assertEquals("   a:0| bb:23", StringHeatMap.stripAnsiTags(StringHeatMap.heatMap(hsHistogram, null, 0, 6)));
        // zero to sum: 23 of a sum of 46 lies in the middle
        hsHistogram.put("c", 23);
        assertTrue(StringHeatMap.heatMap(hsHistogram, null, 0, null, null, null, true, true, -1).contains(StringHeatMap.bgPrefix + "244m"));
        // The column width is that of the longest label, "bb:23" with five characters.
        assertEquals(5, StringHeatMap.determineColumnWidth(hsHistogram, 0));
        assertEquals("x:1", StringHeatMap.stripAnsiTags(StringHeatMap.heatMap(Map.of("x", 1), null, 0)));
    }

    @Test
    void labelsAndAnsiPadding()
    {
        // The duplicate 2.3 collapses into one map key, so two labels come back, each padded to
        // the three characters of "2.3".
        final HashMap<Number, String> hsLabels = StringHeatMap.numberColorLabels(List.of(0.0, 2.3, 2.3), Set.of(2.3), 1);
        assertEquals(2, hsLabels.size());
        assertEquals(cell(255, 22, "2.3"), hsLabels.get(2.3));
        assertEquals(cell(232, 254, "  0"), hsLabels.get(0.0));

        final String strLabel = hsLabels.get(2.3);
        assertEquals("2.3", StringHeatMap.stripAnsiTags(strLabel));
        // fixAnsiPad adds the invisible escape characters to the wanted width: the label length
        // minus its three visible characters, plus 10.
        assertEquals(strLabel.length() - 3 + 10, StringHeatMap.fixAnsiPad(strLabel, 10));
        // Used as a format width, that value pads the visible text to exactly 10 characters.
        assertEquals(10, StringHeatMap.stripAnsiTags(String.format("%" + StringHeatMap.fixAnsiPad(strLabel, 10) + "s", strLabel)).length());
    }
}

/*
 * Renders numbers as ANSI 256-colour terminal cells: each cell's grey background shade places the
 * value between a minimum and a maximum, and marked entries get a distinct foreground. The heatMap
 * overloads join the cells for a number collection or for a label-to-number map into one string,
 * while numberColorLabels returns each number's cell on its own. Every variant works the same way:
 * resolve min and max, divide the range into 23 steps, pick a grey from 232 to 255, pick a
 * foreground by brightness and marking, format (and where asked pad) the text, and close the cell
 * with a reset. stripAnsiTags and fixAnsiPad remove or allow for these escape sequences when the
 * output is later measured or padded.
 */
package de.dfki.inquisitor.math;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.text.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class StringHeatMap
{


    /**
     * Escape sequence ESC [ 0 m, which resets all colour attributes so a cell's colours end with
     * the cell.
     */
    public static final String ansiReset =  "\u001B[0m";

    
    /**
     * ESC [ 38;5; starts a foreground colour picked by palette index; the index and the suffix
     * follow it.
     */
    public static final String fgPrefix =  "\u001B[38;5;";
    /**
     * ESC [ 48;5; does the same for the background colour.
     */
    public static final String bgPrefix =  "\u001B[48;5;";
    /**
     * Closes either colour sequence after its palette index.
     */
    public static final String suffix = "m";


    /**
     * Gives the width that the map heatMap computes when no fixed width is passed: the longest key
     * length plus its formatted value length, plus one for the colon between them. For key "zwei"
     * (4 chars) and a value formatted as "12.12" (5 chars) the result is 10. An empty map throws
     * NoSuchElementException from getAsInt.
     */
    public static int determineColumnWidth(Map<String, ? extends Number> histogram, int digits)
    {
        int iMaxEntryLength = histogram.entrySet().stream().mapToInt(e -> e.getKey().length() + StringUtils.beautifyNumber(e.getValue(), digits).length()).max().getAsInt();

        ++iMaxEntryLength;

        return iMaxEntryLength;
    }

    /**
     * Widens a pad length by the number of invisible escape characters in the string, so
     * String.format pads to the visible width. One background tag for grey 240 is 11 characters
     * and a reset is 4, so a requested pad of 10 becomes 25. Only the sequences that stripAnsiTags
     * recognises are counted.
     */
    public static int fixAnsiPad(String stringWithPossibleAnsiStrings, int padlength4StandardString)
    {
        return stringWithPossibleAnsiStrings.length()-stripAnsiTags(stringWithPossibleAnsiStrings).length()+padlength4StandardString ;
    }
    
    /**
     * Uses "|" as the delimiter and takes min and max from the numbers themselves.
     */
    public static String heatMap(Collection<? extends Number> numbers, Set<? extends Number> numbers2mark, int digits)
    {
        return heatMap(numbers,numbers2mark,digits,null,null,null);
    }
    
    /**
     * Marking uses numbers2mark.contains, which is equals on the boxed value, so Integer 7 is not
     * matched by Long 7. A null min or max is replaced by the collection's own extreme.
     */
    public static String heatMap(Collection<? extends Number> numbers, Set<? extends Number> numbers2mark, int digits, String delimiter, Double minNumber, Double maxNumber)
    {
        // A null mark set acts as an empty one, so nothing is highlighted.
        if(numbers2mark==null) numbers2mark = new HashSet<>();
                
        if(minNumber==null)
            minNumber = CollectionUtilz.getMinNumberEntry(numbers);

        if(maxNumber==null)
            maxNumber = CollectionUtilz.getMaxNumberEntry(numbers);

        // Width of the widest formatted number, so every cell gets the same width; getAsInt throws
        // NoSuchElementException on an empty collection.
        int iMaxdigitLength = numbers.stream().mapToInt(number -> StringUtils.beautifyNumber(number, digits).length()).max().getAsInt();
        
        
        // the value range is mapped onto the 24 grey shades 232..255 of the 256 color palette
        double dRange = maxNumber-minNumber;
        // There are 23 steps between the 24 shades, so min lands on 232 and max on 255. For the
        // numbers 1..24 the range is 23 and one step is exactly 1.
        double dBucketRange = dRange / 23;
        
        if(delimiter==null) delimiter="|";
        
        StringBuilder strbHeatMap = new StringBuilder();
        boolean bFirst=true;
        for (Number current : numbers)
        {
            // The shade is the value's distance from min, counted in steps. With min 1 and a step
            // of 1, value 7 gives 6.0 and grey 238. An explicit min or max narrower than the data
            // can push the index outside 232..255.
            int iGrey = 232 + MathUtilz.round((current.doubleValue()-minNumber)/dBucketRange, 0).intValue();

            
            // The delimiter goes before every cell but the first, so none trails at the end.
            if(bFirst==false)
                strbHeatMap.append(delimiter);
            
            
            // The background is written first; the foreground follows in the same cell, ahead of
            // the text.
            strbHeatMap.append(bgPrefix).append(iGrey).append(suffix);
            
            if(numbers2mark.contains(current))
            {
                // 244 splits the 24 shades in half. Marked cells switch between two foreground
                // codes at that point. Unmarked cells use grey 232 on the brighter half and grey
                // 254 on the darker half, so the text contrasts with the background.
                if(iGrey>=244)
                    strbHeatMap.append(fgPrefix).append(24).append(suffix);
                else
                    strbHeatMap.append(fgPrefix).append(6).append(suffix);
            }
            else
            {
                if(iGrey>=244)
                    strbHeatMap.append(fgPrefix).append(232).append(suffix);
                else
                    strbHeatMap.append(fgPrefix).append(254).append(suffix);
            }
            
            
            
            
                        
            // Right-justifies the formatted number to the widest width so the cells line up.
            String strPadded = String.format("%"+iMaxdigitLength+"s", StringUtils.beautifyNumber(current, digits));
                       
            
            strbHeatMap.append(strPadded);
            // Resets after each cell so its colours don't run into the delimiter or whatever is
            // printed next.
            strbHeatMap.append(ansiReset);
            
            bFirst=false;
        }
        
        
        return strbHeatMap.toString();
    }
    
    /**
     * Defaults: "|" delimiter, min and max taken from the values, and each cell padded to the
     * widest "label:value".
     */
    public static String heatMap(Map<String, ? extends Number> histogram, Set<String> keys2mark, int digits)
    {
        return heatMap(histogram, keys2mark, digits, null, null, null, false, true, -1);
    }
    
    /**
     * When min or max is left null, zeroMin_sumMax uses 0 and the sum of all values, so the shade
     * shows each entry's share of the total rather than its place between the smallest and largest
     * value. With values 1, 12, 123 and 1234 the sum is 1370, a step is about 59.57, and 123 lands
     * about 2.06 steps up, at grey 234. A pad2Width above zero fixes the cell width and overrides
     * the computed one.
     */
    public static String heatMap(Map<String, ? extends Number> histogram, Set<String> keys2mark, int digits, String delimiter, Double minValue, Double maxValue, boolean zeroMin_sumMax, boolean pad2maxWidth, int pad2Width)
    {
        if(keys2mark==null) keys2mark = new HashSet<>();
                
        if(minValue==null)
        {
            if(zeroMin_sumMax)
                minValue = 0.0;
            else
                minValue = histogram.values().stream().mapToDouble(Number::doubleValue).min().getAsDouble();
        }

        if(maxValue==null)
        {
            if(zeroMin_sumMax)
                maxValue = histogram.values().stream().mapToDouble(Number::doubleValue).sum();
            else
                maxValue = histogram.values().stream().mapToDouble(Number::doubleValue).max().getAsDouble();
        }
                
        int iMaxEntryLength;
        
        if(pad2Width>0)
        {
            iMaxEntryLength = pad2Width;
        }
        else
        {
            // The same measurement as determineColumnWidth; the extra one covers the colon.
            iMaxEntryLength = histogram.entrySet().stream().mapToInt(e -> e.getKey().length() + StringUtils.beautifyNumber(e.getValue(), digits).length()).max().getAsInt();

            ++iMaxEntryLength;
        }
        

        double dRange = maxValue-minValue;
        double dBucketRange = dRange / 23;
        
        if(delimiter==null) delimiter="|";
        
        StringBuilder strbHeatMap = new StringBuilder();
        boolean bFirst=true;
        // Cells follow the map's iteration order, so a LinkedHashMap keeps its insertion order.
        for (Map.Entry<String, ? extends Number> label2Number : histogram.entrySet())
        {
            String strLabel = label2Number.getKey();
            Number currentNumber = label2Number.getValue();
        
            int iGrey = 232 + MathUtilz.round((currentNumber.doubleValue()-minValue)/dBucketRange, 0).intValue();


            if(bFirst==false)
                strbHeatMap.append(delimiter);

            
            strbHeatMap.append(bgPrefix).append(iGrey).append(suffix);
            
            // Marking here is by label, not by value.
            if(keys2mark.contains(strLabel))
            {
                // Marked cells switch foreground at 247, not at the 244 used for unmarked cells.
                if(iGrey>=247)
                    strbHeatMap.append(fgPrefix).append(28).append(suffix);
                else
                    strbHeatMap.append(fgPrefix).append(2).append(suffix);
            }
            else
            {
                if(iGrey>=244)
                    strbHeatMap.append(fgPrefix).append(232).append(suffix);
                else
                    strbHeatMap.append(fgPrefix).append(254).append(suffix);
            }


            

            String strPadded;
            // Padding right-justifies to iMaxEntryLength. String.format never truncates, so a
            // longer "label:value" spills past a fixed width.
            if(pad2maxWidth || pad2Width>0)
              strPadded = String.format("%"+iMaxEntryLength+"s", strLabel+":"+StringUtils.beautifyNumber(currentNumber, digits));
            else
            {
                // Without padding, each cell is only as wide as its own entry.
                strPadded = strLabel+":"+StringUtils.beautifyNumber(currentNumber, digits);
            }

            strbHeatMap.append(strPadded);
            strbHeatMap.append(ansiReset);

            bFirst=false;
        }
        
        return strbHeatMap.toString();
    }
    
    
    /**
     * Fixed-width form. Because pad2maxWidth is false, cells are padded to pad2Width when it is
     * above zero and left unpadded otherwise.
     */
    public static String heatMap(Map<String, ? extends Number> histogram, Set<String> keys2mark, int digits, int pad2Width)
    {
        return heatMap(histogram, keys2mark, digits, null, null, null, false, false, pad2Width);
    }
    
    /**
     * Prints 1..24 with 3, 7 and 23 marked, then a four-entry histogram shaded by each entry's
     * share of its sum.
     */
    public static void main(String [] args)
    {
        LinkedList<Integer> lNumbers = CollectionUtilz.createLinkedList(new Integer[0]);
        
        for(int i=1; i<=24; ++i)
            lNumbers.add(i);
        
        Set<Integer> sHighlights = CollectionUtilz.createHashSet(3,7,23);
        
        System.out.println(StringHeatMap.heatMap(lNumbers,sHighlights,2));
        
        LinkedHashMap<String,Float> hsHistogram = new LinkedHashMap<>();
        hsHistogram.put("einsgzugzgughiougiou",1.123456f);
        hsHistogram.put("zwei",12.123456f);
        hsHistogram.put("drei",123.12346f);
        hsHistogram.put("vier",1234.1234f);
        
        Set<String> sHighlights2 = CollectionUtilz.createHashSet("drei","vier");
        
        System.out.println(StringHeatMap.heatMap(hsHistogram,sHighlights2,2,null,null,null,true,true,-1));
        
    }
    
    /**
     * Same defaults as the collection heatMap, but the cells are returned one per number.
     */
    public static HashMap<Number,String> numberColorLabels(Collection<? extends Number> numbers, Set<? extends Number> numbers2mark, int digits)
    {
        return numberColorLabels(numbers,numbers2mark,digits, null, null);
    }
    
    /**
     * Builds, for each distinct number, the same cell the collection heatMap would write, without
     * delimiters, keyed by the number. Marked cells use foreground codes 22 and 6 here.
     */
    public static HashMap<Number,String> numberColorLabels(Collection<? extends Number> numbers, Set<? extends Number> numbers2mark, int digits, Double minNumber, Double maxNumber)
    {
        HashMap<Number,String> hsLabels = new HashMap<>();
        
        if(numbers2mark==null) numbers2mark = new HashSet<>();
        
        if(minNumber==null)
            minNumber = CollectionUtilz.getMinNumberEntry(numbers);

        if(maxNumber==null)
            maxNumber = CollectionUtilz.getMaxNumberEntry(numbers);

        // A shared width, so the returned cells still line up when printed side by side.
        int iMaxdigitLength = numbers.stream().mapToInt(number -> StringUtils.beautifyNumber(number, digits).length()).max().getAsInt();
        
        double dRange = maxNumber-minNumber;
        double dBucketRange = dRange / 23;
        for(Number current : numbers)
        {
            int iGrey = 232 + MathUtilz.round((current.doubleValue()-minNumber)/dBucketRange, 0).intValue();
            
            StringBuilder strbLabel4Number = new StringBuilder();
            
            strbLabel4Number.append(bgPrefix).append(iGrey).append(suffix);
            
            if(numbers2mark.contains(current))
            {
                if(iGrey>=244)
                    strbLabel4Number.append(fgPrefix).append(22).append(suffix);
                else
                    strbLabel4Number.append(fgPrefix).append(6).append(suffix);
            }
            else
            {
                if(iGrey>=244)
                    strbLabel4Number.append(fgPrefix).append(232).append(suffix);
                else
                    strbLabel4Number.append(fgPrefix).append(254).append(suffix);
            }
            
                        
            String strPadded = String.format("%"+iMaxdigitLength+"s", StringUtils.beautifyNumber(current, digits));

            
            strbLabel4Number.append(strPadded);
            strbLabel4Number.append(ansiReset);
            
            // A repeated number overwrites its earlier entry with an identical cell, since equal
            // values get equal shade and marking.
            hsLabels.put(current, strbLabel4Number.toString());
        }
        
        return hsLabels;
    }
    
    
    /**
     * Removes only the three kinds of sequence this class writes: background tags and foreground
     * tags with any digit index, and the reset. Other escape sequences stay in place.
     */
    public static String stripAnsiTags(String taggedString)
    {
        // Pattern.quote is needed because the prefixes contain "[", which a regex would read as
        // the start of a character class.
        String strStripped =taggedString.replaceAll(Pattern.quote(bgPrefix)+"\\d+"+suffix, "");
        strStripped =strStripped.replaceAll(Pattern.quote(fgPrefix)+"\\d+"+suffix, "");
        strStripped =strStripped.replaceAll(Pattern.quote(ansiReset), "");
        
        return strStripped;
    }
}

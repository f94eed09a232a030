package de.dfki.inquisitor.text;

import com.google.common.hash.Hashing;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ValueBox;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    public static String beautifyNumber(Number no2Beautify)
    {
        // handle cases where we have double or long
        if (no2Beautify instanceof Double || no2Beautify instanceof Long)
        {
            return NumberFormat.getInstance(Locale.getDefault()).format(no2Beautify);
        } else if (no2Beautify instanceof Float)
        {
            return NumberFormat.getInstance(Locale.getDefault()).format(no2Beautify.doubleValue());

        } else if (no2Beautify instanceof Integer)
        {
            return NumberFormat.getInstance(Locale.getDefault()).format(no2Beautify.longValue());
        }

        // Other Number types (BigDecimal, Short, ...) are formatted directly, since their text form
        // always uses a dot, which the locale parser may read as grouping mark.
        return NumberFormat.getInstance(Locale.getDefault()).format(no2Beautify);
    }

    public static String beautifyNumber(Number number, int digits)
    {
        // fill up a string with #
        final StringBuilder strbFormat = new StringBuilder();
        strbFormat.append("#.");
        for (int i = 0; i < digits; ++i)
        {
            strbFormat.append('#');
        }

        // format the double to string with only n digits after .
        // (rounding up)
        final DecimalFormat df = new DecimalFormat();
        df.applyPattern(strbFormat.toString());
        // CEILING rounds toward positive infinity, so 1.231 with 2 digits becomes 1.24 but -1.239
        // becomes -1.23.
        df.setRoundingMode(RoundingMode.CEILING);
        // The pattern output is then re-parsed with the default locale, so both must agree on the
        // decimal separator; DecimalFormat() here also uses the default locale.
        final String strRounded = df.format(number);

        // beautify
        return beautifyNumber(strRounded);
    }

    public static String beautifyNumber(String strNo2Beautify)
    {
        final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

        Number asNumber;
        try
        {
            asNumber = numberFormat.parse(strNo2Beautify);

        } catch (ParseException e)
        {
            throw new RuntimeException(e);
        }

        return numberFormat.format(asNumber);
    }

    public static String beautifyNumber(String number, int digits)
    {
        return beautifyNumber(Double.valueOf(number), digits);
    }

    public static boolean containsIgnoreCase(String strString2search, String... strings4lookup)
    {
        for (String strValue : strings4lookup)
        {
            // A null in strings4lookup throws NullPointerException; a null search string simply
            // never matches.
            if (strValue.equalsIgnoreCase(strString2search))
            {
                return true;
            }
        }
        return false;
    }

    public static int countMatches(String stringWithPossibleMatches, String string2count)
    {
        int lastIndex = 0;
        int count = 0;

        // Searching resumes after the end of each hit, so matches never overlap: "aaaa" counted
        // for "aa" gives 2, not 3. An empty search string would be found at every index without
        // advancing, so it counts 0.
        if (string2count.isEmpty())
        {
            return 0;
        }
        while (lastIndex != -1)
        {

            lastIndex = stringWithPossibleMatches.indexOf(string2count, lastIndex);

            if (lastIndex != -1)
            {
                count++;
                lastIndex += string2count.length();
            }
        }
        return count;
    }

    public static String cut(String str2cut, int iMaxresultStringLength)
    {
        if (iMaxresultStringLength < 0)
        {
            return str2cut;
        }

        if (new Integer(iMaxresultStringLength).equals(Integer.MAX_VALUE))
        {
            return str2cut;
        }

        if (str2cut.length() <= iMaxresultStringLength)
        {
            return str2cut;
        }

        String strSuffix;

        if (str2cut.endsWith(")"))
        {
            strSuffix = "..)";
        } else if (str2cut.endsWith("]"))
        {
            strSuffix = "..]";
        } else
        {
            strSuffix = "...";
        }

        final int iFinalStringLengthWithoutSuffix = Math.min(str2cut.length(), iMaxresultStringLength)
                - strSuffix.length();

        String strFinalString;

        // Limits of three or less leave no room for text plus suffix; then the string is just
        // truncated to the limit, and the suffix only replaces the tail when more than three
        // characters remain, which cannot happen here, so the result is a plain prefix.
        if (iFinalStringLengthWithoutSuffix <= 0)
        {
            strFinalString = str2cut.substring(0, Math.min(str2cut.length(), iMaxresultStringLength));

            if (strFinalString.length() > strSuffix.length())
            {
                strFinalString = strFinalString.substring(0, strFinalString.length() - strSuffix.length()) + strSuffix;
            }
        } else
        {
            strFinalString = str2cut.substring(0, iFinalStringLengthWithoutSuffix) + strSuffix;
        }

        return strFinalString;
    }

    /**
     * Escapes the given characters inside {@code strOriginString}. Escaping
     * means that the char is prefixed with a backslash.
     *
     * @param strOriginString Origin {@link String}.
     * @param chars2escape    characters which will be escaped (with backslash)
     * @return escaped string
     */
    public static String escapeChars(String strOriginString, char... chars2escape)
    {
        String strEscapedString = strOriginString;
        for (char char2escape : chars2escape)
        {
            // Each character is processed in turn over the already escaped text, so listing '\\'
            // after other characters doubles the backslashes just inserted; put the backslash
            // first to escape it once.
            strEscapedString = strEscapedString.replace(String.valueOf(char2escape).toString(), "\\" + char2escape);
        }
        return strEscapedString;
    }

    /**
     * Finds a match sequence of {@code strRegEx} in {@code strInput} string.
     * This works like {@link Pattern#matcher(CharSequence)} , for more
     * information have a look at {@link Pattern}.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return A {@link Matcher} for this combination of regex pattern and input.
     */
    public static Matcher find(String strRegEx, String strInput)
    {
        Pattern pattern = Pattern.compile(strRegEx);
        // The returned matcher has not searched yet; callers must call find() or matches() before
        // reading groups.
        Matcher matcher = pattern.matcher(strInput);

        return matcher;
    }

    /**
     * Finds all matching sequences of {@code strRegEx} in {@code strInput}
     * string. For every match, the match result (including its capturing
     * groups) is returned.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return All found matches of given regex pattern.
     */
    public static List<MatchResult> findAll(String strRegEx, String strInput)
    {
        Pattern pattern = Pattern.compile(strRegEx);
        Matcher matcher = pattern.matcher(strInput);

        final LinkedList<MatchResult> llResults = new LinkedList<>();

        while (matcher.find())
        {
            // toMatchResult takes a snapshot, so each stored result keeps its own groups after the
            // matcher moves on.
            llResults.add(matcher.toMatchResult());
        }

        return llResults;
    }

    /**
     * Find the matching string sequences of {@code strRegEx} in
     * {@code strInput} string and return the <em>first</em> match of
     * the entire regex itself. If you are interested in the matching
     * capturing groups, see {@link #findFirstMatch(String, String)}.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return First match of the regex pattern (within the given input) or
     * {@code null} if nothing is found.
     */
    public static String findFirst(String strRegEx, String strInput)
    {
        Pattern pattern = Pattern.compile(strRegEx);
        final Matcher matcher = pattern.matcher(strInput);

        if (matcher.find())
        {
            return matcher.toMatchResult().group(0);
        } else
        {
            return null;
        }
    }

    /**
     * Return the first match of the given pattern inside the given input.
     * See {@link #findFirst(String, String)} if you only need the matched
     * string itself.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return First match of the regex pattern (within the given input)
     * inclusive capturing groups or {@code null} if nothing is found.
     */
    public static MatchResult findFirstMatch(String strRegEx, String strInput)
    {
        final Matcher matcher = Pattern.compile(strRegEx).matcher(strInput);

        if (matcher.find())
        {
            return matcher.toMatchResult();
        } else
        {
            return null;
        }
    }

    /**
     * Find the matching string sequences of {@code strRegEx} in
     * {@code strInput} string and return the <em>last</em> match of
     * the entire regex itself. If you are interested in the matching
     * capturing groups, see {@link #findLastMatch(String, String)}.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return Last match of the regex pattern (within the given input) or
     * {@code null} if nothing is found.
     */
    public static String findLast(String strRegEx, String strInput)
    {
        Pattern pattern = Pattern.compile(strRegEx);
        final Matcher matcher = pattern.matcher(strInput);

        String lastMatch = null;
        // All matches are scanned to keep the last, so cost grows with the whole input.
        while (matcher.find())
        {
            lastMatch = matcher.toMatchResult().group(0);
        }

        return lastMatch;
    }

    /**
     * Return the last match of the given pattern inside the given input.
     * See {@link #findLast(String, String)} if you only need the matched
     * string itself.
     *
     * @param strRegEx The regular expression to which this string is to be
     *                 matched.
     * @param strInput The character sequence to be matched.
     * @return Last match of the regex pattern (within the given input)
     * inclusive capturing groups or {@code null} if nothing is found.
     */
    public static MatchResult findLastMatch(String strRegEx, String strInput)
    {
        final Matcher matcher = Pattern.compile(strRegEx).matcher(strInput);

        MatchResult lastMatch = null;
        while (matcher.find())
        {
            lastMatch = matcher.toMatchResult();
        }

        return lastMatch;
    }

    /**
     * Utility method which finds the <em>matching</em>, closing bracket for an
     * opening bracket. This is also possible if inner brackets are
     * opened/closed (in any order).
     * <br><strong>Important:</strong> The given {@code iStartIndex} has
     * to be pointing onto an opening bracket.
     * <p>
     * Example: Test(myMethod()){test}, {@code iStartIndex} = 16
     *
     * @param iStartIndex Index where to start from. This has to be pointing onto an opening bracket ('(', '{' or '[').
     * @param strInput    Strings where to find the matching bracket.
     * @return The position of the matching closing bracket for the opening
     * bracket at {@code iStartIndex}, or -1 if no matching bracket
     * can be found.
     */
    public static int findMatchingBracket(int iStartIndex, String strInput)
    {
        char cOpeningBracket = '-';
        char cClosingBracket = '-';

        char lastChar = '-';
        int iInnerBrackets = 0;

        for (int i = iStartIndex; i < strInput.length(); ++i)
        {
            char charAtI = strInput.charAt(i);

            if (cOpeningBracket == '-')
            {
                if (charAtI == '(')
                {
                    cOpeningBracket = '(';
                    cClosingBracket = ')';
                } else if (charAtI == '{')
                {
                    cOpeningBracket = '{';
                    cClosingBracket = '}';
                } else if (charAtI == '[')
                {
                    cOpeningBracket = '[';
                    cClosingBracket = ']';
                }

            } else
            {
                // inner brackets (that are not escaped with '\\')
                if (charAtI == cOpeningBracket && lastChar != '\\')
                {
                    ++iInnerBrackets;
                }

                if (charAtI == cClosingBracket && lastChar != '\\')
                {
                    // Depth zero means this closer belongs to the bracket found first, e.g. in
                    // "Test(myMethod()){test}" starting at 4 the result is 15.
                    if (iInnerBrackets == 0)
                    {
                        return i;
                    } else
                    {
                        --iInnerBrackets;
                    }
                }
            }

            lastChar = charAtI;
        }

        return -1;
    }

    public static String randomString()
    {
        return UUID.randomUUID().toString();
    }

    // ----------------------------------------------------------------------------------------------------
    // CHECKER
    // ----------------------------------------------------------------------------------------------------

    public static boolean isDouble(String string2Check)
    {
        try
        {
            Double.valueOf(string2Check);
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Tries (<em>and checks</em>) if given string is a double value. The bigger
     * advantage however is that within a boolean context, also the {@code double}
     * value can be retrieved.
     *
     * @param string2Check Make sure this string is a double value (inclusive scientific
     *                     notation "1.2E3").
     * @param resultBox    A {@link ValueBox} in which the result is stored (if check is true)
     * @return True if {@code string2Check} is a double value, false otherwise.
     */
    public static boolean isDouble(String string2Check, ValueBox<Double> resultBox)
    {
        try
        {
            resultBox.setValue(Double.valueOf(string2Check));
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    public static boolean isFloat(String string2Check)
    {
        try
        {
            Float.valueOf(string2Check);
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Tries (<em>and checks</em>) if given string is a float value. The bigger
     * advantage however is that within a boolean context, also the {@code float}
     * value can be retrieved.
     *
     * @param string2Check Make sure this string is a float value (inclusive scientific
     *                     notation "1.2E3").
     * @param resultBox    A {@link ValueBox} in which the result is stored (if check is true)
     * @return True if {@code string2Check} is a float value, false otherwise.
     */
    public static boolean isFloat(String string2Check, ValueBox<Float> resultBox)
    {
        try
        {
            resultBox.setValue(Float.valueOf(string2Check));
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    public static boolean isInteger(String string2Check)
    {
        try
        {
            Integer.valueOf(string2Check);
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Tries (<em>and checks</em>) if given string is an integer value. The bigger
     * advantage however is that within a boolean context, also the {@code integer}
     * value can be retrieved.
     *
     * @param string2Check Make sure this string is an integer value.
     * @param resultBox    A {@link ValueBox} in which the result is stored (if check is true)
     * @return True if {@code string2Check} is an integer value, false otherwise.
     */
    public static boolean isInteger(String string2Check, ValueBox<Integer> resultBox)
    {
        try
        {
            resultBox.setValue(Integer.valueOf(string2Check));
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    public static boolean isLong(String string2Check)
    {
        try
        {
            Long.valueOf(string2Check);
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Tries (<em>and checks</em>) if given string is an long value. The bigger
     * advantage however is that within a boolean context, also the {@code long}
     * value can be retrieved.
     *
     * @param string2Check Make sure this string is an long value.
     * @param resultBox    A {@link ValueBox} in which the result is stored (if check is true)
     * @return True if {@code string2Check} is an long value, false otherwise.
     */
    public static boolean isLong(String string2Check, ValueBox<Long> resultBox)
    {
        try
        {
            resultBox.setValue(Long.valueOf(string2Check));
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    public static Character lastChar(CharSequence charSequence)
    {
        if (charSequence == null || charSequence.length() == 0)
        {
            // Empty or null input throws instead of returning null.
            throw new ArrayIndexOutOfBoundsException("charSequence is empty");
        }

        return charSequence.charAt(charSequence.length() - 1);
    }

    public static CharSequence lastChars(CharSequence charSequence, int numberLastChars)
    {
        // The sign of the count is ignored, so -3 and 3 both return the last three characters.
        numberLastChars = Math.abs(numberLastChars);

        if (charSequence == null || charSequence.length() == 0)
        {
            throw new ArrayIndexOutOfBoundsException("charSequence is empty");
        }
        // Requesting more characters than present fails rather than returning the whole sequence.
        if (charSequence.length() < numberLastChars)
        {
            throw new ArrayIndexOutOfBoundsException(
                    charSequence + "is shorter than " + numberLastChars);
        }

        return charSequence.subSequence(charSequence.length() - numberLastChars, charSequence.length());
    }

    public static void main(String[] args)
    {
        System.out.println(beautifyNumber(1.2300246E06f));
    }

    /**
     * @param string String to calculate hash for.
     * @return Murmur3 128-hash of given string
     */
    public static long murmur3_128Hash(String string)
    {
        // asLong uses only the first eight bytes of the 128-bit hash.
        return Hashing.murmur3_128().hashString(string, Charset.forName("UTF-8")).asLong();
    }

    /**
     * @param string String to calculate hash for.
     * @return Murmur3 32-bit hash of given string
     */
    public static int murmur3_32Hash(String string)
    {
        return Hashing.murmur3_32().hashString(string, Charset.forName("UTF-8")).asInt();
    }

    /**
     * @param string String to calculate hash for.
     * @return Murmur3 32-bit unsigned hash of given string
     */
    public static long murmur3_32HashUnsigned(String string)
    {
        // The signed 32-bit value is mapped into 0..4294967295, e.g. -1 becomes 4294967295.
        return Integer.toUnsignedLong(Hashing.murmur3_32().hashString(string, Charset.forName("UTF-8")).asInt());
    }

    /**
     * @param string2check String to check
     * @return True, if given string is not null and has at least one non-whitespace character
     */
    public static boolean notNullOrWhitespace(String string2check)
    {
        return string2check != null && string2check.trim().length() > 0;
    }

    /**
     * Checks if given string is <strong>not</strong> containing any
     * non-whitespace characters or NULL
     *
     * @param string2check String to check
     * @return True, if String is empty/whitespace-only/null
     */
    public static boolean nullOrWhitespace(String string2check)
    {
        // trim removes only characters up to U+0020, so other Unicode spaces count as content.
        return string2check == null || string2check.trim().length() <= 0;
    }

    /**
     * Parses a string that contains comma separated arguments.
     * <strong>Every argument has to be put in quotes!</strong>
     * This is because arguments itself can contains commas!
     *
     * @param strArrayString contains the array (with quotes) and
     *                       with comma separations
     * @return A string array containing the unquoted elements
     */
    public static String[] parseCommaSeparatedQuotedStrings(final String strArrayString)
    {
        if (nullOrWhitespace(strArrayString))
        {
            return new String[0];
        }

        // Elements are split at a closing quote, comma, optional whitespace and opening quote, so
        // commas inside quotes survive: "\"a,b\", \"c\"" gives [a,b] and [c].
        final String[] split = strArrayString.split("\",\\s*\"");

        // unquote extracted elements
        if (split.length > 0)
        {
            // Only the outer quotes remain after splitting: the leading quote of the first element
            // and the trailing quote of the last are stripped here, one character each without
            // checking they are quotes.
            if (split[0].length() > 0)
            {
                split[0] = split[0].substring(1);
            }

            // For a single element both ends come from the same string, so "\"x\"" becomes "x".
            split[split.length - 1] = removeLastChars(1, split[split.length - 1]).toString();
        }

        return split;
    }

    /**
     * Parses a string that contains delimiter separated arguments. Whitespace
     * around the delimiter is removed.
     *
     * @param strArrayString contains the delimiter separated elements
     * @param delimiter      the delimiter to split at (only the first one is used);
     *                       a comma if none is given
     * @return A string array containing the separated elements
     */
    public static String[] parseCommaSeparatedStrings(final String strArrayString, String... delimiter)
    {
        if (nullOrWhitespace(strArrayString))
        {
            return new String[0];
        }

        if (delimiter == null || delimiter.length == 0)
        {
            delimiter = CollectionUtilz.createArray(",");
        }

        // The delimiter is quoted so regex characters such as '|' or '.' split literally;
        // surrounding whitespace is consumed with it, though leading and trailing whitespace of
        // the whole string stays.
        final String[] split = strArrayString.split("\\s*" + Pattern.quote(delimiter[0]) + "\\s*");

        return split;
    }

    /**
     * Removes the last N chars of the given char sequence
     */
    public static CharSequence removeLastChars(int n, CharSequence charSequence)
    {
        return charSequence.subSequence(0, charSequence.length() - n);
    }

    public static String sha1Hash(byte[] bytes)
    {
        // Returns null when the digest cannot be produced, since every exception is swallowed.
        String sha1 = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bytes);
            byte[] digest = md.digest();
            // Signum 1 reads the digest as a positive number; it is padded with leading zeros to
            // the 40 hex characters of a SHA-1 digest.
            BigInteger integer = new BigInteger(1, digest);
            sha1 = String.format("%040x", integer);
        } catch (Exception e)
        {
        }

        return sha1;
    }

    public static String sha1Hash(String string)
    {
        try
        {
            return sha1Hash(string.getBytes("UTF-8"));

        } catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Unescapes char sequences inside strings. If you receive JSON strings,
     * sometimes special characters are escaped with additional
     * backslashes (e.g. '/' => '\/').
     * You can "remove" the escaped sequence (i.e. remove the slashes) by using
     * this method.
     *
     * @param strEscapedString Escaped string
     * @param chars2unescape   chars which should be unescaped
     * @return unescaped string
     */
    public static String unescapeChars(String strEscapedString, char... chars2unescape)
    {
        String strUnescapedString = strEscapedString;
        for (char char2unescape : chars2unescape)
        {
            // Only a single backslash directly before a listed character is removed; other
            // backslashes stay.
            strUnescapedString = strUnescapedString.replace("\\" + char2unescape, String.valueOf(char2unescape));
        }
        return strUnescapedString;
    }
}

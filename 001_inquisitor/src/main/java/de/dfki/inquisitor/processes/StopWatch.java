package de.dfki.inquisitor.processes;

/**
 * Time measuring helpers.
 */
public class StopWatch
{
    /**
     * A readable duration from the largest unit that is not zero on, e.g. 3723004 gives
     * "1h 2min 3s 4ms", 59000 gives "59s 0ms". Negative durations get a leading minus.
     */
    public static String formatTimeDistance(long millis)
    {
        if (millis < 0)
            return "-" + formatTimeDistance(-millis);

        final long[] laUnitMillis = {86400000L, 3600000L, 60000L, 1000L, 1L};
        final String[] straUnitNames = {"d", "h", "min", "s", "ms"};
        final StringBuilder strbDistance = new StringBuilder();
        long lRest = millis;
        for (int i = 0; i < laUnitMillis.length; i++)
        {
            final long lCount = lRest / laUnitMillis[i];
            lRest %= laUnitMillis[i];
            // Leading zero units are skipped, but once one unit is written, all smaller units
            // follow, zeros too. Milliseconds are always written, so 0 gives "0ms".
            if (lCount > 0 || strbDistance.length() > 0 || i == laUnitMillis.length - 1)
                strbDistance.append(strbDistance.length() > 0 ? " " : "").append(lCount).append(straUnitNames[i]);
        }
        return strbDistance.toString();
    }
}
